/*
 * A JavaFX pane that runs a text search over entries, lists the hits and renders the selected hit
 * in a side container. Each change to the query field starts the search service, and its success
 * handler copies the results into the list and rebuilds a UUID-to-row index. That index lets
 * change-entry events replace rows in place. A check-combo filter holds an "all libraries" string
 * at index 0 followed by the enabled libraries, and its listener keeps index 0 exclusive with
 * specific libraries before pushing the chosen set into the service. setMainController must run
 * before the "show in library" menu action is used.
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
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import net.engio.mbassy.listener.Handler;

import org.controlsfx.control.CheckComboBox;

public class SearchController extends BorderPane implements Initializable, MainController.IMainControllerChildren, IMainMenuCustomizer {
	@FXML VBox toolbarContent;
	@FXML CheckComboBox<Object> librariesFilter;
	@FXML AnchorPane entryContainer;
	@FXML ListView<Entry> resultList;
	@FXML TextField queryField;

	private MainController mainController;
	private SearchService searchService;
	private EntryLayoutBuilder entryLayoutBuilder;
	/**
	 * Maps an entry UUID to its row in resultList. It stays empty until the first result arrives,
	 * so change events that come earlier are ignored.
	 */
	private Map<String, Integer> entriesIndexMap = Collections.emptyMap();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		searchService = new SearchService();
		// Starts unfiltered, which matches the "all libraries" item checked at index 0 below.
		searchService.setFilterAll();

		searchService.setOnSucceeded(this::onSeachResult);
		// Every text change starts a search with the new text. onSeachResult handles a run that
		// ends cancelled.
		queryField.textProperty().addListener((observable, oldValue, newValue) -> searchService.search(newValue));
		// Each cell shows the place icon and gets its own context menu with the show and edit
		// items. A cell marks an entry as a favorite when its UUID is in its library's favorites
		// set.
		resultList.setCellFactory(listView -> new EntriesListCell(
			new EntriesListCellView.VisibleOptions().setPlaceIcon(true),
			new ContextMenu(createEntryControlMenuItems()),
			entry -> Database.DB.favorites(entry.getLibUUID()).contains(entry.getUUID()), null));
		// A null selection, as when the list is cleared, empties the entry container.
		resultList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> openViewEntry(newValue));
		resultList.setOnMouseClicked(event -> {
			// Editing on double-click happens only when a row is actually selected.
			if (event.getClickCount() == 2 && getSelectedItem() != null) {
				editSelected();
			}
		});

		// Index 0 is a plain string and not a LocalLibrary, so getSelectedFilterLibraries skips
		// it.
		librariesFilter.getItems().add(CommonStrings.getString("search.all_libraries"));
		librariesFilter.getItems().addAll(Database.DB.listEnabledLibraries());
		librariesFilter.getCheckModel().check(0);
		librariesFilter.getCheckModel().getCheckedIndices().addListener((ListChangeListener<?>) this::librariesFilterChanged);
	}

	/**
	 * Re-entry guard: the listener and setFilterLibrary change the checks themselves, which would
	 * otherwise fire the listener again.
	 */
	private boolean ignoreFilterChangeEvents = false;
	@SuppressWarnings("rawtypes")
    private void librariesFilterChanged(ListChangeListener.Change change) {
		if (ignoreFilterChangeEvents) return;
		ignoreFilterChangeEvents = true;
		while (change.next()) {
			// If the added indices include 0, the user picked "all libraries", so the other checks
			// are dropped and the filter is reset. Otherwise a library was checked or unchecked,
			// so "all" is unchecked and the filter becomes the checked libraries' UUIDs. For
			// example, with "all" checked, checking index 2 adds [2], clears check 0 and filters
			// to that one library. Unchecking the last library passes an empty set.
			if (change.getAddedSubList().contains(0)) {
				librariesFilter.getCheckModel().clearChecks();
				librariesFilter.getCheckModel().check(0);
				searchService.setFilterAll();
			}
			else {
				librariesFilter.getCheckModel().clearCheck(0);
				searchService.setFilter(getSelectedFilterLibraries());
			}
		}
		// The current query is re-run once after the whole change batch, not once per sub-change.
		searchService.search(queryField.getText());
		ignoreFilterChangeEvents = false;
	}

	private Set<String> getSelectedFilterLibraries() {
		return librariesFilter.getCheckModel().getCheckedItems().stream()
			.filter(i -> i instanceof LocalLibrary).map(l -> (LocalLibrary)l).map(LocalLibrary::getUuid).collect(Collectors.toSet());
	}

	/**
	 * Checks only the library whose UUID matches and filters to it without firing the listener. No
	 * search is started here; the next query or searchForce applies the filter.
	 */
	public void setFilterLibrary(String libUUID) {
		ignoreFilterChangeEvents = true;
		librariesFilter.getCheckModel().clearChecks();
		librariesFilter.getItems().stream()
			.filter(i -> i instanceof LocalLibrary).map(l -> (LocalLibrary)l)
			.filter(l -> l.getUuid().equals(libUUID))
			.forEach(l -> librariesFilter.getCheckModel().check(l));

		searchService.setFilter(Collections.singleton(libUUID));
		ignoreFilterChangeEvents = false;
	}

	public void searchForce(String query) {
		// Setting identical text fires no text listener, so an unchanged query is searched
		// directly. A different query is searched through the listener.
		if (Objects.equals(query, queryField.getText())) searchService.search(query);
		else queryField.setText(query);
	}

	private void editSelected() {
        final Entry entry = getSelectedItem();
        // Opens the editor only if the access manager reports edit rights for this single entry in
        // its library.
        final LocalLibrary library = Database.DB.libraries().get(entry.getLibUUID());
        final LibraryAccessManager lam = new LibraryAccessManager(library, FXCollections.observableArrayList(entry));
        if (lam.canEdit().get()) {
        	MementoApp.app.openEditEntry(library, entry);
        }
	}

	@Handler
	public void onChangeEntryEvent(ChangeEntryEvent e) {
		// Entries that are not in the current results have no index and are ignored.
		final Integer index = entriesIndexMap.get(e.getEntry().getUUID());
		if (index!=null) {
			resultList.getItems().set(index, e.getEntry());
		}
	}

	private void openViewEntry(Entry entry) {
		if (entry == null) {
			entryContainer.getChildren().clear();
		}
		else {
			// A new builder is made for each shown entry, and its callback re-renders that same
			// entry.
			entryLayoutBuilder = new EntryLayoutBuilder(Database.DB.libraries().get(entry.getLibUUID()),
					new EntryLayoutBuilder.ViewEntryFieldBuilder(), () -> openViewEntry(entry));

			entryLayoutBuilder.showEntry(entryContainer, entry);
		}
	}

	private void onSeachResult(WorkerStateEvent workerStateEvent) {
		// A run that ended cancelled is reset and started again instead of having its value shown.
		if (searchService.isCanceled()) {
			searchService.reset();
			searchService.start();
		}
		else {
			resultList.getItems().setAll(searchService.getValue());
			// The index map is built from the same list just shown, so the row positions match.
			entriesIndexMap = ModelUtils.createIndexMap(searchService.getValue());
		}
	}

	@SuppressWarnings("DuplicatedCode")
    private MenuItem[] createEntryControlMenuItems() {
		// Both items are disabled unless exactly one row is selected, because each acts on
		// getSelectedItem.
		return new MenuItem[] {
				UIUtils.createMenuItem("entry.show_in_library", null, ent -> mainController.showEntry(getSelectedItem()),
						Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null),
				UIUtils.createMenuItem("edit", new KeyCodeCombination(KeyCode.E, KeyCombination.CONTROL_DOWN), ent -> editSelected(),
						Bindings.size(resultList.getSelectionModel().getSelectedItems()).isNotEqualTo(1), null),
			};
	}

	@Override
	public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
		// A fresh item pair is created for the main Edit menu, separate from each cell's context
		// menu.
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
