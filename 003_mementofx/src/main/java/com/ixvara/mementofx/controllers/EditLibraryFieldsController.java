/*
 * Lets a user edit a library's fields and layout as one tree. Entry pages come first and hold
 * field templates; seven option nodes follow, for aggregations, autofill sources, calendar,
 * relations, advanced settings, entry appearance and notes. initialize wires bindings and the
 * selection listener, and setLibrary then fills the tree. Selecting a node empties the accordion
 * and builds the property panes for that node's type. getAllTemplates, getEntryPages and
 * getChangedTemplates read the current state back from the tree plus the page-level settings held
 * in this controller's fields. Adding, copying and moving fields end with reorderFields, so each
 * template's order matches its tree position.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.client.ShareLibraryTemplateService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.dialogs.ProgressWithResultDialog;
import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.dialogs.ShareTemplateDialog;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ICalendarField;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.ui.EntryDecorator;
import com.ixvara.mementofx.ui.EntryDecoratorsContainer;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.NumberUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;
import org.kordamp.ikonli.javafx.FontIcon;

public class EditLibraryFieldsController extends AnchorPane implements Initializable, ILibraryFieldsGetter {
    private static final Logger log = Logger.getLogger(EditLibraryFieldsController.class.getName());

    /**
     * Holds pages, their fields and option nodes as plain Object values; cell rendering, button
     * bindings and every handler branch on the runtime type of a TreeItem's value.
     */
    public TreeView<Object> fieldsTable;
    public TextField nameField;
    public Button upFieldButton;
    public Button downFieldButton;
    public Accordion fieldPropertiesAccordion;
    public Button imageIconButton;
    public MenuButton addFieldButton;
    public Button deleteButton;
    public Button copyFieldButton;
    /**
     * Set by setLibrary; many handlers dereference it, so they assume setLibrary has already run.
     */
    private LocalLibrary library;

    /**
     * Drives the icon button's image through a binding in initializeFieldTable; a null id shows no
     * image.
     */
    public final StringProperty libraryIconId = new SimpleStringProperty();
    /**
     * Holds the selected page, or null when nothing or a non-page node is selected; the page
     * property panes and the default-page menu item read it.
     */
    private final ObjectProperty<EntryPages.EntryPage> selectedEntryPage = new SimpleObjectProperty<>();
    private final ObjectProperty<EntryPages.EntryPage> defaultEntryPage = new SimpleObjectProperty<>();

    /**
     * Parent node for the AutofillSourceItem children; created in setLibrary and used by the
     * add-source handler and onDeleteField.
     */
    private TreeItem rootAutofillTreeItem;
    /**
     * Library-wide entry appearance model, edited by the appearance pane and serialized by
     * getEntryPages.
     */
    private EditEntryDecoratorsController.EntryDecoratorsContainerModel entryDecoratorContainer;

    /**
     * Per-page appearance overrides keyed by the page objects; a page without an entry follows the
     * library-wide settings, and getEntryPages writes null for it.
     */
    private Map<EntryPages.EntryPage, EditEntryDecoratorsController.EntryDecoratorsContainerModel> entryPagesDecoratorsMap = new HashMap<>();
    /**
     * Loaded from the first title or hint field in setLibrary and edited on the advanced pane;
     * applyDelimiterOptions writes them back to every title or hint field.
     */
    private String nameDelimiterValue;
    private String descriptionDelimiterValue;
    /**
     * Edited on the advanced pane: uniqueNames is exposed through isUniqueNames, and pageByPage
     * becomes the EntryPages steps flag in getEntryPages.
     */
    private boolean uniqueNames;
    private boolean pageByPage;

    /**
     * Called by FXMLLoader after the public control fields are injected, so the bindings set up
     * below can use them.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        initializeFieldTable();
    }

    /**
     * Wires the cells, the selection listener and the enabled state of the toolbar buttons; apart
     * from its root, the tree stays empty until setLibrary adds nodes.
     */
    private void initializeFieldTable() {
        fieldsTable.setRoot(new TreeItem("Root"));

        // Only page and field cells get a context menu. The menu is rebuilt whenever the root's
        // children change, so its move-to-page submenu lists the current pages.
        fieldsTable.setCellFactory(param -> {
            FieldsTreeCell cell = new FieldsTreeCell();

            cell.contextMenuProperty().bind(
                    Bindings.when(
                            Bindings.createBooleanBinding(() ->
                                            cell.itemProperty().get() != null &&
                                                    (cell.itemProperty().get() instanceof EntryPages.EntryPage || cell.itemProperty().get() instanceof FieldTemplate),
                                    cell.itemProperty()))
                            .then(Bindings.createObjectBinding(this::createFieldContextMenu, fieldsTable.getRoot().getChildren()))
                            .otherwise((ContextMenu) null));

            return cell;
        });

        // The accordion is emptied first, so the panes only ever describe the current selection;
        // one builder, chosen by the value's type, then fills it.
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            fieldPropertiesAccordion.getPanes().clear();
            if (newValue != null) {
                if (newValue.getValue() instanceof FieldTemplate) {
                    buildFieldProperties((FieldTemplate) newValue.getValue());
                } else if (newValue.getValue() instanceof AggregationsItem) {
                    buildAggrProperties();
                } else if (newValue.getValue() instanceof AdvancedOptionsItem) {
                    buildAdvancedOptionsProperties();
                } else if (newValue.getValue() instanceof CalendarOptionsItem) {
                    buildCalendarOptionsProperties();
                } else if (newValue.getValue() instanceof AutofillOptionsRootItem) {
                    buildRootAutofillSourcePane();
                } else if (newValue.getValue() instanceof RelationsOptionsRootItem) {
                    buildRelationsOptionsProperties();
                } else if (newValue.getValue() instanceof EntryPages.EntryPage) {
                    buildEntryPageProperties();
                } else if (newValue.getValue() instanceof AutofillSourceItem) {
                    buildAutofillSourcePane((AutofillSourceItem) newValue.getValue());
                } else if (newValue.getValue() instanceof NotesOptionsItem) {
                    buildNotesEditor();
                } else if (newValue.getValue() instanceof EntryDecoratorsItem) {
                    buildEntryDecoratorsProperties();
                }
            }
        });

        // Delete is allowed for fields and autofill sources, and for a page only when it has no
        // fields and is not the only page. Deleting a page therefore never takes fields with it,
        // and the last page cannot be removed.
        deleteButton.disableProperty().bind(
                Bindings.createBooleanBinding( () -> {
                        TreeItem<Object> item = getFieldsTableSelectedItem();
                        if (item == null) {
                            return true;
                        }

                        if (item.getValue() instanceof EntryPages.EntryPage) {
                            return item.getChildren().size() > 0 || getEntryPages().isSinglePage();
                        }

                        return !(item.getValue() instanceof FieldTemplate) && !(item.getValue() instanceof AutofillSourceItem);
                    }, fieldsTable.getSelectionModel().selectedItemProperty())
        );

        // Up is blocked at the top of a sibling list and for option nodes, which include autofill
        // sources because AutofillSourceItem extends OptionsTreeItem.
        upFieldButton.disableProperty().bind(
                Bindings.createBooleanBinding( () -> {
                    TreeItem<Object> item = getFieldsTableSelectedItem();
                    return  item == null ||
                            item.previousSibling() == null ||
                            item.getValue() instanceof OptionsTreeItem;
                }, fieldsTable.getSelectionModel().selectedItemProperty())
        );

        // Down is blocked when the next sibling is an option node. For the last page that sibling
        // is the aggregations node, so pages stay ahead of the seven option nodes that onAddPage
        // counts on.
        downFieldButton.disableProperty().bind(
                Bindings.createBooleanBinding( () -> {
                    TreeItem<Object> item = getFieldsTableSelectedItem();
                    return  item == null ||
                            item.nextSibling() == null ||
                            item.nextSibling().getValue() instanceof OptionsTreeItem;
                }, fieldsTable.getSelectionModel().selectedItemProperty())
        );

        ((ImageView) imageIconButton.getGraphic()).imageProperty().bind(
                Bindings.createObjectBinding( () ->
                                libraryIconId.get() != null ? LibraryIconLoader.GET.loadIconById(libraryIconId.get(), 48) : null,
                        libraryIconId)
        );


        // One menu entry per registered field type, labelled with its localized title and icon;
        // choosing an entry calls onAddNewField with that type.
        addFieldButton.getItems().addAll(
                FieldControllerBase.listTypes().stream()
                        .map(t -> {
                            MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
                            menuItem.setOnAction(event -> onAddNewField(t));
                            menuItem.setGraphic(new FontIcon(t.getIconId()));
                            return menuItem;
                        }).toList()
        );

        copyFieldButton.disableProperty().bind(createIsSelectedFieldBooleanBinding().not());

        // Null unless the selected node's value is an EntryPage.
        selectedEntryPage.bind(Bindings.createObjectBinding(
                () -> (getFieldsTableSelectedItem() != null && getFieldsTableSelectedItem().getValue() instanceof EntryPages.EntryPage) ?
                        ((EntryPages.EntryPage) getFieldsTableSelectedItem().getValue()) : null,
                fieldsTable.getSelectionModel().selectedItemProperty()));
    }

    /**
     * Edits the library-wide appearance; the editor is told whether the tree holds more than one
     * page.
     */
    private void buildEntryDecoratorsProperties() {
        FXMLLoaderHelper<EditEntryDecoratorsController> loader = new FXMLLoaderHelper<>("/views/edit_entry_decorators_options.fxml");
        TitledPane entryDecoratorsPane = new TitledPane(
                CommonStrings.getString("entry.layout.appearance"), loader.getLayout()
        );

        loader.getController().init(entryDecoratorContainer, getEntryPageStream().count() > 1);

        fieldPropertiesAccordion.getPanes().add(entryDecoratorsPane);
        fieldPropertiesAccordion.setExpandedPane(entryDecoratorsPane);
    }

    /**
     * Loads the notes into a themed HTML editor and copies the editor's HTML back into notes after
     * every input event. The field is therefore current whenever getEntryPages reduces it to body
     * content.
     */
    private void buildNotesEditor() {
        HTMLEditor htmlEditor = new HTMLEditor();
        htmlEditor.setPadding(new Insets(1, 1, 5, 1));
        htmlEditor.setHtmlText(TextUtils.createThemedHtmlBody(notes));
        htmlEditor.setPrefHeight(400);
        htmlEditor.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.SPACE || event.getCode() == KeyCode.TAB) {
                //keep the key from reaching parent controls
                event.consume();
            }
        });
        htmlEditor.addEventHandler(InputEvent.ANY, event -> {
            notes = htmlEditor.getHtmlText();
        });
        TitledPane notesPane = new TitledPane(CommonStrings.getString("notes"), htmlEditor);
        notesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(notesPane);

        fieldPropertiesAccordion.setExpandedPane(notesPane);
    }

    /**
     * Shows the rule settings for one autofill source. If no source could be resolved from the
     * rules, a placeholder pane is shown instead; script sources use their own layout.
     */
    private void buildAutofillSourcePane(AutofillSourceItem source) {
        if (source.source == null) {
            TitledPane pane = new TitledPane(CommonStrings.getString("unknown"),
                    new Label(CommonStrings.getString("source.data.unknown")));
            fieldPropertiesAccordion.getPanes().add(pane);
            fieldPropertiesAccordion.setExpandedPane(pane);
            return;
        }

        FXMLLoaderHelper<EditAutofillController> loader = new FXMLLoaderHelper<>(
                source.source instanceof JavaScriptSource  ? "/views/edit_script_autofill_options.fxml" :
                        "/views/edit_autofill_options.fxml");

        TitledPane autofillPropertiesPane = new TitledPane(
                String.format(CommonStrings.getString("autofill.rules.title"), source.getTitle(), source.template.getTitle()),
                loader.getLayout());
        autofillPropertiesPane.setAnimated(false);

        // The editor gets the item, whose mutators save rules back to the field, plus a list of
        // all current templates.
        loader.getController().init(source, getAllTemplates());

        fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);
    }

    /**
     * Shows a form for adding an autofill source. Its add button builds AutofillRules from the
     * chosen source's code and, when the source supplies a config builder, from its options JSON.
     * The rules are attached to the chosen string field and a node is added under the autofill
     * root.
     */
    private void buildRootAutofillSourcePane() {
        FXMLLoaderHelper<AddAutofillDataSourceController> loader = new FXMLLoaderHelper<>("/views/add_autofill_data_source.fxml");
        AddAutofillDataSourceController controller = loader.getController();
        controller.init(getAllTemplates());

        TitledPane autofillPropertiesPane = new TitledPane(CommonStrings.getString("autofill"), loader.getLayout());
        autofillPropertiesPane.setAnimated(false);

        fieldPropertiesAccordion.getPanes().add(autofillPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(autofillPropertiesPane);

        controller.getAddSourceButton().setOnAction(event -> {
            Pair<DesktopAutoFillSourceBase, FieldTemplate> r = controller.getResult();
            AutofillRules rules = new AutofillRules();
            rules._sourceCode = r.getKey().getCode();

            IAddAutofillDataSourceConfig configBuilder = r.getKey().getDataSourceConfigBuilder();
            if (configBuilder != null) {
                rules.setOptionsJson(configBuilder.getOptionsJson(controller.getConfigNode()));
            }

            ((StringFieldController) r.getValue().getController()).setAutofillRules(r.getValue(), rules);

            TreeItem<Object> sourceItemTreeItem = new TreeItem<>(new AutofillSourceItem(r.getValue(), rules));
            rootAutofillTreeItem.getChildren().add(sourceItemTreeItem);
            // Selecting the new node fires the selection listener, which replaces this form with
            // the new source's rule pane.
            fieldsTable.getSelectionModel().select(sourceItemTreeItem);
        });
    }

    /**
     * Serializes the template the same way export does and lets the user describe the share in a
     * dialog, then uploads it through ShareLibraryTemplateService. The progress dialog is shown
     * before start is called.
     */
    public void onShareButton(ActionEvent actionEvent) {
        new ShareTemplateDialog(getLibraryTitle(), getLibraryIconId(), getLibraryTemplatesBodyJson())
                .showAndWait()
                .ifPresent(templateItem -> {
                    ShareLibraryTemplateService shareService = new ShareLibraryTemplateService(templateItem);
                    new ProgressWithResultDialog(shareService).show();
                    shareService.start();
                });
    }

    /**
     * The default file name is the current library title plus .mlt2. A chosen name without that
     * suffix gets it appended, e.g. books becomes books.mlt2. Cancelling the dialog returns null,
     * and nothing is written.
     */
    public void onExportButton(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("export"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.setInitialFileName(getLibraryTitle() + ".mlt2");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Library template", "*.mlt2"));

        File file = fileChooser.showSaveDialog(fieldsTable.getScene().getWindow());
        if (file != null) {
            if (!file.getPath().endsWith(".mlt2")) {
                file = new File(file.getPath() + ".mlt2");
            }

            exportLibraryTemplate(file);
        }
    }

    /**
     * Files.newOutputStream without options creates the file or truncates an existing one.
     */
    private void exportLibraryTemplate(File file) {
        // The template is written as UTF-8. Failures are logged and shown to the user.
        try (OutputStreamWriter fos = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            fos.write(getLibraryTemplatesBodyJson());
        } catch (Exception e) {
            log.log(Level.SEVERE, "Can't export workspace", e);
            Alert alert = new Alert(Alert.AlertType.ERROR, String.valueOf(e.getLocalizedMessage()));
            alert.setTitle(CommonStrings.getString("export"));
            alert.showAndWait();
        }
    }

    /**
     * Builds the template that export and share both use: the current templates in tree order,
     * page JSON from getEntryPages, the edited title and icon, and the triggers from the library's
     * stored options. The result is serialized with ModelUtils.gson.
     */
    private String getLibraryTemplatesBodyJson() {
        CatalogController.TemplateContainer container = new CatalogController.TemplateContainer(getAllTemplates(), getEntryPages().toJsonString());
        container.setTitle(getLibraryTitle());
        container.setIcon(getLibraryIconId());
        container.setTriggers(getLibrary().getOptions().mTriggers);
        return ModelUtils.gson.toJson(container);
    }

    /**
     * ILibraryFieldsGetter view used by field property editors: the live templates from the tree,
     * with isLibraryFields reporting true.
     */
    @Override
    public List<FieldTemplate> getFields() {
        return getAllTemplates();
    }

    @Override
    public LocalLibrary getLibrary() {
        return library;
    }

    @Override
    public boolean isLibraryFields() {
        return true;
    }

    /**
     * Renders each node as an icon, a title, a growing spacer, an optional role label with a
     * separator, and an optional type or status label.
     */
    private static class FieldsTreeCell extends TreeCell<Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty or null item must clear the graphic; otherwise a
            // recycled cell would keep showing an old node.
            if (!empty && item != null) {
                HBox contentBox = new HBox(3.0);
                contentBox.setAlignment(Pos.CENTER);
                contentBox.setPadding(new Insets(0, 10.0, 0, 0));

                // Options and pages use an image path, and fields fall back to their type's font
                // icon. An AutofillSourceItem has a null icon path and is not a field, so it shows
                // no icon.
                String icon = getObjectIcon(item);
                if (icon != null) {
                    ImageView iconView = new ImageView(icon);
                    iconView.setFitHeight(16);
                    iconView.setPreserveRatio(true);
                    contentBox.getChildren().add(iconView);
                } else if (item instanceof FieldTemplate template) {
                    contentBox.getChildren().add(new FontIcon(template.getController().getIconId()));
                }

                Label titleLabel = new Label(((ITitledObject) item).getTitle());
                contentBox.getChildren().add(titleLabel);

                // The growing region pushes the role and type labels to the right edge.
                Region space = new Region();
                HBox.setHgrow(space, Priority.ALWAYS);
                contentBox.getChildren().add(space);

                String role = getObjectRole(item);
                if (role != null) {
                    Label roleLabel = new Label(role);
                    roleLabel.setStyle("-fx-text-fill: -color-accent-4");
                    contentBox.getChildren().add(roleLabel);

                    Label separatorLabel = new Label("|");
                    separatorLabel.setStyle("-fx-text-fill: -color-fg-subtle");
                    contentBox.getChildren().add(separatorLabel);
                }

                String status = getObjectType(item);
                if (status != null) {
                    Label typeLabel = new Label(status);
                    typeLabel.setStyle("-fx-text-fill: -color-fg-subtle;");
                    contentBox.getChildren().add(typeLabel);
                }

                setText(null);
                setGraphic(contentBox);
            } else {
                setText(null);
                setGraphic(null);
            }
        }

        private String getObjectIcon(Object object) {
            if (object instanceof OptionsTreeItem optionsTreeItem) {
                return optionsTreeItem.getIcon();
            } else if (object instanceof EntryPages.EntryPage) {
                return "/images/toolbar/folder-48.png";
            }
            return null;
        }

        private String getObjectType(Object object) {
            if (object instanceof FieldTemplate template) {
                return CommonStrings.getString(template.getController().getTitle());
            } else if (object instanceof EntryPages.EntryPage page) {
                // A default page shows only the default label, even if its hidden flag is set;
                // onSetDefaultPage clears that flag anyway.
                if (page.isDefault()) {
                    return CommonStrings.getString("page.default");
                } else if (page.isHidden()) {
                    return CommonStrings.getString("field.usage.hidden");
                }
            }
            return null;
        }

        /**
         * Fields whose usage is NOT_USAGE show no role label.
         */
        private String getObjectRole(Object object) {
            if (object instanceof FieldTemplate template) {
                return template.getUsage() != FieldUsage.NOT_USAGE ? template.getUsage().getTitle() : null;
            }
            return null;
        }
    }


    /**
     * The move, copy, up, down and delete items take their bindings from the toolbar buttons'
     * disable properties, so the menu and the toolbar stay in step. The default-page item is tied
     * to the selected page and to whether that page is already the default.
     */
    private ContextMenu createFieldContextMenu() {
        return new ContextMenu(
                UIUtils.createMenuItem("page.default", null, this::onSetDefaultPage,
                        Bindings.createBooleanBinding(() -> selectedEntryPage.isNotNull().get() && selectedEntryPage.getValue().isDefault(), selectedEntryPage),
                        selectedEntryPage.isNotNull()),
                createMoveFieldToPageMenu(),
                UIUtils.createMenuItem("copy", null, this::onCopyFieldButton, null, copyFieldButton.disabledProperty().not()),
                UIUtils.createMenuItem("edit_library.field.up", null, this::onUpFieldButton, upFieldButton.disableProperty(), null),
                UIUtils.createMenuItem("edit_library.field.down", null, this::onDownFieldButton, downFieldButton.disableProperty(), null),
                UIUtils.createMenuItem("delete", null, this::onDeleteButton, deleteButton.disableProperty(), null));
    }

    /**
     * Makes the selected page the library default and unhides it, because the page panes do not
     * let a default page be hidden. Setting the tree item's value again and refreshing the tree
     * redraws every cell, so the default label moves. buildEntryPageProperties calls this with a
     * null event.
     */
    private void onSetDefaultPage(ActionEvent actionEvent) {
        getEntryPages().setDefaultPage(selectedEntryPage.get());
        selectedEntryPage.get().setHidden(false);

        TreeItem<Object> selected = getFieldsTableSelectedItem();
        selected.setValue(selectedEntryPage.get());
        defaultEntryPage.set(selectedEntryPage.get());
        fieldsTable.refresh();
    }

    /**
     * Lists the pages present when the context menu is built. The submenu is disabled with fewer
     * than two pages and visible only when a field is selected. Picking the field's own page moves
     * the field to the end of that page.
     */
    private Menu createMoveFieldToPageMenu() {
        Menu moveToPage = new Menu(CommonStrings.getString("field.move"));
        moveToPage.disableProperty().bind(Bindings.createBooleanBinding(() -> getEntryPageStream().count() < 2,
                fieldsTable.getRoot().getChildren()));
        moveToPage.visibleProperty().bind(createIsSelectedFieldBooleanBinding());
        fieldsTable.getRoot().getChildren().filtered(getEntryPageFilter()).forEach(ti -> {
            EntryPages.EntryPage page = (EntryPages.EntryPage) ti.getValue();
            MenuItem item = new MenuItem(page.getTitle());
            item.setOnAction( event -> moveSelectedFieldToPage(ti, page));
            moveToPage.getItems().add(item);
        });
        return moveToPage;
    }

    /**
     * True only while the selected node holds a FieldTemplate; it enables copy and shows the move
     * submenu.
     */
    @NotNull
    private BooleanBinding createIsSelectedFieldBooleanBinding() {
        return Bindings.createBooleanBinding(() ->
                        getFieldsTableSelectedItem() != null && getFieldsTableSelectedItem().getValue() instanceof FieldTemplate,
                fieldsTable.getSelectionModel().selectedItemProperty());
    }

    private Predicate<TreeItem<Object>> getEntryPageFilter() {
        return ti -> (ti.getValue() instanceof EntryPages.EntryPage);
    }

    /**
     * Moves the selected field's node under the target page's node. The field's number is passed
     * to remove on the old page's _fieldIndexes and added to the target's, and then order is
     * renumbered from tree position.
     */
    private void moveSelectedFieldToPage(TreeItem<Object> ti, EntryPages.EntryPage page) {
        TreeItem<Object> selected = getFieldsTableSelectedItem();

        FieldTemplate template = ((FieldTemplate) selected.getValue());
        ((EntryPages.EntryPage) selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());

        selected.getParent().getChildren().remove(selected);
        ti.getChildren().add(selected);

        page._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    /**
     * Creates a field of the chosen type with a fresh UUID, the type's localized title and the
     * next free number. It goes into a selected page, or after the last field of a selected
     * field's page; otherwise it goes into root child 0, which is a page because pages precede the
     * option nodes.
     */
    private void onAddNewField(FieldControllerBase t) {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString(t.getTitle()), t, library.getUuid());
        setNewFieldNumber(template);
        TreeItem<Object> fieldTreeItem = new TreeItem(template);

        //add as new to table
        TreeItem<Object> selected = getFieldsTableSelectedItem();
        if (selected != null && !(selected.getValue() instanceof OptionsTreeItem)) {
            if (selected.getValue() instanceof EntryPages.EntryPage) {
                selected.getChildren().add(fieldTreeItem);
            } else if (selected.getValue() instanceof FieldTemplate) {
                selected.getParent().getChildren().add(fieldTreeItem);
            } else {
                ((TreeItem<Object>)fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
            }
        } else {
            ((TreeItem<Object>) fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
        }

        //start editing
        if (fieldTreeItem.getParent().isExpanded()) {
            selectAndEditTreeItem(fieldTreeItem);
        } else {
            // A collapsed parent is expanded first, and editing is deferred with runLater so the
            // new row exists before it is selected and edited.
            fieldTreeItem.getParent().setExpanded(true);
            Platform.runLater(() -> selectAndEditTreeItem(fieldTreeItem));
        }

        //add index to page
        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    /**
     * The new number is one above the largest number in the tree: numbers 1, 3 and 4 give 5, and
     * an empty tree gives 1. A deleted field's number comes back only if it was the highest. Page
     * index lists, autofill rules and dependencies refer to fields by these numbers.
     */
    private void setNewFieldNumber(FieldTemplate template) {
        template.setNumber(getAllTemplates().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0) + 1);
    }

    /**
     * Copies the selected field by round-tripping it through JSON into a separate object. The copy
     * gets a new UUID, which is also written into its content's field and owner UUIDs, a localized
     * suffix on its title and a new number. It is appended to the source field's page and opened
     * for editing.
     */
    public void onCopyFieldButton(ActionEvent actionEvent) {
        TreeItem<Object> selectedItem = getFieldsTableSelectedItem();

        FieldTemplate sourceField = (FieldTemplate) selectedItem.getValue();
        FieldTemplate copyField = FieldTemplate.create(ModelUtils.gson, sourceField.toJson());
        copyField.setUuid(MyUUIDGenerator.generate());
        copyField.setTitle(copyField.getTitle() + " " + CommonStrings.getString("copy_item_postfix"));
        copyField.getContent().setFieldUUID(copyField.getUuid());
        copyField.getContent().setOwnerUUID(copyField.getUuid());
        setNewFieldNumber(copyField);

        TreeItem<Object> copyTreeItem = new TreeItem<>(copyField);
        selectedItem.getParent().getChildren().add(copyTreeItem);

        selectAndEditTreeItem(copyTreeItem);

        //add to page
        ((EntryPages.EntryPage) copyTreeItem.getParent().getValue())._fieldIndexes.add(copyField.getNumber());
        reorderFields();
    }

    /**
     * A new page gets the localized default title and is inserted at size minus 7, just before the
     * seven option nodes that setLibrary adds. With two pages the root has 9 children, so the new
     * page lands at index 2.
     */
    public void onAddPage(ActionEvent actionEvent) {
        EntryPages.EntryPage page = new EntryPages.EntryPage();
        page._title = CommonStrings.getString("page.title.default");
        TreeItem<Object> pageTreeItem = new TreeItem<>(page);
        pageTreeItem.setGraphic(new ImageView("/images/toolbar/Folder-16.png"));

        pageTreeItem.setExpanded(true);
        fieldsTable.getRoot().getChildren().add(fieldsTable.getRoot().getChildren().size() - 7, pageTreeItem);
        selectAndEditTreeItem(pageTreeItem);
    }

    /**
     * layout() makes the tree create the cell for the scrolled-to row so that editing can start on
     * it; focus then moves to the same row.
     */
    private void selectAndEditTreeItem(TreeItem<Object> ti) {
        fieldsTable.getSelectionModel().select(ti);
        fieldsTable.scrollTo(fieldsTable.getSelectionModel().getSelectedIndex());
        fieldsTable.layout();
        fieldsTable.edit(ti);
        fieldsTable.getFocusModel().focus(fieldsTable.getSelectionModel().getSelectedIndex());
    }

    private TreeItem<Object> getFieldsTableSelectedItem() {
        return fieldsTable.getSelectionModel().getSelectedItem();
    }


    /**
     * The aggregations editor gets a list of the templates currently in the tree.
     */
    private void buildAggrProperties() {
        FXMLLoaderHelper<EditFieldAggregationsController> loader = new FXMLLoaderHelper<>("/views/edit_field_aggregations.fxml");
        TitledPane aggrPropertiesPane = new TitledPane(CommonStrings.getString("aggregation"), loader.getLayout());
        aggrPropertiesPane.setAnimated(false);
        loader.getController().init(getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(aggrPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(aggrPropertiesPane);
    }

    /**
     * Returns the first field flagged as the entry color, or null.
     */
    private FieldTemplate getEntryColorField() {
        return getTemplatesStream().filter(t -> t.isEntryColor()).findFirst().orElse(null);
    }

    /**
     * Flags exactly the given field by identity and clears the flag on all others; null clears
     * every field. With fields A, B and C, passing B leaves only B flagged.
     */
    public void setEntryColor(FieldTemplate template) {
        getTemplatesStream().forEach( t -> t.setEntryColor(template == t));
    }

    /**
     * Line limits for entry names and descriptions, copied into EntryPages by getEntryPages. The
     * defaults 1 and 2 apply until setLibrary loads the stored values.
     */
    private int nameMaxLines = 1;
    private int descMaxLines = 2;
    /**
     * Notes HTML: setLibrary loads it, the notes editor updates it, and getEntryPages keeps only
     * its body content.
     */
    private String notes;

    /**
     * Builds the advanced sheet. Its items write straight into this controller's fields, which
     * take effect only when getEntryPages or getChangedTemplates runs. The entry color is the
     * exception: setEntryColor changes the templates at once.
     */
    private void buildAdvancedOptionsProperties() {
        FieldTemplate colorField = getEntryColorField();
        ObservableList<ITitledObject> coloredFields = FXCollections.observableArrayList(
                getTemplatesStream().filter( t -> t.getController() instanceof IColoredField ).collect(Collectors.toList()));
        // The none item at position 0 lets the user clear the entry color; only fields whose
        // controller implements IColoredField are offered.
        coloredFields.add(0, SingleChoiceFieldPropertyItem.noneItem);

        SingleChoiceFieldPropertyItem entryColorProperty = new SingleChoiceFieldPropertyItem<>("entry_color", ITitledObject.class,
                colorField != null ? colorField : SingleChoiceFieldPropertyItem.noneItem,
                (af) -> setEntryColor( af instanceof FieldTemplate ? (FieldTemplate) af : null ), coloredFields, new TitledObjectStringConverter<>());

        FieldPropertyItem<String> nameDelimiter = new FieldPropertyItem<>("name_delimiter", String.class, nameDelimiterValue, s -> nameDelimiterValue = s);
        // Line counts pass through NumberUtils.restrictToRange with bounds 1 and 10 before being
        // stored.
        FieldPropertyItem<Integer> nameMaxLinesProperty = new FieldPropertyItem<>("name_max_lines", Integer.class, nameMaxLines, s -> nameMaxLines = NumberUtils.restrictToRange(s, 1, 10));
        FieldPropertyItem<String> descDelimiter = new FieldPropertyItem<>("description_delimiter", String.class, descriptionDelimiterValue, s -> descriptionDelimiterValue = s);
        FieldPropertyItem<Integer> descMaxLinesProperty = new FieldPropertyItem<>("desc_max_lines", Integer.class, descMaxLines,  s -> descMaxLines = NumberUtils.restrictToRange(s, 1, 10));

        FieldPropertyItem<Boolean> uniqueName = new FieldPropertyItem<>("unique_names", Boolean.class, uniqueNames, b -> uniqueNames = b);
        FieldPropertyItem<Boolean> pageByPageCreate = new FieldPropertyItem<>("page_by_page", Boolean.class, pageByPage, b -> pageByPage = b);

        PropertySheet advPropertySheet = new PropertySheet(
                FXCollections.observableArrayList(entryColorProperty, nameDelimiter, nameMaxLinesProperty, descDelimiter, descMaxLinesProperty,
                        uniqueName, pageByPageCreate ));
        advPropertySheet.setSearchBoxVisible(false);
        advPropertySheet.setModeSwitcherVisible(false);
        advPropertySheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        TitledPane advancedPropertiesPane = new TitledPane(CommonStrings.getString("advanced"), new VBox(advPropertySheet));
        advancedPropertiesPane.setAnimated(false);
        fieldPropertiesAccordion.getPanes().add(advancedPropertiesPane);
        fieldPropertiesAccordion.setExpandedPane(advancedPropertiesPane);

        // The incoming-relations pane is added only when ModelUtils.allMasterLibraries finds a
        // library for this one, and it is not expanded.
        List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());
        if (relatedLibraries.size() > 0) {
            FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
            TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
            loader.getController().init(getEntryPages(), relatedLibraries);
            fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);
        }
    }

    /**
     * Page sheet with the name, default flag and hidden flag. Both flags are read-only on the
     * default page, so the default moves only by making another page the default.
     */
    private void buildEntryPageProperties() {
        ObservableList<PropertySheet.Item> properties = FXCollections.observableArrayList();
        FieldPropertyItem<String> pageName = new FieldPropertyItem<>("feld_name", String.class, selectedEntryPage.get().getTitle(), s -> {
            selectedEntryPage.get()._title = s;
            updateSelectedItem();
        });
        properties.add(pageName);

        // Ticking this calls onSetDefaultPage and rebuilds the pane, which makes both flags
        // read-only for the page that is now the default.
        FieldPropertyItem<Boolean> defaultPage = new FieldPropertyItem<>("default_page", Boolean.class, selectedEntryPage.get().isDefault(), b -> {
            onSetDefaultPage(null);
            buildEntryPageProperties();
        }).setEditable(!selectedEntryPage.get().isDefault());
        properties.add(defaultPage);

        FieldPropertyItem<Boolean> hiddenPage = new FieldPropertyItem<>("hidden_page", Boolean.class, selectedEntryPage.get().isHidden(), b -> {
            selectedEntryPage.get().setHidden(b);
            updateSelectedItem();
        }).setEditable(!selectedEntryPage.get().isDefault());
        properties.add(hiddenPage);

        PropertySheet entryPagePropertiesSheet = new PropertySheet(properties);
        entryPagePropertiesSheet.setSearchBoxVisible(false);
        entryPagePropertiesSheet.setModeSwitcherVisible(false);
        entryPagePropertiesSheet.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        TitledPane entryPagePropertiesPane = new TitledPane(CommonStrings.getString("page"), new VBox(entryPagePropertiesSheet));
        entryPagePropertiesPane.setAnimated(false);
        // Cleared here as well because the rebuild triggered by the default flag reaches this
        // method without going through the selection listener.
        fieldPropertiesAccordion.getPanes().clear();
        fieldPropertiesAccordion.getPanes().add(entryPagePropertiesPane);

        TitledPane entryDecoratorsPane = buildEntryPageAppearanceSettings();
        fieldPropertiesAccordion.getPanes().add(entryDecoratorsPane);

        fieldPropertiesAccordion.setExpandedPane(entryPagePropertiesPane);
    }

    /**
     * Per-page appearance. The checkbox starts checked when the page has no override and means the
     * page follows the library settings; the editor is hidden while it is checked. Unchecking puts
     * this pane's model into entryPagesDecoratorsMap, and checking again removes it, discarding
     * the override at save time.
     */
    @NotNull
    private TitledPane buildEntryPageAppearanceSettings() {
        FXMLLoaderHelper<EditEntryDecoratorsController> entryAppearanceLayout = new FXMLLoaderHelper<>("/views/edit_entry_decorators_options.fxml");

        // A page without an override starts from a new model with the default decorator in both
        // slots.
        EditEntryDecoratorsController.EntryDecoratorsContainerModel pageSettings = entryPagesDecoratorsMap.getOrDefault(
                selectedEntryPage.get(),
                EditEntryDecoratorsController.EntryDecoratorsContainerModel.create(
                        new EntryDecoratorsContainer(EntryDecorator.defaultDecorator(), EntryDecorator.defaultDecorator())));
        entryAppearanceLayout.getController().init(pageSettings, false);


        CheckBox overrideEntryLayoutSettings = new CheckBox(CommonStrings.getString("entry.layout.appearance.page.default"));
        overrideEntryLayoutSettings.setSelected(!entryPagesDecoratorsMap.containsKey(selectedEntryPage.get()));
        overrideEntryLayoutSettings.selectedProperty().addListener((observableValue, aBoolean, t1) -> {
            if (t1) {
                entryPagesDecoratorsMap.remove(selectedEntryPage.get());
            } else {
                entryPagesDecoratorsMap.put(selectedEntryPage.get(), pageSettings);
            }
        });

        VBox vBox = new VBox(5, overrideEntryLayoutSettings, entryAppearanceLayout.getLayout());
        VBox.setVgrow(entryAppearanceLayout.getLayout(), Priority.ALWAYS);
        entryAppearanceLayout.getLayout().visibleProperty().bind(overrideEntryLayoutSettings.selectedProperty().not());

        return new TitledPane(
                CommonStrings.getString("entry.layout.appearance"), vBox
        );
    }

    /**
     * Same incoming-relations pane as on the advanced node, but shown and expanded even when no
     * library is listed.
     */
    private void buildRelationsOptionsProperties() {
        List<LocalLibrary> relatedLibraries = ModelUtils.allMasterLibraries(library.getUuid()).collect(Collectors.toList());
        FXMLLoaderHelper<EditRelatedLibrariesOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_related_libraries_options.fxml");
        TitledPane relatedLibrariesPane = new TitledPane(CommonStrings.getString("relations.incoming"), loader.getLayout());
        loader.getController().init(getEntryPages(), relatedLibraries);
        fieldPropertiesAccordion.getPanes().add(relatedLibrariesPane);
        fieldPropertiesAccordion.setExpandedPane(relatedLibrariesPane);
    }

    /**
     * Calendar options offer only fields whose controller implements ICalendarField.
     */
    private void buildCalendarOptionsProperties() {
        FXMLLoaderHelper<EditCalendarViewOptionsController> loader = new FXMLLoaderHelper<>("/views/edit_calendar_view_options.fxml");
        loader.getController().init(
                getTemplatesStream().filter(f -> f.getController() instanceof ICalendarField).collect(Collectors.toList()));
        TitledPane calendarOptionsPane = new TitledPane(CommonStrings.getString("layers.type.calendar"), loader.getLayout());
        fieldPropertiesAccordion.getPanes().add(calendarOptionsPane);
        fieldPropertiesAccordion.setExpandedPane(calendarOptionsPane);
    }

    /**
     * FieldPropertiesBuilder fills the accordion for the field and calls back to add the name,
     * type and role items; the dependency pane is appended after that.
     */
    private void buildFieldProperties(FieldTemplate template) {
        FieldPropertiesBuilder.setupAccordion(template, fieldPropertiesAccordion, this,
                sheet -> buildStandardFieldProperties(template, sheet));

        FXMLLoaderHelper<EditFieldDependsController> loader = new FXMLLoaderHelper<>("/views/edit_field_depends.fxml");
        TitledPane dependsPane = new TitledPane(CommonStrings.getString("depends"), loader.getLayout());
        dependsPane.setAnimated(false);
        loader.getController().init(template, getAllTemplates());
        fieldPropertiesAccordion.getPanes().add(dependsPane);
    }

    /**
     * Replacing the item with itself at its own index fires a list change, which makes the tree
     * redraw that row with the new title, role or hidden status.
     */
    private void updateSelectedItem() {
        TreeItem<Object> item = getFieldsTableSelectedItem();
        if (item != null && item.getParent() != null) {
            item.getParent().getChildren().set(
                    item.getParent().getChildren().indexOf(item), item);
        }
    }

    /**
     * A field already stored for this library keeps its type, so only its own code is offered; a
     * new field may switch to any registered type.
     */
    private List<String> getSupportedFieldTypes(FieldTemplate template) {
        return Database.DB.fields(library.getUuid()).containsKey(template.getUuid()) ?
                Collections.singletonList(template.getController().getCode()) :
                FieldControllerBase.listTypes().stream().map(FieldControllerBase::getCode).toList();
    }

    /**
     * Inserts items at the top of the sheet: the name at 0, then the type when more than one type
     * is offered, then the role when the type lists more than one role.
     */
    private void buildStandardFieldProperties(FieldTemplate template, PropertySheet propertySheet) {
        int index = 0;

        propertySheet.getItems().add(index++,
            new FieldPropertyItem<>("feld_name", String.class, template.getTitle(), s -> {
                    template.setTitle(s);
                    updateSelectedItem();
                })
        );

        ObservableList<String> supportedTypes = FXCollections.observableArrayList(getSupportedFieldTypes(template));
        if (supportedTypes.size() > 1) {
            propertySheet.getItems().add(index++,
                    new SingleChoiceFieldPropertyItem<>("type", String.class, template.getTypeCode(),
                            (code) -> changeFieldType(template, code), supportedTypes,
                            TextUtils.creteStringConverter(s -> CommonStrings.getString(FieldControllerBase.getController(s).getTitle()))
                    )
            );
        }

        if (template.getController().listRoles().length > 1) {
            propertySheet.getItems().add(
                    index,
                    new SingleChoiceFieldPropertyItem<>("role", FieldUsage.class, template.getUsage(),
                            (u) -> {
                                template.setUsage(u);
                                updateSelectedItem();
                            },
                            FXCollections.<FieldUsage>observableArrayList(template.getController().listRoles()),
                            new TitledObjectStringConverter<>()
                    )
            );
        }
    }

    /**
     * Switches the field to the controller for the new type code, then repairs what the new type
     * cannot keep. Incompatible contents are replaced by the type's default content, a role the
     * type does not list falls back to NOT_USAGE, and the unique flag is cleared when the type
     * cannot be unique. Finally the panes are rebuilt for the new type.
     */
    private void changeFieldType(FieldTemplate template, String code) {
        FieldControllerBase oldController = template.getController();
        template.setTypeCode(code);
        template.setController();

        if (!template.getController().isTemplateContentCompatible(oldController)) {
            template.setContents(
                    Collections.singletonList(
                            template.getController().createDefaultTemplateContent(template.getUuid())));
        }

        if (!Arrays.asList(template.getController().listRoles()).contains(template.getUsage())) {
            template.setUsage(FieldUsage.NOT_USAGE);
        }

        if (template.isUnique() && !template.getController().isCanBeUnique()) {
            template.setUnique(false);
        }

        updateSelectedItem();

        fieldPropertiesAccordion.getPanes().clear();
        buildFieldProperties(template);
    }

    /**
     * Fills the tree for one library and loads the page-level settings. It appends to the root
     * without clearing it, so it must be called once, after initialize.
     */
    public void setLibrary(LocalLibrary library, Collection<FieldTemplate> fields) {
        this.library = library;
        libraryIconId.setValue(library.getIconId());
        nameField.setText(library.getTitle());

        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        // With no stored pages, a default page listing every field's number is created.
        if (pages.getPages().isEmpty()) {
            pages.addPage( EntryPages.createDefaultPage(
                    fields.stream().map(FieldTemplate::getNumber).collect(Collectors.toList())));
        }

        //build fields table
        pages.getPages().forEach(p -> {
            TreeItem pageTreeItem = new TreeItem<>(p);
            pageTreeItem.setExpanded(true);
            fieldsTable.getRoot().getChildren().add(pageTreeItem);

            // Each page gets the fields whose number is in its _fieldIndexes, in FieldTemplate's
            // natural order. A field that no page lists gets no node, so it is also missing from
            // getAllTemplates.
            fields.stream().filter( f -> p._fieldIndexes.contains(f.getNumber())).sorted().forEach(f -> {
                pageTreeItem.getChildren().add(new TreeItem<>(f));
            });
        });

        //aggregations
        TreeItem aggrTreeItem = new TreeItem<>(new AggregationsItem());
        // The option nodes are added in this fixed order and number; onAddPage relies on there
        // being seven of them when it inserts pages at size minus 7.
        fieldsTable.getRoot().getChildren().add(aggrTreeItem);

        //autofill sources
        rootAutofillTreeItem = new TreeItem<>(new AutofillOptionsRootItem());
        rootAutofillTreeItem.setExpanded(true);
        fieldsTable.getRoot().getChildren().add(rootAutofillTreeItem);

        // Each string field that already has autofill rules gets a source node.
        fields.stream().filter( t -> t.getController() instanceof StringFieldController ).forEach( t -> {
            AutofillRules autofillRules = ((StringFieldController) t.getController()).getAutofillRules(t);
            if (autofillRules != null) {
                rootAutofillTreeItem.getChildren().add(new TreeItem<>(new AutofillSourceItem(t, autofillRules)));
            }
        });

        //calendar
        TreeItem calendarTreeItem = new TreeItem<>(new CalendarOptionsItem());
        fieldsTable.getRoot().getChildren().add(calendarTreeItem);

        //relations
        TreeItem relationsTreeItem = new TreeItem<>(new RelationsOptionsRootItem());
        fieldsTable.getRoot().getChildren().add(relationsTreeItem);

        //advanced
        TreeItem avdTreeItem = new TreeItem<>(new AdvancedOptionsItem());
        fieldsTable.getRoot().getChildren().add(avdTreeItem);

        //card options
        TreeItem decoratorsTreeItem = new TreeItem<>(new EntryDecoratorsItem());
        fieldsTable.getRoot().getChildren().add(decoratorsTreeItem);

        //notes
        TreeItem notesTreeItem = new TreeItem<>(new NotesOptionsItem());
        fieldsTable.getRoot().getChildren().add(notesTreeItem);

        defaultEntryPage.set(pages.getDefaultPage());
        // Delimiters are taken from the first field used in the title or the hint;
        // applyDelimiterOptions later writes the edited value to every such field.
        nameDelimiterValue = fields.stream().filter( t -> t.getUsage() == FieldUsage.USAGE_IN_TITLE)
                .findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);
        descriptionDelimiterValue = fields.stream().filter( t -> t.getUsage() == FieldUsage.USAGE_IN_HINT)
                .findFirst().map(t -> t.getController().getJsonOptions(t).fieldDelimiter).orElse(null);
        uniqueNames = library.getOptions().mUniqueNames;
        pageByPage = pages.isSteps();
        nameMaxLines = pages.getNameMaxLines();
        descMaxLines = pages.getDescMaxLines();
        notes = pages.getNotes();
        // Library-wide and per-page appearance are wrapped in editable models. Only pages with a
        // non-empty stored decorator get a map entry; the rest follow the library settings.
        entryDecoratorContainer = EditEntryDecoratorsController.EntryDecoratorsContainerModel.create(EntryDecoratorsContainer.get(pages));
        pages.getPages().stream()
                .filter( p -> StringUtils.isNotEmpty(p.getEntryDecorator()))
                .forEach( p -> entryPagesDecoratorsMap.put(p, EditEntryDecoratorsController.EntryDecoratorsContainerModel.create(EntryDecoratorsContainer.get(pages, p))));

        // A new library with model version 0 and no fields gets a title field. runLater defers
        // this so the node can be selected and edited after setLibrary returns.
        if (library.getModelVersion() == 0 && fields.isEmpty()) {
            Platform.runLater(this::createDefaultField);
        }
    }

    /**
     * Number 1 is assigned directly because setLibrary schedules this only when there are no
     * fields.
     */
    private void createDefaultField() {
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), CommonStrings.getString("title"), new StringFieldController(), library.getUuid());
        template.setUsage(FieldUsage.USAGE_IN_TITLE);
        template.setNumber(1);

        TreeItem<Object> fieldTreeItem = new TreeItem<>(template);
        ((TreeItem<Object>)fieldsTable.getRoot().getChildren().get(0)).getChildren().add(fieldTreeItem);
        selectAndEditTreeItem(fieldTreeItem);

        ((EntryPages.EntryPage)fieldTreeItem.getParent().getValue())._fieldIndexes.add(template.getNumber());
        reorderFields();
    }

    public void onUpFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(-1);
    }

    public void onDownFieldButton(ActionEvent actionEvent) {
        moveSelectedItem(1);
    }

    /**
     * Moves the selected item within its own parent; the button bindings keep index plus delta
     * inside the list and keep option nodes in place. For example, a field at index 2 with delta
     * -1 is removed and reinserted at index 1.
     */
    private void moveSelectedItem(int delta) {
        TreeItem<Object> item = (TreeItem<Object>) fieldsTable.getSelectionModel().getSelectedItem();

        ObservableList<TreeItem<Object>> children = item.getParent().getChildren();

        int index = children.indexOf(item);
        children.remove(item);
        children.add(index + delta, item);

        // Removing the item can drop or shift the selection, so the moved item is selected again.
        fieldsTable.getSelectionModel().select(item);

        reorderFields();
    }

    /**
     * Order follows position in the flattened tree across pages: page A with fields x and y, then
     * page B with field z, gives orders 0, 1 and 2.
     */
    private void reorderFields() {
        AtomicInteger order = new AtomicInteger(0);
        getTemplatesStream().forEach( f -> f.setOrder(order.getAndIncrement()));
    }

    public String getLibraryTitle() {
        return nameField.getText();
    }

    public String getLibraryIconId() {
        return libraryIconId.get();
    }

    /**
     * Builds a new EntryPages from the tree and this controller's fields. The pages added are the
     * same objects the tree nodes hold, so setting their decorators here changes those objects
     * too.
     */
    public EntryPages getEntryPages() {
        EntryPages pages = new EntryPages();

        pages.setSteps(pageByPage);
        pages.setNameMaxLines(nameMaxLines);
        pages.setDescMaxLines(descMaxLines);
        pages.setNotes(TextUtils.extractHtmlBodyContent(notes));

        getEntryPageStream().forEach( ti -> pages.addPage((EntryPages.EntryPage) ti.getValue()));

        // A page with an override gets the override's JSON; others get null, and setLibrary treats
        // such pages as following the library settings.
        pages.getPages().forEach( p-> {
            if (entryPagesDecoratorsMap.containsKey(p)) {
                p.setEntryDecorator(ModelUtils.gson.toJson(entryPagesDecoratorsMap.get(p).toContainer()));
            } else {
                p.setEntryDecorator(null);
            }
        } );

        EntryDecoratorsContainer decorator = entryDecoratorContainer.toContainer();
        pages.setEntryDecorator(
                //default settings are stored as null
                !new EntryDecoratorsContainer(EntryDecorator.defaultDecorator(), EntryDecorator.defaultDecorator()).equals(decorator)
                        ? ModelUtils.gson.toJson(decorator) : null);

        return pages;
    }

    /**
     * Pages are the root children whose value is an EntryPage, in tree order.
     */
    private Stream<TreeItem<Object>> getEntryPageStream() {
        return fieldsTable.getRoot().getChildren().stream().filter(getEntryPageFilter());
    }

    /*
    * after edit fields get changed templates
     */
    public List<FieldTemplate> getChangedTemplates() {
        // Delimiters are applied first so their values take part in the JSON comparison.
        applyDelimiterOptions();

        // A template counts as changed when no stored field has its UUID or its JSON differs from
        // the stored one; deleted fields are not reported here.
        Map<String, FieldTemplate> oldFields = ModelUtils.getFieldsMap(library.getUuid());
        return getTemplatesStream()
                .filter( t -> isChangedFieldTemplate(oldFields, t)).collect(Collectors.toList());
    }

    /**
     * Title fields get the name delimiter, hint fields get the description delimiter and all other
     * fields get null, each saved into the field's JSON options.
     */
    private void applyDelimiterOptions() {
        getTemplatesStream().forEach( t ->
                t.getController().saveJsonOptions(t,
                        t.getController().getJsonOptions(t).setFieldDelimiter(
                            t.getUsage() == FieldUsage.USAGE_IN_TITLE ? nameDelimiterValue :
                            t.getUsage() == FieldUsage.USAGE_IN_HINT ? descriptionDelimiterValue : null) ));
    }

    public List<FieldTemplate> getAllTemplates() {
        return getTemplatesStream().collect(Collectors.toList());
    }

    /**
     * Templates are the children of page nodes, flattened page by page; option nodes are never
     * visited.
     */
    private Stream<FieldTemplate> getTemplatesStream() {
        return getEntryPageStream()
                .flatMap( objectTreeItem -> objectTreeItem.getChildren().stream())
                .map(ti -> (FieldTemplate) ti.getValue());
    }

    private boolean isChangedFieldTemplate(Map<String, FieldTemplate> oldFields, FieldTemplate field) {
        FieldTemplate oldField = oldFields.get(field.getUuid());
        return oldField == null || !oldField.toJson().equals(field.toJson());
    }

    /**
     * The stored pages are parsed and re-serialized, so both sides go through
     * EntryPages.toJsonString before the strings are compared.
     */
    public boolean isChangedEntryPages(EntryPages pages) {
        return !StringUtils.equals(
                EntryPages.fromJson(library.getOptions().mEntryPages).toJsonString(),
                pages.toJsonString());
    }

    /**
     * A chosen icon id updates libraryIconId, which refreshes the button image through its
     * binding; cancelling changes nothing.
     */
    public void onSelectLibraryIcon(ActionEvent actionEvent) {
        new SelectIconDialog(SelectIconDialog.LIB_ICONS, 48)
                .showAndWait()
                .ifPresent(libraryIconId::set);
    }

    public boolean isUniqueNames() {
        return uniqueNames;
    }

    /**
     * Asks for confirmation, then deletes according to the node type. The delete button's binding
     * only allows fields, autofill sources and empty pages, so the final branch handles pages.
     */
    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem<Object> selected = getFieldsTableSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        if (selected.getValue() instanceof FieldTemplate) {
            FieldTemplate template = (FieldTemplate) selected.getValue();
            alert.setTitle(CommonStrings.getString("field.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("field.delete_confirmation"), template.getTitle()));
            // For a field, its number is removed from the page's index list and the node is
            // removed; then onDeleteField cleans up references to it in autofill rules and
            // dependencies.
            if (alert.showAndWait().get() == ButtonType.OK) {
                ((EntryPages.EntryPage)selected.getParent().getValue())._fieldIndexes.remove(template.getNumber());
                deleteItem(selected);

                onDeleteField(template);
            }
        } else if (selected.getValue() instanceof  AutofillSourceItem) {
            AutofillSourceItem sourceItem = (AutofillSourceItem) selected.getValue();
            alert.setTitle(CommonStrings.getString("autofill.delete.confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("autofill.delete.confirmation"), sourceItem.getTitle()));
            // Removing a source clears the field's autofill rules by setting them to null.
            if (alert.showAndWait().get() == ButtonType.OK) {
                ((StringFieldController) sourceItem.template.getController()).setAutofillRules(sourceItem.template, null);
                deleteItem(selected);
            }
        } else {
            EntryPages.EntryPage page = (EntryPages.EntryPage) selected.getValue();
            alert.setTitle(CommonStrings.getString("page.delete_confirmation.title"));
            alert.setContentText(String.format(CommonStrings.getString("page.delete_confirmation"), page.getTitle()));
            if (alert.showAndWait().get() == ButtonType.OK) {
                deleteItem(selected);
            }
        }
    }

    /**
     * Runs after the field's node is removed. Autofill sources whose rules referred to the field's
     * number are saved again, and dependency options whose master is that number are dropped from
     * the remaining fields.
     */
    private void onDeleteField(FieldTemplate template) {
        Iterator it = rootAutofillTreeItem.getChildren().iterator();
        while (it.hasNext()) {
            AutofillSourceItem autofillSourceItem = (AutofillSourceItem) ((TreeItem) it.next()).getValue();
            // removeFieldNumber reports whether anything was removed, so only the affected sources
            // are saved.
            if (autofillSourceItem.rules.removeFieldNumber(template.getNumber())) {
                autofillSourceItem.save();
            }
        }

        getTemplatesStream().filter(FieldTemplate::isHaveDepend).forEach(t -> {
            FieldDependOptions fieldDependOptions = FieldDependOptions.fromTemplate(t);
            if ( fieldDependOptions.getOptions().removeIf(o -> o.getMasterTemplateIndex() == template.getNumber())) {
                fieldDependOptions.save(t);
            }
        });
    }

    private void deleteItem(TreeItem<Object> selected) {
        selected.getParent().getChildren().remove(selected);
    }

    /**
     * Save stays disabled while the library name is empty.
     */
    public BooleanBinding getSaveDisableBinding() {
        return nameField.textProperty().isEmpty();
    }

    /**
     * Base type for the non-field nodes. The title key is localized once, at construction. The
     * add, move and button handlers check this type to keep fields and pages apart from option
     * nodes.
     */
    public static class OptionsTreeItem implements ITitledObject {
        private String title;
        private String icon;
        public OptionsTreeItem(String title, String icon) {
            this.title = CommonStrings.getString(title);
            this.icon = icon;
        }

        public String getIcon() {
            return icon;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }

    public static class AggregationsItem extends OptionsTreeItem {
        public AggregationsItem() {
            super("aggregation", "/images/toolbar/Sigma-48.png");
        }
    }

    public static class EntryDecoratorsItem extends OptionsTreeItem {
        public EntryDecoratorsItem() {
            super("entry.layout.appearance", "/images/toolbar/layout-48.png");
        }
    }

    public static class AdvancedOptionsItem extends OptionsTreeItem {
        public AdvancedOptionsItem() {
            super("advanced", "/images/toolbar/settings-48.png");
        }
    }

    public static class CalendarOptionsItem extends OptionsTreeItem {
        public CalendarOptionsItem() {
            super("layers.type.calendar", "/images/toolbar/calendar-48.png");
        }
    }

    public static class AutofillOptionsRootItem extends OptionsTreeItem {
        public AutofillOptionsRootItem() {
            super("autofill", "/images/toolbar/magic-wand-48.png");
        }
    }

    public static class RelationsOptionsRootItem extends OptionsTreeItem {
        public RelationsOptionsRootItem() {
            super("relations", "/images/toolbar/link-48.png");
        }
    }

    public static class NotesOptionsItem extends OptionsTreeItem {
        public NotesOptionsItem() {
            super("notes", "/images/toolbar/document-48.png");
        }
    }

    /**
     * Wraps one field's autofill rules. The source is looked up from the rules and may be null;
     * each mutator writes the rules back to the field through save.
     */
    public static class AutofillSourceItem extends OptionsTreeItem {
        DesktopAutoFillSourceBase source;
        FieldTemplate template;
        AutofillRules rules;

        public AutofillSourceItem(FieldTemplate template, AutofillRules rules) {
            super("unknown", null);
            this.source = DesktopAutoFillSourceBase.getSource(rules);
            this.template = template;
            this.rules = rules;
        }

        public void setRulesOptions(String options) {
            this.rules.setOptionsJson(options);
            save();
        }

        public void add(String key, int fieldNumber) {
            rules.addAutoFillField(key, fieldNumber);
            save();
        }

        public void remove(String key) {
            rules._autoFillMap.remove(key);
            save();
        }

        public void setLang(String lang) {
            rules.lang = lang;
            save();
        }

        /**
         * Stores the rules on the template through its StringFieldController.
         */
        private void save() {
            ((StringFieldController) template.getController()).setAutofillRules(template, rules);
        }

        @Override
        public String getTitle() {
            // Falls back to the localized unknown title when no source was resolved.
            return source != null ? source.getTitle(rules) : super.getTitle();
        }
    }
}
