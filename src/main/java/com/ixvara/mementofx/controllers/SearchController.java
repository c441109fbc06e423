/*
 * Runs a search across libraries and shows the hits in a list, with a read-only view of the
 * selected entry beside it. Each change to the query text goes to a SearchService. When the
 * service succeeds, onSeachResult replaces the list items and rebuilds entriesIndexMap, which
 * onChangeEntryEvent uses to swap updated entries in place. A check combo narrows the search to
 * chosen libraries; item 0 is an "all libraries" label that is kept exclusive of the library
 * items. Double-click or the Edit menu opens the editor, but only when access rules allow editing.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.controlsfx.control.CheckComboBox;

public class SearchController extends BorderPane implements Initializable,
        MainController.IMainControllerChildren, IMainMenuCustomizer {

    private MainController mainController;

    @FXML VBox toolbarContent;
    @FXML CheckComboBox<Object> librariesFilter;
    @FXML AnchorPane entryContainer;
    @FXML ProgressIndicator searchProgress;
    @FXML ListView<Entry> resultList;
    @FXML ToolBar toolbar;
    @FXML TextField queryField;
    private SearchService searchService;
    private EntryLayoutBuilder entryLayoutBuilder;
    /**
     * Read as entry UUID to position in resultList and rebuilt from every result set. It starts
     * empty, so change events that arrive before the first search find nothing and are ignored.
     */
    private Map<String, Integer> entriesIndexMap = Collections.emptyMap();
    /**
     * True while this class changes the filter checks itself, so librariesFilterChanged does not
     * react to its own clearChecks and check calls and recurse.
     */
    private boolean ignoreFilterChangeEvents = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        searchService = new SearchService();
        // JavaFX runs onSucceeded on the FX thread, so the result handler can touch the list
        // directly.
        searchService.setOnSucceeded(this::onSeachResult);

        // Keeps the toolbar content 20 pixels narrower than the toolbar.
        toolbarContent.prefWidthProperty().bind(toolbar.widthProperty().add(-20));

        // Every edit of the text searches again with the whole current text, not only the changed
        // part.
        queryField.textProperty().addListener((observable, oldValue, newValue) -> searchService.search(newValue));

        // Every cell shows the place icon and shares one context menu. The predicate marks an
        // entry as a favourite when its UUID is in its own library's favorites set.
        resultList.setCellFactory(listView -> new EntriesListCell(new EntriesListCellView.VisibleOptions().setPlaceIcon(true),
                new ContextMenu(createEntryControlMenuItems()), entry -> {
            return Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID());
        }, null));
        // The list is hidden while it has no items.
        resultList.visibleProperty().bind(Bindings.size(resultList.getItems()).isNotEqualTo(0));
        // A null selection, for example after the items are replaced, clears the detail pane
        // through openViewEntry.
        resultList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->openViewEntry(newValue));
        resultList.setOnMouseClicked(event -> {
            // Double-clicking empty space with nothing selected does nothing.
            if (event.getClickCount() == 2 && getSelectedItem() != null) {
                editSelected();
            }
        });

        searchProgress.visibleProperty().bind(searchService.stateProperty().isEqualTo(Worker.State.RUNNING));
        // The items are typed Object because index 0 is a plain label string and the rest are
        // LocalLibrary objects in their natural order. Index 0 starts checked.
        librariesFilter.getItems().add(CommonStrings.getString("search.all_libraries"));
        librariesFilter.getItems().addAll(Database.DB.libraries().values().stream().sorted().collect(Collectors.toList()));
        librariesFilter.getCheckModel().check(0);
        librariesFilter.getCheckModel().getCheckedIndices().addListener(this::librariesFilterChanged);
    }

    /**
     * Reacts to changes in the checked indices. An added index 0 means "all" was just checked, so
     * every other check is cleared. Any other change unchecks "all" and filters to the checked
     * libraries. Example: with "all" checked, checking the library at index 2 adds only 2, so 0 is
     * unchecked and the filter becomes that library's UUID. Unchecking the last library, or
     * unchecking "all" alone, passes an empty set.
     */
    private void librariesFilterChanged(ListChangeListener.Change change) {
        if (ignoreFilterChangeEvents) return;

        ignoreFilterChangeEvents = true;
        ListChangeListener.Change c = change;
        while (c.next()) {

            //all
            if (c.getAddedSubList().contains(0)) {
                librariesFilter.getCheckModel().clearChecks();
                librariesFilter.getCheckModel().check(0);
                searchService.setFilterAll();
            } else {
                librariesFilter.getCheckModel().clearCheck(0);
                Set<String> uuids = getSelectedFilterLibraries();
                searchService.setFilter(uuids);
            }

        }
        // Runs the current query again so the results follow the new filter at once.
        searchService.search(queryField.getText());

        ignoreFilterChangeEvents = false;
    }

    /**
     * The "all" label string is dropped by the instanceof test, so only library UUIDs remain.
     */
    private Set<String> getSelectedFilterLibraries() {
        return librariesFilter.getCheckModel().getCheckedItems().stream()
                .filter(i -> i instanceof LocalLibrary)
                .map(l -> (LocalLibrary)l)
                .map(LocalLibrary::getUuid)
                .collect(Collectors.toSet());
    }

    /**
     * Checks only the library with this UUID and sets the filter directly. Because the flag mutes
     * the listener, no search runs here; the next query change picks up the filter. If no item
     * matches, nothing stays checked, but the filter is still set.
     */
    public void setFilterLibrary(String libUUID) {
        ignoreFilterChangeEvents = true;
        librariesFilter.getCheckModel().clearChecks();
        librariesFilter.getItems().stream()
                .filter(i -> i instanceof LocalLibrary)
                .map(l -> (LocalLibrary)l)
                .filter(l -> l.getUuid().equals(libUUID))
                .forEach(l -> librariesFilter.getCheckModel().check(l));

        searchService.setFilter(Collections.singleton(libUUID));
        ignoreFilterChangeEvents = false;
    }

    /**
     * Callers ensure a selection exists: the double-click handler checks for one, and the menu
     * items are disabled unless exactly one entry is selected. If the access manager denies
     * editing, nothing happens.
     */
    private void editSelected() {
        Entry entry = getSelectedItem();
        LocalLibrary library = Database.DB.libraries().get(entry.getLibUUID());
        LibraryAccessManager lam = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));
        if (lam.canEdit().get()) {
            MementoApp.app.openEditEntry(library, entry);
        }
    }

    /**
     * Bus handler that puts the changed entry into the same row. Entries that are not in the
     * current results are ignored.
     */
    @Handler
    public void onChangeEntryEvent(final ChangeEntryEvent e) {
        Integer index = entriesIndexMap.get(e.getEntry().getUUID());
        if (index != null) {
            resultList.getItems().set(index, e.getEntry());
        }
    }

    /**
     * Builds a new EntryLayoutBuilder for each selection from the entry's own library. Its
     * callback shows the same entry again by calling this method.
     */
    private void openViewEntry(Entry entry) {
        if (entry == null) {
            entryContainer.getChildren().clear();
        } else {
            entryLayoutBuilder =new EntryLayoutBuilder(Database.DB.libraries().get(entry.getLibUUID()),
                    new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(entry), "view_entry_layout_type");
            entryLayoutBuilder.showEntry(entryContainer, entry);
        }
    }

    private void onSeachResult(WorkerStateEvent workerStateEvent) {
        if (searchService.isCanceled()) { //if searchService.cancel() called, we must restart search service
            searchService.reset();
            searchService.start();
        } else {
            resultList.getItems().setAll(searchService.getValue());
            // Built from the same result list as the items, so the indices match the rows of
            // resultList.
            entriesIndexMap = ModelUtils.createIndexMap(searchService.getValue());
        }
    }

    /**
     * Returns new MenuItem instances on every call, so the context menu and the main Edit menu
     * each get their own. Both are enabled only when exactly one entry is selected.
     */
    private MenuItem[] createEntryControlMenuItems() {
        return new MenuItem[] {
                UIUtils.createMenuItem("entry.show_in_library", null, event -> mainController.showEntry(getSelectedItem()),
                        Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null),
                UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN), event -> editSelected(),
                        Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null)
        };
    }

    @Override
    public void customizeMainMenu(Menu editMenu, Menu dataMenu) {
        editMenu.getItems().addAll(createEntryControlMenuItems());
    }

    private Entry getSelectedItem() {
        return resultList.getSelectionModel().getSelectedItem();
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }
}
