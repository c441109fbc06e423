/*
 * Builds the JavaFX node tree that shows one library entry. The entry appears either as a single
 * scrolling page or as several pages arranged as tabs, a horizontal row or a vertical column, and
 * the chosen arrangement is stored as a library option. Each field is drawn by an
 * IEntryFieldBuilder strategy: the view variant makes card views and skips empty values, and the
 * edit variant makes editors and folds required-field validators into one binding. While pages are
 * built, each field node is recorded by template UUID in fieldNodes, and dependency handling,
 * access hiding, autofill and node lookup all read that map, so they only work after build.
 * showEntry wraps build with script calculation and the before-show and after-show open-card
 * triggers.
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
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EntryLayoutBuilder {
    /**
     * Used both as the maximum width of each page in the horizontal layout and as the minimum
     * width of anchor-wrapped pages.
     */
    public static final int PAGE_MIN_WIDTH = 300;

    /**
     * These strings are stored as the layout option and matched against menu item ids in the
     * options button; any other stored value falls back to tabs in createPagesLayout.
     */
    private static final String LAYOUT_TYPE_PAGES = "pages";
    private static final String LAYOUT_TYPE_HORIZONTAL = "horizontal";
    private static final String LAYOUT_TYPE_VERTICAL = "vertical";


    private EntryPages pages;
    private LocalLibrary library;
    private IEntryLayoutChangeListener changeListener;

    private IEntryFieldBuilder fieldBuilder;
    /**
     * Key in the library's string options under which the chosen layout type is saved, so view and
     * edit layouts keep separate choices.
     */
    private String entryLayoutTypeOptionId;
    /**
     * Refilled from each non-empty page's controller on every build and cleared at its start.
     */
    private Map<String, BooleanProperty> bulkEditFields = new HashMap<>();
    /**
     * Template UUID to field node, for fields on pages that turned out non-empty; cleared at the
     * start of each build so nodes from an earlier layout do not linger.
     */
    private Map<String, Node> fieldNodes = new HashMap<>();

    /**
     * Keys are template UUIDs of slave fields that have dependencies; only the library-based
     * constructors fill it, so with the other constructors the dependency steps in build never
     * run.
     */
    private Map<String, FieldDependOptions> dependOptionsMap = new HashMap<>();

    private List<LocalLibrary> relatedLibraries;

    private ScriptHelper scriptHelper = new ScriptHelper();
    private boolean bulkEdit;
    private boolean enableAutoCalc = true;

    /**
     * Set only by the library-based constructors; when it is null, build skips hiding inaccessible
     * fields.
     */
    private LibraryAccessManager lac;

    private EntryActionToolbarController actionToolbarController;


    /**
     * Uses the given pages as they are, with no access manager, no dependency map and no related
     * libraries.
     */
    public EntryLayoutBuilder(final EntryPages pages, final LocalLibrary library, final IEntryFieldBuilder entryFieldBuilder, String entryLayoutTypeOptionId) {
        this.pages = pages;
        this.library = library;
        this.fieldBuilder = entryFieldBuilder;
        this.entryLayoutTypeOptionId = entryLayoutTypeOptionId;
        this.relatedLibraries = Collections.emptyList();
    }

    public EntryLayoutBuilder(final EntryPages pages, final LocalLibrary library, final IEntryFieldBuilder entryFieldBuilder) {
        // The option key follows the builder type, so edit and view screens remember their layout
        // separately.
        this(pages, library, entryFieldBuilder, entryFieldBuilder instanceof EditEntryFieldBuilder ? "edit_entry_layout_type" : "view_entry_layout_type");
    }

    public EntryLayoutBuilder(final LocalLibrary library, final IEntryFieldBuilder entryFieldBuilder, final IEntryLayoutChangeListener listener, String entryLayoutTypeOptionId) {
        // Page definitions come from the JSON held in the library's own options.
        this.pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        this.library = library;
        this.lac = new LibraryAccessManager(library);
        this.changeListener = listener;
        this.fieldBuilder = entryFieldBuilder;
        this.entryLayoutTypeOptionId = entryLayoutTypeOptionId;

        // Collects dependency options only for templates that declare a dependency, keyed by
        // template UUID.
        this.dependOptionsMap = ModelUtils.fieldsFromModels(Database.DB.fields(library.getUuid()).values()).values()
                .stream().filter(field -> field.isHaveDepend())
                .collect(Collectors.toMap(FieldTemplate::getUuid, FieldDependOptions::fromTemplate));

        // Related master libraries are looked up only when the field builder shows related
        // entries, which is the view builder; otherwise the list stays empty.
        this.relatedLibraries = fieldBuilder.isShowRelatedEntries()?ModelUtils.listMasterLibraries(library.getUuid(), this.pages):
                Collections.<LocalLibrary>emptyList();
    }

    /**
     * Lays the entry out the way the library's view or edit profile says, by the field builder.
     */
    public EntryLayoutBuilder(final LocalLibrary library, final IEntryFieldBuilder entryFieldBuilder, final IEntryLayoutChangeListener listener) {
        this(library, entryFieldBuilder, listener, entryFieldBuilder instanceof EditEntryFieldBuilder ? "edit_entry_layout_type" : "view_entry_layout_type");
    }

    /**
     * When a controller is set, each build refills its script action buttons for the shown entry.
     */
    public void setActionToolbarController(EntryActionToolbarController actionToolbarController) {
        this.actionToolbarController = actionToolbarController;
    }

    public boolean isBulkEdit() {
        return bulkEdit;
    }

    /**
     * Read by buildPage and passed to every page controller, so it must be set before build to
     * take effect.
     */
    public EntryLayoutBuilder setBulkEdit(boolean bulkEdit) {
        this.bulkEdit = bulkEdit;
        return this;
    }

    /**
     * Only showEntry reads this flag, to decide whether scripts recalculate the entry before it is
     * laid out.
     */
    public EntryLayoutBuilder setEnableAutoCalc(boolean enableAutoCalc) {
        this.enableAutoCalc = enableAutoCalc;
        return this;
    }

    public void setChangeListener(IEntryLayoutChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * The order matters: pages are built first because they fill fieldNodes, which the dependency,
     * access and toolbar steps then read.
     */
    public Node build(final Entry entry) {
        fieldNodes.clear();
        bulkEditFields.clear();

        Pane root;

        // A single page uses the scrolling view wrapped in an anchor pane and gets no layout
        // options button.
        if (pages.isSinglePage()) {
            root = buildPage(entry, pages.getDefaultPage(), "/views/view_entry_scroll.fxml", true);
        } else {
            // With no stored choice the pages are shown as tabs.
            String layoutType = Database.DB.libraryOptionsString(library.getUuid())
                    .getOrDefault(entryLayoutTypeOptionId, LAYOUT_TYPE_PAGES);

            Region pagesLayout = createPagesLayout(entry, layoutType);
            UIUtils.setAnchorZero(pagesLayout);

            // The options button is added after the layout, so it is drawn on top of it inside the
            // anchor pane.
            root = new AnchorPane();
            UIUtils.setAnchorZero(root);
            root.getChildren().addAll(pagesLayout, createPagesOptionButton(layoutType));
        }

        // Skipped when the library has no dependent fields; listeners are attached first, then the
        // initial pass sets the slave fields' state.
        if (dependOptionsMap.size() > 0) {
            setDependMasterFieldChangeListeners(entry);
            processDepends(entry);
        }

        if (lac != null) {
            processAccesible(entry);
        }

        if (actionToolbarController != null) {
            optionsEntryActionToolbar(entry);
        }

        return root;
    }

    /**
     * Builds one button per library action registered for the view-entry context, each running its
     * script on the entry captured here.
     */
    private void optionsEntryActionToolbar(Entry entry) {
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.VIEW_ENTRY_CONTEXT);
        // Buttons are cleared on each build so a rebuild does not add duplicates; the toolbar puts
        // a separator between them.
        actionToolbarController.clearActions();
        for(final Trigger a: actions) {
            Button actionButton = new Button(a.getName());
            actionButton.getStyleClass().add("transparent-button");
            actionButton.setOnAction(event -> runScriptAction(entry, a));
            actionToolbarController.addScriptActionButton(actionButton);
        }
    }

    /**
     * Nothing runs when no task is created; on success the layout is rebuilt through
     * changeListener, which must have been supplied, and a change event is posted for the entry.
     */
    private void runScriptAction(Entry entry, Trigger action) {
        TriggersManager.INSTANCE.createScriptActionTask(new TriggerScriptScope(library).setEntry(entry), action)
            .ifPresent(t -> {
                t.setOnSucceeded(event -> {
                    changeListener.onNeedRebuildLayout();
                    MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now();
                });
                t.run();
            });
    }

    /**
     * Only builders that allow changes attach listeners, and only to master fields whose
     * controller implements IDependMasterField and that have a built node; any change reruns the
     * dependency pass for every slave field.
     */
    private void setDependMasterFieldChangeListeners(Entry entry) {
        entry.getFields().stream()
                .filter(f -> fieldBuilder.isCanChange(f) && (f.getTemplate().getController() instanceof IDependMasterField) && fieldNodes.containsKey(f.getTemplate().getUuid()))
                .forEach(f -> ((IDependMasterField) f.getTemplate().getController()).setEditDependMasterChangeListener(fieldNodes.get(f.getTemplate().getUuid()), f, (field) -> processDepends(entry)));
    }

    /**
     * Visits only slave fields that have dependency options, a built node and access through the
     * field builder; always returns null.
     */
    public Void processDepends(Entry entry) {
        entry.getFields().stream()
            .filter(f -> dependOptionsMap.containsKey(f.getTemplate().getUuid()) && fieldNodes.containsKey(f.getTemplate().getUuid()) && fieldBuilder.isAccessible(f, lac))
            .forEach(f -> processDepends(entry, f));
        return null;
    }

    /**
     * Groups the slave state sets by dependency type code, in the order the options first use each
     * code. For example, if options one and three share a code and option two has another, the map
     * holds two keys: the first with two state sets, the second with one.
     */
    private void processDepends(Entry entry, EntryField field) {
        FieldDependOptions depends = dependOptionsMap.get(field.getTemplate().getUuid());

        Map<String, List<Set<String>>> masterValuesMap = new LinkedHashMap<>();
        for(FieldDependOptions.FieldDependOptionItem depend: depends.getOptions()) {
            if (!fieldBuilder.isActiveDepend(depend))
                continue;

            // The master field is found by its template index, not by UUID.
            EntryField masterField = entry.getField(depend.getMasterTemplateIndex());
            if (masterField == null) {
                continue;
            }

            Node masterNode = fieldNodes.get(masterField.getTemplate().getUuid());
            if (masterNode == null) {
                continue;
            }

            // A null result means the master's controller cannot report dependency values, so this
            // option is skipped.
            Set<String> currentMasterValues = fieldBuilder.getDependMasterValues(entry, masterNode, masterField);
            if (currentMasterValues == null) {
                continue;
            }

            List<Set<String>> masterValuesList = masterValuesMap.get(depend.getTypeCode());
            if (masterValuesList == null) {
                masterValuesList = new ArrayList<>();
                masterValuesMap.put(depend.getTypeCode(), masterValuesList);
            }

            masterValuesList.add(depend.getActiveSlaveStates(currentMasterValues));
        }

        // The node exists because the public processDepends only passes fields present in
        // fieldNodes.
        Node node = fieldNodes.get(field.getTemplate().getUuid());
        for(Map.Entry<String, List<Set<String>>> e: masterValuesMap.entrySet()) {
            // Type codes with no registered dependency type are ignored.
            IFieldDependType type = FieldDependOptions.types.get(e.getKey());
            if (type != null)
                fieldBuilder.customizeSlaveDependFieldNode(type, node, depends.groupSlaveStates(e.getValue()), field.getTemplate());
        }
    }

    /**
     * Hides the container around each field the builder deems inaccessible; setManaged(false) also
     * stops the layout from reserving its space, which setVisible alone would not do.
     */
    private void processAccesible(Entry entry) {
        entry.getFields().stream().filter(f -> !fieldBuilder.isAccessible(f, lac)).forEach(f -> {
            Node node = fieldNodes.get(f.getTemplate().getUuid());
            if (node != null) {
                node.getParent().setVisible(false);
                node.getParent().setManaged(false);
            }
        });
    }

    /**
     * The parent is cleared first, so a null entry leaves it empty without firing any trigger.
     */
    public void showEntry(Pane parent, Entry selectedEntry) {
        parent.getChildren().clear();
        if (selectedEntry == null) {
            return;
        }

        final TriggerScriptScope triggerScriptScope = new TriggerScriptScope(library).setEntry(selectedEntry);
        // The before-show trigger runs synchronously so its changes to the entry are laid out; the
        // after-show one runs asynchronously at the end.
        TriggersManager.INSTANCE.event(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.BEFORE_SHOW, triggerScriptScope);

        // Recalculation runs before build so computed values appear in the new layout.
        if (enableAutoCalc) scriptHelper.calc(selectedEntry);

        Node entryLayout = build(selectedEntry);
        // build returns null when the single page has nothing to show, which leaves the parent
        // empty.
        if (entryLayout != null) {
            parent.getChildren().setAll(entryLayout);
        }

        TriggersManager.INSTANCE.eventAsync(TriggerEvents.OPEN_ENTRY_CARD, TriggerMoments.AFTER_SHOW, triggerScriptScope);
    }

    private Region createPagesLayout(Entry entry, String layoutType) {
        switch (layoutType) {
            case LAYOUT_TYPE_VERTICAL : return createVerticalPagesLayout(entry);
            case LAYOUT_TYPE_HORIZONTAL : return createHorizontalPagesLayout(entry);
        }
        return createTabPagesLayout(entry);
    }

    /**
     * The stored layout type must equal the id of one menu item in the loaded button, or
     * Optional.get throws NoSuchElementException.
     */
    private MenuButton createPagesOptionButton(String defaultLayoutType) {
        MenuButton menuButton = (MenuButton)UIUtils.loadFXML("/views/pages_option_button.fxml");

        RadioMenuItem menuItem = (RadioMenuItem) menuButton.getItems().stream().filter(mi -> mi.getId().equals(defaultLayoutType)).findFirst().get();
        menuItem.setSelected(true);

        // The listener is added after the initial selection, so opening the screen does not save
        // the option or trigger a rebuild.
        menuItem.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> onSelectPageLayoutType((MenuItem)newValue));
        return menuButton;
    }

    /**
     * A null item arrives when the toggle is cleared and is ignored; otherwise the choice is
     * saved, committed and a rebuild is requested from changeListener.
     */
    private void onSelectPageLayoutType(MenuItem item) {
        if (item == null) {
            return;
        }

        Database.DB.libraryOptionsString(library.getUuid()).put(entryLayoutTypeOptionId, item.getId());
        Database.DB.commit();

        changeListener.onNeedRebuildLayout();
    }

    /**
     * Non-empty pages sit side by side with 5 pixels between them, each capped at 300 wide; the
     * scroll pane's preferred height follows the wrapping VBox.
     */
    private Region createHorizontalPagesLayout(Entry entry) {
        final HBox hbox = new HBox(5);
        for(final EntryPages.EntryPage page: pages.getPages()) {
            Region pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if (pageNode == null) {
                continue;
            }

            hbox.getChildren().add(pageNode);
            pageNode.setMaxWidth(PAGE_MIN_WIDTH);
        }

        final ScrollPane scrollPane = new ScrollPane(hbox);
        UIUtils.setAnchorZero(scrollPane);
        final VBox vbox = appendHeader(scrollPane);
        scrollPane.prefHeightProperty().bind(vbox.heightProperty());
        return vbox;
    }

    /**
     * Pages stack with 5 pixels between them, and fit-to-width makes each stretch to the scroll
     * pane's width.
     */
    private Region createVerticalPagesLayout(Entry entry) {
        final VBox vbox = new VBox(5);
        final ScrollPane scrollPane = new ScrollPane(vbox);

        for(final EntryPages.EntryPage page: pages.getPages()) {
            Region pageNode = buildPage(entry, page, "/views/view_entry_no_scroll.fxml", false);
            if (pageNode == null) {
                continue;
            }

            vbox.getChildren().add(pageNode);
        }

        scrollPane.setFitToWidth(true);
        return appendHeader(scrollPane);
    }

    /**
     * Puts a 40-pixel styled header above the given node in a new VBox; used by both stacked
     * layouts.
     */
    private VBox appendHeader(Node node) {
        final VBox rootVBox = new VBox();
        final StackPane header = new StackPane();
        header.setMinHeight(40);
        header.getStyleClass().setAll("entry_view_header");
        rootVBox.getChildren().addAll(header, node);
        return rootVBox;
    }

    /**
     * Empty pages are dropped unless they are the default page, which keeps its tab even with null
     * content and is selected on open.
     */
    private Region createTabPagesLayout(Entry entry) {
        final TabPane tabPane = new TabPane();

        for(final EntryPages.EntryPage page: pages.getPages()) {
            Region content = buildPage(entry, page, "/views/view_entry_scroll.fxml", true);
            if (content == null && !page.isDefault()) {
                continue;
            }

            Tab tab = new Tab(page.getTitle(), content);
            tab.setClosable(false);
            tabPane.getTabs().add(tab);
            if (page.isDefault()) {
                tabPane.getSelectionModel().select(tab);
            }
        }

        return tabPane;
    }

    /**
     * Loads a fresh FXML view for each page and lets its controller build the fields, then adds
     * related-entry lists. Returns null for an empty page, and in that case the page's nodes are
     * not recorded in fieldNodes or bulkEditFields.
     */
    private Pane buildPage(Entry entry, EntryPages.EntryPage page, String resource, boolean wrapToAnchor) {
        FXMLLoaderHelper<ViewEntryPageController> loaderHelper = new FXMLLoaderHelper<>(resource);
        Node pageLayout = (Node)loaderHelper.getLayout();
        ViewEntryPageController controller = loaderHelper.getController();

        Map<String, Node> pageFieldNodes = controller.setEntry(entry, page, fieldBuilder, bulkEdit);
        relatedLibraries.stream()
                .filter(l -> pages.isSinglePage() || (pages.getPageForMasterLibrary(l.getUuid()) == page))
                .filter(l -> new LibraryAccessManager(l).canRead().get() )
                .forEach(l -> {
                    // One related list per link field; the flag tells it the library links through
                    // more than one field.
                    List<FieldTemplate> masterLinkTemplates = ModelUtils.findMasterLinkField(l.getUuid(), entry.getLibUUID());
                    masterLinkTemplates.forEach(f -> controller.addRelatedEntries(l, f, masterLinkTemplates.size() > 1));
                });

        // The check runs after related lists are added, so a page holding only related entries
        // still counts as non-empty.
        if (controller.isEmpty()) {
            return null;
        }

        fieldNodes.putAll(pageFieldNodes);
        bulkEditFields.putAll(controller.getBulkIncludeFields());

        if (wrapToAnchor) {
            // The wrapper is at least 300 wide, with a preferred size of 100 by 160.
            AnchorPane pane = new AnchorPane(pageLayout);
            UIUtils.setAnchorZero(pane);
            pane.setMinSize(PAGE_MIN_WIDTH, 0);
            pane.setPrefSize(100, 160);
            return pane;
        }
        // Without wrapping, the FXML root is returned as a Pane.
        return (Pane) pageLayout;
    }

    /**
     * Returns null when the field's page was empty or no layout has been built yet.
     */
    public Node getFieldNode(final EntryField field) {
        return fieldNodes.get(field.getTemplate().getUuid());
    }

    public Node getFieldNode(final String templateUUID) {
        return fieldNodes.get(templateUUID);
    }

    /**
     * Copies product values into other fields of the entry on screen. Each rule maps a source
     * field code to a target field number given as text: rules for other sources, unknown codes
     * and null values are skipped, and the field that started the autofill is left alone. Only
     * targets that have a built node are updated.
     */
    public void autoFill(final AutoFillEvent event, final Entry entry) {
        AutofillRules rules = event.getRules();
        SourceProduct product = event.getProduct();
        FieldTemplate masterField = event.getField().getTemplate();

        DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(rules);
        for(Map.Entry<String, String> e: rules.getAutofillMap().entrySet()) {
            if (!source.isThisSourceFieldCode(e.getKey())) {
                continue;
            }

            AutoFillSourceField field = source.getFieldByFullCode(e.getKey());
            if (field == null) {
                continue;
            }

            Object value = field.getValue(product);
            if (value != null) {
                // The rule value must be a decimal field number, for example "5" gives field 5;
                // other text makes Integer.valueOf throw NumberFormatException.
                int flexNumber = Integer.valueOf(e.getValue());

                //from this field value not changed
                if (flexNumber == masterField.getNumber()) {
                    continue;
                }

                EntryField entryField = entry.getField(flexNumber);
                FieldTemplate template = entryField.getTemplate();
                Node node = getFieldNode(template.getUuid());
                if (node != null) {
                    template.getController().setCardEditValue(entryField, node, value);
                }
            }
        }
    }

    /**
     * Returns the live map, which the next build clears and refills.
     */
    public Map<String, BooleanProperty> getBulkEditFields() {
        return bulkEditFields;
    }

    /**
     * Layout type and title position for one mode of showing an entry.
     */
    public record EntryLayoutViewProfile(String layoutType, FieldControllerBase.FieldTitlePosition titlePosition) {
    }

    /**
     * Holds one profile for viewing and one for editing.
     */
    public record EntryLayoutViewSettings(EntryLayoutViewProfile view, EntryLayoutViewProfile edit) {
    }

    /**
     * Called when the layout type changes and after a script action succeeds, so the owner can
     * rebuild the entry layout.
     */
    public interface IEntryLayoutChangeListener {
        public void onNeedRebuildLayout();
    }

    /**
     * Strategy that decides how fields are drawn, which dependency options apply, whether masters
     * get change listeners, whether related entries show, and which fields are accessible.
     */
    public interface IEntryFieldBuilder {
        Node createField(FieldControllerBase fieldController, EntryField field, Pane parent);
        boolean iBuildField(EntryField field);
        FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field);
        boolean isShowRequiredMark();
        Set<String> getDependMasterValues(final Entry entry, final Node masterNode, final EntryField masterField);
        void customizeSlaveDependFieldNode(IFieldDependType dependType, final Node editNode, final Set<String> slaveStates, FieldTemplate template);
        boolean isActiveDepend(final FieldDependOptions.FieldDependOptionItem dependOptionItem);
        boolean isCanChange(final EntryField field);
        boolean isShowRelatedEntries();
        boolean isAccessible(final EntryField field, final LibraryAccessManager lac);
    }

    /**
     * Read-only strategy: empty fields are not built, edit-only dependencies are ignored, masters
     * get no change listeners, and related entries are shown.
     */
    public static class ViewEntryFieldBuilder implements IEntryFieldBuilder {
        @Override
        public Node createField(FieldControllerBase fieldController, EntryField field, Pane parent) {
            return fieldController.createCardView(field, parent);
        }

        @Override
        public boolean iBuildField(EntryField field) {
            return !field.isEmptyValue();
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field) {
            return fieldController.getViewFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return false;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node masterNode, EntryField masterField) {
            // Master values are read from the stored field value, not from the node.
            return (masterField.getTemplate().getController() instanceof IDependMasterField)?
                    ((IDependMasterField) masterField.getTemplate().getController()).getViewDependMasterValues(masterField) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template) {
            dependType.customizeViewFieldNode(editNode, slaveStates, template);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            return !dependOptionItem.isOnlyWhenEdit();
        }

        @Override
        public boolean isCanChange(EntryField field) {
            // Returning false keeps build from attaching dependency listeners in view mode.
            return false;
        }

        @Override
        public boolean isShowRelatedEntries() {
            return true;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            // In view mode a field counts as accessible when the access manager lets it be seen.
            return lac.isFieldVisible(field);
        }
    }

    /**
     * Editing strategy: every field is built, required marks are shown, all dependencies apply,
     * masters get change listeners and related entries are left out.
     */
    public static class EditEntryFieldBuilder implements IEntryFieldBuilder {
        /**
         * Starts as a constant true and is ANDed with one term per required field that binds a
         * validator.
         */
        private BooleanBinding validatorResultValue = BindingUtils.createConstantBooleanBinding(true);

        @Override
        public Node createField(FieldControllerBase fieldController, EntryField field, Pane parent) {
            Node node = fieldController.createCardEdit(field, parent);
            // a hidden required field does not block validation
            if (field.getTemplate().isRequired()) {
                BooleanProperty validatorProperty = new SimpleBooleanProperty();
                if (fieldController.bindEditValidator(node, validatorProperty)) {
                    // With required fields A and B, the result is true and (A hidden or A valid)
                    // and (B hidden or B valid).
                    validatorResultValue = Bindings.and(validatorResultValue, Bindings.or(Bindings.not(node.visibleProperty()), validatorProperty));
                }
            }
            return node;
        }

        public BooleanBinding getValidatorResultValue() {
            return validatorResultValue;
        }

        @Override
        public boolean iBuildField(EntryField field) {
            return true;
        }

        @Override
        public FieldControllerBase.FieldTitlePosition getTitlePosition(FieldControllerBase fieldController, EntryField field) {
            return fieldController.getEditFieldTitlePosition(field);
        }

        @Override
        public boolean isShowRequiredMark() {
            return true;
        }

        @Override
        public Set<String> getDependMasterValues(Entry entry, Node masterNode, EntryField masterField) {
            return (masterField.getTemplate().getController() instanceof IDependMasterField)?
                    ((IDependMasterField) masterField.getTemplate().getController()).getEditDependMasterValues(masterNode, masterField.getTemplate()) : null;
        }

        @Override
        public void customizeSlaveDependFieldNode(IFieldDependType dependType, Node editNode, Set<String> slaveStates, FieldTemplate template) {
            dependType.customizeEditFieldNode(editNode, slaveStates, template);
        }

        @Override
        public boolean isActiveDepend(FieldDependOptions.FieldDependOptionItem dependOptionItem) {
            return true;
        }

        @Override
        public boolean isCanChange(EntryField field) {
            return true;
        }

        @Override
        public boolean isShowRelatedEntries() {
            return false;
        }

        @Override
        public boolean isAccessible(EntryField field, LibraryAccessManager lac) {
            // In edit mode a field counts as accessible only when the access manager allows
            // editing it.
            return lac.isFieldEditable(field);
        }
    }
}
