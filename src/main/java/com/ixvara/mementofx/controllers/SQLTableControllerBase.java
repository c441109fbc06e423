/*
 * Shows the rows of a SQL query as a table whose columns come from the first row's fields. show
 * makes the result pane visible and passes the SQL to the query service. On success the rows
 * become entries and setResult rebuilds the columns and items; on failure the root-cause message
 * goes to the error control. Bindings set in init show the progress indicator while the query runs
 * and the error only when there is text and no run. They show the table only when it has columns,
 * no error and no run. init must run before show, and subclasses can override the result, error
 * and conversion hooks.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.base.Throwables;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SQLEntry;
import com.ixvara.mementofx.sql.SQLQueryService;
import com.ixvara.resources.CommonStrings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Base class for SQL query result list.
 */
public class SQLTableControllerBase {
	public TableView<Entry> 	resultTable;
	public Control 				errorLabel;
	public ProgressIndicator 	progress;
	public Pane 				resultPane;

	/**
	 * One service per controller; its running state drives the progress indicator.
	 */
	protected final SQLQueryService queryService = new SQLQueryService();
	protected LocalLibrary library;


	public void init(LocalLibrary library, String sql) {
		this.library = library;
		queryService.setOnSucceeded(this::onQueryResult);
		queryService.setOnFailed(this::onQueryError);

		// The error stays hidden while a query runs, so a stale message never shows next to the
		// spinner.
		errorLabel.visibleProperty().bind(Bindings.and(errorTextProperty().isNotEmpty(), progress.visibleProperty().not()));
		// Binding managed to visible means hidden nodes take no layout space.
		errorLabel.managedProperty().bind(errorLabel.visibleProperty());
		// An empty result has no columns, so the table stays hidden even after success.
		resultTable.visibleProperty().bind(
			Bindings.and(Bindings.isNotEmpty(resultTable.getColumns()), Bindings.and(errorLabel.visibleProperty().not(), progress.visibleProperty().not())));

		resultTable.setTableMenuButtonVisible(true);

		resultTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		resultTable.setItems(FXCollections.observableArrayList());

		resultTable.managedProperty().bind(resultTable.visibleProperty());
		progress.visibleProperty().bind(queryService.runningProperty());
		progress.managedProperty().bind(progress.visibleProperty());
	}

	protected void onQueryError(WorkerStateEvent workerStateEvent) {
		// The innermost cause is used so the message comes from the real failure rather than a
		// wrapper.
		final Throwable rootCause = Throwables.getRootCause(queryService.getException());
		errorTextProperty().set(rootCause.getMessage());
		resultTable.getItems().clear();
	}

	/**
	 * @return text property for error label.
	 */
	protected StringProperty errorTextProperty() {
		// The error control must be a Labeled or a TextInputControl; any other type yields null.
		return errorLabel instanceof Labeled label ? label.textProperty() : (errorLabel instanceof  TextInputControl textControl ? textControl.textProperty() : null);
	}

	protected List<Entry> createEntriesFromResult(List<SQLEntry> result) {
		return result.stream().map(SQLEntry::item).toList();
	}

	protected void onQueryResult(WorkerStateEvent workerStateEvent) {
		setResult(createEntriesFromResult(queryService.getValue()));
	}

	/**
	 * True when the first row of the latest result is a stored entry.
	 */
	protected final BooleanProperty containsRealEntry = new SimpleBooleanProperty(false);
	protected void setResult(List<Entry> result) {
		// Clears the previous error before showing new rows.
		errorTextProperty().set(null);

		resultTable.getColumns().clear();
		containsRealEntry.set(false);
		// Columns are derived from the first row alone, so every row is treated as having its
		// field layout.
		if (!result.isEmpty()) {
			final Entry firstRow = result.get(0);
			// If the first row's UUID exists among its library's entries, the rows are real
			// entries and an open-button column is placed first.
			if (Database.DB.entries(firstRow.getLibUUID()).containsKey(firstRow.getUUID())) {
				resultTable.getColumns().add(createOpenEntryColumn());
				containsRealEntry.set(true);
			}
			final LocalLibrary library = Database.DB.libraries().get(firstRow.getLibUUID());
			// For an unknown library there is no access manager and every field becomes a column.
			// Otherwise only the fields it reports visible become columns.
			final LibraryAccessManager lac = library != null ? new LibraryAccessManager(library) : null;

			firstRow.getFields().stream().filter(f -> lac==null || lac.isFieldVisible(f.getTemplate(), true))
				.forEach(f -> resultTable.getColumns().add(createColumn(library, f.getTemplate())));
		}
		else {
			resultTable.getItems().clear();
		}
		resultTable.getItems().setAll(result);
	}

	public List<FieldTemplate> getFieldColumns() {
		// Only field columns carry a FieldTemplate as user data; the open column has none and is
		// dropped.
		return resultTable.getColumns().stream().map(c -> {
            Object userData = c.getUserData();
            return userData instanceof FieldTemplate t ? t : null;
        }).filter(Objects::nonNull).collect(Collectors.toList());
	}

	private TableColumn<Entry, ?> createColumn(LocalLibrary fieldLibrary, FieldTemplate field) {
		// The width comes from the library option "table_column_width_" plus the field UUID,
		// defaulting to 160. With no field library, 160 is always used.
		final Map<String, Integer> options = fieldLibrary != null ? Database.DB.libraryOptionsInt(fieldLibrary.getUuid()) : Collections.emptyMap();
		// The field's own controller builds the column, with this controller's library as the
		// fallback when the field's library is null.
		TableColumn<Entry, ?> column = field.getController().createTableColumn(field, fieldLibrary != null ? fieldLibrary : library);
		column.setPrefWidth(options.getOrDefault("table_column_width_" + field.getUuid(), 160));
		column.setUserData(field);
		column.setSortable(field.getController().isSorted());
		return column;
	}

	private TableColumn<Entry, ?> createOpenEntryColumn() {
		final TableColumn<Entry, Void> column = new TableColumn<>(CommonStrings.getString("query.result.open_column"));
		column.setSortable(false);
		column.setCellFactory(param -> new ButtonFieldTableCell());
		// isHaveOpenEntryColumn and isHaveEntriesResult find this column by this id.
		column.setId("open_entry_column");
		return column;
	}

	protected boolean isHaveOpenEntryColumn() {
		return resultTable.getColumns().stream().anyMatch(c -> "open_entry_column".equals(c.getId()));
	}


	/**
	 * Button cell that opens the row's entry in view mode, reloading it by library and UUID.
	 */
	public static class ButtonFieldTableCell extends TableCell<Entry, Void> {

		private final Button button;

		public ButtonFieldTableCell() {
			button = new Button();
			button.setGraphic(new FontIcon("fth-external-link"));
			button.getStyleClass().add("flat");
			button.setFocusTraversable(false);
			button.setOnAction((e) -> {
				Entry rowEntry = getCurrentItem();
				MementoApp.app.openViewEntry(Database.DB.libraries().get(rowEntry.getLibUUID()), ModelUtils.getEntry(rowEntry.getLibUUID(), rowEntry.getUUID()));
			});
		}

		public Entry getCurrentItem() {
			// The column's value type is Void, so the row entry is read from the table items by
			// cell index.
			return getTableView().getItems().get(getIndex());
		}

		@Override
		public void updateItem(Void item, boolean empty) {
			super.updateItem(item, empty);
			// Empty cells past the data rows show no button.
			if (empty) {
				setGraphic(null);
			} else {
				setGraphic(button);
			}
		}
	}

	public void show(String sql) {
		resultPane.setVisible(true);
		queryService.search(sql);
	}

	public List<Entry> getResult() {
		return resultTable.getItems();
	}

	public BooleanBinding isHaveResult() {
		return Bindings.isNotEmpty(resultTable.getItems());
	}

	public BooleanBinding isHaveEntriesResult() {
		// Checks only the first column, where setResult puts the open column. The binding is
		// recomputed when the column list changes.
		return Bindings.createBooleanBinding(() ->
				!resultTable.getColumns().isEmpty() && "open_entry_column".equals(resultTable.getColumns().get(0).getId())
				, resultTable.getColumns());
	}
}
