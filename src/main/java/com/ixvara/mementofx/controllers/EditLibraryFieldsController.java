/*
 * Backs a JavaFX editor for one library's field layout, shown as a tree whose root holds entry
 * pages (each with its field templates), followed by three fixed option nodes: aggregations,
 * autofill sources and advanced options. setLibrary must run after initialize and before any
 * editing, because it fills the tree and sets the library that new fields, change detection and
 * the autofill node depend on. Selecting a row rebuilds the properties accordion for that row's
 * type. Add, move and delete actions change both the tree and each page's _fieldIndexes list, then
 * renumber display order through reorderFields. Callers read the result back through
 * getAllTemplates, getChangedTemplates and getEntryPages.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.client.ShareLibraryTemplateService;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ProgressWithResultDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.dialogs.ShareTemplateDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.FieldRoleTreeTableCell;
import com.ixvara.mementofx.ui.TitledTreeTableColumnCellValueFactory;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Pair;
import javafx.util.converter.DefaultStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class EditLibraryFieldsController extends AnchorPane implements Initializable, ILibraryFieldsGetter {

	/**
	 * Injected UI controls; the tree mixes EntryPage, FieldTemplate and option objects as values,
	 * hence the Object type parameter.
	 */
	public TreeTableView<Object> fieldsTable;
	public TreeTableColumn<Object, String> fieldNameColumn;
	public TreeTableColumn<Object, String> fieldTypeColumn;
	public TextField nameField;
	public TreeTableColumn<Object, FieldUsage> fieldRoleColumn;
	public Button upFieldButton;
	public Button downFieldButton;
	public Accordion fieldPropertiesAccordion;
	public Button imageIconButton;
	public MenuButton addFieldButton;
	public Button deleteButton;

	/**
	 * Set by setLibrary; its uuid tags new templates and keys the stored-field lookup in
	 * getChangedTemplates.
	 */
	private LocalLibrary library;
	/**
	 * Observed by the icon button's image binding, so setting it from the icon dialog updates the
	 * button at once.
	 */
	private StringProperty libraryIconId = new SimpleStringProperty();
	/**
	 * Bound in initializeFieldTable to the selected row when that row is a page, otherwise null;
	 * it drives the "default page" context menu item.
	 */
	private ObjectProperty<EntryPages.EntryPage> selectedEntryPage = new SimpleObjectProperty<>();
	/**
	 * Dependency of the type column's page bindings, so changing it relabels which page shows as
	 * default.
	 */
	private ObjectProperty<EntryPages.EntryPage> defaultEntryPage = new SimpleObjectProperty<>();
	/**
	 * Created in setLibrary; new autofill sources are appended under it by the add-source pane.
	 */
	private TreeItem rootAutofillTreeItem;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		initializeFieldTable();
	}

	/**
	 * Configures columns, the selection-driven properties panel, button enable rules, the
	 * add-field menu and per-row context menus; the root starts empty until setLibrary fills it.
	 */
	private void initializeFieldTable() {
		fieldsTable.setRoot(new TreeItem<>("Root"));

		fieldNameColumn.setCellValueFactory(new TitledTreeTableColumnCellValueFactory<>());
		fieldNameColumn.setCellFactory(column -> new FieldNameColumnCell());
		// Renames write straight into the model object, a template title or a page _title; option
		// rows never reach here because FieldNameColumnCell makes them non-editable.
		fieldNameColumn.setOnEditCommit(event -> {
			if(event.getRowValue().getValue() instanceof FieldTemplate){
				((FieldTemplate) event.getRowValue().getValue()).setTitle(event.getNewValue());
			}else if(event.getRowValue().getValue() instanceof EntryPages.EntryPage){
				((EntryPages.EntryPage) event.getRowValue().getValue())._title = event.getNewValue();
			}
		});

		fieldTypeColumn.setCellValueFactory(cellData -> {
			if(cellData.getValue().getValue() instanceof FieldTemplate) {
				// Field rows show the localized title of their controller type as a fixed value.
				return new ReadOnlyStringWrapper(CommonStrings.getString(((FieldTemplate)cellData.getValue().getValue()).getController().getTitle()));
			}else if(cellData.getValue().getValue() instanceof EntryPages.EntryPage){
				// Page rows use a binding on defaultEntryPage instead of a fixed value, so the
				// label moves when another page becomes default.
				return Bindings.createStringBinding(() -> ((EntryPages.EntryPage)cellData.getValue().getValue()).isDefault() ?
						CommonStrings.getString("page.default"): null, defaultEntryPage);
			}
			// Option rows get no type text.
			return null;
		});


		fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			// Panes from the previous selection are always cleared first, so a page row, which
			// matches no branch below, leaves the panel empty.
			fieldPropertiesAccordion.getPanes().clear();

			if (newValue != null) {
				TreeItem newItem = (TreeItem) newValue;
				if (newItem.getValue() instanceof FieldTemplate) {
					buildFieldProperties(((FieldTemplate) newItem.getValue()));
				} else if (newItem.getValue() instanceof AggregationsItem) {
					buildAggrProperties();
				} else if (newItem.getValue() instanceof AdvancedOptionsItem) {
					buildAdvancedOptionsProperties();
				} else if (newItem.getValue() instanceof AutofillOptionsRootItem) {
					buildRootAutofillSourcePane();
				} else if (newItem.getValue() instanceof AutofillSourceItem) {
					buildAutofillSourcePane((AutofillSourceItem) newItem.getValue());
				}
			}
		});
		fieldRoleColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue().getValue() instanceof FieldTemplate ?
				((FieldTemplate)cellData.getValue().getValue()).getUsage() : null));
		fieldRoleColumn.setCellFactory(column -> new FieldRoleTreeTableCell());

		// Delete is allowed for fields and autofill sources, and for a page only when it is empty
		// and not the only page, so pages are never deleted with fields inside.
		deleteButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					TreeItem<Object> item = getFieldsTableSelectedItem();
					if(item == null){
						return true;
					}
					if(item.getValue() instanceof EntryPages.EntryPage) {
						return item.getChildren().size() > 0 || getEntryPages().isSinglePage();
					}else{
						return !(item.getValue() instanceof FieldTemplate) && !(item.getValue() instanceof AutofillSourceItem);
					}
				}, fieldsTable.getSelectionModel().selectedItemProperty()));


		upFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					TreeItem<Object> item = getFieldsTableSelectedItem();
					// Option nodes cannot move, and the first sibling has nowhere to go.
					return item == null || item.previousSibling() == null || item.getValue() instanceof IOptionsTreeItem;
				}, fieldsTable.getSelectionModel().selectedItemProperty()));

		downFieldButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
					TreeItem<Object> item = getFieldsTableSelectedItem();
					// Checking the next sibling's type keeps the last page from moving below the
					// aggregations node, since option nodes follow all pages.
					return item == null || item.nextSibling() == null || item.nextSibling().getValue() instanceof IOptionsTreeItem;
				}, fieldsTable.getSelectionModel().selectedItemProperty()));

		((ImageView)imageIconButton.getGraphic()).imageProperty().bind(Bindings.createObjectBinding(() -> {
			// Loads the icon at 22 pixels each time the id changes; a null id clears the image.
			return libraryIconId.get() != null?
					LibraryIconLoader.GET.loadIconById(libraryIconId.get(), 22): null;
		}, libraryIconId));

		// One menu entry per known field type; each calls onAddNewField with that type.
		addFieldButton.getItems().addAll(FieldControllerBase.listTypes().stream().map(t -> {
			MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
			menuItem.setOnAction(event -> onAddNewField(t));
			return menuItem;
		}).collect(Collectors.toList()));

		// A context menu is bound only while the row holds a page or a field, so option rows show
		// none.
		fieldsTable.setRowFactory(tableView -> {
			TreeTableRow<Object> row = new TreeTableRow<>();
			// Rebuilt when an edit ends too, so the "move to page" items show renamed pages.
			row.contextMenuProperty().bind(
					Bindings.when(Bindings.createBooleanBinding(() ->
							row.itemProperty().get() != null && (
									row.itemProperty().get() instanceof EntryPages.EntryPage ||
											row.itemProperty().get() instanceof FieldTemplate), row.itemProperty()))
							.then(Bindings.createObjectBinding(this::createFieldContextMenu, fieldsTable.getRoot().getChildren(), fieldsTable.editingCellProperty()))
							.otherwise((ContextMenu)null));
			return row;
		});

		// Re-evaluated on every selection change; it is null for fields and option rows.
		selectedEntryPage.bind(Bindings.createObjectBinding(() ->
				getFieldsTableSelectedItem() != null && getFieldsTableSelectedItem().getValue() instanceof EntryPages.EntryPage ?
						((EntryPages.EntryPage)getFieldsTableSelectedItem().getValue()): null,
				fieldsTable.getSelectionModel().selectedItemProperty()));
	}

	/**
	 * JavaScript sources get the script editor layout and all other sources the generic one; the
	 * controller edits the AutofillSourceItem directly, and that item writes each change back into
	 * its template.
	 */
	private void buildAutofillSourcePane(AutofillSourceItem source) {
		FXMLLoaderHelper<EditAutofillController> loader = new FXMLLoaderHelper<>(
				source.source instanceof JavaScriptSource ? "/views/edit_script_autofill_options.fxml": "/views/edit_autofill_options.fxml");
		final TitledPane autofillPropertiesPane = new TitledPane(source.getTitle(), loader.getLayout());
		autofillPropertiesPane.setAnimated(false);
		loader.getController().init(source, getAllTemplates());
		fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
		fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);
	}

	/**
	 * Shows the pane for adding an autofill source, offering all current templates as targets.
	 */
	private void buildRootAutofillSourcePane() {
		FXMLLoaderHelper<AddAutofillDataSourceController> loader = new FXMLLoaderHelper<>("/views/add_autofill_data_source.fxml");
		final AddAutofillDataSourceController controller = loader.getController();
		controller.init(getAllTemplates());
		final TitledPane autofillPropertiesPane = new TitledPane(CommonStrings.getString("autofill"), loader.getLayout());
		autofillPropertiesPane.setAnimated(false);
		fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
		fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);
		// On add, the chosen source's code is stored in fresh rules. For script sources the
		// options also carry a Gson-serialized Trigger with the DATA_SOURCE event. The rules JSON
		// is written onto the chosen template, and selecting the new node opens its edit pane
		// through the selection listener.
		controller.getAddSourceButton().setOnAction(event -> {
			Pair<DesktopAutoFillSourceBase, FieldTemplate> result = controller.getResult();
			AutofillRules rules = new AutofillRules();
			rules._sourceCode = result.getKey().getCode();
			if(result.getKey() instanceof JavaScriptSource){
				Trigger trigger = new Trigger();
				trigger.setEvent(TriggerEvents.DATA_SOURCE.name());
				rules.setOptionsJson(new Gson().toJson(trigger));
			}
			result.getValue().setAutofillJson(rules.getJson());
			final TreeItem<Object> sourceItemTreeItem = new TreeItem<>(new AutofillSourceItem(result.getValue(), rules));
			rootAutofillTreeItem.getChildren().add(sourceItemTreeItem);
			fieldsTable.getSelectionModel().select(sourceItemTreeItem);

		});
	}

	/**
	 * The dialog gets the current title, icon and serialized template body. If it returns a
	 * template item, a share service runs behind a progress dialog shown before the service
	 * starts.
	 */
	public void onShareButton(ActionEvent actionEvent) {
		new ShareTemplateDialog(getLibraryTitle(), getLibraryIconId(), getLibraryTemplatesBodyJson()).showAndWait().ifPresent(templateItem -> {
			ShareLibraryTemplateService shareService = new ShareLibraryTemplateService(templateItem);
			ProgressWithResultDialog<?> progressDialog = new ProgressWithResultDialog<>(shareService);
			progressDialog.setTitle(CommonStrings.getString("edit_library.share"));
			progressDialog.show();
			shareService.start();
		});
	}

	/**
	 * Bundles every template with the current pages JSON into one container and serializes it with
	 * the shared Gson instance from ModelUtils.
	 */
	private String getLibraryTemplatesBodyJson() {
		final CatalogController.TemplateContainer container = new CatalogController.TemplateContainer(getAllTemplates(), getEntryPages().toJsonString());
		return ModelUtils.gson.toJson(container);
	}

	public void setFields(List<FieldTemplate> fields) {
	}

	/**
	 * Satisfies ILibraryFieldsGetter with the live tree contents; buildFieldProperties passes this
	 * controller to the properties builder.
	 */
	@Override
	public List<FieldTemplate> getFields() {
		return getAllTemplates();
	}

	/**
	 * Move, up, down and delete items reuse the toolbar buttons' disable properties, so menu and
	 * buttons share one set of enable rules.
	 */
	private ContextMenu createFieldContextMenu(){
		return new ContextMenu(
				UIUtils.createMenuItem("page.default", null,
						event-> onSetDefaultPage(event),
						Bindings.createBooleanBinding(() -> selectedEntryPage.isNotNull().get() && selectedEntryPage.getValue().isDefault(), selectedEntryPage), selectedEntryPage.isNotNull()),
				createMoveFieldToPageMenu(),
				UIUtils.createMenuItem("edit_library.field.up", null,
						event-> onUpFieldButton(event),
						upFieldButton.disableProperty(), null),
				UIUtils.createMenuItem("edit_library.field.down", null,
						event-> onDownFieldButton(event),
						downFieldButton.disableProperty(), null),
				UIUtils.createMenuItem("delete", null,
						event-> onDeleteButton(event),
						deleteButton.disableProperty(), null)
		);
	}

	/**
	 * Marks the selected page as default in a fresh EntryPages built from the tree, then sets
	 * defaultEntryPage so the type column relabels.
	 */
	private void onSetDefaultPage(ActionEvent event) {
		getEntryPages().setDefaultPage(selectedEntryPage.get());
		final TreeItem<Object> selected = getFieldsTableSelectedItem();
		selected.setValue(selectedEntryPage.get());
		defaultEntryPage.set(selectedEntryPage.get());
	}

	/**
	 * Disabled with fewer than two pages and visible only when a field is selected; it lists every
	 * page, the field's current page included.
	 */
	private Menu createMoveFieldToPageMenu(){
		Menu moveToPage = new Menu(CommonStrings.getString("field.move"));
		moveToPage.disableProperty().bind(Bindings.createBooleanBinding(() -> getEntryPageStream().count() < 2,
				fieldsTable.getRoot().getChildren()));
		moveToPage.visibleProperty().bind(Bindings.createBooleanBinding(() -> getFieldsTableSelectedItem() != null &&
				getFieldsTableSelectedItem().getValue() instanceof FieldTemplate, fieldsTable.getSelectionModel().selectedItemProperty()));

		// Items are built from the pages present when the menu is created; the row binding
		// rebuilds the menu when root children change or editing ends.
		fieldsTable.getRoot().getChildren().filtered(getEntryPageFilter()).forEach(ti -> {
			final EntryPages.EntryPage page = (EntryPages.EntryPage) ti.getValue();
			final MenuItem item = new MenuItem(page.getTitle());
			item.setOnAction(event -> moveSelectedFieldToPage(ti, page));
			moveToPage.getItems().add(item);
		});
		return moveToPage;
	}

	/**
	 * Shared test that tells page nodes apart from the option nodes among the root's children.
	 */
	private Predicate<TreeItem<Object>> getEntryPageFilter() {
		return ti -> ti.getValue() instanceof EntryPages.EntryPage;
	}

	/**
	 * Keeps the model and the tree in step: the field's number leaves the old page's
	 * _fieldIndexes, the node moves under the target page, the number joins the target's list, and
	 * display order is renumbered.
	 */
	private void moveSelectedFieldToPage(TreeItem<Object> ti, EntryPages.EntryPage page) {
		final TreeItem<Object> selected = getFieldsTableSelectedItem();
		final FieldTemplate template = (FieldTemplate)selected.getValue();
		((EntryPages.EntryPage)selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
		selected.getParent().getChildren().remove(selected);
		ti.getChildren().add(selected);
		page._fieldIndexes.add(template.getNumber());
		reorderFields();
	}

	/**
	 * The new number is one more than the highest existing number, or 1 when there are none; for
	 * numbers 1, 4 and 2 it is 5.
	 */
	private void onAddNewField(FieldControllerBase t) {
		FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString(t.getTitle()), t, library.getUuid());
		template.setNumber(getAllTemplates().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);
		final TreeItem<Object> fieldTreeItem = new TreeItem<>(template);
		final TreeItem<Object> selected = getFieldsTableSelectedItem();
		// With no selection or an option node selected, the field goes into the first root child,
		// which setLibrary always makes a page when the library has pages; a selected page
		// receives it directly, and a selected field gets a sibling.
		if(selected == null || selected.getValue() instanceof IOptionsTreeItem){
			((TreeItem) fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
		}else if(selected.getValue() instanceof EntryPages.EntryPage){
			selected.getChildren().add(fieldTreeItem);
		}else if(selected.getValue() instanceof FieldTemplate) {
			selected.getParent().getChildren().add(fieldTreeItem);
		}else{
			((TreeItem) fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
		}
		// Editing starts right away only when the parent row is already expanded; otherwise the
		// new row is not yet laid out.
		if(fieldTreeItem.getParent().isExpanded()) {
			selectAndEditTreeItem(fieldTreeItem);
		}else{
			fieldTreeItem.getParent().setExpanded(true);
			// select on the next pulse, after the parent has expanded
			Platform.runLater(() -> selectAndEditTreeItem(fieldTreeItem));
		}
		((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
		reorderFields();
	}

	/**
	 * The new page gets the default localized title, starts expanded, and opens in rename mode
	 * right after insertion.
	 */
	public void onAddPage(ActionEvent actionEvent) {
		final EntryPages.EntryPage page = new EntryPages.EntryPage();
		page._title = CommonStrings.getString("page.title.default");
		final TreeItem<Object> pageTreeItem = new TreeItem<>(page);
		pageTreeItem.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
		pageTreeItem.setExpanded(true);
		// Inserting three from the end keeps the page ahead of the three option nodes; with two
		// pages the root has five children, so it lands at index 2, right after the last page.
		fieldsTable.getRoot().getChildren().add(fieldsTable.getRoot().getChildren().size() - 3, pageTreeItem);
		selectAndEditTreeItem(pageTreeItem);
	}

	/**
	 * Scrolling and forcing a layout before edit ensure a cell exists for the row being edited;
	 * focus then follows the selection.
	 */
	private void selectAndEditTreeItem(TreeItem<Object> ti) {
		fieldsTable.getSelectionModel().select(ti);
		fieldsTable.scrollTo(fieldsTable.getSelectionModel().getSelectedIndex());
		fieldsTable.layout();
		fieldsTable.edit(fieldsTable.getSelectionModel().getSelectedIndex(), fieldNameColumn);
		fieldsTable.getFocusModel().focus(fieldsTable.getSelectionModel().getSelectedIndex());
	}

	private TreeItem<Object> getFieldsTableSelectedItem() {
		return fieldsTable.getSelectionModel().getSelectedItem();
	}

	/**
	 * The aggregations editor receives the current template list and is expanded as the only pane.
	 */
	private void buildAggrProperties() {
		FXMLLoaderHelper<EditFieldAggregationsController> loader = new FXMLLoaderHelper<>("/views/edit_field_aggregations.fxml");
		final TitledPane aggrPropertiesPane = new TitledPane(CommonStrings.getString("aggregation"), loader.getLayout());
		aggrPropertiesPane.setAnimated(false);
		loader.getController().init(getAllTemplates());
		fieldPropertiesAccordion.getPanes().add(aggrPropertiesPane);
		fieldPropertiesAccordion.setExpandedPane(aggrPropertiesPane);
	}

	/**
	 * Returns the first template flagged as entry color, or null when none is.
	 */
	private FieldTemplate getEntryColorField(){
		return getTemplatesStream().filter(FieldTemplate::isEntryColor).findFirst().orElse(null);
	}

	/**
	 * Sets the flag on the given template only and clears it on every other; null clears all of
	 * them.
	 */
	public void setEntryColor(FieldTemplate template){
		getTemplatesStream().forEach(t -> t.setEntryColor(template == t));
	}

	private void buildAdvancedOptionsProperties() {
		final FieldTemplate colorField = getEntryColorField();
		// Only fields whose controller implements IColoredField can supply the entry color;
		// noneItem at index 0 lets the user pick no field.
		List coloredFields = getTemplatesStream().filter(t -> t.getController() instanceof IColoredField).collect(Collectors.toList());
		coloredFields.add(0, SingleChoiceFieldPropertyItem.noneItem);
		// Choosing noneItem passes null to setEntryColor, which clears the flag everywhere.
		final PropertySheet propertySheet = new PropertySheet(FXCollections.observableArrayList(
						new SingleChoiceFieldPropertyItem("entry_color", ITitledObject.class, colorField != null ? colorField: SingleChoiceFieldPropertyItem.noneItem,
								af -> setEntryColor(af instanceof FieldTemplate? ((FieldTemplate)af): null),
								coloredFields, new TitledObjectStringConverter<>())
		));
		propertySheet.setSearchBoxVisible(false);
		propertySheet.setModeSwitcherVisible(false);
		propertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
		final TitledPane advancedPropertiesPane = new TitledPane(CommonStrings.getString("advanced"), propertySheet);
		advancedPropertiesPane.setAnimated(false);
		fieldPropertiesAccordion.getPanes().add(advancedPropertiesPane);
		fieldPropertiesAccordion.setExpandedPane(advancedPropertiesPane);
	}

	/**
	 * Type-specific panes come from FieldPropertiesBuilder; the dependencies pane is appended
	 * after them and is not expanded.
	 */
	private void buildFieldProperties(FieldTemplate template){
		FieldPropertiesBuilder.setupAccordion(template, fieldPropertiesAccordion, this);

		FXMLLoaderHelper<EditFieldDependsController> loader = new FXMLLoaderHelper<>("/views/edit_field_depends.fxml");
		final TitledPane dependsPane = new TitledPane(CommonStrings.getString("depends"), loader.getLayout());
		dependsPane.setAnimated(false);
		loader.getController().init(template, getAllTemplates());
		fieldPropertiesAccordion.getPanes().add(dependsPane);
	}

	/**
	 * Builds the tree in a fixed order: pages with their fields, then aggregations, the autofill
	 * root, and advanced options. onAddPage's insertion index and the page-only streams depend on
	 * this order.
	 */
	public void setLibrary(LocalLibrary lib, Collection<FieldTemplate> fields){
		library = lib;
		libraryIconId.setValue(lib.getIconId());
		nameField.setText(lib.getTitle());

		EntryPages pages = EntryPages.fromJson(lib.getOptions().mEntryPages);
		pages.getPages().forEach(p -> {
			final TreeItem pageTreeItem = new TreeItem<Object>(p);
			pageTreeItem.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));
			pageTreeItem.setExpanded(true);
			fieldsTable.getRoot().getChildren().add(pageTreeItem);
			// A field appears under each page whose _fieldIndexes holds its number, sorted by
			// FieldTemplate's natural ordering; a field listed on no page is not shown.
			fields.stream().filter(f -> p._fieldIndexes.contains(f.getNumber())).sorted().forEach(f -> {
				pageTreeItem.getChildren().add(new TreeItem<>(f));
			});
		});

		final TreeItem aggrTreeItem = new TreeItem<Object>(new AggregationsItem());
		aggrTreeItem.setGraphic(new ImageView("/images/toolbar/Sigma-16.png"));
		fieldsTable.getRoot().getChildren().add(aggrTreeItem);

		rootAutofillTreeItem = new TreeItem<Object>(new AutofillOptionsRootItem());
		rootAutofillTreeItem.setExpanded(true);
		rootAutofillTreeItem.setGraphic(new ImageView("/images/toolbar/Autofill-16.png"));
		fieldsTable.getRoot().getChildren().add(rootAutofillTreeItem);

		// Each template with non-empty autofill JSON becomes one source node, so a source deleted
		// by nulling its JSON does not return on reload.
		fields.stream().filter(t -> StringUtils.isNotEmpty(t.getAutofillJson())).forEach(t -> {
			final AutofillRules autofillRules = AutofillRules.fromJson(t.getAutofillJson());
			rootAutofillTreeItem.getChildren().add(new TreeItem<Object>(new AutofillSourceItem(t, autofillRules)));
		});

		final TreeItem avdTreeItem = new TreeItem<Object>(new AdvancedOptionsItem());
		avdTreeItem.setGraphic(new ImageView("/images/toolbar/Settings3-16.png"));
		fieldsTable.getRoot().getChildren().add(avdTreeItem);
		defaultEntryPage.set(pages.getDefaultPage());

		// A library at model version 0 with no fields gets a title field on the next pulse, after
		// the tree has been shown.
		if(lib.getModelVersion() == 0 && fields.isEmpty()){
			// create one default field
			Platform.runLater(() -> createDefaultField());
		}
	}

	/**
	 * Creates string field number 1 used in the title, puts it on the first page, opens it for
	 * rename, and records it in that page's _fieldIndexes.
	 */
	private void createDefaultField(){
		FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString("title"), new StringFieldController(), library.getUuid());
		template.setUsage(FieldUsage.USAGE_IN_TITLE);
		template.setNumber(1);
		final TreeItem<Object> fieldTreeItem = new TreeItem<>(template);
		((TreeItem) fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
		selectAndEditTreeItem(fieldTreeItem);
		((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
		reorderFields();
	}

	public void onUpFieldButton(ActionEvent actionEvent) {
		moveSelectedItem(-1);
	}

	public void onDownFieldButton(ActionEvent actionEvent) {
		moveSelectedItem(+1);
	}

	/**
	 * The button bindings ensure the neighbour at index + delta exists within the same parent;
	 * moving up from index 2 removes the item and reinserts it at 1. Reselecting is needed because
	 * the removal drops the selection.
	 */
	private void moveSelectedItem(int delta) {
		TreeItem<Object> item = fieldsTable.getSelectionModel().getSelectedItem();
		ObservableList<TreeItem<Object>> children = item.getParent().getChildren();
		int index = children.indexOf(item);
		children.remove(item);
		children.add(index + delta, item);
		fieldsTable.getSelectionModel().select(item);
		reorderFields();
	}

	/**
	 * Gives every field a sequential order across pages in tree order; page A with two fields and
	 * page B with one yields 0, 1, 2.
	 */
	private void reorderFields() {
		AtomicInteger order = new AtomicInteger(0);
		getTemplatesStream().forEach(f -> f.setOrder(order.getAndIncrement()));
	}

	public String getLibraryTitle(){
		return nameField.getText();
	}

	public String getLibraryIconId(){
		return libraryIconId.get();
	}

	/**
	 * Builds a new EntryPages from the page objects in the tree, in tree order, so renames, moves
	 * and deletions are reflected.
	 */
	public EntryPages getEntryPages() {
		EntryPages pages = new EntryPages();
		getEntryPageStream().forEach(ti -> pages.addPage((EntryPages.EntryPage)ti.getValue()));
		return pages;
	}

	/**
	 * Streams only the root's page nodes and skips the option nodes.
	 */
	private Stream<TreeItem<Object>> getEntryPageStream() {
		return fieldsTable.getRoot().getChildren().stream().filter(getEntryPageFilter());
	}

	/**
	 * Returns new and changed field templates.
	 */
	public List<FieldTemplate> getChangedTemplates(){
		// Compares by uuid against the stored fields; a template with no stored match or a
		// different JSON form is returned, and removed fields do not appear.
		Map<String, FieldTemplate> oldFields = ModelUtils.getFieldsMap(library.getUuid());
		return getTemplatesStream().filter(t -> isChangedFieldTemplate(oldFields, t)).collect(Collectors.toList());
	}

	public List<FieldTemplate> getAllTemplates(){
		return getTemplatesStream().collect(Collectors.toList());
	}

	/**
	 * Yields fields page by page in tree order; only page children are read, so autofill source
	 * nodes are never included.
	 */
	private Stream<FieldTemplate> getTemplatesStream() {
		return getEntryPageStream().flatMap(objectTreeItem -> objectTreeItem.getChildren().stream()).map(ti -> (FieldTemplate)ti.getValue());
	}

	private boolean isChangedFieldTemplate(Map<String, FieldTemplate> oldFields, FieldTemplate field) {
		FieldTemplate oldField = oldFields.get(field.getUuid());
		return oldField == null || !oldField.toJson().equals(field.toJson());
	}

	/**
	 * True when the stored pages, re-serialized, differ from the given pages' JSON.
	 */
	public boolean isChangedEntryPages(EntryPages pages){
		return !StringUtils.equals(EntryPages.fromJson(library.getOptions().mEntryPages).toJsonString(), pages.toJsonString());
	}

	/* --- helper classes --- */

	/**
	 * Marks tree items that are option nodes rather than fields.
	 */
	public static interface IOptionsTreeItem{

	}

	/**
	 * Fixed tree node whose title is the localized "aggregation" label; selecting it opens the
	 * aggregations pane.
	 */
	public static class AggregationsItem implements ITitledObject, IOptionsTreeItem {

		@Override
		public String getTitle() {
			return CommonStrings.getString("aggregation");
		}
	}

	public static class AdvancedOptionsItem implements ITitledObject, IOptionsTreeItem {

		@Override
		public String getTitle() {
			return CommonStrings.getString("advanced");
		}
	}

	public static class AutofillOptionsRootItem implements ITitledObject, IOptionsTreeItem {

		@Override
		public String getTitle() {
			return CommonStrings.getString("autofill");
		}
	}

	/**
	 * Ties one autofill source to the template whose autofill JSON stores its rules; the source is
	 * resolved once from the rules in the constructor.
	 */
	public static class AutofillSourceItem implements ITitledObject, IOptionsTreeItem {
		DesktopAutoFillSourceBase source;
		FieldTemplate template;
		AutofillRules rules;

		public AutofillSourceItem(FieldTemplate template, AutofillRules rules) {
			this.source = DesktopAutoFillSourceBase.getSource(rules);
			this.template = template;
			this.rules = rules;
		}

		/**
		 * Every mutator calls save, so the template's JSON always matches the rules and needs no
		 * separate flush before saving.
		 */
		public void setRulesOptions(String options){
			this.rules.setOptionsJson(options);
			save();
		}

		public void add(String key, int fieldNumber){
			rules.addAutoFillField(key, fieldNumber);
			save();
		}

		public void remove(String key){
			rules._autoFillMap.remove(key);
			save();
		}

		public void setLang(String lang) {
			rules.lang = lang;
			save();
		}

		private void save(){
			template.setAutofillJson(rules.getJson());
		}

		@Override
		public String getTitle() {
			return source.getTitle();
		}
	}

	/**
	 * Text cell for the name column that allows editing only on field and page rows.
	 */
	private static class FieldNameColumnCell extends TextFieldTreeTableCell<Object, String>{

		public FieldNameColumnCell() {
			super(new DefaultStringConverter());
		}

		@Override
		public void updateItem(String item, boolean empty) {
			super.updateItem(item, empty);

			// The row can be null while the cell is not yet attached, so editability is set only
			// once a row exists.
			if(getTreeTableRow() != null){
				TreeItem<Object> treeItem = getTreeTableRow().getTreeItem();
				setEditable(treeItem != null && (
						treeItem.getValue() instanceof  FieldTemplate ||
								treeItem.getValue() instanceof EntryPages.EntryPage));
			}
		}
	}

	/**
	 * Picks from the library icon set, shown at 48 pixels; cancelling leaves the current icon
	 * unchanged.
	 */
	public void onSelectLibraryIcon(ActionEvent actionEvent) {
		new SelectIconDialog(SelectIconDialog.LIB_ICONS, 48).showAndWait().ifPresent(libraryIconId::set);
	}

	/**
	 * Each type asks for confirmation first. A field also leaves its page's _fieldIndexes, and an
	 * autofill source clears its template's autofill JSON.
	 */
	public void onDeleteButton(ActionEvent actionEvent) {
		final TreeItem<Object> selected = getFieldsTableSelectedItem();
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		if(selected.getValue() instanceof  FieldTemplate) {
			final FieldTemplate template = (FieldTemplate) selected.getValue();
			alert.setTitle(CommonStrings.getString("field.delete_confirmation.title"));
			alert.setContentText(String.format(CommonStrings.getString("field.delete_confirmation"), template.getTitle()));
			if(alert.showAndWait().get() == ButtonType.OK) {
				((EntryPages.EntryPage) selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
				deleteItem(selected);
			}
		}else if(selected.getValue() instanceof AutofillSourceItem) {
			AutofillSourceItem sourceItem = (AutofillSourceItem) selected.getValue();
			alert.setTitle(CommonStrings.getString("autofill.delete.confirmation.title"));
			alert.setContentText(String.format(CommonStrings.getString("autofill.delete.confirmation"), sourceItem.getTitle()));
			if(alert.showAndWait().get() == ButtonType.OK) {
				sourceItem.template.setAutofillJson(null);
				deleteItem(selected);
			}
		}else{
			EntryPages.EntryPage page = (EntryPages.EntryPage)selected.getValue();
			alert.setTitle(CommonStrings.getString("page.delete_confirmation.title"));
			alert.setContentText(String.format(CommonStrings.getString("page.delete_confirmation"), page.getTitle()));
			if(alert.showAndWait().get() == ButtonType.OK) {
				deleteItem(selected);
			}
		}
	}

	/**
	 * Removing the node from its parent is enough for the tree-derived getters to drop it.
	 */
	private void deleteItem(final TreeItem<Object> selected) {
		selected.getParent().getChildren().remove(selected);
	}

	/**
	 * Saving stays disabled while the library name is empty.
	 */
	public BooleanBinding getSaveDisableBinding(){
		return nameField.textProperty().isEmpty();
	}
}
