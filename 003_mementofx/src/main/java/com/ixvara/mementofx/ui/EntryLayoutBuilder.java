/*
 * Builds the JavaFX card for one entry in either view or edit mode, with an IEntryFieldBuilder
 * strategy choosing how each field node is created, titled, checked for access and tied to field
 * dependencies. build clears the node maps, lays the library's pages out as one scroll page, tabs,
 * a horizontal or vertical strip, or creation steps, and records each built field node under its
 * template uuid in fieldNodes. It then wires change listeners and the auto-calc service, applies
 * dependencies, hides inaccessible fields and fills the action toolbar. All of these steps, as
 * well as autoFill, updateFieldValue and getFieldNode, look nodes up in fieldNodes, so they only
 * act on fields from the most recent build.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.EntryActionToolbarController;
import com.ixvara.mementofx.controllers.ViewEntryPageController;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.EditEntryCalcService;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.ImageUtils;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Keeps the nodes and bulk-edit flags of the latest build only; every call to build replaces them,
 * so anything read from this builder reflects the layout most recently produced.
 */
public class EntryLayoutBuilder {

    private static final Logger log = Logger.getLogger(EntryLayoutBuilder.class.getName());

    public final static int FIELD_BUTTON_MIN_WIDTH = 110;
    /**
     * Minimum width given to pages that buildPage wraps in an AnchorPane, which is done for
     * single-page, tab and step layouts.
     */
    public final static int PAGE_MIN_WIDTH = 263;

    /**
     * Layout type names; createPagesLayout maps vertical, horizontal and steps to their own
     * layouts, and any other value, including this one, falls back to tabs.
     */
    public final static String LAYOUT_TYPE_PAGES = "pages";
    public final static String LAYOUT_TYPE_HORIZONTAL = "horizontal";
    public final static String LAYOUT_TYPE_VERTICAL = "vertical";
    public final static String LAYOUT_TYPE_STEPS = "steps";

    /**
     * Page structure, parsed from the library options by the first constructor or passed in
     * directly by the second.
     */
    private EntryPages pages;
    private LocalLibrary library;

    /**
     * Asked to rebuild the layout after a toolbar script action succeeds; the second constructor
     * does not set it, so it must come from setChangeListener there.
     */
    private EntryLayoutBuilder.IEntryLayoutChangeListener changeListener;
    /**
     * Called last in onChangeField, with the changed field's node, after dependencies and
     * auto-calc have been updated.
     */
    private BiConsumer<Node, EntryField> fieldChangeListener;
    /**
     * Mode strategy: EditEntryFieldBuilder or ViewEntryFieldBuilder decides node type, access
     * rule, active dependencies and decorators.
     */
    private IEntryFieldBuilder fieldBuilder;

    public interface IEntryFieldCardSupervisor {
        void supervisorEntryFieldView(Pane parent, Node fieldNode, EntryField field, Supplier<Entry> entrySupplier);
    }

    /**
     * Strategy separating edit mode from view mode; every build step asks it how to create nodes,
     * whether a field is accessible, which dependencies apply and which decorator sets the layout.
     */
    public interface IEntryFieldBuilder {
        Node createField(FieldControllerBase controller, EntryField field, Pane parent);
        boolean iBuildField(EntryField field);
        FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase controller, EntryField field);
        boolean isShowRequiredMark();
        Set<String> getDependMasterValues(Entry entry, Node masterNode, EntryField masterField);
        void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate);
        boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem);
        boolean isEditable();
        boolean isShowRelatedEntries();
        boolean isAccessible(EntryField field, LibraryAccessManager lac);
        boolean isShowFieldDescription(FieldControllerBase.FieldJsonOptionBase jsonOptions);
        EntryDecorator getLayoutDecorator(EntryDecoratorsContainer decorators);
    }

    /**
     * Edit-mode strategy; besides creating edit nodes it folds every required field's validator
     * into one binding that is true only when the form can be accepted.
     */
    public static class EditEntryFieldBuilder   implements IEntryFieldBuilder{

        /**
         * Starts as constant true and is replaced by a wider AND for each required field with a
         * validator, so a reference obtained before build will not see fields added afterwards.
         */
        private BooleanBinding validatorResultValue = BindingUtils.createConstantBooleanBinding(true);

        @Override
        public Node createField(FieldControllerBase controller, EntryField field, Pane parent) {
            Node node = controller.createCardEdit(field, parent);

            // Only required fields whose controller accepts a validator contribute; the OR with
            // the negated visibility means a hidden required field never blocks the result.
            // Example: two required fields, one hidden by a dependency, leave the binding equal to
            // the visible field's validator.
            if(field.getTemplate().isRequired()) {
                BooleanProperty validatorProperty = new SimpleBooleanProperty();
                if(controller.bindEditValidator(node, validatorProperty)) {
                    validatorResultValue = Bindings.and(validatorResultValue,
                            Bindings.or(Bindings.not(node.visibleProperty()), validatorProperty));
                }
            }

            // Readonly is honoured only for controllers that support it; the whole node is
            // disabled rather than each input inside it.
            if(field.getTemplate().getController().isCanBeReadonly()) {
                if (field.getTemplate().isReadonly()) {
                    node.setDisable(true);
                }
            }

            return node;
        }

        public BooleanBinding getValidatorResultValue() {
            return validatorResultValue;
        }

        @Override
        public boolean iBuildField(EntryField field) {
            // Edit mode builds every field, empty or not, so each one gets an input node.
            return true;
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase controller, EntryField field) {
            return controller.getEditFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return true;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node masterNode, EntryField masterField) {
            // Edit mode reads master values from the live edit node, so dependencies follow
            // unsaved input; null for non-master controllers makes processDepends skip that
            // dependency.
            return masterField.getTemplate().getController() instanceof IDependMasterField?
                    ((IDependMasterField) masterField.getTemplate().getController()).getEditDependMasterValues(masterNode, masterField.getTemplate()) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
            dependType.customizeEditFieldNode(editNode, slaveStates, slaveTemplate);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            // Every dependency applies while editing, including those flagged only-when-edit.
            return true;
        }

        @Override
        public boolean isEditable() {
            return true;
        }

        @Override
        public boolean isShowRelatedEntries() {
            return false;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            // A field counts as accessible in edit mode only if the access manager allows editing
            // it; processAccesible hides the rest.
            return lac.isFieldEditable(field);
        }

        @Override
        public boolean isShowFieldDescription(FieldControllerBase.FieldJsonOptionBase jsonOptions) {
            return jsonOptions.isShowDescriptionInEdit();
        }

        @Override
        public EntryDecorator getLayoutDecorator(EntryDecoratorsContainer decorators) {
            return decorators.edit();
        }
    }

    /**
     * View-mode strategy: shows stored values, uses a dash placeholder for empty fields, shows
     * related entries and checks visibility rather than editability.
     */
    public static class ViewEntryFieldBuilder  implements IEntryFieldBuilder{
        private Node createEmptyFieldValueNode() {
            Label label = new Label("—");
            label.setWrapText(true);
            label.setTextAlignment(TextAlignment.JUSTIFY);
            // Dimmed white text, so the placeholder reads as a missing value rather than a real
            // one.
            label.setStyle("-fx-font-size:1.0em; -fx-text-fill: rgba(255, 255, 255, 0.35);");
            return label;
        }

        @Override
        public Node createField(FieldControllerBase controller, EntryField field, Pane parent) {
            // An empty field never reaches the controller's view renderer; it gets the placeholder
            // instead.
            return field.isEmptyValue()?createEmptyFieldValueNode():controller.createCardView(field, parent);
        }

        @Override
        public boolean iBuildField(EntryField field) {
            return !field.isEmptyValue();
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase controller, EntryField field) {
            return controller.getViewFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return false;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node masterNode, EntryField masterField) {
            // View mode reads master values from the stored field, not from the node, because view
            // nodes hold no input.
            return masterField.getTemplate().getController() instanceof IDependMasterField?
                    ((IDependMasterField) masterField.getTemplate().getController()).getViewDependMasterValues(masterField) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate slaveTemplate) {
            dependType.customizeViewFieldNode(editNode, slaveStates, slaveTemplate);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            // Dependencies marked as only-when-edit are skipped here, so in view mode they leave
            // the slave field unchanged.
            return !dependOptionItem.isOnlyWhenEdit();
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isShowRelatedEntries() {
            return true;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            return lac.isFieldVisible(field);
        }

        @Override
        public boolean isShowFieldDescription(FieldControllerBase.FieldJsonOptionBase jsonOptions) {
            return jsonOptions.isShowDescriptionInView();
        }

        @Override
        public EntryDecorator getLayoutDecorator(EntryDecoratorsContainer decorators) {
            return decorators.view();
        }
    }

    public interface IEntryLayoutChangeListener {
        void onNeedRebuildLayout();
    }

    /**
     * Template uuid to the bulk-include property that page controllers report, collected in
     * buildPage and cleared at the start of each build.
     */
    private Map<String, BooleanProperty> bulkEditFields = new HashMap<>();
    /**
     * Template uuid to the node built for that field; fields on pages that buildPage reports as
     * empty are never added here.
     */
    private Map<String, Node> fieldNodes = new HashMap<>();
    private Map<String, FieldDependOptions> dependOptionsMap = new HashMap<>(); //карта: uuid зависимого поля -> параметры зависимости
    /**
     * Master libraries whose linked entries buildPage lists; empty in edit mode and when built
     * with the second constructor.
     */
    private List<LocalLibrary> relatedLibraries;

    /**
     * Shared by showEntry, which runs its calc before building, and by the calc service created in
     * build.
     */
    private ScriptHelper scriptHelper = new ScriptHelper();

    private boolean bulkEdit;
    /**
     * Passed to every page controller to align field titles; defaults to 100.
     */
    private int titleLabelWidth = 100;

    /**
     * Together with a steps page setup of more than one page, turns on the page-by-page layout;
     * see isPageByPage.
     */
    private boolean creation;
    /**
     * Null when built with the second constructor; build then skips processAccesible, and because
     * that constructor also leaves dependOptionsMap empty, isAccessible is never reached with a
     * null manager from build.
     */
    private LibraryAccessManager lac;

    private EntryActionToolbarController actionToolbarController;
    /**
     * Recreated on each editable, non-bulk build while auto-calc is enabled; otherwise it keeps
     * its earlier value, so onChangeField checks it for null before use.
     */
    private EditEntryCalcService calcService;
    /**
     * Index of the page shown by the steps layout; each stacked page binds its visibility to this
     * value matching its position.
     */
    private final SimpleIntegerProperty step = new SimpleIntegerProperty(0);
    /**
     * Decorator for the whole page set, chosen for the mode; its pagesLayoutType picks the
     * multi-page layout.
     */
    private EntryDecorator rootDecorator;

    /**
     * Collectors.toMap throws IllegalStateException if two templates with dependencies share a
     * uuid, so construction fails in that case.
     */
    public EntryLayoutBuilder(LocalLibrary library, IEntryFieldBuilder fieldBuilder, EntryLayoutBuilder.IEntryLayoutChangeListener changeListener) {
        this.pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        this.library = library;
        this.lac = new LibraryAccessManager(library);
        this.changeListener = changeListener;
        this.fieldBuilder = fieldBuilder;
        // Only templates that declare a dependency are kept, so processDepends has nothing to do
        // for libraries without any.
        this.dependOptionsMap = ModelUtils.getFields(library.getUuid()).stream()
                .filter(FieldTemplate::isHaveDepend)
                .collect(Collectors.toMap(FieldTemplate::getUuid, FieldDependOptions::fromTemplate));
        this.relatedLibraries = fieldBuilder.isShowRelatedEntries()?ModelUtils.listMasterLibraries(library.getUuid(), pages):Collections.emptyList();
        this.rootDecorator = fieldBuilder.getLayoutDecorator(EntryDecoratorsContainer.get(pages));
    }

    /**
     * Lightweight variant for a given page set: no access manager, no dependency map, no related
     * libraries and no change listener.
     */
    public EntryLayoutBuilder(EntryPages pages, LocalLibrary library, IEntryFieldBuilder fieldBuilder) {
        this.pages = pages;
        this.library = library;
        this.fieldBuilder = fieldBuilder;
        this.relatedLibraries = Collections.emptyList();
        this.rootDecorator = fieldBuilder.getLayoutDecorator(EntryDecoratorsContainer.get(pages));
    }

    public void setActionToolbarController(EntryActionToolbarController actionToolbarController) {
        this.actionToolbarController = actionToolbarController;
    }

    public EntryLayoutBuilder setTitleLabelWidth(int titleLabelWidth) {
        this.titleLabelWidth = titleLabelWidth;
        return this;
    }

    /**
     * True only while creating a new entry with steps enabled and more than one page. Example:
     * three step pages give true on creation but false when editing an existing entry.
     */
    public boolean isPageByPage() {
        return creation && (pages.isSteps() && pages.getPages().size() > 1);
    }

    public boolean isBulkEdit() {
        return bulkEdit;
    }

    public boolean isEditable() {
        return fieldBuilder.isEditable();
    }

    public EntryLayoutBuilder setBulkEdit(boolean bulkEdit) {
        this.bulkEdit = bulkEdit;
        return this;
    }

    public EntryLayoutBuilder setCreation(boolean creation) {
        this.creation = creation;
        return this;
    }


    public void setChangeListener(EntryLayoutBuilder.IEntryLayoutChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Steps run in a fixed order: pages first, because every later step looks fields up in
     * fieldNodes, then listeners and calc, then dependencies, access and the toolbar.
     */
    public Pane build(Entry entry) {
        //clear all
        fieldNodes.clear();
        bulkEditFields.clear();

        Pane root;
        // A single page uses the scrolling page resource and fills its anchor parent directly,
        // with no tabs or header.
        if(pages.isSinglePage()) {
             root  = buildPage(entry, pages.getDefaultPage(), "/views/view_entry_scroll.fxml", true);
        } else {
            String layoutType = rootDecorator.pagesLayoutType();
            // In edit mode the page-by-page case overrides whatever layout the decorator asks for.
            if(this.isEditable() && this.isPageByPage()) {
                layoutType = LAYOUT_TYPE_STEPS;
            }
            Region pagesLayout = createPagesLayout(entry, layoutType);
            UIUtils.setAnchorZero(pagesLayout);
            root = new AnchorPane();
            UIUtils.setAnchorZero(root);
            root.getChildren().addAll(pagesLayout);
        }

        // Listeners are attached only after all pages are built, so every field that received a
        // node gets one.
        if(fieldBuilder.isEditable()) {
            setOnChangeFieldListeners(entry);
            if(!bulkEdit && enableAutoCalc) {
                calcService = new EditEntryCalcService(entry, scriptHelper);
                calcService.setOnSucceeded(this::onEditEntryCalcServiceResult);
            }
        }

        // Dependencies are applied once here so slave fields start in the state matching their
        // masters' initial values.
        if(dependOptionsMap.size() > 0) {
            processDepends(entry);
        }

        if(lac != null) {
            processAccesible(entry);
        }

        if(actionToolbarController != null) {
            optionsEntryActionToolbar(entry);
        }

        return root;
    }

    /**
     * Read only inside build, so changing it affects the next build, not the current layout.
     */
    private boolean enableAutoCalc = true;

    public EntryLayoutBuilder setEnableAutoCalc(boolean enableAutoCalc) {
        this.enableAutoCalc = enableAutoCalc;
        return this;
    }

    /**
     * Copies computed values back into the form, but only for script fields that have a node in
     * the current layout; each value is taken from the result entry's string form.
     */
    private void onEditEntryCalcServiceResult(WorkerStateEvent workerStateEvent) {
        calcService.getValue().getFields().stream()
                .filter(f-> f.getController() instanceof ScriptFieldControllerBase)
                .filter(f-> getFieldNode(f) != null)
                .forEach(f-> f.getController().setCardEditValue(f, getFieldNode(f), f.getStringValue()));
    }

    /**
     * Builds from the entry saved in the revision, with the same steps as build(Entry).
     */
    public Node build(EntryRevision revision) {
        return build(revision.getEntry());
    }

    /**
     * The toolbar is cleared before returning early, so an entry with no context actions leaves it
     * empty rather than showing a previous entry's buttons.
     */
    private void optionsEntryActionToolbar(Entry entry) {
        actionToolbarController.clearActions();
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.VIEW_ENTRY_CONTEXT, entry);
        if(actions.isEmpty()) { return; }
        boolean darkTheme = MementoTheme.isDark();

        for (Trigger trigger : actions) {
            Button actionButton = new Button(trigger.getName());
            actionButton.getStyleClass().add("toolbar-button");
            actionButton.setOnAction(event -> runScriptAction(entry, trigger));
            // Triggers with an icon show only the 16-pixel icon, with the name moved to a tooltip;
            // on a dark theme the icon is recoloured white.
            if(trigger.getIcon() != null) {
                ImageView iconImageView = new ImageView(LibraryIconLoader.GET.loadIconById(trigger.getIcon(), 16));

                actionButton.setGraphic(iconImageView);
                actionButton.setText(null);
                actionButton.setTooltip(new Tooltip(trigger.getName()));

                if(darkTheme) {
                    ImageUtils.makeWhite(iconImageView);
                }

            }
            actionToolbarController.addScriptActionButton(actionButton);
        }
    }

    public void setFieldChangeListener(BiConsumer<Node, EntryField> fieldChangeListener) {
        this.fieldChangeListener = fieldChangeListener;
    }

    /**
     * The entry is set both as the single selected entry and as the current entry of the script
     * scope; when no task is created nothing runs.
     */
    private void runScriptAction(Entry entry, Trigger action) {
        TriggerScriptScope scriptScope = new ActionScriptScope(library)
                .setSelectedEntries(Collections.singleton(entry))
                .setEntry(entry);

        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(t-> {
            // After the script succeeds the card is rebuilt and a ChangeEntryEvent is posted
            // immediately so others can refresh.
            t.setOnSucceeded(event -> {
                changeListener.onNeedRebuildLayout();
                MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now();
            });
            t.run();
        });
    }

    /**
     * Only fields with a node can report changes; each callback passes the entry captured here to
     * onChangeField.
     */
    private void setOnChangeFieldListeners(Entry entry) {
        entry.getFields().stream()
                .filter(f->fieldNodes.containsKey(f.getTemplate().getUuid()))
                .forEach(f->f.getController()
                        .setEditFieldChangeListener(fieldNodes.get(f.getTemplate().getUuid()), f, f2->onChangeField(entry, f2)));
    }

    /**
     * Returns Void so it can serve as the callback the controllers expect. Any change to a
     * master-type field re-runs every dependency, not just its own slaves; auto-calc and the
     * external listener are then told only when the field has a node.
     */
    private Void onChangeField(Entry entry, EntryField f) {
        if(f.getController() instanceof IDependMasterField) {
            processDepends(entry);
        }
        if(calcService != null) {
            Node editNode = fieldNodes.get(f.getTemplate().getUuid());
            if(editNode != null) {
                calcService.onChangeField(editNode, f.getTemplate().getUuid());
            }
        }

        if(fieldChangeListener != null) {
            Node editNode = fieldNodes.get(f.getTemplate().getUuid());
            if(editNode != null) {
                fieldChangeListener.accept(editNode, f);
            }
        }

        return null;
    }

    /**
     * A field is processed only if it has dependency options, a node in this layout and is
     * accessible in the current mode; returns Void for functional use.
     */
    public Void processDepends(Entry entry) { //вычисление доп характеристик полей, указанных как зависимые
        entry.getFields().stream()
                .filter(f->dependOptionsMap.containsKey(f.getTemplate().getUuid()) && fieldNodes.containsKey(f.getTemplate().getUuid()) && fieldBuilder.isAccessible(f, lac))
                .forEach(f->processDepends(entry, f));
        return null;
    }

    /**
     * Gathers, per dependency type code, one set of active slave states for each applicable
     * master, then customises the slave node once per type with the grouped sets. Example: a field
     * visible-depending on masters A and B gets a two-element list under that type code, which
     * groupSlaveStates merges.
     */
    private void processDepends(Entry entry, EntryField field) {
        //0. найдем параметры зависимости
        FieldDependOptions depends = dependOptionsMap.get(field.getTemplate().getUuid());

        // Linked map so types are applied in the order their first dependency appears.
        Map<String, List<Set<String>>> masterValuesMap = new LinkedHashMap<>();

        //1. найдем мастер поля
        for(FieldDependOptions.FieldDependOptionItem depend : depends.getOptions()) {
            if(!fieldBuilder.isActiveDepend(depend)) { //имеет ли смысл в данном режиме вычислять данный depend
                continue;
            }
            // A dependency is dropped when its master field is absent, has no node or yields null
            // values.
            EntryField masterField = entry.getField(depend.getMasterTemplateIndex());
            if(masterField == null)
                continue;
            Node masterNode = fieldNodes.get(masterField.getTemplate().getUuid());
            if(masterNode == null)
                continue;

            //2. получим текущие значения мастер-поля
            Set<String> currentMasterValues = fieldBuilder.getDependMasterValues(entry, masterNode, masterField);
            if(currentMasterValues == null)
                continue;

            //3. в masterValuesMap положим для каждого типа набор активных состояний слейва
            List<Set<String>> masterValuesList = masterValuesMap.computeIfAbsent(depend.getTypeCode(), k -> new ArrayList<>());
            masterValuesList.add(depend.getActiveSlaveStates(currentMasterValues));
        }

        Node node = fieldNodes.get(field.getTemplate().getUuid());

        //для всех типов кастомизируем поле
        for(Map.Entry<String, List<Set<String>>> e : masterValuesMap.entrySet()) {
            // Type codes with no registered IFieldDependType are ignored.
            IFieldDependType type = FieldDependOptions.types.get(e.getKey());
            if(type != null) {
                fieldBuilder.customizeSlaveDependFieldNode(type, node, depends.groupSlaveStates(e.getValue()), field.getTemplate());
            }
        }
    }

    /**
     * Hides the parent of each inaccessible field node, so its title goes with it; unmanaged
     * parents take no layout space.
     */
    private void processAccesible(Entry entry) {
        entry.getFields().stream()
                .filter(f-> !fieldBuilder.isAccessible(f, lac))
                .forEach(f-> {
                    Node node = fieldNodes.get(f.getTemplate().getUuid());
                    if(node != null) {
                        node.getParent().setVisible(false);
                        node.getParent().setManaged(false);
                    }
                });
    }

    /**
     * A null entry leaves the parent empty. The before-show trigger runs first so its scripts can
     * change the entry, then calculated fields are computed, then the card is built; the
     * after-show trigger is fired through eventAsync after the card is attached.
     */
    public void showEntry(Pane parent, Entry entry) {
        parent.getChildren().clear();
        if(entry == null)
            return;

        TriggerScriptScope triggerScriptScope = new TriggerScriptScope(library).setEntry(entry);
        TriggersManager.INSTANCE.event(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.BEFORE_SHOW, triggerScriptScope);

        scriptHelper.calc(entry);

        Node entryLayout = build(entry);
        if (entryLayout != null)
            parent.getChildren().setAll(entryLayout);

        TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.AFTER_SHOW, triggerScriptScope);
    }

    /**
     * Unknown layout types, including the pages type, produce tabs.
     */
    private Region createPagesLayout(Entry entry, String layoutType) {
        switch (layoutType) {
            case LAYOUT_TYPE_VERTICAL: return createVerticalPagesLayout(entry);
            case LAYOUT_TYPE_HORIZONTAL: return createHorizontalPagesLayout(entry);
            case LAYOUT_TYPE_STEPS: return createStepsPagesLayout(entry);
        }
        return createTabPagesLayout(entry);
    }

    /**
     * Hidden and empty pages are left out; each remaining page is at least 383 pixels wide, and
     * the strip scrolls inside a header-topped VBox.
     */
    private Region createHorizontalPagesLayout(Entry entry) {
        HBox hbox = new HBox(5.0);
        for(EntryPages.EntryPage page : pages.getPages()) {
            if(page.isHidden()) { continue; }
            Pane pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if(pageNode.getChildren().isEmpty())
                continue;
            pageNode.setMinWidth(383.0);
            hbox.getChildren().add(pageNode);
        }

        ScrollPane scrollPane = new ScrollPane(hbox);
        scrollPane.getStyleClass().add("entry-scroll-pane");
        UIUtils.setAnchorZero(scrollPane);
        VBox vbox = appendHeader(scrollPane);
        // Binding the scroll pane's preferred height to the VBox height makes it fill the area
        // below the header.
        scrollPane.prefHeightProperty().bind(vbox.heightProperty());
        vbox.setFillWidth(true);
        return vbox;
    }

    /**
     * Same skipping rules as the horizontal layout; pages stack downwards and fitToWidth stretches
     * them to the viewport width.
     */
    private Region createVerticalPagesLayout(Entry entry) {
        VBox vbox = new VBox(5.0);

        ScrollPane scrollPane = new ScrollPane(vbox);
        scrollPane.getStyleClass().add("entry-scroll-pane");
        UIUtils.setAnchorZero(scrollPane);

        for(EntryPages.EntryPage page : pages.getPages()) {
            if(page.isHidden()) { continue; }
            Pane pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if(pageNode.getChildren().isEmpty())
                continue;
            vbox.getChildren().add(pageNode);
        }

        scrollPane.setFitToWidth(true);
        VBox finalVBox = appendHeader(scrollPane);
        scrollPane.prefHeightProperty().bind(finalVBox.heightProperty());
        return finalVBox;
    }

    /**
     * Adds a styled strip at least 5 pixels high above the given node.
     */
    private VBox appendHeader(Node node) {
        VBox rootVBox = new VBox();

        StackPane header = new StackPane();
        header.setMinHeight(5.0);
        header.getStyleClass().setAll("entry_view_header");

        rootVBox.getChildren().addAll(header, node);
        return rootVBox;
    }

    /**
     * Every page is built, even hidden ones, so their fields still enter fieldNodes; a tab is
     * added only for a visible page that has content or is the default, and the default tab is
     * selected.
     */
    private Region createTabPagesLayout(Entry entry) {
        TabPane tabPane = new TabPane();

        for(EntryPages.EntryPage page : pages.getPages()) {
            Pane content = buildPage(entry, page, "/views/view_entry_scroll.fxml", true);
            if((!content.getChildren().isEmpty() || page.isDefault()) && !page.isHidden()) {
                Tab tab = new Tab(page.getTitle(), content);
                tab.setClosable(false);
                tabPane.getTabs().add(tab);
                if(page.isDefault()) {
                    tabPane.getSelectionModel().select(tab);
                }
            }
        }
        tabPane.getStyleClass().add("entry-tab-pane");

        return tabPane;
    }

    /**
     * Every page is stacked, hidden or empty, so a child's position equals its index in the page
     * list and getCurrentStepPage can use step directly; only the child whose position equals step
     * is visible.
     */
    private Region createStepsPagesLayout(Entry entry) {
        StackPane stackPane = new StackPane();

        for(EntryPages.EntryPage page : pages.getPages()) {
            Pane content = buildPage(entry, page, "/views/view_entry_scroll.fxml", true);
            int position = stackPane.getChildren().size();
            stackPane.getChildren().add(content);
            content.visibleProperty().bind(step.isEqualTo(position));
        }

        return stackPane;
    }

    /**
     * Snapshot of unsaved edits: a copy with the same templates and uuid into which every built
     * node saves its current edit value; fields without a node are not overwritten.
     */
    private Entry currentEntry(Entry entry) {
        Entry currentEntry = entry.copy(entry.getFields().stream().map(EntryField::getTemplate).collect(Collectors.toList()), entry.getUUID());
        currentEntry.getFields().stream()
                .filter(f->fieldNodes.containsKey(f.getTemplate().getUuid()))
                .forEach(f->f.getController().saveCardEdit(fieldNodes.get(f.getTemplate().getUuid()), f));
        return currentEntry;
    }

    /**
     * Page controllers receive a supplier instead of the entry; a true argument in editable mode
     * yields a fresh snapshot of the form, otherwise the original entry.
     */
    private Pane buildPage(Entry entry, EntryPages.EntryPage page, String resource, boolean wrapToAnchor) {
        FXMLLoaderHelper loaderHelper = new FXMLLoaderHelper(resource);

        Node pageLayout = loaderHelper.getLayout();
        ViewEntryPageController controller = (ViewEntryPageController) loaderHelper.getController();

        final EntryDecorator pageDecorator = fieldBuilder.getLayoutDecorator(EntryDecoratorsContainer.get(pages, page));
        Map<String, Node> pageFieldNodes = controller.setEntry(current->current && fieldBuilder.isEditable()?currentEntry(entry):entry, page, fieldBuilder, bulkEdit, titleLabelWidth, pageDecorator);
        // Related libraries appear on every page of a single-page layout, otherwise only on their
        // assigned page, and only when readable; the flag tells the controller when a library
        // links through more than one field.
        relatedLibraries.stream()
                .filter(l->pages.isSinglePage() || pages.getPageForMasterLibrary(l.getUuid()) == page)
                .filter(l->new LibraryAccessManager(l).canRead().get())
                .forEach(l-> {
            List<FieldTemplate> masterLinkTemplates = ModelUtils.findMasterLinkField(l.getUuid(), entry.getLibUUID());
            for(FieldTemplate f : masterLinkTemplates) {
                controller.addRelatedEntries(l, f, masterLinkTemplates.size() > 1, page);
            }
        });

        // An empty page returns a bare Pane before its nodes are registered, and callers detect it
        // by its lack of children.
        if(controller.isEmpty()) {
            return new Pane();
        }

        fieldNodes.putAll(pageFieldNodes);
        bulkEditFields.putAll(controller.getBulkIncludeFields());

        // The anchor wrapper sets the page minimum width and a small preferred size; the unwrapped
        // case expects the FXML root to be a Pane.
        if(wrapToAnchor) {
            AnchorPane pane = new AnchorPane(pageLayout);
            UIUtils.setAnchorZero(pane);
            pane.setMinSize(PAGE_MIN_WIDTH, 0);
            pane.setPrefSize(100, 160);
            return pane;
        }else{
            return (Pane) pageLayout;
        }
    }

    /**
     * Returns null for fields not built in the latest layout, including those on empty pages.
     */
    public Node getFieldNode(EntryField field) {
        return fieldNodes.get(field.getTemplate().getUuid());
    }

    public Node getFieldNode(String templateUUID) {
        return fieldNodes.get(templateUUID);
    }

    /**
     * Each autofill rule maps a source field code to a target field number in string form; a rule
     * is skipped when the source field is unknown, its value for the product is null, the target
     * is the field that started the autofill, or the target has no entry field or no node.
     * Example: rule code to "3" with master number 1 writes that value into field 3's node.
     */
    public void autoFill(AutoFillEvent event, Entry entry) {
        AutofillRules rules = event.getRules();
        SourceProduct product = event.getProduct();
        FieldTemplate masterField = event.getField().getTemplate();

        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
        List<AutoFillSourceField> sourceFields = source.listDesktopSourceFields(rules);
        for(Map.Entry<String, String> e : rules.getAutofillMap().entrySet()) {
            AutoFillSourceField field = source.findFieldByFullCode(sourceFields, e.getKey());
            if(field == null)
                continue;
            Object value = field.getValue(product);
            if(value == null)
                continue;

            // Integer.valueOf throws NumberFormatException when a rule target is not a number.
            int flexNumber = Integer.valueOf(e.getValue());
            if(flexNumber == masterField.getNumber())
                continue;
            EntryField entryField = entry.getField(flexNumber);
            if(entryField == null)
                continue;

            FieldTemplate template  = entryField.getTemplate();
            Node node = getFieldNode(template.getUuid());
            if(node != null) {
                template.getController().setCardEditValue(entryField, node, value);
            }
        }
    }

    /**
     * Redisplays a field's stored value: the inner exporter formats it, with the formatter's
     * default options when there is a formatter and null options otherwise, and the result goes
     * into the node.
     */
    public void updateFieldValue(EntryField field) {
        Node node = getFieldNode(field.getTemplate().getUuid());
        if(node != null) {
            IFieldExporter exporter = field.getController().getInnerExporter();
            IFieldFormatter fieldFormatter = exporter.getFieldFormatter();
            field.getTemplate().getController().setCardEditValue(field, node,
                    exporter.format(field, fieldFormatter != null ? fieldFormatter.getDefaultFormatterOptions():null));
        }
    }

    /**
     * Returns the live map, which the next build clears and refills.
     */
    public Map<String, BooleanProperty> getBulkEditFields() {
        return bulkEditFields;
    }

    public SimpleIntegerProperty stepProperty() {
        return step;
    }

    public EntryPages getPages() {
        return pages;
    }

    /**
     * Throws IndexOutOfBoundsException if step lies outside the page list.
     */
    public EntryPages.EntryPage getCurrentStepPage() {
        return this.pages.getPages().get(step.get());
    }

    /**
     * Per-library layout preferences for view and edit mode, stored as string options.
     */
    public static record EntryLayoutViewSettings(EntryLayoutViewProfile view, EntryLayoutViewProfile edit) {
        /**
         * View falls back to the pages layout and the DEFAULT title position; edit falls back to
         * whatever view resolved to. FieldTitlePosition.valueOf throws IllegalArgumentException on
         * an unknown stored name.
         */
        public static EntryLayoutViewSettings load(String libUUID) {
            EntryLayoutViewProfile viewSettings = new EntryLayoutViewProfile(
                    Database.DB.libraryOptionsString(libUUID).getOrDefault("view_entry_layout_type", LAYOUT_TYPE_PAGES),
                    FieldControllerBase.FieldTitlePosition.valueOf(Database.DB.libraryOptionsString(libUUID).getOrDefault("view_entry_title_position", FieldControllerBase.FieldTitlePosition.DEFAULT.name()))
            );
            EntryLayoutViewProfile editSettings = new EntryLayoutViewProfile(
                    Database.DB.libraryOptionsString(libUUID).getOrDefault("edit_entry_layout_type", viewSettings.layoutType()),
                    FieldControllerBase.FieldTitlePosition.valueOf(Database.DB.libraryOptionsString(libUUID).getOrDefault("edit_entry_title_position", viewSettings.titlePosition().name()))
            );
            return new EntryLayoutViewSettings(viewSettings, editSettings);
        }

        /**
         * Writes all four keys and then commits, so all of them are persisted together by one
         * commit.
         */
        public void save(String libUUID) {
            Database.DB.libraryOptionsString(libUUID).put("view_entry_layout_type", this.view.layoutType());
            Database.DB.libraryOptionsString(libUUID).put("view_entry_title_position", this.view.titlePosition().name());
            Database.DB.libraryOptionsString(libUUID).put("edit_entry_layout_type", this.edit.layoutType());
            Database.DB.libraryOptionsString(libUUID).put("edit_entry_title_position", this.edit.titlePosition().name());
            Database.DB.commit();
        }
    }

    /**
     * Pairs a layout type name with a title position for one mode.
     */
    public static record EntryLayoutViewProfile(String layoutType, FieldControllerBase.FieldTitlePosition titlePosition) {
    }
}
