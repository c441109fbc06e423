/*
 * Runs one open library's screen: it loads the library's entries into a swappable entries view,
 * shows the selected entry's card, its comments and its revision history, and keeps filters,
 * sorting, search, widgets and aggregation totals in step with the data. The `init` method builds
 * the background services and bindings and starts the first load. `onLoadEntries` is the hub that
 * every later reload returns to: it replaces the entry list, the field map, the UUID-to-position
 * index and the comment list, then restores the selection and refreshes aggregations and widgets.
 * Event-bus handlers react to changes made elsewhere, and most of them only act when the event
 * carries this controller's library UUID. Filter, sort, search and tab changes are all stored on
 * the load service before it is restarted, so the next load applies them together.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.CalcAggregationService;
import com.ixvara.mementofx.client.CopyEntryService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PullEntriesService;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.client.PushWorkplaceService;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.controllers.library.IEntriesView;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.ValidationEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.dialogs.EditWidgetDialog;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.dialogs.GroupDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.PrefilledEntriesDialog;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.events.ChangeCommentEvent;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ChangeEntryOrderEvent;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.ChangeLibrarySortEvent;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.events.PushEntriesCompleteEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.events.ReloadCurrentLibraryEvent;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.MapFieldController;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.WidgetView;
import com.ixvara.mementofx.utils.ClassUtils;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.mementofx.utils.ManualSortHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.LoadLibraryWidgetsService;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.mementofx.widgets.WidgetActionType;
import com.ixvara.mementofx.workplace.WorkplaceLibraryDeletedNode;
import com.ixvara.mementofx.workplace.WorkplaceWidget;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.SegmentedButton;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.dialog.ProgressDialog;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as the FXML controller and also as the root pane. It adds its own items to the main menu
 * through `customizeMainMenu`. `setMainController` must be called before any action that uses
 * `mainController`, such as creating or deleting a filter, reopening the library or showing the
 * permissions prompt.
 */
public class LibraryController extends BorderPane implements Initializable, IMainMenuCustomizer, MainController.IMainControllerChildren {
    private static final Logger log = Logger.getLogger(LibraryController.class.getName());
    public NotificationPane notificationPane;
    public StackPane entriesContainer;
    public VBox aggregationLiteLimit;
    public Label loadEntriesError;
    public Button actionButton;
    public Separator actionButtonSeparator;
    public MenuButton actionMenuButton;
    public ToolBar entryActionToolbar;
    public VBox entryComments;
    public Button printButton;
    public MenuButton printButtonMenu;
    public ToolBar entryRevisionToolbar;
    public RadioMenuItem layerTypeList;
    public RadioMenuItem layerTypeMap;
    public RadioMenuItem layerTypeTable;
    public ToggleGroup layerTypeToggleGroup;
    public MenuButton layersButton;
    public RadioMenuItem layerTypeCalendar;
    public SplitPane splitPane;
    public BorderPane entriesPane;
    public BorderPane commentsPane;
    public Pane searchPane;
    public CustomTextField searchField;
    public ProgressIndicator searchProgress;
    public StackPane actionButtonPane;
    public Label quickFilterTitle;
    public HBox quickFilter;
    public VBox nonUniquePane;
    @FXML
    NonUniqueEntriesController nonUniquePaneController;
    public CheckComboBox<Object> searchFieldsFilter;
    @FXML
    EntryActionToolbarController entryActionToolbarController;
    @FXML
    EntryRevisionToolbarController entryRevisionToolbarController;
    @FXML
    EntryCommentsController entryCommentsController;
    @FXML
    LibraryCommentsController commentsPaneController;
    public VBox entryPane;
    @FXML
    Button createButton;
    public Pane filterTabsPane;
    @FXML
    FlowPane aggregationPane;

    public SegmentedButton filterTabsButtons;
    @FXML
    TabPane statusFilterTabs;
    @FXML
    ProgressIndicator loadEntriesProgress;
    @FXML
    AnchorPane entryContainer;
    @FXML
    Button sortButton;
    @FXML
    MenuButton filterButton;
    public MenuButton createEntryMenu;
    public VBox widgetsPane;
    /**
     * Set in `init`. Almost every handler and helper reads it, so events that arrive before `init`
     * has run would find it null.
     */
    private LocalLibrary library;
    /**
     * Replaced by the load service's field map on every successful load, so this map always
     * matches the fields of the last load.
     */
    private Map<String, FieldTemplate> fields = new HashMap<>();
    /**
     * The entries currently shown, in display order. It is handed once to the entries view and to
     * the validation service, so it is only ever mutated in place and never reassigned.
     */
    private final ObservableList<Entry> entries = FXCollections.observableArrayList();
    /**
     * Maps an entry UUID to that entry's position in `entries`. It must be rebuilt or patched
     * every time `entries` is reordered or shrunk, because selection, reordering and the comments
     * filter all look positions up here.
     */
    private Map<String, Integer> entriesIndexMap = new HashMap<>();
    private LoadEntriesService loadService;
    public ToolBar rightToolbar;
    public BorderPane borderPane;
    private CalcAggregationService calcAggregationService;
    private LoadLibraryWidgetsService widgetsService;
    private EntryLayoutBuilder entryLayoutBuilder;
    /**
     * Live set of favorite entry UUIDs. The favorite menu bindings listen to it, so adding to it
     * or removing from it immediately flips the add/remove visibility.
     */
    private ObservableSet<String> favorites;
    private LibraryAccessManager accessManager;
    private IEntriesView entriesListView;
    private MainController mainController;
    /**
     * Holds every comment of the library. The library comments pane sees a filtered, sorted view
     * of this list, and entry comments and the entries view receive the list itself.
     */
    private final ObservableList<EntryCommentModel3> comments = FXCollections.observableArrayList();
    private ValidationEntriesService validationEntriesService;
    /**
     * Prefilled entry templates, sorted. Whether this list is empty decides whether the plain
     * create button or the create menu is shown.
     */
    private final ObservableList<PrefillEntry> prefilled = FXCollections.observableArrayList();
    private final ObservableList<Widget> widgets = FXCollections.observableArrayList();
    public VBox widgetsContainer;
    @FXML
    LibraryWidgetsToolbarController widgetsToolbarController;
    /**
     * Non-null while the script permissions prompt is open. A second load that arrives during that
     * time only refreshes the prompt's text instead of opening another prompt.
     */
    private Alert requiredScriptPermissionsDialog = null;
    /**
     * True when the selection is not exactly one entry, or when the one selected entry is not a
     * favorite. For example, with two entries selected both this flag and the remove flag are
     * true, so both menu items appear.
     */
    private BooleanProperty visibleAddToFavorite = new SimpleBooleanProperty();
    private BooleanProperty visibleRemoveFromFavorite = new SimpleBooleanProperty();
    /**
     * These disable flags are bound in `init` from the selection and the access manager's rights.
     * They are shared by the context menu and the Edit menu items.
     */
    private BooleanProperty deleteEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty editEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty restoreEntriesDisable = new SimpleBooleanProperty();
    /**
     * True only when the library is sorted manually and the user can edit at least one entry. It
     * is set on each load and shows the move up/down items and their separator.
     */
    private BooleanProperty manualSort = new SimpleBooleanProperty();
    /**
     * Re-entrancy guard: checking or clearing items in the search fields filter fires its change
     * listener again, and this flag makes the listener ignore those changes while they are
     * applied.
     */
    private boolean ignoreFieldsFilterChangeEvents = false;
    public ScrollPane filterTabsScrollPane;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each status tab's user data must be the name of an `EntriesStatusFilter` constant, or
        // `valueOf` throws. Tab index is also compared with the enum ordinal elsewhere, so the tab
        // order must match the enum order.
        statusFilterTabs.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) ->
                        changeStatusFilter(EntriesStatusFilter.valueOf((String) newValue.getUserData())));


        // Binding managed to visible makes a hidden node take no layout space. The aggregation
        // pane hides itself whenever it has no labels or lock icon.
        aggregationPane.managedProperty().bind(aggregationPane.visibleProperty());
        aggregationPane.visibleProperty().bind(Bindings.isNotEmpty(aggregationPane.getChildren()));

        entryActionToolbar.managedProperty().bind(entryActionToolbar.visibleProperty());
        entryRevisionToolbar.managedProperty().bind(entryRevisionToolbar.visibleProperty());
        searchPane.managedProperty().bind(searchPane.visibleProperty());
        quickFilter.managedProperty().bind(quickFilter.visibleProperty());
        filterTabsPane.managedProperty().bind(filterTabsPane.visibleProperty());
        createEntryMenu.managedProperty().bind(createEntryMenu.visibleProperty());
        createButton.managedProperty().bind(createButton.visibleProperty());
        // The two bindings are complementary, so exactly one of them shows: a plain create button
        // when there are no prefilled templates, and a create menu when there is at least one.
        createButton.visibleProperty().bind(Bindings.isEmpty(prefilled));
        createEntryMenu.visibleProperty().bind(Bindings.isNotEmpty(prefilled));

        widgetsPane.managedProperty().bind(widgetsPane.visibleProperty());
        // The right toolbar is never narrower than the border pane is tall; for example, a 600 px
        // tall pane with a 40 px preferred width gives a minimum width of 600.
        rightToolbar.minWidthProperty().bind(Bindings.max(borderPane.heightProperty(), rightToolbar.prefWidthProperty()));

        // The scroll pane around the filter tabs follows the tabs pane's visibility. Its viewport
        // height is the tabs' own height, so it only scrolls sideways.
        filterTabsScrollPane.visibleProperty().bind(filterTabsPane.visibleProperty());
        filterTabsScrollPane.managedProperty().bind(filterTabsPane.visibleProperty());
        filterTabsScrollPane.prefViewportHeightProperty().bind(filterTabsPane.heightProperty());
    }

    @Handler
    public void onChangeReportsEvent(ChangeReportsEvent e){
        // Refreshes both the print/report buttons and the report button on the entry toolbar,
        // because either may depend on which report templates exist.
        if(e.getLibUUID().equals(library.getUuid())){
            optionReportsMenu();
            entryActionToolbarController.optionReportButton(library, entriesListView.getSelectedEntry());
        }
    }

    @Handler
    public void onAddCommentEvent(AddCommentEvent e){
        if(e.getLibraryId().equals(library.getUuid())) {
            // Inserted at the head of the source list. The comments pane sees it through the
            // sorted view, which orders by creation time anyway.
            comments.add(0, e.getComment());
        }
    }

    @Handler
    public void onChangeCommentEvent(ChangeCommentEvent e){
        if(e.getLibraryId().equals(library.getUuid())) {
            e.update(comments);
        }
    }

    @Handler
    public void onChangeEntryOrderEvent(ChangeEntryOrderEvent e){
        if(e.getEntry().getLibUUID().equals(library.getUuid())) {
            // `entries` has already been reordered, so only positions from the lower of the two
            // indices onward are renumbered. For example, moving from 7 to 3 renumbers from 3 to
            // the end.
            ManualSortHelper.setOrderTimeBetween(entries, e.getTo());
            updateEntriesPosIndex(Math.min(e.getFrom(), e.getTo()));
        }
    }

    @Handler
    public void onSetLibraryQuickFilterEvent(SetLibraryQuickFilterEvent e){
        if(e.getLibUUID().equals(library.getUuid())) {
            // A null filter means the quick filter was cleared. In both cases the load service
            // receives the filter, even null, and reloads.
            if(e.getFilter() != null) {
                quickFilter.setVisible(true);
                quickFilterTitle.setText(e.getFilter().getName());
            }else{
                quickFilter.setVisible(false);
            }
            loadService.setQuickFilter(e.getFilter()).restart();
        }
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e){
        if(e.getEntry().getLibUUID().equals(library.getUuid())) {
            // Light path: the view redraws the one entry, and the card is rebuilt if that entry is
            // the selected one. No reload happens.
            if(e.isOnlyRefreshList()){
                entriesListView.refresh(e.getEntry());
                if(entriesListView.getSelectedEntry().get() != null && entriesListView.getSelectedEntry().get().equals(e.getEntry())){
                    openViewEntry(e.getEntry());
                }
                // Duplicate checks are re-run only when the library enforces unique names or the
                // changed field is itself unique.
                if(library.getOptions().mUniqueNames || (e.getChangeField() != null && e.getChangeField().isUnique())){
                    validationEntriesService.restart();
                }
            }else {
                // Full path: the load remembers the changed entry's UUID so it is selected again
                // once the reload finishes.
                loadService.setSelectEntryUUID(e.getEntry().getUUID());
                loadService.restart();
            }
        }
        // Runs for changes in any library, because the selected entry may link to entries in other
        // libraries. It is skipped until the first load has created the layout builder.
        Entry entry = getSelectedEntry();
        if(entry != null && entryLayoutBuilder != null){
            LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
        }
    }

    @Handler
    public void onPushEntriesCompleteEvent(PushEntriesCompleteEvent e){
        // Revision history is refreshed only once pushed entries have completed, so the history
        // shows the pushed revision.
        if(e.getLibUUID().equals(library.getUuid()) && entryCommentsController != null){
            entryCommentsController.updateHistoryIfOpen();
        }
    }

    @Handler
    public void onRefreshLibraryEvent(RefreshLibraryEvent e){
        if(e.getLibrary().getUuid().equals(library.getUuid())) {
            entriesListView.refresh();
        }
    }

    @Handler
    public void onReloadCurrentLibraryEvent(ReloadCurrentLibraryEvent e){
        // Unlike most handlers this one has no library check. Tabs are rebuilt before the reload
        // so a new tab filter is available when the entries arrive.
        optionFilterTabs();
        loadService.restart();
    }

    @Handler
    public void onPullEntriesEvent(PullEntriesEvent e){
        if(!e.getLibUUID().equals(library.getUuid())){
            return;
        }
        // When the event carries a right, the access manager takes it before the reload, so
        // bindings based on rights are correct for the reloaded list.
        if(e.getRight() != null && accessManager != null){
            accessManager.setRight(e.getRight());
        }
        loadService.restart();
    }

    @Handler
    public void onShowNotificationEvent(ShowNotificationEvent e){
        // Also not filtered by library: every open controller shows the message.
        notificationPane.show(e.getMessage());
    }

    private void initEntriesListView(){
        // The view builds its node over the shared `entries` list. It is placed at index 0 so it
        // sits below the other overlays in the stack pane.
        Node node = entriesListView.init(entries, library, accessManager);
        entriesContainer.getChildren().add(0, node);
        // Every selection change, including a change to null, redraws or clears the entry card.
        entriesListView.getSelectedEntry().addListener((observable, oldValue, newValue) -> openViewEntry(newValue));

    }

    private IEntriesView obtainEntriesView(LocalLibrary library){
        // The view type stored for this library decides which implementation is created;
        // `changeViewType` changes it by storing a new type and reopening the library.
        return Database.DB.getEntriesViewType(library.getUuid()).createView(library);
    }

    public void init(LocalLibrary library, String selectEntryUUID){
        // The view must exist before the access manager, because the manager is built over the
        // view's selected-entries list.
        entriesListView = obtainEntriesView(library);
        this.library = library;
        loadPrefilledEntries(library);
        loadWidgets(library);

        // Rights are evaluated against the current selection, which is why the edit, delete and
        // restore bindings below react to it.
        accessManager = new LibraryAccessManager(library, entriesListView.getSelectedEntries());
        favorites = FXCollections.observableSet(Database.DB.favorites(library.getUuid()));
        calcAggregationService = new CalcAggregationService(accessManager);
        calcAggregationService.setOnSucceeded(this::onCalcAggregations);

        // The load starts with the stored sort options and the library's saved filter, if there is
        // one.
        loadService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), getCurrentFilter());
        // Limits which fields the load recalculates to those that `isRecalculateField` accepts.
        loadService.setCalcFieldFilter(this::isRecalculateField);
        loadService.setOnSucceeded(e -> onLoadEntries());
        loadService.setOnFailed(this::onLoadEntriesFailed);

        widgetsService = new LoadLibraryWidgetsService(library.getUuid());
        widgetsService.setOnSucceeded(this::onLoadWidgets);
        widgetsToolbarController.setLibrary(library, this::updateWidgets);

        loadEntriesError.visibleProperty().bind(loadService.exceptionProperty().isNotNull());
        validationEntriesService = new ValidationEntriesService(library, entries);
        validationEntriesService.setOnSucceeded(this::onValidationEntries);

        // Used only by the first load. `onLoadEntries` reads and clears it.
        if(selectEntryUUID != null){
            loadService.setSelectEntryUUID(selectEntryUUID);
        }

        // The library's encryptor is set up before the first load starts.
        if(library.isEncrypted()){
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }
        initEntriesListView();
        // Started before the filter tabs are built; `optionFilterTabs` reads the load service's
        // tab filter to preselect a tab.
        loadService.start();

        optionFiltersMenu();
        // Menus and tabs are built from stored filters, actions and view type. None of them needs
        // the entries to be loaded.
        optionFilterTabs();
        optionReportsMenu();
        optionViewTypeMenu();
        optionCreateEntryMenu();

        printButton.managedProperty().bind(printButton.visibleProperty());
        printButtonMenu.managedProperty().bind(printButtonMenu.visibleProperty());
        printButtonMenu.visibleProperty().bind(printButton.visibleProperty().not());

        // Both flags are recomputed whenever the selection or the favorites set changes, because
        // both are listed as dependencies of the binding.
        visibleAddToFavorite.bind(Bindings.createBooleanBinding(() -> getSelectedEntries().size() != 1 || (getSelectedEntry() != null && !favorites.contains(getSelectedEntry().getUUID())), getSelectedEntries(), favorites));
        visibleRemoveFromFavorite.bind(Bindings.createBooleanBinding(() -> getSelectedEntries().size() != 1 || (getSelectedEntry() != null && favorites.contains(getSelectedEntry().getUUID())), getSelectedEntries(), favorites));

        createButton.disableProperty().bind(Bindings.not(accessManager.canCreate()));
        createEntryMenu.disableProperty().bind(Bindings.not(accessManager.canCreate()));

        // Delete and restore need at least one selected entry. Edit uses the same rule but is
        // checked against edit rights, and restore is also checked against edit rights.
        deleteEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(),Bindings.not(accessManager.canDelete())));
        editEntriesDisable.bind(Bindings.or(Bindings.isEmpty(getSelectedEntries()), Bindings.not(accessManager.canEdit())));
        restoreEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(),Bindings.not(accessManager.canEdit())));
        actionMenuButton.managedProperty().bind(actionMenuButton.visibleProperty());
        actionButton.managedProperty().bind(actionButton.visibleProperty());
        // The action slot takes space only if either the single-action button or the multi-action
        // menu is visible.
        actionButtonPane.managedProperty().bind(Bindings.or(actionButton.visibleProperty(), actionMenuButton.visibleProperty()));

        optionEntryActionToolbar();
        optionEntryComments();
        // The library comments pane shows only root comments and comments whose entry is loaded,
        // oldest first. The predicate reads `entriesIndexMap` each time it runs, so the map
        // replaced on every load is the one used.
        commentsPaneController.init(library, comments.filtered(c -> "root".equals(c.entryId) || entriesIndexMap.containsKey(c.entryId)).sorted((o1, o2) -> Longs.compare(o1.createTime, o2.createTime)), this);

        optionActionMenu();

        // Records the time this library was opened, and commits it right away.
        Database.DB.librariesAccessTime().put(library.getUuid(), new Date().getTime());
        Database.DB.commit();

        optionsDividers();

        // Whitespace-only text is trimmed to null, which clears the query. Every keystroke
        // restarts the load, passing 250 to `restart`.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> loadService.setQuery(StringUtils.trimToNull(newValue)).restart(250L));
        searchProgress.visibleProperty().bind(loadService.runningProperty());
        // Changes to the checked field indices go through `onSearchFieldsFilterChanged`, which
        // keeps the "all fields" item exclusive.
        searchFieldsFilter.getCheckModel().getCheckedIndices().addListener(this::onSearchFieldsFilterChanged);
        searchFieldsFilter.setConverter(TextUtils.creteStringConverter(o1 -> o1 instanceof FieldTemplate ? ((FieldTemplate) o1).getTitle() :
                (o1 != null ? o1.toString() : null)));
        nonUniquePaneController.init(nonUniquePane, library.getUuid());
        entryPane.managedProperty().bind(entryPane.visibleProperty());
        entryPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            // When hidden, the card is squeezed to a maximum width of 1 and a minimum of 0 so the
            // split pane can collapse it. When shown, it gets at least 300.
            entryPane.setMaxWidth(newValue ? Integer.MAX_VALUE : 1);
            entryPane.setMinWidth(newValue ? 300 : 0);
        });
        // Deferred with `runLater` so it runs after the split pane has created its divider nodes.
        // Dividers stop taking the mouse while the card is hidden, so the user cannot drag them.
        Platform.runLater(()->splitPane.lookupAll(".split-pane-divider").forEach(div -> div.mouseTransparentProperty().bind(entryPane.visibleProperty().not())));
        // Deferred too. If the pane still has no scene at that point, no F5 shortcut is
        // registered.
        Platform.runLater(this::optionKeyAccelerators);
    }

    private Map<String, WidgetView> getWidgetUpdatableNodes(){
        // Keyed by widget UUID, and only for widgets whose type supports in-place update, so those
        // views can be reused on the next widget load.
        return widgetsContainer.getChildren().stream().filter(n -> n instanceof WidgetView).
                map(n -> (WidgetView) n).
                filter(n -> n.getWidgetItem().getWidget().getType().builder().isSupportUpdate()).
                collect(Collectors.toMap(n -> n.getWidgetItem().getWidget().getUuid(), n -> n));
    }

    private void onLoadWidgets(WorkerStateEvent workerStateEvent) {
        // Existing views are collected before the container is cleared, so reusable views survive
        // the rebuild.
        Map<String, WidgetView> widgetNodes = getWidgetUpdatableNodes();
        widgetsContainer.getChildren().clear();
        widgetsContainer.getChildren().addAll(widgetsService.getValue().stream().map(wi -> {
            WidgetView wv;
            if (widgetNodes.containsKey(wi.getWidget().getUuid())) {
                wv = widgetNodes.get(wi.getWidget().getUuid());
                // A reused view that cannot take the new data is replaced by a fresh one.
                if (!wv.update(wi)) {
                    wv = new WidgetView(wi);
                }
            }else{
                wv = new WidgetView(wi);
            }
            // Read-only widgets get no edit, delete or copy handlers.
            if (!wi.isReadonly()) {
                setWidgetMenuCallback(wv);
            }
            return wv;
        }).collect(Collectors.toList()));
    }

    private void setWidgetMenuCallback(WidgetView widgetView){
        widgetView.setOnEditListener(widgetItem -> {
            new EditWidgetDialog(widgetItem.widget).showAndWait().ifPresent(b -> updateWidgets());
        });
        widgetView.setOnDeleteListener(widgetItem -> {
            Widget widget = widgetView.getWidgetItem().getWidget();
            Alert alert = UIUtils.createDeleteConfirmationDialog();
            alert.setContentText(String.format(CommonStrings.getString("widgets.delete.confirmation"), widget.getTitle()));
            // Only an OK answer deletes: the widget is removed, the deletion is recorded in the
            // workplace and pushed, and then widgets reload.
            if(alert.showAndWait().get() == ButtonType.OK){
                widget.delete();
                new WorkplaceLibraryDeletedNode(new WorkplaceWidget(widgetItem.widget)).commit(library.getUuid());
                new PushWorkplaceService(library).start();
                updateWidgets();
            }
        });
        widgetView.setOnCopyListener(widgetItem -> {
            Widget copy = ClassUtils.deepCopy(widgetItem.getWidget());
            // The copy goes after every stored widget: its order is the highest existing order
            // plus one, or 1 when the library has no widgets.
            copy.setOrder(Database.DB.widgets(library.getUuid()).values().stream().map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);
            // The UUID is cleared so the copy does not carry the source widget's identity into the
            // edit dialog.
            copy.setUuid(null);
            new EditWidgetDialog(copy).showAndWait().ifPresent(b -> updateWidgets());
        });
    }

    private void updateWidgets() {
        widgetsService.restart();
    }

    private void optionsDividers(){
        Map<String, Integer> libraryOptions = Database.DB.libraryOptionsInt(library.getUuid());
        // Stored as integer percentages and turned into fractions: the defaults 50 and 100 become
        // 0.5 and 1.0.
        double position1 = libraryOptions.getOrDefault("library_layouts_divider_position_1", 50) / 100.;
        double position2 = libraryOptions.getOrDefault("library_layouts_divider_position_2", 100) / 100.;
        // The widgets pane is visible only when the stored flag is exactly 1, and it defaults to
        // hidden.
        boolean widgetsVisible = libraryOptions.getOrDefault("library_widgets_visible", 0) == 1;
        // While widgets are hidden the second divider is pinned to the far edge regardless of the
        // stored value.
        splitPane.setDividerPositions(position1, widgetsVisible ? position2 : 1.0);
        widgetsPane.setVisible(widgetsVisible);
        SplitPane.setResizableWithParent(widgetsPane, false);
        splitPane.getDividers().get(0).positionProperty().addListener((observable, oldValue, newValue) -> {
            // Saved as a truncated percentage; for example, a position of 0.734 is stored as 73.
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position_1", (int) (100*newValue.doubleValue()));
            Database.DB.lateCommit();
        });
        splitPane.getDividers().get(1).positionProperty().addListener((observable, oldValue, newValue) -> {
            // While widgets are hidden, any drag of the second divider is snapped back to 1.0.
            // That stored position is not saved, so the last visible position is kept.
            if(!widgetsPane.visibleProperty().getValue()) {
                splitPane.getDividers().get(1).setPosition(1.0);
                return;
            }

            Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position_2", (int) (100*newValue.doubleValue()));
            Database.DB.lateCommit();
        });
        // Visibility changes from any source, including `showWidgets`, are saved as 1 or 0.
        widgetsPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_widgets_visible", newValue ? 1 : 0);
            Database.DB.lateCommit();
        });
    }

    public void showWidgets(ActionEvent actionEvent) {
        // Toggles the widgets pane. Showing it sets the dividers to 0.5 and 0.8, and hiding it
        // moves the second divider to 1.0.
        boolean visible = !widgetsPane.visibleProperty().getValue();
        widgetsPane.setVisible(visible);
        splitPane.setDividerPositions(0.5, visible ? 0.8 : 1.0);
    }

    private void loadPrefilledEntries(LocalLibrary library){
        prefilled.clear();
        // Templates are sorted using their natural order before the list is filled. Clearing first
        // means a reload replaces the list instead of appending to it.
        prefilled.addAll(Database.DB.prefilled(library.getUuid()).values().stream().sorted().collect(Collectors.toList()));
    }

    private void loadWidgets(LocalLibrary library){
        widgets.clear();
        widgets.addAll(Database.DB.widgets(library.getUuid()).values().stream().sorted().collect(Collectors.toList()));
    }

    private void optionKeyAccelerators(){
        if(entriesContainer.getScene() != null) {
            // F5 pulls this library and its slave libraries from anywhere in the scene.
            entriesContainer.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F5), this::pullEntries);
        }
    }

    private void saveLayoutsDividerPosition(double pos){
        Database.DB.libraryOptionsInt(library.getUuid()).put("library_layouts_divider_position", (int) (100*pos));
        Database.DB.lateCommit();
    }

    private boolean isRecalculateField(FieldTemplate template){
        // A field needs recalculating if grouping uses it, or if building aggregations for that
        // single field yields at least one item.
        return library.getGroupOptions().getFields().contains(template.getUuid()) || new AggrBuilder(Collections.singletonList(template))
                           .getAggrItems().size() > 0;
    }

    public void optionEntryActionToolbar(){
        // The revision toolbar shows only when an entry is selected and entry comments report a
        // revision view. The action toolbar shows only when the revision toolbar does not, so the
        // two never show together.
        entryRevisionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(), entryCommentsController.isVisibleRevision()));
        entryRevisionToolbarController.setRevertCallback(event -> EntryOperationUtils.revert(entryCommentsController.currentRevision().get()));

        entryActionToolbar.visibleProperty().bind(Bindings.and(bindingEntriesListEmpty().not(),entryRevisionToolbar.visibleProperty().not()));
        entryActionToolbarController.init(library, accessManager, entriesListView.getSelectedEntry(), visibleAddToFavorite.not());
        entryRevisionToolbarController.init(accessManager);
        // The toolbar callbacks act on the single selected entry, each wrapped in a one-element
        // list where the operation takes a list.
        entryActionToolbarController.setDeleteCallback(event -> deleteEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setEditCallback(event -> MementoApp.app.openEditEntry(library, getSelectedEntry()));
        entryActionToolbarController.setRestoreCallback(event -> restoreEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setCopyCallback(event -> copyEntry(getSelectedEntry()));
        entryActionToolbarController.setAddToFavoriteCallback(event -> addToFavorites(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setRemoveFromFavoriteCallback(event -> removeFromFavorites(Collections.singletonList(getSelectedEntry())));
    }

    public void optionEntryComments(){
        entryComments.visibleProperty().bind(bindingEntriesListEmpty().not());
        entryCommentsController.init(library, entriesListView.getSelectedEntry(), comments);
        ((TitledPane) entryComments.lookup("#commentsPane")).minHeightProperty().bind(Bindings.max(200, ((Pane) entryComments.getParent()).heightProperty().multiply(0.4f)));
        // Picking a revision replaces the entry card with that revision's layout. A null value is
        // ignored, so the card keeps what it shows.
        entryCommentsController.currentRevision().addListener((observable, oldValue, newValue) -> {
            if(newValue != null){
                showRevision(newValue);
            }
        });
    }

    private void showRevision(EntryRevision revision) {
        // Called only after the first load, since only then is `entryLayoutBuilder` set.
        entryContainer.getChildren().setAll(entryLayoutBuilder.build(revision));
    }

    private void onLoadEntriesFailed(WorkerStateEvent event) {
        log.log(Level.SEVERE, "Can't load entries", event.getSource().getException());
        // The error label becomes visible through its binding to the load service's exception.
        // Here it only gets the message text.
        loadEntriesError.setText(String.format(CommonStrings.getString("load_entries_error"), event.getSource().getException().getMessage()));
        loadEntriesProgress.setVisible(false);
        // Hiding the list also marks it for the first-load path: the next successful load shows it
        // again and pulls entries.
        entriesListView.setVisible(false);
    }

    private ObservableList<Entry> getSelectedEntries(){
        return entriesListView.getSelectedEntries();
    }


    private void onCalcAggregations(WorkerStateEvent workerStateEvent) {
        aggregationPane.getChildren().clear();
        if(library.isEncrypted()){
            ImageView lockImage = new ImageView("/images/toolbar/lock-16.png");
            Tooltip.install(lockImage, new Tooltip(CommonStrings.getString("encryption.tooltip")));
            aggregationPane.getChildren().add(lockImage);
        }

        // Lite mode shows only the first aggregation value, otherwise up to 100. For example,
        // three values in lite mode show one label plus the limit notice.
        aggregationPane.getChildren().addAll(calcAggregationService.getValue().stream().
                limit(MementoApp.app.isLite() ? 1 : 100).
                map(s -> new Label(s)).
                collect(Collectors.toList()));
        // The managed binding is created again on every aggregation result; it makes the hidden
        // notice take no space.
        aggregationLiteLimit.setVisible(MementoApp.app.isLite() && calcAggregationService.getValue().size() > 1);
        aggregationLiteLimit.managedProperty().bind(aggregationLiteLimit.visibleProperty());
    }

    private void changeStatusFilter(EntriesStatusFilter filter) {
        // The card is cleared and the list hidden while the new status loads. Because the list is
        // hidden, the following load also triggers a pull.
        openViewEntry(null);
        // Hiding the view here is what makes `onLoadEntries` later show it again, hide the
        // progress indicator and pull entries.
        entriesListView.visible().set(false);
        entriesListView.onChangeStatusFilter();
        loadEntriesProgress.setVisible(true);
        loadService.setStatusFilter(filter);
        loadService.restart();
    }

    private LibraryFilter getCurrentFilter(){
        // Null when no filter is saved. The lookup is also null when the saved UUID no longer
        // matches a stored filter.
        return library.getFilterUUID() != null ? Database.DB.filters(library.getUuid()).get(library.getFilterUUID()) : null;
    }

    private void optionActionMenu(){
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIBRARY_CONTEXT);
        // With one action a plain button is shown; with more, a menu. With none, neither is shown.
        actionButton.setVisible(actions.size() == 1);
        actionMenuButton.setVisible(actions.size() > 1);
        if(actions.size() == 1){
            actionButton.setTooltip(new Tooltip(actions.get(0).getName()));
            actionButton.setOnAction(event -> {
                runScriptAction(actions.get(0));
            });
            if(actions.get(0).getIcon() != null) {
                actionButton.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(actions.get(0).getIcon(), 16)));
            }
        }else if(actions.size() > 1){
            actionMenuButton.getItems().setAll(actions.stream().map(a -> {
                MenuItem mi = new MenuItem(a.getName());
                mi.setOnAction(event -> runScriptAction(a));
                if(a.getIcon() != null) {
                    mi.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(a.getIcon(), 16)));
                }
                return mi;
            }).collect(Collectors.toList()));
        }
    }

    private void runScriptAction(Trigger action){
        ActionScriptScope scriptScope = new ActionScriptScope(library);
        scriptScope.setSelectedEntries(entriesListView.getSelectedEntries());
        // The task is created only if the trigger manager returns one. On success the library is
        // announced as changed, so open views reload.
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, action).ifPresent(t ->{
            // The event is posted with `now()`, so the change notice goes out immediately.
            t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true)).now());
            t.run();
        });
    }

    private void optionReportsMenu() {
        // Also run from `onChangeReportsEvent`, so the print buttons follow changes to report
        // templates.
        ReportTemplatesStorage.optionMenuButtons(library, entries, printButton, printButtonMenu);
    }

    private void optionFilterTabs() {
        // Stored filters marked for use as tabs, sorted, come first. Auto tabs from choice fields
        // are appended after them.
        List<LibraryFilter> tabFilters = new ArrayList<>(Database.DB.filters(library.getUuid()).values().stream()
                .filter(LibraryFilter::isUseAsTab).sorted().collect(Collectors.toList()));

        // Only choice fields that ask for automatic tabs contribute, and each can add several
        // filters.
        ModelUtils.getFields(library.getUuid()).stream()
                    .filter(f -> f.getController() instanceof ChoiceFieldControllerBase)
                    .filter(f -> ((ChoiceFieldControllerBase) f.getController()).isAutoTabs(f))
                .flatMap(f -> ((ChoiceFieldControllerBase) f.getController()).getAutoTabFilters(f).stream())
                .forEach(tabFilters::add);

        // With no tab filters at all the tab strip is hidden and its old buttons are left in
        // place.
        if (tabFilters.isEmpty()) {
            filterTabsPane.setVisible(false);
        } else {
            filterTabsPane.setVisible(true);
            filterTabsButtons.getButtons().clear();

            ToggleButton allTab = new ToggleButton(CommonStrings.getString("filter.tab.all"));
            allTab.setMinWidth(100);
            allTab.getStyleClass().add("first");
            allTab.setUserData("all");
            // The "all" tab is preselected when no tab filter is active. Selecting it clears the
            // tab filter.
            allTab.setSelected(loadService.getTabFilter() == null);
            allTab.selectedProperty().addListener((observable, oldValue, newValue) -> {
                if(newValue)
                    setCurrentTabFilter(null);
            });
            filterTabsButtons.getButtons().add(allTab);

            tabFilters.forEach(f -> {
                //0 - all tabs, 1..n tabs
                ToggleButton tab = new ToggleButton(f.getName());
                // Tabs are matched by UUID, so after a rebuild the tab for the active filter stays
                // selected.
                tab.setSelected(loadService.getTabFilter() != null && loadService.getTabFilter().getUuid().equals(f.getUuid()));
                tab.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    if(newValue)
                        setCurrentTabFilter(f);
                });
                tab.setContextMenu(createFilterTabContextMenu(f));
                tab.setMinWidth(100);
                tab.setUserData(f.getUuid());
                // The check happens before the button is added, and the "all" tab already occupies
                // one slot. For example, with 3 filters the sizes are 1, 2 and 3, giving middle,
                // middle, last.
                tab.getStyleClass().add(filterTabsButtons.getButtons().size() == tabFilters.size() ? "last" : "middle");
                filterTabsButtons.getButtons().add(tab);
            });
        }
    }

    private ContextMenu createFilterTabContextMenu(LibraryFilter filter){
        ContextMenu contextMenu = new ContextMenu();
        MenuItem editItem = new MenuItem(CommonStrings.getString("edit"));
        // Editing from a tab saves the filter and reloads, but does not make it the library's
        // current filter.
        editItem.setOnAction(event -> openEditFilterDialog(filter, false));
        contextMenu.getItems().add(editItem);
        return contextMenu;
    }

    private void optionCreateEntryMenu(){
        createEntryMenu.getItems().clear();
        MenuItem createEmptyEntry = new MenuItem(CommonStrings.getString("create_entry"));
        // The empty-entry item is always first, followed by one item per prefilled template in
        // list order.
        createEmptyEntry.setOnAction(this::createEntry);
        createEntryMenu.getItems().add(createEmptyEntry);
        createEntryMenu.getItems().add(new SeparatorMenuItem());
        prefilled.forEach(p -> {
            MenuItem item = new MenuItem(p.getName());
            item.setOnAction(event -> createEntryByPrefilled(p));
            createEntryMenu.getItems().add(item);
        });
    }

    private void createEntryByPrefilled(PrefillEntry template){
        // Starts from an empty entry built from the current field map, lets the template fill it,
        // and opens it in the editor unsaved.
        Entry entry = Entry.createEmpty(fields.values(), library.getUuid());
        template.fill(entry);
        MementoApp.app.openEditEntry(library, entry);
    }

    private void optionFiltersMenu(){
        filterButton.getItems().clear();

        ToggleGroup filterToggle = new ToggleGroup();
        // Edit, delete and "no filter" are offered only while the library has a current filter.
        if(library.getFilterUUID() != null){
            MenuItem editFilterItem = new MenuItem(CommonStrings.getString("filter.edit"));
            // Edit and delete read the selected radio item's user data. That item exists because
            // the current filter's item is selected below.
            editFilterItem.setOnAction(event -> openEditFilterDialog((LibraryFilter) filterToggle.getSelectedToggle().getUserData(), true));
            filterButton.getItems().add(editFilterItem);

            MenuItem deleteFilterItem = new MenuItem(CommonStrings.getString("filter.delete"));
            deleteFilterItem.setOnAction(event -> deleteFilter((LibraryFilter) filterToggle.getSelectedToggle().getUserData()));
            filterButton.getItems().add(deleteFilterItem);

            filterButton.getItems().add(new SeparatorMenuItem());
        }

        // Radio items share one toggle group, so only one stored filter is checked at a time. The
        // button text shows the current filter's name.
        Database.DB.filters(library.getUuid()).values().stream().sorted().forEach(f -> {
            RadioMenuItem filterItem = new RadioMenuItem(f.getName());
            filterItem.setOnAction(event -> selectFilter(f));
            filterItem.setToggleGroup(filterToggle);
            filterItem.setUserData(f);
            filterButton.getItems().add(filterItem);
            if(library.getFilterUUID() != null && library.getFilterUUID().equals(f.getUuid())){
                filterButton.setText(f.getName());
                filterItem.setSelected(true);
            }
        });

        // A separator is added only when something precedes the "new filter" item.
        if(filterButton.getItems().size() > 0){
            filterButton.getItems().add(new SeparatorMenuItem());
        }

        MenuItem createItem = new MenuItem(CommonStrings.getString("new_filter"));
        createItem.setOnAction(event -> {
            // Creating a filter is gated by the lite limit check, and a new filter becomes the
            // current one after it is saved.
            if(mainController.checkLiteLimit()) {
                openEditFilterDialog(LibraryFilter.create(), true);
            }
        });
        filterButton.getItems().add(createItem);

        if(library.getFilterUUID() != null){
            MenuItem noFilterItem = new MenuItem(CommonStrings.getString("filter.no"));
            noFilterItem.setOnAction(event -> selectFilter(null));
            filterButton.getItems().add(noFilterItem);
        }
    }

    private void optionViewTypeMenu(){
        EntriesViewType entriesViewType = Database.DB.getEntriesViewType(library.getUuid());
        // Exactly one radio item is selected, matching the stored view type.
        layerTypeMap.setSelected(entriesViewType == EntriesViewType.MAP);
        layerTypeList.setSelected(entriesViewType == EntriesViewType.LIST);
        layerTypeCalendar.setSelected(entriesViewType == EntriesViewType.CALENDAR);
        layerTypeTable.setSelected(entriesViewType == EntriesViewType.TABLE);
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        // Map and calendar choices are shown only if a suitable field exists, or if that view is
        // already the current one.
        layerTypeMap.setVisible(isSupportMapLayout(fields));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields));

        layerTypeMap.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
                changeViewType(EntriesViewType.MAP);
            }
        });
        layerTypeList.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
                changeViewType(EntriesViewType.LIST);
            }
        });
        layerTypeCalendar.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
                changeViewType(EntriesViewType.CALENDAR);
            }
        });
        layerTypeTable.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue){
                changeViewType(EntriesViewType.TABLE);
            }
        });

        // The button label is the text of the first selected radio item, or empty when none is
        // selected.
        layersButton.textProperty().bind(Bindings.createStringBinding(
                () -> layersButton.getItems().stream().filter(i -> ((RadioMenuItem) i).isSelected()).map(MenuItem::getText).findFirst().orElse(""), layerTypeToggleGroup.selectedToggleProperty()
        ));
    }

    private void changeViewType(EntriesViewType viewType){
        Database.DB.setEntriesViewType(library.getUuid(), viewType);
        // The stored view type takes effect only through reopening, because the view
        // implementation is chosen in `init`.
        reopenLibrary();
    }

    private void reopenLibrary(){
        // The new controller inherits an open search: the search text is copied and its search
        // pane is shown.
        LibraryController newController = mainController.reopenLibrary();
        if(newController != null && searchPane.isVisible()){
            newController.searchField.setText(searchField.getText());
            newController.searchPane.setVisible(true);
        }
    }

    private void deleteFilter(LibraryFilter filter) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("filter.delete_confirmation"), filter.getName()));
        // Only OK deletes. Clearing the current filter then reloads without a filter and rebuilds
        // the menu.
        if(alert.showAndWait().get() == ButtonType.OK){
            Database.DB.filters(library.getUuid()).remove(filter.getUuid());
            selectFilter(null);
        }
    }

    private void selectFilter(LibraryFilter filter){
        String prevFilterUUID = library.getFilterUUID();
        // The button shows the filter name, or nothing when the filter is cleared.
        filterButton.setText(filter != null ? filter.getName() : "");
        setCurrentLibraryFilter(filter);

        // The menu is rebuilt only when its shape changes: clearing a filter removes
        // edit/delete/no-filter, and setting one after none adds them. Switching between two
        // filters keeps the menu as it is.
        if(filter == null || prevFilterUUID == null){
            optionFiltersMenu();
        }
    }

    private void openEditFilterDialog(LibraryFilter filter, boolean setAsCurrent){
        // The dialog offers only the fields the user may see.
        FilterDialog filterDialog = new FilterDialog(filter, accessManager.visibleFields(fields));
        Optional<LibraryFilter> result = filterDialog.showAndWait();
        if(result.isPresent()){
            LibraryFilter resultFilter = result.get();
            Database.DB.filters(library.getUuid()).put(resultFilter.getUuid(), resultFilter);

            // Both branches drop the service's cached filters first. When the edited filter is
            // made current, its reload comes from `setCurrentLibraryFilter`.
            if(setAsCurrent) {
                loadService.invalidateFilters(); //changed filter
                setCurrentLibraryFilter(resultFilter);
            }else{
                loadService.invalidateFilters(); //changed filter
                loadService.restart();
            }
            optionFiltersMenu();
            optionFilterTabs();
        }
    }

    private void setCurrentTabFilter(LibraryFilter filter){
        loadService.setTabFilter(filter);
        loadService.restart();
    }

    private void setCurrentLibraryFilter(LibraryFilter filter){
        // The filter choice is saved on the library, so the next `init` reloads with it through
        // `getCurrentFilter`.
        library.setFilterUUID(filter != null ? filter.getUuid() : null);
        library.persist();
        loadService.setFilter(filter);
        loadService.restart();
    }

    public void refreshLocally(LocalLibrary changed){
        if(changed.getUuid().equals(library.getUuid())){
            // Copies the changed data into the existing library object, so the services and views
            // that hold this instance see the update.
            library.copy(changed);
            optionFilterTabs();
            loadService.restart();
        }
    }

    public void pullEntries(){
        // The current library is always pulled. Slave libraries follow, each at most once thanks
        // to the UUID set.
        new PullEntriesService(library).start();
        Set<String> pullUUIDs = new HashSet<>();
        pullUUIDs.add(library.getUuid());
        // Slave UUIDs missing from the local database are skipped, but are still recorded as
        // handled.
        for(String slaveLibUUID : ModelUtils.listSlaveLibrariesUUIDs(library.getUuid())){
            if(pullUUIDs.contains(slaveLibUUID)) continue;
            LocalLibrary slaveLib = Database.DB.libraries().get(slaveLibUUID);
            if(slaveLib != null) {
                new PullEntriesService(slaveLib).start();
            }
            pullUUIDs.add(slaveLibUUID);
        }
    }

    /**
     * Rewrites positions from `from` to the end. Call it after any change that shifts entries from
     * that point on.
     */
    private void updateEntriesPosIndex(int from){
        for(int i=from; i<entries.size(); ++i){
            entriesIndexMap.put(entries.get(i).getUUID(), i);
        }
    }

    private void onLoadEntries(){
        // The view's scroll or layout state is saved before the list is replaced and restored
        // afterwards, so a reload does not jump.
        Object listState = entriesListView.onSaveState();
        entriesListView.onSetupFields(loadService.getValue().getFields());

        // Previously selected UUIDs are captured before `setAll` replaces the list and so changes
        // the selection.
        List<String> prevSelected = getSelectedEntries().stream().map(Entry::getUUID).collect(Collectors.toList());
        entries.setAll(loadService.getValue().getEntries());
        fields = loadService.getValue().getFields();
        entriesIndexMap = loadService.getValue().getEntriesIndex();
        comments.setAll(loadService.getValue().getComments());

        // Manual sort needs both the sort setting and some edit right; it drives the move up/down
        // menu items.
        manualSort.set(library.getSortOptions().isSortManually() && accessManager.canEditAny().get());

        ContextMenu contextMenu = new ContextMenu(createEntryControlMenuItems());
        entriesListView.onLoadEntries(contextMenu, favorites, fields, comments);

        // A UUID requested by init or by an entry change takes priority over restoring the
        // previous selection.
        String selectedEntryUUID = loadService.getAndClearSelectEntryUUID();
        // Previous selections still present are reselected in reverse order, so the first
        // previously selected entry is the last one selected. Entries that vanished are skipped.
        if(selectedEntryUUID == null && prevSelected.size() > 0){
            ImmutableList.copyOf(prevSelected).reverse().stream().
                    filter(entriesIndexMap::containsKey).
                    forEach(e -> entriesListView.select(entriesIndexMap.get(e), e));

        }else if(entriesIndexMap.containsKey(selectedEntryUUID)){
            entriesListView.select(entriesIndexMap.get(selectedEntryUUID), selectedEntryUUID);
        }

        // The view's saved state is restored after the selection.
        entriesListView.onRestoreState(listState);
        // Only the first load after the list was hidden, at start or after a status change, shows
        // the list and triggers a pull.
        if(!entriesListView.visible().get()) {
            entriesListView.visible().set(true);
            loadEntriesProgress.setVisible(false);
            pullEntries();
        }

        // Rebuilt on every load so the card layout reflects the current fields. Its refresh
        // callback redraws the selected entry.
        entryLayoutBuilder = new EntryLayoutBuilder(library, new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(getSelectedEntry()), "view_entry_layout_type");
        entryLayoutBuilder.setActionToolbarController(entryActionToolbarController);
        optionActionMenu();
        calcAggregation();

        layerTypeMap.setVisible(isSupportMapLayout(fields.values()));
        layerTypeCalendar.setVisible(isSupportCalendarLayout(fields.values()));

        // If the library's scripts now ask for permissions beyond those granted, the user is asked
        // before continuing.
        TriggersPermissions requiredPermissions = TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions);
        if(TriggersManager.INSTANCE.getPermissions(library.getUuid()).isRequiredAdditionPermission(requiredPermissions)){
            showRequiredScriptPermissionsDialog(requiredPermissions);
        }
        // Duplicate fields reported by the load replace the list; later edits go through the
        // validation service instead.
        nonUniquePaneController.getNonUniqueFields().setAll(loadService.getValue().getNonUniqueFields());
    }

    private void onValidationEntries(WorkerStateEvent workerStateEvent) {
        nonUniquePaneController.getNonUniqueFields().setAll(validationEntriesService.getValue());
    }
    private void showRequiredScriptPermissionsDialog(TriggersPermissions requiredPermissions){
        // A prompt is already open, so only its permission list is refreshed.
        if(requiredScriptPermissionsDialog != null){
            requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") +
                    "\n" + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
            return;
        }

        requiredScriptPermissionsDialog = UIUtils.createThemedDialog(Alert.AlertType.WARNING, library.getTitle());
        UIUtils.setDialogIcon(requiredScriptPermissionsDialog, LibraryIconLoader.GET.loadLibraryIcon(Database.DB.libraries().get(library.getUuid()), 48));
        requiredScriptPermissionsDialog.setContentText(CommonStrings.getString("scripts.permissions.required.dialog.text") +
                "\n" + ScriptHelper.getScriptPermissionTitles(requiredPermissions));
        requiredScriptPermissionsDialog.setHeaderText(CommonStrings.getString("scripts.permissions.required.dialog.title"));

        ButtonType allowButton = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.allow"));
        ButtonType denyButton = new ButtonType(CommonStrings.getString("scripts.permissions.required.dialog.deny"));
        requiredScriptPermissionsDialog.getButtonTypes().setAll(denyButton, allowButton);
        // Allow saves the requested permissions. Deny leaves the library for the welcome screen.
        // Either way the field is cleared so a later load can ask again.
        if(requiredScriptPermissionsDialog.showAndWait().get() == allowButton){
            TriggersManager.INSTANCE.savePermissions(library.getUuid(), TriggersPermissions.fromJson(library.getOptions().mScriptsPermissions));
            requiredScriptPermissionsDialog = null;
        }else{
            requiredScriptPermissionsDialog = null;
            mainController.gotoWelcome();
        }
    }

    private void calcAggregation(){
        // Aggregations are computed over the current fields and entries. Widgets reload as well,
        // since they may show the same data.
        calcAggregationService.calc(fields.values(), entries);
        widgetsService.restart();
    }

    private Entry getSelectedEntry(){
        return entriesListView.getSelectedEntry().get();
    }

    private void openViewEntry(Entry entry){
        // A no-op until the first load has created the builder. A null entry clears the card.
        if(entryLayoutBuilder != null) {
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }

    public void openViewEntryByComment(EntryCommentModel3 comment){
        clearSelection();
        // Clearing the selection first means only the commented entry ends up selected. Comments
        // on entries that are not loaded just clear the selection.
        if(entriesIndexMap.containsKey(comment.entryId)) {
            int index = entriesIndexMap.get(comment.entryId);
            entriesListView.select(index, entries.get(index).getUUID());
        }
    }

    public void clearSelection(){
        // The card is cleared explicitly, in addition to the view clearing its selection.
        openViewEntry(null);
        entriesListView.clearSelection();
    }

    public void openSortDialog(ActionEvent actionEvent) {
        SortDialog sortDialog = new SortDialog(accessManager.visibleFields(fields), library.getSortOptions());
        Optional<SortOptions> result = sortDialog.showAndWait();
        if(result.isPresent()){
            // Applies the dialog's sort options only if the dialog returned a result.
            setLibrarySortOptions(sortDialog.getSortOptions());
        }
    }

    private void setLibrarySortOptions(SortOptions sortOptions){
        library.setSortOptions(sortOptions);
        library.persist();
        // Sort options are saved on the library before being handed to the load service, so a
        // reopen keeps them.
        loadService.setSortOptions(library.getSortOptions());
        loadService.restart();
    }

    @Handler
    public void onChangeLibrarySortEvent(ChangeLibrarySortEvent event){
        // Lets another part of the program change this library's sort. The options are saved and
        // the entries reloaded.
        if(library.getUuid().equals(event.getLibUUID())) {
            setLibrarySortOptions(event.getSortOptions());
        }
    }

    public void createEntry(ActionEvent actionEvent) {
        // The new entry is built from the current field map and opened in the editor. It is not
        // added to `entries` here.
        MementoApp.app.openEditEntry(library, Entry.createEmpty(fields.values(), library.getUuid()));
    }

    private void copyEntry(Entry entry){
        // On success the copy opens in the editor. On failure the error is only logged.
        CopyEntryService copyEntryService = new CopyEntryService(entry);
        copyEntryService.setOnSucceeded(i -> MementoApp.app.openEditEntry(library, copyEntryService.getValue()));
        copyEntryService.setOnFailed(i -> log.log(Level.SEVERE, "Can't copy entry", copyEntryService.getException()));
        ProgressDialog copyProgressDialog = new ProgressDialog(copyEntryService);
        copyProgressDialog.setTitle(CommonStrings.getString("copy"));
        copyProgressDialog.setHeaderText(null);
        // The progress dialog is bound to the service and shows while the copy runs.
        copyEntryService.start();
    }

    protected boolean isCanEditLibraryStructure(){
        return library.isOwner();
    }

    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        // A fresh set of entry items is built each time, so these menu items are separate from the
        // context menu's items.
        editMenu.getItems().addAll(createEntryControlMenuItems());
        editMenu.getItems().addAll(new SeparatorMenuItem(),
                UIUtils.createMenuItem("select_all", new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN), event -> entriesListView.selectAll()));


        // Editing the library, its permissions and its scripts is offered only to the library
        // owner.
        if(isCanEditLibraryStructure()){
            editMenu.getItems().addAll(
                    new SeparatorMenuItem(),
                    UIUtils.createMenuItem("edit_library", null, event -> MementoApp.app.openEditLibrary(library)),
                    UIUtils.createMenuItem("library.permissions", null, event -> new LibraryPermissionsDialog(library).show()),
                    UIUtils.createMenuItem("library.scripts", null, event -> new LibraryTriggersDialog(library).show())
            );
        }

        editMenu.getItems().addAll(new SeparatorMenuItem(),
                UIUtils.createMenuItem("find", new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN), this::openSearchPane));

        // Import is disabled whenever creating entries is. Both CSV items are also gated by the
        // lite limit check, and a finished import reloads the entries.
        dataMenu.getItems().addAll(UIUtils.createMenuItem("import.csv", null, (event) -> {
                                                                if(mainController.checkLiteLimit()) {
                                                                    CSVImportDialog.open(entriesContainer.getScene().getWindow(), library, ev -> loadService.restart());
                                                                }
                                                          }, createButton.disableProperty(), null),
                                    UIUtils.createMenuItem("export.csv", null, (event) -> {
                                                                if(mainController.checkLiteLimit()) {
                                                                    CSVExportDialog.open(entriesContainer.getScene().getWindow(), library, entries);
                                                                }
                                                          }, Bindings.isEmpty(entries), null));

        // The prefilled templates item is added only if the user can create entries at the time
        // the menu is built.
        if(accessManager.canCreate().get()) {
            dataMenu.getItems()
                    .addAll(new SeparatorMenuItem(),
                            UIUtils.createMenuItem("prefilled", null, this::openPrefilledEntriesDialog));
        }

        RadioMenuItem listViewMenuItem = new RadioMenuItem(layerTypeList.getText());
        // Main menu and toolbar view choices are bound both ways, so picking either one runs the
        // same listener in `optionViewTypeMenu`.
        listViewMenuItem.selectedProperty().bindBidirectional(layerTypeList.selectedProperty());

        RadioMenuItem calendarViewMenuItem = new RadioMenuItem(layerTypeCalendar.getText());
        calendarViewMenuItem.selectedProperty().bindBidirectional(layerTypeCalendar.selectedProperty());
        // Calendar and map entries are disabled rather than hidden when the toolbar hides them.
        calendarViewMenuItem.disableProperty().bind(layerTypeCalendar.visibleProperty().not());

        RadioMenuItem mapViewMenuItem = new RadioMenuItem(layerTypeMap.getText());
        mapViewMenuItem.selectedProperty().bindBidirectional(layerTypeMap.selectedProperty());
        mapViewMenuItem.disableProperty().bind(layerTypeMap.visibleProperty().not());

        RadioMenuItem tableViewMenuItem = new RadioMenuItem(layerTypeTable.getText());
        tableViewMenuItem.selectedProperty().bindBidirectional(layerTypeTable.selectedProperty());
        viewMenu.getItems().addAll(listViewMenuItem, tableViewMenuItem, calendarViewMenuItem, mapViewMenuItem);
        entriesListView.customizeViewMainMenu(viewMenu);

        CheckMenuItem displayEntryCard = new CheckMenuItem(CommonStrings.getString("view.display_entry_card"));
        // The entry card is shown by default (1), and the choice is saved for each library.
        displayEntryCard.setSelected(Database.DB.libraryOptionsInt(library.getUuid()).getOrDefault("library_display_entry_card", 1) == 1);
        displayEntryCard.selectedProperty().addListener((observable, oldValue, newValue) -> {
            Database.DB.libraryOptionsInt(library.getUuid()).put("library_display_entry_card", newValue ? 1 : 0);
            Database.DB.commit();
            // divider positions are fractions of the pane width
            splitPane.getDividers().get(0).positionProperty().set(newValue ? 0.5 : 1.0);
        });
        // The card's visibility is rebound to this check item. This replaces any earlier binding
        // and drives the width and divider listeners set in `init`.
        entryPane.visibleProperty().unbind();
        entryPane.visibleProperty().bind(displayEntryCard.selectedProperty());

        viewMenu.getItems().addAll(new SeparatorMenuItem(), displayEntryCard);
    }



    private void openPrefilledEntriesDialog(ActionEvent actionEvent){
        // After the dialog closes, the templates are reloaded and the create menu rebuilt. This
        // may also swap the create button and the create menu.
        new PrefilledEntriesDialog(library).showAndWait();
        loadPrefilledEntries(library);
        optionCreateEntryMenu();
    }

    private MenuItem[] createEntryControlMenuItems() {
        // Used both for the list's context menu on every load and for the Edit menu, so each
        // caller gets its own items.
        List<MenuItem> menuItems = new ArrayList<>();
        menuItems.addAll(Arrays.asList(
                UIUtils.createMenuItem("create_entry", new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN), this::createEntry, createButton.disableProperty(), null),
                new SeparatorMenuItem()
        ));

        // Bulk script actions appear only if the library defines some, followed by a separator.
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.BULK_ACTIONS_CONTEXT);
        if(actions.size() > 0){
            menuItems.addAll(actions.stream().map(this::createScriptActionMenuItem).collect(Collectors.toList()));
            menuItems.add(new SeparatorMenuItem());
        }

        // Each item gets a disable binding and an optional visibility binding. For example, move
        // up is disabled unless exactly one entry is selected and that entry is not first.
        menuItems.addAll(Arrays.asList(
                UIUtils.createMenuItem("add_to_favorites", null, event -> addToFavorites(getSelectedEntries()), bindingEntriesListEmpty(), visibleAddToFavorite),
                UIUtils.createMenuItem("remove_from_favorites", null, event -> removeFromFavorites(getSelectedEntries()), bindingEntriesListEmpty(), visibleRemoveFromFavorite),
                UIUtils.createMenuItem("open_in_new_window", null, event -> openInNewWindow(getSelectedEntries()), bindingEntriesListEmpty(), null),
                UIUtils.createSeparatorMenuItem(manualSort),
                UIUtils.createMenuItem("edit_library.field.up", null, event -> changeEntryOrder(getSelectedEntry(), -1),
                        Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1),
                                Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(0) == getSelectedEntry(), getSelectedEntries())),
                        manualSort),
                UIUtils.createMenuItem("edit_library.field.down", null, event -> changeEntryOrder(getSelectedEntry(), 1),
                        Bindings.or(Bindings.size(getSelectedEntries()).isNotEqualTo(1),
                                Bindings.createBooleanBinding(() -> entries.size() > 0 && entries.get(entries.size()-1) == getSelectedEntry(), getSelectedEntries())),
                        manualSort),
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN), (event) -> {
                                                    ObservableList<Entry> selected= getSelectedEntries();
                                                    if (selected.size() == 1) {
                                                        MementoApp.app.openEditEntry(library, getSelectedEntry());
                                                    } else {
                                                        // A single selection opens the normal editor.
                                                        // Several selected entries open bulk edit with the
                                                        // current fields.
                                                        MementoApp.app.openBulkEditEntriesStage(library, selected, fields.values());
                                                    }
                                        }, editEntriesDisable, null),
                                UIUtils.createMenuItem("copy", new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN),
                                    (event) -> copyEntry(getSelectedEntry()), Bindings.or(createButton.disableProperty(), Bindings.size(getSelectedEntries()).isNotEqualTo(1)), null),
                                UIUtils.createMenuItem("restore", new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN), (event) -> restoreEntry(getSelectedEntries()), restoreEntriesDisable,
                                        Bindings.equal(EntriesStatusFilter.TRASH.ordinal(), statusFilterTabs.getSelectionModel().selectedIndexProperty())),
                                UIUtils.createMenuItem("delete", new KeyCodeCombination(KeyCode.DELETE), (event) -> deleteEntry(getSelectedEntries()),
                                        deleteEntriesDisable, null)
                               ));
        // Converted to an array because the context menu constructor and `addAll` take varargs.
        return menuItems.toArray(new MenuItem[0]);
    }

    private void changeEntryOrder(Entry entry, int delta){
        // Swaps the entry with its neighbour in the direction of `delta`. For example, index 3
        // with delta -1 moves the entry to 2, and the entry that was at 2 moves to 3.
        Integer index = entriesIndexMap.get(entry.getUUID());
        if(index != null){
            int newIndex = index + delta;
            // The neighbour is read before the move so its index can be updated afterwards. The
            // menu bindings keep the new index in range.
            Entry entry2 = entries.get(newIndex);
            entries.remove(index.intValue());
            entries.add(newIndex, entry);
            entriesListView.clearSelection();
            entriesListView.select(newIndex, entry.getUUID());
            entriesIndexMap.put(entry.getUUID(), newIndex);
            entriesIndexMap.put(entry2.getUUID(), index);
            // Only the two swapped positions change, so patching the two map entries is enough;
            // the order data is then updated for the new position.
            ManualSortHelper.setOrderTimeBetween(entries, newIndex);
        }
    }

    @NotNull
    private MenuItem createScriptActionMenuItem(Trigger a) {
        MenuItem menuItem = new MenuItem(a.getName());
        // A script action is disabled when no entry is selected.
        menuItem.disableProperty().bind(bindingEntriesListEmpty());
        menuItem.setOnAction(event -> runScriptAction(a));
        return menuItem;
    }

    private void openInNewWindow(ObservableList<Entry> selectedEntries){
        // Each selected entry opens in its own view window.
        selectedEntries.forEach(e -> MementoApp.app.openViewEntry(library, e));
    }

    private BooleanBinding bindingEntriesListEmpty() {
        // True when no entry is selected. Many delete, restore, favorite and visibility bindings
        // share it.
        return Bindings.size(getSelectedEntries()).isEqualTo(0);
    }

    private void addToFavorites(List<Entry> entries){
        if(mainController.checkLiteLimit()) {
            EntryOperationUtils.addToFavorites(entries, library, favorites);
            entriesListView.refresh();
        }
    }

    private void removeFromFavorites(List<Entry> entries){
        EntryOperationUtils.removeFromFavorites(entries, library, favorites);
        entriesListView.refresh();
    }

    private void restoreEntry(List<Entry> entries){
        // Restoring sets status 0 and removes the entries from the shown list. It is offered only
        // in the trash tab, so restored entries leave that view.
        for(Entry e : entries) {
            e.changeStatus(0);
            entriesIndexMap.remove(e.getUUID());
        }
        // After removal the whole index is renumbered from 0, since the removed entries may have
        // been anywhere in the list.
        this.entries.removeAll(entries);
        updateEntriesPosIndex(0);
        calcAggregation();
        pushEntries();
    }

    private void deleteEntry(List<Entry> entries){
        // Whether the trash tab is current is passed along. Only the entries actually deleted are
        // dropped from the list and the index.
        List<Entry> deletedEntries = EntryOperationUtils.delete(entries, library, getStatusFilter() == EntriesStatusFilter.TRASH);
        // If nothing was deleted, the list, aggregations and server are left as they are.
        if(deletedEntries.size() > 0){
            deletedEntries.forEach(e -> entriesIndexMap.remove(e.getUUID()));
            this.entries.removeAll(deletedEntries);
            updateEntriesPosIndex(0);
            calcAggregation();
            pushEntries();
        }
    }

    private void pushEntries(){
        new PushEntriesService(library).start();
    }

    /**
     * The order of these constants must match the order of the status tabs, because tab indices
     * are compared with ordinals.
     */
    public enum EntriesStatusFilter{
        NORMAL,
        FAVORITES,
        TRASH
    };
    public EntriesStatusFilter getStatusFilter(){
        // Reads the selected tab's user data, which must be a constant name.
        return EntriesStatusFilter.valueOf((String) statusFilterTabs.getSelectionModel().getSelectedItem().getUserData());
    }

    public void openGroupDialog(ActionEvent actionEvent) {
        if(!mainController.checkLiteLimit()){
            return;
        }
        // Group options are saved on the library. The reopen applies them, because grouping shapes
        // the view built in `init`.
        GroupDialog sortDialog = new GroupDialog(accessManager.visibleFields(fields), library.getGroupOptions());
        Optional<GroupOptions> result = sortDialog.showAndWait();
        if(result.isPresent()){
            library.setGroupOptions(result.get());
            library.persist();
            // Reopening rebuilds the controller, and an open search is carried over.
            reopenLibrary();
        }
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    public void openAllComments(ActionEvent actionEvent) {
        commentsPane.setVisible(true);
        // The comments pane and the entries pane swap places. `onCloseCommentsPane` swaps them
        // back.
        entriesPane.setVisible(false);
        commentsPaneController.onOpen();
    }

    public void onCloseCommentsPane(ActionEvent actionEvent) {
        commentsPane.setVisible(false);
        entriesPane.setVisible(true);
    }

    public void openSearchPane(ActionEvent actionEvent) {
        // Toggles the search pane. Each toggle drops field restrictions and clears the text;
        // clearing the text reloads through the search listener.
        searchPane.setVisible(!searchPane.isVisible());
        // Field restrictions are dropped on every toggle, so a reopened search starts over at "all
        // fields".
        loadService.clearQueryFields();
        searchField.setText("");
        if(searchPane.isVisible()) {
            optionSearchFieldsFilter();
            searchField.requestFocus();
        }
    }

    private void optionSearchFieldsFilter(){
        searchFieldsFilter.getItems().clear();
        searchFieldsFilter.getItems().add(CommonStrings.getString("search.all_fields"));
        // Index 0 is the "all fields" text item. It is followed by the searchable visible fields,
        // sorted.
        searchFieldsFilter.getItems().addAll(new ArrayList<>(accessManager.visibleFields(fields).values()).stream()
                    .filter(f -> f.getController() instanceof IIndexField)
                    .sorted().collect(Collectors.toList()));
        ignoreFieldsFilterChangeEvents = true; //don't invoke change event on restore state
        // Starts with only "all fields" checked. This runs while the guard is set, so it does not
        // trigger a reload.
        searchFieldsFilter.getCheckModel().clearChecks();
        searchFieldsFilter.getCheckModel().check(0);
        ignoreFieldsFilterChangeEvents = false;
    }

    private void onSearchFieldsFilterChanged(ListChangeListener.Change<? extends Integer> change) {
        // Changes made by this method itself, or by `optionSearchFieldsFilter`, are ignored.
        if(ignoreFieldsFilterChangeEvents){
            return;
        }
        ignoreFieldsFilterChangeEvents = true; //don't invoke change event on restore state
        while (change.next()){
            // Checking "all fields" unchecks every specific field and removes the field
            // restriction.
            if(change.getAddedSubList().contains(0)){
                searchFieldsFilter.getCheckModel().clearChecks();
                searchFieldsFilter.getCheckModel().check(0);
                loadService.clearQueryFields();
            }else{
                //clear All Fields
                searchFieldsFilter.getCheckModel().clearCheck(0);
                // Checking any specific field unchecks "all fields" and limits the query to the
                // UUIDs of the checked fields. The "all fields" item is not a field template and
                // is filtered out.
                loadService.setQueryFields(searchFieldsFilter.getCheckModel().
                        getCheckedItems().stream().
                        filter(i -> i instanceof FieldTemplate).
                        map(t -> (FieldTemplate) t).
                        map(FieldTemplate::getUuid).collect(Collectors.toList()));
            }
        }
        // One reload follows the whole change, after every sub-change has been handled.
        loadService.restart();
        ignoreFieldsFilterChangeEvents = false;
    }

    public void onCloseSearch(ActionEvent actionEvent) {
        searchPane.setVisible(false);
        searchField.setText("");
    }

    public void onCloseQuickFilter(ActionEvent actionEvent) {
        quickFilter.setVisible(false);
        // Clearing the quick filter hides its bar and reloads without it.
        loadService.setQuickFilter(null).restart();
    }

    public LocalLibrary getLibrary() {
        return library;
    }

    private boolean isSupportMapLayout(Collection<FieldTemplate> templates){
        // The currently selected view type always counts as supported, so the map choice stays
        // visible while the map view is in use.
        return (templates.stream().anyMatch(t -> t.getController() instanceof MapFieldController && accessManager.isFieldVisible(t)))
                || layerTypeMap.isSelected();
    }

    private boolean isSupportCalendarLayout(Collection<FieldTemplate> templates){
        return (templates.stream().anyMatch(t -> t.getController() instanceof DateTimeFieldController && accessManager.isFieldVisible(t)))
                || layerTypeCalendar.isSelected();
    }

    public void libraryWidgetShortcut(ShortcutsWidgetBuilder.ShortcutsWidgetItem item) {
        // Opening favorites switches the status tab; that tab listener triggers the reload. The
        // comments shortcut opens the all-comments pane.
        if (item.getType() == WidgetActionType.OPEN_FAVORITES) {
            statusFilterTabs.getSelectionModel().select(EntriesStatusFilter.FAVORITES.ordinal());
        } else if (item.getType() == WidgetActionType.COMMENTS){
            openAllComments(null);
        }
    }
}
