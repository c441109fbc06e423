/*
 * Edits a library's scripted triggers and actions in a JavaFX pane. It reads triggers from the
 * library options JSON and shows them in a tree with trigger, action and permissions folders. Each
 * trigger item wraps a TriggerTreeItemValue holding observable copies of the trigger's data. The
 * tree's selection listener unbinds the previous value and binds the newly selected one to the
 * form controls, so edits land in that value. getTriggers builds fresh Trigger objects from every
 * value. Running the selected script goes through the shared trigger executor, and a temporary log
 * handler pushes formatted records into the console list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.dialogs.EditScriptArgumentDialog;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.BooleanFieldController;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MoneyFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.RatingFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

public class TriggersController extends BorderPane {

    /**
     * Public controls that init and the handlers read and bind; each must be assigned before init
     * runs, since init binds to them immediately.
     */
    public TreeView triggersTree;
    public TextField triggerName;
    public CheckBox triggerEnabled;
    public BorderPane triggerOptions;
    public CodeArea script;
    public ChoiceBox triggerAction;
    public ChoiceBox triggerMoment;
    public Button runButtonToolbar;
    public Button deleteTriggerButton;
    public ListView consoleList;
    public ListView<String> javaScriptLibraries;
    public TreeView permissionsTree;
    public VBox permissionsOptions;
    public Label triggerActionLabel;
    public VBox argumentsPane;
    public ListView<FieldTemplate> argumentsList;
    public Button deleteArgumentButton;
    public Button upArgumentButton;
    public Button downArgumentButton;
    public MenuButton addArgumentButton;
    public Button deleteJsButton;

    /**
     * Folder item whose children must all hold TriggerTreeItemValue, because getTriggers casts
     * every child's value; actionsRoot follows the same rule.
     */
    private TreeItem triggersRoot;
    private LocalLibrary library;
    /**
     * Console lines shown by consoleList, newest first because logHandler inserts at index 0.
     */
    private ObservableList<String> logs = FXCollections.observableArrayList();

    /**
     * Selecting this item shows permissionsOptions; init's binding compares the selected item with
     * it.
     */
    private TreeItem permissions;
    private CheckBoxTreeItem permissionNetTreeItem;
    private CheckBoxTreeItem permissionFileWriteTreeItem;
    private CheckBoxTreeItem permissionFileReadTreeItem;
    /**
     * Library UUID to its checkbox, kept in the sorted order the boxes were created;
     * getCurrentPermissions reads the checked keys from it.
     */
    private Map<String, CheckBoxTreeItem> permissionLibraries = new LinkedHashMap<>();
    private TreeItem actionsRoot;
    /**
     * One instance per argument field type; each becomes a menu entry of addArgumentButton, and
     * the chosen instance is passed to the new FieldTemplate as its type.
     */
    private FieldControllerBase[] argumentsTypes = new FieldControllerBase[]{
            new StringFieldController(),
            new IntFieldController(),
            new RealFieldController(),
            new MoneyFieldController(),
            new SingleChoiceFieldController(),
            new MultiChoiceFieldController(),
            new RadioFieldController(),
            new CheckboxesFieldController(),
            new BooleanFieldController(),
            new BarcodeFieldController(),
            new DateFieldController(),
            new DateTimeFieldController(),
            new RatingFieldController(),
            new IntListFieldController()
    };
    /**
     * Events offered for ordinary triggers; ACTION is not among them because bindTrigger gives
     * actions their own one-item list.
     */
    private static TriggerEvents[] triggerEvents = new TriggerEvents[]{
            TriggerEvents.CREATE_ENTRY,
            TriggerEvents.MODIFY_ENTRY,
            TriggerEvents.DELETE_ENTRY,
            TriggerEvents.OPEN_ENTRY_CARD,
            TriggerEvents.ADD_FAVORITES,
            TriggerEvents.REMOVE_FAVORITES
    };

    /**
     * Expands the record's message and parameters with formatMessage, then appends a line break
     * and the full stack trace when a throwable is attached, e.g. "Failed" plus an exception gives
     * "Failed", a newline, then the trace lines.
     */
    public static Formatter logFormatter = new Formatter() {
        @Override
        public String format(LogRecord record) {
            StringBuilder message = new StringBuilder();
            message.append(formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println();
                record.getThrown().printStackTrace(pw);
                pw.close();
                message.append(sw.toString());
            }
            return message.toString();
        }
    };
    /**
     * publish is called on whatever thread logs, often the executor thread, so the list change is
     * posted to the FX thread where consoleList observes logs; flush and close have nothing to
     * release.
     */
    private Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            Platform.runLater(() -> logs.add(0, logFormatter.format(record)));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() throws SecurityException {
        }
    };
    /**
     * Icons shared by all tree items; each value's icon binding picks one from its enabled flag.
     */
    private Image enabledTriggerImage = new Image("/images/toolbar/Code-File-16.png");
    private Image disabledTriggerImage = new Image("/images/toolbar/Code-File-16-disabled.png");

    /**
     * Sets library first because optionPermissionsTree reads its UUID, and builds the trigger tree
     * before the bindings below that watch its selection.
     */
    public void init(LocalLibrary library){
        this.library = library;
        List<Trigger> triggers = Trigger.fromJson(library.getOptions().mTriggers);
        optionTriggersTree(triggers);
        optionPermissionsTree();
        optionJavaSctiptLibrariesList();

        // The options pane shows only for trigger or action items, not for the folders or the
        // permissions item.
        triggerOptions.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            Object obj = triggersTree.getSelectionModel().selectedItemProperty().get();
            return obj != null && (((TreeItem)obj).getValue() instanceof TriggerTreeItemValue);
        }, triggersTree.getSelectionModel().selectedItemProperty()));
        permissionsOptions.visibleProperty().bind(Bindings.equal(triggersTree.getSelectionModel().selectedItemProperty(), permissions));

        triggerAction.setConverter(new TitledObjectStringConverter<>());
        // Tying managed to visible lets the hidden event box give up its layout space for actions.
        triggerAction.managedProperty().bind(triggerAction.visibleProperty());
        // Any change of event replaces the moment choices with that event's moments and selects
        // the first; a null event leaves an empty list.
        triggerAction.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TriggerEvents event = (TriggerEvents) newValue;
            triggerMoment.setItems(event != null ? FXCollections.observableArrayList(event.getMoments()) : FXCollections.emptyObservableList());
            if (triggerMoment.getItems().size() > 0) {
                triggerMoment.getSelectionModel().select(0);
            }
        });
        triggerMoment.setConverter(new TitledObjectStringConverter<>());

        // Line numbers are drawn as each paragraph's graphic.
        script.setParagraphGraphicFactory(LineNumberFactory.get(script));
        // Re-highlight only when the text itself changed, not on style-only changes
        script.richChanges().filter(ch -> !ch.getInserted().equals(ch.getRemoved())).subscribe(change -> {
            // Spans are recomputed for the whole text from position 0 on every edit, so the cost
            // grows with the script length.
            script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText()));
        });

        // Delete is disabled unless a trigger or action item is selected.
        deleteTriggerButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
            TreeItem item = (TreeItem)triggersTree.getSelectionModel().getSelectedItem();
            return item == null || !(item.getValue() instanceof TriggerTreeItemValue);
        }, triggersTree.getSelectionModel().selectedItemProperty()));

        // Bound to the disabled state rather than the disable flag, so Run also follows any
        // disabling inherited by the delete button from its parents.
        runButtonToolbar.disableProperty().bind(deleteTriggerButton.disabledProperty());

        consoleList.setItems(logs);

        // A hidden arguments pane takes no layout space; bindTrigger switches its visibility.
        argumentsPane.managedProperty().bind(argumentsPane.visibleProperty());
        optionsArgumentsList();
    }

    private void optionJavaSctiptLibrariesList() {
        // Cells show only the file-name part of each stored path or URL.
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FilenameUtils::getName)));
    }

    private void optionPermissionsTree(){
        // Saved permissions for this library decide the initial checks: when all libraries are
        // allowed, every library box starts checked; otherwise only the listed UUIDs do.
        TriggersPermissions perm = TriggersManager.INSTANCE.getPermissions(library.getUuid());
        TreeItem root = new TreeItem();
        permissionsTree.setRoot(root);
        permissionsTree.setCellFactory(CheckBoxTreeCell.forTreeView());
        // This parent CheckBoxTreeItem is not independent, so checking or unchecking it carries
        // over to its child library items.
        CheckBoxTreeItem<String> librariesRoot = new CheckBoxTreeItem<String>(CommonStrings.getString("trigger.permission.libraries"), null, perm.isLibraries());
        root.getChildren().add(librariesRoot);
        // Libraries appear in their natural sort order; their boxes are also recorded in
        // permissionLibraries under each UUID.
        Database.DB.libraries().values().stream().sorted().forEach(l -> {
            CheckBoxTreeItem<String> treeItem = new CheckBoxTreeItem<>(l.getTitle(), null, perm.isLibraries() || perm.getLibrariesIds().contains(l.getUuid()));
            permissionLibraries.put(l.getUuid(), treeItem);
            librariesRoot.getChildren().add(treeItem);
        });

        permissionFileReadTreeItem = new CheckBoxTreeItem<String>(CommonStrings.getString("trigger.permission.files.read"), null, perm.isFileRead());
        root.getChildren().add(permissionFileReadTreeItem);
        permissionFileWriteTreeItem = new CheckBoxTreeItem<String>(CommonStrings.getString("trigger.permission.files.write"), null, perm.isFileWrite());
        root.getChildren().add(permissionFileWriteTreeItem);
        permissionNetTreeItem = new CheckBoxTreeItem<String>(CommonStrings.getString("trigger.permission.files.net"), null, perm.isNetwork());
        root.getChildren().add(permissionNetTreeItem);
    }

    /**
     * Splits the loaded triggers by isAction into the triggers and actions folders, keeping their
     * stored order within each.
     */
    private void optionTriggersTree(List<Trigger> triggers){
        TreeItem root = new TreeItem();
        triggersTree.setRoot(root);

        triggersRoot = new TreeItem(CommonStrings.getString("library.triggers"), new ImageView("/images/toolbar/Folder-16.png"));
        triggersRoot.setExpanded(true);
        root.getChildren().add(triggersRoot);
        triggersRoot.getChildren().addAll(triggers.stream().filter(t -> !t.isAction()).map(this::createTriggerTreeItem).collect(Collectors.toList()));

        actionsRoot = new TreeItem(CommonStrings.getString("library.actions"), new ImageView("/images/toolbar/Folder-16.png"));
        actionsRoot.setExpanded(true);
        root.getChildren().add(actionsRoot);
        actionsRoot.getChildren().addAll(triggers.stream().filter(Trigger::isAction).map(this::createTriggerTreeItem).collect(Collectors.toList()));

        permissions = new TreeItem(CommonStrings.getString("library.permissions"), new ImageView("/images/toolbar/Approval-16.png"));
        root.getChildren().add(permissions);

        // The old value is unbound before the new one is bound; otherwise the controls would stay
        // tied to the previous trigger too, and edits would change both.
        triggersTree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null) {
                Object oldVal = ((TreeItem) oldValue).getValue();
                if (oldVal instanceof TriggerTreeItemValue){
                    unbindTrigger((TriggerTreeItemValue) oldVal);
                }
            }
            if (newValue == null) {
                return;
            }
            Object val = ((TreeItem) newValue).getValue();
            if (val instanceof TriggerTreeItemValue){
                bindTrigger((TriggerTreeItemValue) val);
            }
        });
    }

    /**
     * Each argument row shows title and type, and delete stays disabled while no argument is
     * selected.
     */
    private void optionsArgumentsList() {
        argumentsList.setCellFactory(param -> new ArgumentsListItem());
        deleteArgumentButton.disableProperty().bind(Bindings.isNull(argumentsList.getSelectionModel().selectedItemProperty()));

        BindingUtils.bindingMoveButtonsToList(upArgumentButton, downArgumentButton, argumentsList);
        argumentsList.setOnMouseClicked(e -> {
            // A double click edits the selected argument.
            if(e.getClickCount() == 2 && argumentsList.getSelectionModel().getSelectedItem() != null) {
                onEditArgument(argumentsList.getSelectionModel().getSelectedItem());
            }
        });

        // One add-menu entry per argument type, labelled from that type's localized title.
        addArgumentButton.getItems().addAll(Arrays.stream(argumentsTypes).map(t -> {
            MenuItem menuItem = new MenuItem(CommonStrings.getString(t.getTitle()));
            menuItem.setOnAction(event -> onAddArgument(t));
            return menuItem;
        }).collect(Collectors.toList()));
    }

    public void onEditArgument(FieldTemplate argument){
        // The dialog gets a copy made by a JSON round trip, so cancelling leaves the original
        // unchanged. On OK the edited template replaces it at its index, and the list listener
        // then renumbers orders.
        EditScriptArgumentDialog editScriptArgumentDialog = new EditScriptArgumentDialog(FieldTemplate.create(ModelUtils.gson, argument.toJson()));
        editScriptArgumentDialog.setTitle(CommonStrings.getString("argument.edit"));
        editScriptArgumentDialog.showAndWait().ifPresent(edited -> {
            FieldTemplate template = argumentsList.getItems().set(argumentsList.getItems().indexOf(argument), edited);
        });
    }

    public void onAddArgument(FieldControllerBase type){
        FieldTemplate template = new FieldTemplate(MyUUIDGenerator.generate(), "", type, library.getUuid());
        // The new number is the highest existing number plus one, or 1 for an empty list, e.g.
        // numbers 1, 4, 2 give 5. The number stays separate from the position-based order.
        int newNumber = argumentsList.getItems().stream().map(FieldTemplate::getNumber).max(Integer::compare).orElse(0);
        template.setNumber(++newNumber);
        // The argument is added only if the dialog is confirmed.
        new EditScriptArgumentDialog(template).showAndWait().ifPresent(argument -> {
            argumentsList.getItems().add(argument);
        });
    }

    public void onDeleteArgument(ActionEvent actionEvent) {
        // Relies on a selected argument; the delete button is disabled otherwise.
        FieldTemplate selectedItem = argumentsList.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("delete"));
        alert.setContentText(String.format(CommonStrings.getString("arguments.delete.confirmation"), selectedItem.getTitle()));
        if (alert.showAndWait().get() == ButtonType.OK){
            argumentsList.getItems().remove(selectedItem);
        }
    }

    public void onAddJS(ActionEvent actionEvent) {
        // The dialog starts from the shown libraries, and its result replaces the selected
        // trigger's list, which javaScriptLibraries displays directly.
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems()).showAndWait().ifPresent(libs -> {
            getSelectedTriggerItem().jsLibraries.setAll(libs);
        });
    }

    public void onRefreshJS(ActionEvent actionEvent) {
        ScriptDownloader scriptDownloader = new ScriptDownloader();
        // Only entries starting with "http" are downloaded again; local paths are skipped.
        javaScriptLibraries.getItems().stream().filter(l -> l.startsWith("http")).forEach(scriptDownloader::refresh);
    }

    /**
     * Triggers come first, then actions, each in tree order. Every call builds new Trigger
     * objects, so unsaved edits of the bound item are included.
     */
    public List<Trigger> getTriggers(){
        return (List<Trigger>) Stream.concat(triggersRoot.getChildren().stream(), actionsRoot.getChildren().stream())
                .map(t -> ((TriggerTreeItemValue) ((TreeItem) t).getValue()).createTrigger()).collect(Collectors.toList());
    }

    private TreeItem<TriggerTreeItemValue> createTriggerTreeItem(Trigger t) {
        TriggerTreeItemValue treeItemValue = new TriggerTreeItemValue(t);
        ImageView graphic = new ImageView();
        // The graphic follows the value's icon, so toggling enabled swaps the image.
        graphic.imageProperty().bind(treeItemValue.icon);
        return new TreeItem(treeItemValue, graphic);
    }

    /**
     * Name and enabled are bidirectional; script, event and moment follow the controls one way, so
     * they are unbound on the value side.
     */
    private void unbindTrigger(TriggerTreeItemValue oldVal) {
        triggerName.textProperty().unbindBidirectional(oldVal.name);
        triggerEnabled.selectedProperty().unbindBidirectional(oldVal.enabled);
        oldVal.script.unbind();
        oldVal.event.unbind();
        oldVal.moment.unbind();
    }

    /**
     * Ordinary triggers get the event list; actions get a hidden one-item ACTION list, the moment
     * box moves to column 1 to take its place, and the argument pane shows the action's own
     * argument list, so edits there change that value directly.
     */
    private void bindTrigger(TriggerTreeItemValue val) {
        if (val.event.get() != TriggerEvents.ACTION){
            triggerAction.setItems(FXCollections.observableArrayList(triggerEvents));
            triggerAction.setVisible(true);
            GridPane.setColumnIndex(triggerMoment, 2);
            triggerActionLabel.setText(CommonStrings.getString("trigger.event"));
            argumentsPane.setVisible(false);
            argumentsList.setItems(FXCollections.emptyObservableList());
        } else {
            triggerAction.setItems(FXCollections.observableArrayList(TriggerEvents.ACTION));
            triggerAction.setVisible(false);
            GridPane.setColumnIndex(triggerMoment, 1);
            triggerActionLabel.setText(CommonStrings.getString("trigger.action"));
            argumentsPane.setVisible(true);
            argumentsList.setItems(val.arguments);
        }

        triggerName.textProperty().bindBidirectional(val.name);
        triggerEnabled.selectedProperty().bindBidirectional(val.enabled);
        // Each stored value is selected before its property is bound, since binding copies the
        // control's current selection at once and would otherwise take the previous trigger's
        // event, moment or text. Selecting the event makes the listener in init pick the first
        // moment; the stored moment is selected afterward and wins, and val.moment is still
        // unbound then, so it isn't overwritten.
        triggerAction.getSelectionModel().select(val.event.get());
        val.event.bind(triggerAction.getSelectionModel().selectedItemProperty());
        triggerMoment.getSelectionModel().select(val.moment.get());
        val.moment.bind(triggerMoment.getSelectionModel().selectedItemProperty());
        // A null script is shown as empty text.
        script.replaceText(0, script.getLength(), val.script.get() == null ? "" : val.script.get());
        val.script.bind(script.textProperty());
        javaScriptLibraries.setItems(val.jsLibraries);
    }

    /**
     * Sets each argument's order to its position in argumentsList, e.g. three arguments get 0, 1
     * and 2; every change to a value's argument list calls it.
     */
    private void updateArgumentsOrder() {
        int i = 0;
        for (FieldTemplate t : argumentsList.getItems()){
            t.setOrder(i++);
        }
    }

    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem item = (TreeItem)triggersTree.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("delete"));
        // The cast holds because this button is disabled unless a trigger or action item is
        // selected.
        alert.setContentText(String.format(CommonStrings.getString("trigger.delete.confirmation"), ((TriggerTreeItemValue)item.getValue()).name.get()));
        if (alert.showAndWait().get() == ButtonType.OK){
            // Removing the item changes the selection, so the listener unbinds its value.
            item.getParent().getChildren().remove(item);
        }
    }

    public void onAddActionButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.ACTION.name());
        trigger.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
        // The name comes from the current count, e.g. two existing actions give "Action 3"; the
        // new item is selected so it binds at once.
        trigger.setName("Action " + (actionsRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        actionsRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    public void onAddTriggerButton(ActionEvent actionEvent) {
        Trigger trigger = new Trigger();
        trigger.setEvent(TriggerEvents.CREATE_ENTRY.name());
        // New triggers start on CREATE_ENTRY with that event's first moment.
        trigger.setMoment(TriggerEvents.CREATE_ENTRY.getMoments().get(0).name());
        trigger.setName("Trigger " + (triggersRoot.getChildren().size() + 1));
        TreeItem<TriggerTreeItemValue> triggerTreeItem = createTriggerTreeItem(trigger);
        triggersRoot.getChildren().add(triggerTreeItem);
        triggersTree.getSelectionModel().select(triggerTreeItem);
    }

    public void onRunButton(ActionEvent actionEvent) {
        Trigger trigger = getSelectedTrigger();
        // The script runs against an empty entry built from the library's fields, using the
        // permissions currently checked in the tree rather than the saved ones.
        TriggerScriptScope scriptScope = new TriggerScriptScope(library).
                setEntry(Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()), false)
                .setPermissions(getCurrentPermissions());
        // Ordinary triggers show an empty argument list, so only actions with arguments open the
        // dialog; cancelling it stops the run.
        if (argumentsList.getItems().size() > 0) {
            Optional<Collection<EntryField>> argumentFields = new ActionArgumentsDialog(library, trigger, argumentsList.getItems()).showAndWait();
            if (argumentFields.isPresent()){
                scriptScope.addArgs(argumentFields.get());
            } else {
                return;
            }
        }
        // The handler stays attached to the shared static script log only while this run executes
        // on the executor thread.
        TriggersManager.INSTANCE.triggerExecutor.execute(() -> {
            TriggerScriptScope.log.addHandler(logHandler);
            TriggersManager.INSTANCE.run(scriptScope, trigger);
            TriggerScriptScope.log.removeHandler(logHandler);
        });
    }

    private Trigger getSelectedTrigger() {
        // A fresh snapshot, so later edits don't change the trigger being run.
        return getSelectedTriggerItem().createTrigger();
    }

    private TriggerTreeItemValue getSelectedTriggerItem() {
        // Callers rely on a trigger or action item being selected, or the cast fails.
        return ((TriggerTreeItemValue) ((TreeItem) triggersTree.getSelectionModel().getSelectedItem()).getValue());
    }

    public void onClearOutput(ActionEvent actionEvent) {
        logs.clear();
    }

    @FXML
    private void handleKeyPressed(KeyEvent ke) {
        // F5 runs the script like the toolbar button, but only while that button is enabled.
        if (ke.getCode() == KeyCode.F5 && !runButtonToolbar.isDisable()){
            onRunButton(null);
        }
    }

    /**
     * Builds a new permissions object from the checkboxes, collecting the UUID of each checked
     * library in the map's sorted order.
     */
    public TriggersPermissions getCurrentPermissions(){
        TriggersPermissions permission = new TriggersPermissions();
        permission.setFileRead(permissionFileReadTreeItem.isSelected());
        permission.setFileWrite(permissionFileWriteTreeItem.isSelected());
        permission.setNetwork(permissionNetTreeItem.isSelected());
        permission.getLibrariesIds().addAll(permissionLibraries.entrySet().stream().filter(e -> e.getValue().isSelected()).map(e -> e.getKey()).collect(Collectors.toList()));
        return permission;
    }

    private class ArgumentsListItem extends ListCell<FieldTemplate> {
        @Override
        protected void updateItem(FieldTemplate item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must clear its text and graphic.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                Label title = new Label(item.getTitle());
                Label type = new Label(CommonStrings.getString(item.getController().getTitle()));
                // The growing spacer pushes the type label to the right edge, at least 10 pixels
                // from the title.
                Pane spacer = new Pane();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                spacer.setMinSize(10, 1);
                setGraphic(new HBox(5, title, spacer, type));
            }
        }
    }

    /**
     * Holds observable copies of one trigger's data for binding; the wrapped Trigger is not
     * updated, and createTrigger builds a new one from the current values.
     */
    public class TriggerTreeItemValue {
        private Trigger trigger;
        private StringProperty name;
        private BooleanProperty enabled;
        private StringProperty script;
        private ObjectProperty<TriggerEvents> event;
        private ObjectProperty<TriggerMoments> moment;
        private ObjectProperty<Image> icon;
        private ObservableList<String> jsLibraries;
        private ObservableList<FieldTemplate> arguments;

        public TriggerTreeItemValue(Trigger trigger) {
            this.trigger = trigger;
            this.name = new SimpleStringProperty(trigger.getName());
            this.enabled = new SimpleBooleanProperty(trigger.isEnabled());
            this.script = new SimpleStringProperty(trigger.getScript());
            this.event = new SimpleObjectProperty<>(TriggerEvents.getSafe(trigger));
            this.moment = new SimpleObjectProperty<>(TriggerMoments.getSafe(trigger));
            this.icon = new SimpleObjectProperty<>();
            this.icon.bind(Bindings.createObjectBinding(() -> {
                return enabled.get() ? enabledTriggerImage : disabledTriggerImage;
            }, enabled));
            this.jsLibraries = FXCollections.observableArrayList(trigger.getJsLibs());
            this.arguments = FXCollections.observableArrayList(ActionScriptAttributes.get(trigger).getArgumentsTemplates());
            // Every add, remove, replace or move in the arguments renumbers orders through
            // updateArgumentsOrder.
            this.arguments.addListener((ListChangeListener<FieldTemplate>) c -> updateArgumentsOrder());
        }

        public Trigger createTrigger(){
            Trigger trigger = new Trigger();
            trigger.setName(name.get());
            trigger.setEnabled(enabled.get());
            trigger.setScript(script.get());
            // Event and moment must be non-null here. The event is set before isAction is checked,
            // so argument templates are saved into the trigger only for actions.
            trigger.setEvent(event.get().name());
            trigger.setMoment(moment.get().name());
            trigger.setJsLibs(new ArrayList<>(jsLibraries));

            if (trigger.isAction()) {
                new ActionScriptAttributes().setArgumentsTemplates(arguments).save(trigger);
            }

            return trigger;
        }

        @Override
        public String toString(){
            // The tree's default cells display this name.
            return name.get();
        }
    }
}
