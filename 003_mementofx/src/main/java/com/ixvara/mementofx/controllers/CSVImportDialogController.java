/*
 * Maps CSV columns to library fields for import and previews how each cell would be parsed. Each
 * time the file or preset changes, the file is reread and one ColumnImportDescriptor is built per
 * header column, with a field guessed by matching its title; these rows fill fieldsTable. Changing
 * the start line only refreshes the sample values. Each descriptor derives its parser, default
 * options and preview through bindings. Selecting or editing a row shows that parser's options
 * node. getImportOptions bundles the file, format, start line and table rows for the import.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

public class CSVImportDialogController extends CSVDialogControllerBase {
	private static final Logger log = Logger.getLogger(CSVImportDialogController.class.getName());

	public TextField startLine;
	public TableColumn csvColumn;
	public TableColumn<ColumnImportDescriptor, FieldTemplate> fieldColumn;
	public TableColumn previewColumn;
	public TableView<ColumnImportDescriptor> fieldsTable;

	/**
	 * Backs fieldsTable. updateFieldTable replaces its contents as a whole, while
	 * updateColumnValues only changes values inside the existing rows.
	 */
	private ObservableList<ColumnImportDescriptor> importDescriptors = FXCollections.observableArrayList();

	public CSVImportDialog.ImportOptions getImportOptions(){
		return new CSVImportDialog.ImportOptions(file, getCurrentCSVFormat(), getStartLine(), fieldsTable.getItems());
	}

	@Override
	public void init(LocalLibrary lam, File file){
		super.init(lam, file);
		// Only an owning library gets an extra author text field added as a mapping target.
		if (lam.isOwner()){
			fields.add(createAuthorField(lam));
		}
	}

	private FieldTemplate createAuthorField(LocalLibrary lam) {
		return new FieldTemplate("author", CommonStrings.getString("field.author.title")
				, new StringFieldController(), lam.getUuid());
	}

	protected Predicate<FieldTemplate> filterField(){
		// Offers only fields whose controller can import values and which the library allows to be
		// edited.
		return fieldTemplate -> fieldTemplate.getController() instanceof IImportedField && getLam().isFieldEditable(fieldTemplate);
	}

	@Override
	protected void onPresetSelection() {
		updateFieldTable();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);

		csvColumn.setCellValueFactory(new PropertyValueFactory<>("column"));
		fieldColumn.setCellValueFactory(new PropertyValueFactory<>("template"));
		previewColumn.setCellValueFactory(new PropertyValueFactory<>("preview"));

		// Each row picks its target from the shared fields list. The converter shows full titles
		// and accepts null, which means no field.
		fieldColumn.setCellFactory(column -> new ComboBoxTableCell<ColumnImportDescriptor, FieldTemplate>(TextUtils.creteNullSafeStringConverter(FieldTemplate::getFullTitle), fields));

		fieldColumn.setOnEditCommit(t -> {
			ColumnImportDescriptor descriptor = t.getTableView().getItems().get(t.getTablePosition().getRow());
			// Setting the template makes the descriptor rebind its parser, so the options panel is
			// rebuilt afterwards to match the new parser.
			descriptor.templateProperty().set(t.getNewValue());
			optionFieldParserOptions(descriptor);
		});

		fieldsTable.setItems(importDescriptors);

		startLine.textProperty().addListener((observable, oldValue, newValue) -> {
			if (!StringUtils.isEmpty(newValue)) {
				updateColumnValues();
			}
		});

		fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			optionFieldParserOptions(newValue);
		});
	}

	private void optionFieldParserOptions(ColumnImportDescriptor descriptor){
		fieldFormatterOptions.getChildren().clear();
		if (descriptor != null && descriptor.parser.get() != null){
			Node node = descriptor.parser.get().createParserOptionsNode(descriptor.parserOptions, this);
			if (node != null) {
				fieldFormatterOptions.getChildren().add(node);
			}
		}
	}

	private void updateFieldTable(){
		importDescriptors.setAll(createImportDescriptors());
	}

	private void updateColumnValues(){
		// column values may be null for short rows, which Collectors.toMap rejects
		Map<String, String> newColumnValues = createImportDescriptors().stream()
				.collect(HashMap::new, (m, d) -> m.put(d.getColumn(), d.getColumnValue()), HashMap::putAll);
		// Rows keep their chosen template and options; only the sample value changes, matched by
		// column name. A column missing from the new read gets null.
		importDescriptors.forEach(d -> d.columnValue.set(newColumnValues.get(d.getColumn())));
	}

	private List<ColumnImportDescriptor> createImportDescriptors(){
		CSVFormat csvFormat = getCurrentCSVFormat();
		// BOMInputStream drops a leading UTF-8 byte order mark, so it does not become part of the
		// first header name.
		try (InputStreamReader fileReader = new InputStreamReader(new BOMInputStream(Files.newInputStream(file.toPath())), StandardCharsets.UTF_8)){
			CSVParser parser = csvFormat.parse(fileReader);
			CSVRecord record = getPreviewRecord(parser);
			return createImportDescriptors(parser.getHeaderMap(), record);
		} catch (Exception e){
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the record at the 1-based start line, counted from the parser's first record. For
	 * example, a start line of 3 yields the third record. A value of 0 or less yields the first
	 * record, a value past the end yields the last one, and a file with no records yields null.
	 */
	private CSVRecord getPreviewRecord(CSVParser parser) {
		int line = getStartLine();
		CSVRecord record = null;
		Iterator<CSVRecord> iterator = parser.iterator();
		while (iterator.hasNext()){
			record = iterator.next();
			line--;
			if (line <= 0) break;
		}
		return record;
	}

	private int getStartLine() {
		int line;
		try { line = Integer.parseInt(startLine.getText());
		} catch (NumberFormatException e){ line = 1; }
		return line;
	}

	/**
	 * Columns come from the header names. The preview value is null when there is no record or the
	 * record is too short for that column.
	 */
	private List<ColumnImportDescriptor> createImportDescriptors(Map<String, Integer> headers, CSVRecord record){
		return headers.keySet().stream()
				.map(integer -> new ColumnImportDescriptor(integer, findTemplateForColumn(integer), record != null && record.isSet(integer) ? record.get(integer) : null))
				.collect(Collectors.toList());
	}

	private FieldTemplate findTemplateForColumn(String column){
		// Matching is by full title, ignoring case, and the first match wins. With no match the
		// column stays unmapped (null).
		return fields.stream().filter(t -> t.getFullTitle().equalsIgnoreCase(column)).findFirst().orElse(null);
	}

	public void changeFile(ActionEvent actionEvent) {
		File newFile = CSVImportDialog.selectCSVFile(filepath.getScene().getWindow());
		// Cancelling the chooser returns null, which keeps the current file and table.
		if (newFile != null){
			file = newFile;
			filepath.setText(file.getPath());
			updateFieldTable();
		}
	}

	/**
	 * Holds one CSV column's mapping. A template change reselects the parser, a parser change
	 * resets the options to that parser's defaults, and any change to the parser, value or options
	 * recomputes the preview.
	 */
	public static class ColumnImportDescriptor {
		private final SimpleStringProperty column;
		private final SimpleObjectProperty<FieldTemplate> template;
		private final SimpleStringProperty columnValue;
		private final SimpleStringProperty preview = new SimpleStringProperty();
		private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptions = new SimpleObjectProperty<>();
		private final SimpleObjectProperty<IFieldParser> parser = new SimpleObjectProperty<>();

		public ColumnImportDescriptor(String column, FieldTemplate template, String columnValue) {
			this.column = new SimpleStringProperty(column);
			this.template = new SimpleObjectProperty<>(template);
			this.columnValue = new SimpleStringProperty(columnValue);

			// This listener is added before the bind, so the first parser produced by the bind
			// also gets its default options.
			parser.addListener((observable, oldValue, newValue) -> parserOptions.set(newValue != null ? newValue.getDefaultParserOptions() : null));
			// Without a template the parser is null, which also clears the options and makes the
			// preview null.
			parser.bind(Bindings.createObjectBinding(() -> isHaveField() ? getParser() : null, this.template));
			preview.bind(Bindings.createStringBinding(this::parsePreview, parser, this.columnValue, parserOptions));
		}

		public boolean isHaveField(){
			return template.get() != null;
		}

		public boolean isAttribute(){
			return template.get() instanceof LinkToEntryFieldController.FieldAttributeTemplate;
		}

		protected String parsePreview(){
			if (!isHaveField()) return null;
			EntryField field = EntryField.createDefault(template.get());
			// An empty cell previews the field's default value instead of being parsed.
			if (StringUtils.isEmpty(columnValue.get())) return field.getStringValue();

			try {
				// Attribute fields take several values from one cell and show them joined by
				// commas. For example, two parsed attributes "a" and "b" preview as "a, b".
				if (isAttribute()){
					List<EntryField> attributes = parser.get().parseArray(template.get(), columnValue.get(), parserOptions.get());
					return attributes.stream().map(EntryField::getStringValue).collect(Collectors.joining(", "));
				} else {
					parser.get().parse(field, columnValue.get(), parserOptions.get());
					return field.getStringValue();
				}
			} catch (IFieldParser.FieldParseException e) {
				log.log(Level.WARNING, "Can't parse field " + template.get().getTitle() + " from column " + column.get(), e);
				return e.getMessage();
			}
		}

		public IFieldFormatter.IFieldFormatterOptions getParserOptions(){
			return parserOptions.get();
		}

		public IFieldParser getParser(){
			// Casts the controller to IImportedField, which filterField requires of the fields it
			// offers.
			return ((IImportedField)template.get().getController()).getFieldParser();
		}

		public String getColumn() { return column.get(); }
		public String getColumnValue() { return columnValue.get();}

		public SimpleObjectProperty<FieldTemplate> templateProperty() {
			return template;
		}

		public SimpleStringProperty previewProperty() {
			return preview;
		}

		public SimpleStringProperty columnProperty() {
			return column;
		}

		public SimpleStringProperty columnValueProperty() {
			return columnValue;
		}

		public SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptionsProperty(){ return parserOptions; }
		public SimpleObjectProperty<IFieldParser> parserProperty(){ return parser; }
	}
}
