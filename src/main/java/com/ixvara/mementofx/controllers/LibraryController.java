/*
 * Drives the screen for one library. It loads that library's entries through a background service,
 * shows them in a flat or grouped list, and displays the selected entry, its comments and
 * aggregation values. It also offers entry, favorite, filter, sort, grouping and script actions.
 * The call order matters: FXML injection and initialize come first, then setMainController and
 * init. init builds the access manager, the view and the services and starts the first load. Each
 * successful load runs onLoadEntries, which swaps in the entries, fields, index and comments,
 * restores the selection and starts calcAggregation. Bus handlers filter events by library UUID
 * and either refresh the view or restart the load.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.aggr.CalcAggregationService;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PullEntriesService;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.controllers.library.EntriesListView;
import com.ixvara.mementofx.controllers.library.IEntriesView;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.dialogs.GroupDialog;
import com.ixvara.mementofx.dialogs.LibraryPermissionsDialog;
import com.ixvara.mementofx.dialogs.LibraryTriggersDialog;
import com.ixvara.mementofx.dialogs.SortDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.events.RefreshLibraryEvent;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.EntryOperationUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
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

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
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
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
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
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.controlsfx.control.NotificationPane;

public class LibraryController extends BorderPane implements Initializable, IMainMenuCustomizer, MainController.IMainControllerChildren {
    private static final Logger log = Logger.getLogger(LibraryController.class.getName());

    public NotificationPane notificationPane;
    @FXML
    EntryActionToolbarController entryActionToolbarController;
    @FXML
    EntryCommentsController entryCommentsController;
    @FXML
    Button createButton;
    @FXML
    FlowPane aggregationPane;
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
    public StackPane entriesContainer;
    public VBox aggregationLiteLimit;
    public Label loadEntriesError;

    public Button actionButton;
    public Separator actionButtonSeparator;
    public MenuButton actionMenuButton;
    public ToolBar entryActionToolbar;
    public VBox entryComments;
    private LocalLibrary library;
    private Map<String, FieldTemplate> fields;
    /**
     * Backing list handed to the entries view once in init; each load replaces its contents with
     * setAll rather than the list itself, so the view keeps observing the same instance.
     */
    private ObservableList<Entry> entries = FXCollections.observableArrayList();
    /**
     * Maps entry UUID to its position in the loaded list; onLoadEntries uses it to reselect an
     * entry, and an entry missing from it is never selected.
     */
    private Map<String, Integer> entriesIndexMap = new HashMap<>();
    private LoadEntriesService loadService;
    private CalcAggregationService calcAggregationService;
    private EntryLayoutBuilder entryLayoutBuilder;
    /**
     * Favorite entry UUIDs, read once in init; the favorite visibility bindings list it as a
     * dependency, so changes to the set re-evaluate them.
     */
    private ObservableSet<String> favorites;
    private LibraryAccessManager accessManager;
    private IEntriesView entriesListView;
    private MainController mainController;
    /**
     * Shared with both the entries view and the comments panel; new comments from change events
     * are inserted at index 0, and each load replaces the whole content.
     */
    private ObservableList<EntryCommentModel3> comments = FXCollections.observableArrayList();

    /**
     * These five properties are bound in init and read by the toolbar and by the menu items that
     * createEntryControlMenuItems builds, so init must run before any of those items are created.
     */
    private BooleanProperty visibleAddToFavorite = new SimpleBooleanProperty();
    private BooleanProperty visibleRemoveFromFavorite = new SimpleBooleanProperty();

    private BooleanProperty deleteEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty editEntriesDisable = new SimpleBooleanProperty();
    private BooleanProperty restoreEntriesDisable = new SimpleBooleanProperty();

    /**
     * Intentionally empty; setup happens in initialize, after injection, and in init, once the
     * library is known.
     */
    public LibraryController() {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //init filter tabs
        statusFilterTabs.getSelectionModel().selectedItemProperty().addListener((ChangeListener<Tab>)
                (observable, oldValue, newValue) -> changeStatusFilter(EntriesStatusFilter.valueOf((String) newValue.getUserData())));
        //bind aggregation container
        aggregationPane.managedProperty().bind(aggregationPane.visibleProperty());
        // Binding managed to visible means that when no aggregation labels or lock icon exist, the
        // pane is hidden and also takes no layout space.
        aggregationPane.visibleProperty().bind(Bindings.isNotEmpty(aggregationPane.getChildren()));

        entryActionToolbar.managedProperty().bind(entryActionToolbar.visibleProperty());
    }

    @Handler
    public void onChangeEntryEvent(ChangeEntryEvent e) {
        // All handlers assume init has already run, since they dereference library and the
        // services without null checks.
        if (e.getEntry().getLibUUID().equals(library.getUuid())) {

            if (e.getComment() != null) { //add new comment
                comments.add(0, e.getComment());
            }

            // A refresh-only event redraws the row in place and re-renders the open entry if it is
            // the changed one; otherwise a full reload runs and reselects the changed entry by
            // UUID.
            if (e.isOnlyRefreshList()) {
                entriesListView.refresh(e.getEntry());
                if ((entriesListView.getSelectedEntry().get() != null) &&
                        entriesListView.getSelectedEntry().get().equals(e.getEntry())) {
                    openViewEntry(e.getEntry());
                }
            } else {
                loadService.setSelectEntryUUID(e.getEntry().getUUID());
                loadService.restart();
            }
        }
        // Runs for events from any library, not only this one, passing the event together with the
        // displayed entry and the layout builder to LinkToEntryFieldController.
        Entry entry = getSelectedEntry();
        if ((entry != null) && (entryLayoutBuilder != null)) {
            LinkToEntryFieldController.processOnChangeEntryEvent(e, entry, entryLayoutBuilder);
        }
    }

    @Handler
    public void onRefreshLibraryEvent(RefreshLibraryEvent e) {
        if (e.getLibrary().getUuid().equals(library.getUuid())) {
            entriesListView.refresh();
        }
    }

    @Handler
    public void onPullEntriesEvent(PullEntriesEvent e) {
        if (!e.getLibUUID().equals(library.getUuid())) {
            return;
        }

        // The new right is applied before the reload, so the permission bindings built on
        // accessManager update before the entries are shown again.
        if ((e.getRight()!=null)&&(accessManager!=null)) {
            accessManager.setRight(e.getRight());
        }

        loadService.restart();
    }

    @Handler
    public void onShowNotificationEvent(ShowNotificationEvent e) {
        // Not filtered by library; every notification on the bus is shown in this screen.
        notificationPane.show(e.getMessage());
    }


    private void initEntriesListView() {
        Node node = entriesListView.init(entries, library, accessManager);
        // Inserted at index 0 so the list sits beneath the other children of the stack, such as
        // the progress indicator and the error label.
        entriesContainer.getChildren().add(0, node);
        entriesListView.getSelectedEntry().addListener((ChangeListener<Entry>) (observable, oldValue, newValue) -> openViewEntry(newValue));

        node.setOnMouseClicked(event -> {
            // A double click opens the editor only when an entry is selected and the edit right
            // currently holds; otherwise it does nothing.
            if (event.getClickCount() == 2) { // open edit dialog
                if ((entriesListView.getSelectedEntry().get() != null) &&
                        accessManager.canEdit().get()) {
                    MementoApp.app.openEditEntry(library, entriesListView.getSelectedEntry().get());
                }
            }
        });
    }

    private IEntriesView obtainEntriesView(LocalLibrary library) {
        // Chosen once per init: any grouping field gives the grouped view. Changing grouping later
        // therefore needs a full reopen, as openGroupDialog does.
        return library.getGroupOptions().getFields().size() == 0 ?
                new EntriesListView() : new EntriesGroupView();
    }

    public void init(LocalLibrary library, String selectEntryUUID) {
        // The view must exist before the access manager, which is built on the view's
        // selected-entries list.
        this.entriesListView = obtainEntriesView(library);
        this.library = library;

        accessManager = new LibraryAccessManager(library, entriesListView.getSelectedEntries());
        favorites = FXCollections.observableSet(Database.DB.favorites(library.getUuid()));
        // build aggregation
        calcAggregationService = new CalcAggregationService(accessManager);
        calcAggregationService.setOnSucceeded(event -> onCalcAggregations(event));
        // load l-c entries
        loadService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), getCurrentFilter());
        loadService.setOnSucceeded(event -> onLoadEntries());
        loadService.setOnFailed(event -> onLoadEntriesFailed(event));
        if (selectEntryUUID != null) {
            loadService.setSelectEntryUUID(selectEntryUUID);
        }

        if (library.isEncrypted()) {
            // The encryptor is set before the load service starts.
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }

        //set view in content section
        initEntriesListView();

        //start load service
        loadService.start();

        // Built after the services exist, because its menu actions restart loadService and its
        // create item calls mainController.
        optionFiltersMenu();

        // options toogles
        visibleAddToFavorite.bind(
                Bindings.createBooleanBinding(() ->
                        (getSelectedEntries().size() != 1) ||
                                ((getSelectedEntry() != null) && !favorites.contains(getSelectedEntry().getUUID())),
                        getSelectedEntries(), entriesListView.getSelectedEntry(), favorites));

        visibleRemoveFromFavorite.bind(
                Bindings.createBooleanBinding(() ->
                        (getSelectedEntries().size() != 1) ||
                                ((getSelectedEntry() != null) && favorites.contains(getSelectedEntry().getUUID())),
                        getSelectedEntries(), entriesListView.getSelectedEntry(), favorites));

        //permissions
        createButton.disableProperty().bind(Bindings.not(accessManager.canCreate()));

        // Delete and restore are disabled with no selection. Restore follows the edit right, since
        // it has no permission of its own, and is disabled outside Trash, where only its shortcut
        // would reach it.
        deleteEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(),Bindings.not(accessManager.canDelete())));
        editEntriesDisable.bind(Bindings.or(Bindings.isEmpty(getSelectedEntries()), Bindings.not(accessManager.canEdit())));
        restoreEntriesDisable.bind(Bindings.or(bindingEntriesListEmpty(), Bindings.not(accessManager.canEdit()))
                .or(statusFilterTabs.getSelectionModel().selectedIndexProperty().isNotEqualTo(EntriesStatusFilter.TRASH.ordinal())));


        // The separator appears whenever either script-action control is visible, and each of the
        // three gives up its layout space when hidden.
        actionButtonSeparator.visibleProperty().bind(Bindings.or(actionMenuButton.visibleProperty(), actionButton.visibleProperty()));
        actionButtonSeparator.managedProperty().bind(actionButtonSeparator.visibleProperty());
        actionMenuButton.managedProperty().bind(actionMenuButton.visibleProperty());
        actionButton.managedProperty().bind(actionButton.visibleProperty());

        optionEntryActionToolbar();
        optionEntryComments();

        optionActionMenu();

        //update access time
        Database.DB.librariesAccessTime().put(library.getUuid(), new Date().getTime());
        Database.DB.commit();
    }

    public void optionEntryActionToolbar() {
        // The toolbar is shown only while at least one entry is selected, since
        // bindingEntriesListEmpty tests the selection, not the loaded list.
        entryActionToolbar.visibleProperty().bind(bindingEntriesListEmpty().not());
        entryActionToolbarController.init(accessManager, entriesListView.getSelectedEntry(), visibleAddToFavorite.not());
        // Every toolbar callback acts on the single focused entry, wrapped as a one-element list
        // where the shared operations expect a list.
        entryActionToolbarController.setDeleteCallback(event ->
                deleteEntry(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setEditCallback(
                event ->MementoApp.app.openEditEntry(library, getSelectedEntry()));
        entryActionToolbarController.setRestoreCallback(event ->restoreEntry(
                Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setCopyCallback(event->copyEntry(getSelectedEntry()));
        entryActionToolbarController.setAddToFavoriteCallback(event->addToFavorites(Collections.singletonList(getSelectedEntry())));
        entryActionToolbarController.setRemoveFromFavoriteCallback(event-> removeFromFavorites(Collections.singletonList(getSelectedEntry())));
    }

    public void optionEntryComments() {
        entryComments.visibleProperty().bind(bindingEntriesListEmpty().not());
        entryCommentsController.init(entriesListView.getSelectedEntry(), comments);

        // The comments node must contain a TitledPane with id commentsPane and have a Pane as its
        // parent, or these casts fail.
        TitledPane pane = (TitledPane) entryComments.lookup("#commentsPane");
        // The minimum height is the larger of 200 and 40% of the parent height: a parent of 800
        // gives 320, while a parent of 400 gives 200, because 160 is below the floor.
        pane.minHeightProperty().bind(
                Bindings.max(200, ((Pane) entryComments.getParent()).heightProperty().multiply(0.4f)));
    }

    /**
     * Shows the exception message in the error label and hides both the progress indicator and the
     * list; a later restart goes through onLoadEntries, which makes the list visible again.
     */
    private void onLoadEntriesFailed(WorkerStateEvent event) {
        log.log(Level.SEVERE, "Can't load entries", event.getSource().getException());
        loadEntriesError.setText(
                String.format(CommonStrings.getString("load_entries_error"),
                        event.getSource().getException().getMessage()));
        loadEntriesError.setVisible(true);
        loadEntriesProgress.setVisible(false);
        entriesListView.setVisible(false);
    }

    private ObservableList<Entry> getSelectedEntries() {
        return entriesListView.getSelectedEntries();
    }

    /**
     * ================================
     * Aggregation group
     * ================================
     */
    private void onCalcAggregations(WorkerStateEvent workerStateEvent) {
        // Rebuilt from scratch on each result; for encrypted libraries the lock icon always comes
        // first.
        aggregationPane.getChildren().clear();
        if (library.isEncrypted()) {
            ImageView lockImage = new ImageView("/images/toolbar/lock-16.png");
            Tooltip.install(lockImage, new Tooltip(CommonStrings.getString("encryption.tooltip")));
            aggregationPane.getChildren().add(lockImage);
        }
        // The lite mode shows at most one aggregation label, the full mode at most 100. For
        // example, three results in lite mode give one label plus the visible limit notice below.
        aggregationPane.getChildren().addAll(calcAggregationService.getValue().stream().
                limit(MementoApp.app.isLite() ? 1 : 100).map(s -> new Label(s)).
                collect(Collectors.toList()));
        aggregationLiteLimit.setVisible(MementoApp.app.isLite() &&
                calcAggregationService.getValue().size() > 1);
        aggregationLiteLimit.managedProperty().bind(aggregationLiteLimit.visibleProperty());
    }

    /**
     * The ordinal order must match the order of the status tabs, since the restore bindings
     * compare the selected tab index with TRASH.ordinal().
     */
    public enum EntriesStatusFilter {
        NORMAL,
        FAVORITES,
        TRASH
    }

    private void changeStatusFilter(EntriesStatusFilter filter) {
        // Clears the displayed entry and hides the list until the reload finishes. Because the
        // list is then hidden, the next onLoadEntries also starts a pull.
        openViewEntry(null);
        entriesListView.visible().set(false);
        loadEntriesProgress.setVisible(true);
        loadService.setStatusFilter(filter);
        loadService.restart();
    }

    /**
     * ================================
     * Filters menu button group
     * ================================
     */
    private LibraryFilter getCurrentFilter() {
        // Returns null when no filter is chosen, which the load service receives as "no filter".
        return library.getFilterUUID() != null ? Database.DB.filters(library.getUuid()).get(library.getFilterUUID()) : null;
    }

    /**
     * Called on every load, so edits to the library's script actions show up after the next
     * reload. No actions hides both controls, one action uses the plain button, and two or more
     * use the menu button.
     */
    private void optionActionMenu() {
        List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(library.getUuid(), TriggerMoments.LIBRARY_CONTEXT);
        actionButton.setVisible(actions.size() == 1);
        actionMenuButton.setVisible(actions.size() > 1);
        if (actions.size() == 1) {
            actionButton.setTooltip(new Tooltip(actions.get(0).getName()));
            actionButton.setOnAction(event -> runScriptAction(actions.get(0)));
        } else if (actions.size() > 1) {
            actionMenuButton.getItems().setAll(actions.stream().map(a -> {
                MenuItem mi = new MenuItem(a.getName());
                mi.setOnAction(event -> runScriptAction(a));
                return mi;
            }).collect(Collectors.toList()));
        }
    }

    private void runScriptAction(Trigger action) {
        // When the script manager yields no task, nothing happens; otherwise the task runs
        // synchronously on the calling thread through run(), rather than being submitted to an
        // executor.
        TriggersManager.INSTANCE.createScriptActionTask(new TriggerScriptScope(library), action).ifPresent(t -> {
            // On success a ChangeLibraryEvent is posted and dispatched immediately, not queued.
            t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true)).now());
            t.run();
        });
    }

    /**
     * The menu is rebuilt from nothing each time. The order is edit and delete (only while a
     * filter is active), the saved filters as sorted radio items, then "new filter" and, with an
     * active filter, "no filter".
     */
    private void optionFiltersMenu() {
        filterButton.getItems().clear();

        ToggleGroup filterToggle = new ToggleGroup();

        if (library.getFilterUUID() != null) {
            MenuItem editFilterItem = new MenuItem(CommonStrings.getString("filter.edit"));
            // Edit and delete act on whichever radio item is selected, which is the item whose
            // UUID matched the library's filter when the menu was built.
            editFilterItem.setOnAction(event -> openEditFilterDialog((LibraryFilter) filterToggle.getSelectedToggle().getUserData()));
            filterButton.getItems().add(editFilterItem);

            MenuItem deleteFilterItem = new MenuItem(CommonStrings.getString("filter.delete"));
            deleteFilterItem.setOnAction(event -> deleteFilter((LibraryFilter) filterToggle.getSelectedToggle().getUserData()));
            filterButton.getItems().add(deleteFilterItem);

            filterButton.getItems().add(new SeparatorMenuItem());
        }

        Database.DB.filters(library.getUuid()).values().stream().sorted().forEach(f -> {
            RadioMenuItem filterItem = new RadioMenuItem(f.getName());
            filterItem.setOnAction(event -> selectFilter(f));
            filterItem.setToggleGroup(filterToggle);
            filterItem.setUserData(f);

            filterButton.getItems().add(filterItem);
            if ((library.getFilterUUID() != null) && library.getFilterUUID().equals(f.getUuid())) {
                this.filterButton.setText(f.getName());
                filterItem.setSelected(true);
            }
        });
        
        // The separator is added only when items precede it; with no active filter and no saved
        // filters the menu holds just the create item.
        if (filterButton.getItems().size() > 0) {
            filterButton.getItems().add(new SeparatorMenuItem());
        }

        MenuItem createItem = new MenuItem(CommonStrings.getString("new_filter"));
        createItem.setOnAction(event -> {
            if (mainController.checkLiteLimit()) {
                openEditFilterDialog(LibraryFilter.create());
            }
        });
        filterButton.getItems().add(createItem);

        if (library.getFilterUUID() != null) {
            MenuItem noFilterItem = new MenuItem(CommonStrings.getString("filter.no"));
            noFilterItem.setOnAction(event -> selectFilter(null));
            filterButton.getItems().add(noFilterItem);
        }
    }

    private void deleteFilter(LibraryFilter filter) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(CommonStrings.getString("filter.delete"));
        alert.setContentText(String.format(CommonStrings.getString("filter.delete_confirmation"), filter.getName()));

        // On OK the filter is removed from storage, then the library is switched to no filter,
        // which persists the change and reloads.
        if (alert.showAndWait().get() == ButtonType.OK) {
            Database.DB.filters(library.getUuid()).remove(filter.getUuid());
            selectFilter(null);
        }
    }

    private void selectFilter(LibraryFilter filter) {
        String prevFilterUUID = library.getFilterUUID();
        filterButton.setText(filter != null ? filter.getName() : CommonStrings.getString("filter.no"));
        setCurrentLibraryFilter(filter);

        // The menu is rebuilt only when switching to or from "no filter", because only then do the
        // edit, delete and no-filter items appear or vanish. Moving between two filters keeps the
        // radio state set by the click.
        if ((filter == null) || (prevFilterUUID == null)) {
            optionFiltersMenu();
        }
    }

    private void openEditFilterDialog(LibraryFilter filter) {
        FilterDialog filterDialog = new FilterDialog(filter, accessManager.visibleFields(fields));
        Optional<LibraryFilter> result = filterDialog.showAndWait();

        if (result.isPresent()) {
            LibraryFilter resultFilter = result.get();
            // Stored under its UUID, so a new filter is added and an edited one replaces its old
            // value. It then becomes current and the menu is rebuilt to include it.
            Database.DB.filters(library.getUuid()).put(resultFilter.getUuid(), resultFilter);
            setCurrentLibraryFilter(resultFilter);
            optionFiltersMenu();
        }
    }

    /**
     * The choice is persisted on the library before reloading, so it survives reopening the
     * library and is what getCurrentFilter returns next time.
     */
    private void setCurrentLibraryFilter(LibraryFilter filter) {
        library.setFilterUUID(filter != null ? filter.getUuid() : null);
        library.persist();
        loadService.setFilter(filter);
        loadService.restart();
    }

    public void refreshLocally(LocalLibrary library) {
        // Ignored for other libraries; the same library is swapped in as the new object and
        // reloaded.
        if (library.getUuid().equals(this.library.getUuid())) {
            this.library = library;
            loadService.restart();
        }
    }

    /**
     * Pulls this library, then each slave library once. The set skips repeats and the library
     * itself, and a UUID with no stored library is skipped but still recorded.
     */
    public void pullEntries() {
        new PullEntriesService(library).start();

        Set<String> pullUUIDs = new HashSet<>();
        pullUUIDs.add(library.getUuid());

        //pull slave libs
        for (String slaveLibUUID : ModelUtils.listSlaveLibrariesUUIDs(library.getUuid())) {
            if (pullUUIDs.contains(slaveLibUUID)) continue;

            LocalLibrary slaveLib = Database.DB.libraries().get(slaveLibUUID);
            if (slaveLib!=null) { //check avoid error with deleted data
                new PullEntriesService(slaveLib).start();
            }
            pullUUIDs.add(slaveLibUUID);
        }


    }

    private void onLoadEntries() {
        //save state
        Object listState = entriesListView.onSaveState();

        Entry prevSelectedEntry = getSelectedEntry();

        // The entries, fields, index and comments are all taken from the same load result, so the
        // index positions match the new list.
        entries.setAll(loadService.getValue().getEntries());
        fields = loadService.getValue().getFields();
        entriesIndexMap = loadService.getValue().getEntriesIndex();
        comments.setAll(loadService.getValue().getComments());

        // The context menu is rebuilt on each load with a fresh set of entry-control items.
        ContextMenu contextMenu = new ContextMenu(createEntryControlMenuItems());
        entriesListView.onLoadEntries(contextMenu, favorites, fields, comments);

        // The layout builder is rebuilt on each load, before the selection below opens the entry
        // with it. Until the first load it is null, and openViewEntry does nothing.
        entryLayoutBuilder = new EntryLayoutBuilder(library,
                new EntryLayoutBuilder.ViewEntryFieldBuilder(),
                () -> openViewEntry(getSelectedEntry()), "view_entry_layout_type");
        entryLayoutBuilder.setActionToolbarController(entryActionToolbarController);

        // The selection follows a fixed precedence. A UUID requested through the service wins and
        // is cleared, so it applies to one load only. Otherwise the previously selected entry is
        // reused. In both cases it is selected only if it is present in the new index.
        String selectedEntryUUID = loadService.getAndClearSelectEntryUUID();
        if ((selectedEntryUUID == null) && (prevSelectedEntry!=null)) {
            selectedEntryUUID = prevSelectedEntry.getUUID();
        }
        if ((selectedEntryUUID!=null)&&entriesIndexMap.containsKey(selectedEntryUUID)) {
            Integer index = entriesIndexMap.get(selectedEntryUUID);
            entriesListView.select(index, selectedEntryUUID);
        }

        entriesListView.onRestoreState(listState);

        // True after init and after each status-tab change, since both hide the list first; only
        // those loads reveal the list and trigger a pull, and plain reloads do not.
        if (!entriesListView.visible().get()) {
            entriesListView.visible().set(true);
            loadEntriesProgress.setVisible(false);
            pullEntries();
        }

        optionActionMenu();

        // Aggregations are recomputed from the freshly loaded fields and entries after every
        // successful load.
        calcAggregation();
    }

    private void calcAggregation() {
        // The result arrives later through onCalcAggregations, which init registered as the
        // success handler.
        calcAggregationService.calc(fields.values(), entries);
    }

    private Entry getSelectedEntry() {
        return entriesListView.getSelectedEntry().get();
    }

    private void openViewEntry(Entry entry) {
        if (entryLayoutBuilder != null) {
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }

    /**
     * ================================
     * Sort group button
     * ================================
     */
    public void openSortDialog(ActionEvent actionEvent) {
        // Only fields visible under the current access rights are offered.
        SortDialog sortDialog = new SortDialog(accessManager.visibleFields(fields), library.getSortOptions());
        Optional<SortOptions> result = sortDialog.showAndWait();

        if (result.isPresent()) {
            // The dialog's options are persisted on the library, then the same object is passed to
            // the load service before restarting.
            library.setSortOptions(sortDialog.getSortOptions());
            library.persist();
            loadService.setSortOptions(library.getSortOptions());
            loadService.restart();
        }
    }

    /**
     * ================================
     * Create entry group
     * ================================
     */
    public void createEntry(ActionEvent actionEvent) {
        // The new entry is built from the field templates of the last load; it is only handed to
        // the editor here and is not stored or added to the list.
        MementoApp.app.openEditEntry(library, Entry.createEmpty(fields.values(), library.getUuid()));
    }

    private void copyEntry(Entry entry) {
        // The copy is opened in the editor the same way; nothing is saved from this method.
        MementoApp.app.openEditEntry(library, entry.copy(fields.values()));
    }

    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu) {
        // These are new menu items, separate from the context-menu ones, but they share the same
        // bindings and handlers.
        editMenu.getItems().addAll(createEntryControlMenuItems());
        editMenu.getItems().addAll(new SeparatorMenuItem(),
                UIUtils.createMenuItem("select_all",
                        new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN),
                        event -> entriesListView.selectAll())
        );

        // Library editing, permission and script dialogs are offered only to the library's owner.
        if (library.isOwner()) {
            editMenu.getItems().addAll(
                    new SeparatorMenuItem(),
                    UIUtils.createMenuItem("edit_library", null, event -> MementoApp.app.openEditLibrary(library)),
                    UIUtils.createMenuItem("library.permissions", null, event -> new LibraryPermissionsDialog(library).show()),
                    UIUtils.createMenuItem("library.scripts", null, event -> new LibraryTriggersDialog(library).show())
            );
        }

        //data menu region
        dataMenu.getItems().addAll(
                UIUtils.createMenuItem("import.csv",
                        null,
                        event -> {
                            // Import is disabled whenever the create button is, that is without
                            // the create right, and reloads the entries after the dialog's
                            // callback fires.
                            if (mainController.checkLiteLimit()) {
                                CSVImportDialog.open(entriesContainer.getScene().getWindow(),
                                        library,
                                        event1 -> loadService.restart());
                            }
                        },
                        createButton.disableProperty(),
                        null),
                UIUtils.createMenuItem("export.csv",
                        null,
                        event -> {
                            // Export receives the currently loaded list, so it reflects the active
                            // status tab and filter, and is disabled while that list is empty.
                            if (mainController.checkLiteLimit()) {
                                CSVExportDialog.open(entriesContainer.getScene().getWindow(),
                                        library, entries);
                            }
                        },
                        Bindings.isEmpty(entries),
                        null)
        );
    }

    /**
     * Each call creates new items and new bindings; it is called for the main menu and again on
     * each load for the context menu.
     */
    private MenuItem[] createEntryControlMenuItems() {
        return new MenuItem[]{
                UIUtils.createMenuItem("create_entry",
                        new KeyCodeCombination(KeyCode.N, KeyCombination.CONTROL_DOWN),
                        event->createEntry(event),
                        createButton.disableProperty(),
                        null),
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("add_to_favorites",
                        null,
                        event -> addToFavorites(getSelectedEntries()),
                        bindingEntriesListEmpty(),
                        visibleAddToFavorite),
                UIUtils.createMenuItem("remove_from_favorites",
                        null,
                        event -> removeFromFavorites(getSelectedEntries()),
                        bindingEntriesListEmpty(),
                        visibleRemoveFromFavorite),
                UIUtils.createMenuItem("open_in_new_window", null,
                        event -> openInNewWindow(getSelectedEntries()),
                        bindingEntriesListEmpty(), null),
                new SeparatorMenuItem(),
                UIUtils.createMenuItem("edit",
                        new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN),
                        event -> {
                            // One selected entry opens the normal editor; any larger selection
                            // opens the bulk editor with the current field templates.
                            ObservableList<Entry> selected = getSelectedEntries();
                            if (selected.size() == 1) {
                                MementoApp.app.openEditEntry(library, getSelectedEntry());
                            } else { // bulk edit
                                MementoApp.app.openBulkEditEntriesStage(library, selected, fields.values());

                            }
                        },
                        editEntriesDisable, null),
                UIUtils.createMenuItem("copy",
                        new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN),
                        event -> copyEntry(getSelectedEntry()),
                        Bindings.or(createButton.disableProperty(), Bindings.size(getSelectedEntries()).isNotEqualTo(1)),
                        null),
                UIUtils.createMenuItem("restore",
                        new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN),
                        event -> restoreEntry(getSelectedEntries()),
                        restoreEntriesDisable,
                        Bindings.equal(EntriesStatusFilter.TRASH.ordinal(), statusFilterTabs.getSelectionModel().selectedIndexProperty())),
                UIUtils.createMenuItem("delete",
                        new KeyCodeCombination(KeyCode.DELETE),
                        event -> deleteEntry(getSelectedEntries()),
                        deleteEntriesDisable,
                        null)
        };
    }

    private void openInNewWindow(ObservableList<Entry> selectedEntries) {
        // Opens one viewer window per selected entry.
        selectedEntries.forEach(e -> MementoApp.app.openViewEntry(library, e));
    }

    /**
     * True when nothing is selected, despite the name; each call returns a new binding on the
     * current selection list.
     */
    private BooleanBinding bindingEntriesListEmpty() {
        return Bindings.size(getSelectedEntries()).isEqualTo(0);
    }

    private void addToFavorites(List<Entry> entries) {
        // Adding favorites is subject to the lite-mode check, while removing them is not.
        if (mainController.checkLiteLimit()) {
            EntryOperationUtils.addToFavorites(entries, library, favorites);
            entriesListView.refresh();
        }
    }

    private void removeFromFavorites(List<Entry> entries) {
        EntryOperationUtils.removeFromFavorites(entries, library, favorites);
        entriesListView.refresh();
    }

    private void restoreEntry(List<Entry> entries) {
        // Each entry's status is set to 0, and the entries are then dropped from the loaded trash
        // list, so the aggregation is recomputed and the changes pushed without a reload.
        for (Entry e : entries) {
            e.changeStatus(0);
        }

        this.entries.removeAll(entries);
        calcAggregation();
        pushEntries();
    }

    private void deleteEntry(List<Entry> entries) {
        // The flag tells the delete operation whether the Trash tab is active. Only the entries it
        // returns are removed locally; when it returns none, the list, aggregation and push are
        // all skipped.
        List<Entry> deletedEntries = EntryOperationUtils.delete(entries, library,
                getStatusFilter() == EntriesStatusFilter.TRASH);

        if (deletedEntries.size() > 0) {
            this.entries.removeAll(deletedEntries);
            calcAggregation();
            pushEntries();
        }
    }

    private void pushEntries() {
        //push changes
        new PushEntriesService(library).start();
    }

    public EntriesStatusFilter getStatusFilter() {
        // Reads the same tab user data as the tab listener in initialize, so a tab without a valid
        // enum name makes this throw.
        return EntriesStatusFilter.valueOf((String) statusFilterTabs.getSelectionModel().getSelectedItem().getUserData());
    }

    public void openGroupDialog(ActionEvent actionEvent) {
        if (!mainController.checkLiteLimit()) {
            return;
        }

        GroupDialog groupDialog = new GroupDialog(accessManager.visibleFields(fields), library.getGroupOptions());
        Optional<GroupOptions> result = groupDialog.showAndWait();

        if (result.isPresent()) {
            library.setGroupOptions(result.get());
            library.persist();
            // The list or grouped view type is fixed in init, so new grouping options need the
            // library reopened rather than just a reload.
            mainController.reopenLibrary(); //need reinit all
        }

    }

    @Override
    public void setMainController(MainController mainController) {
        // Must be set before any lite-limit check, grouping change or upgrade action runs, since
        // those call mainController without a null check.
        this.mainController = mainController;
    }

    public void onFullVersion(ActionEvent actionEvent) {
        mainController.openUpgrade();
    }

    public void reopenLibrary() {
        mainController.reopenLibrary();
    }

    public LocalLibrary getLibrary() {
        return library;
    }
}
