/*
 * Dialog content for picking one or more entries from a single library. setLibrary must be called
 * before the query field is used: it creates loadEntriesService, which the query listener restarts
 * when the text becomes empty, and it limits searchService to that library. Text that is not empty
 * runs a search instead. Both services feed showEntries, which applies the optional
 * selectionFilter. Picking entries closes the window, and the caller then reads
 * getSelectedEntries.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class SelectEntryController extends BorderPane implements Initializable{
    @FXML ToolBar toolbar;
    @FXML Button okButton;
    private LoadEntriesService loadEntriesService;
    private SearchService searchService = new SearchService();
    @FXML ListView<Entry> entriesList;
    @FXML TextField queryField;
    private Predicate<Entry> selectionFilter;
    /**
     * Stays null until OK or a double-click picks entries, so after Cancel the caller gets null.
     */
    private List<Entry> selectedEntries;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        entriesList.setCellFactory(l -> new EntriesListCell(new EntriesListCellView.VisibleOptions(), null, entry -> false, null));
        entriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        entriesList.visibleProperty().bind(Bindings.size(entriesList.getItems()).isNotEqualTo(0));
        queryField.textProperty().addListener((observable, oldValue, newValue) -> {
            // An empty query shows the full library list again instead of searching.
            if (StringUtils.isEmpty(newValue)) {
                loadEntriesService.restart();
            } else {
                searchService.search(newValue);
            }
        });
        // OK stays disabled until at least one entry is selected.
        okButton.disableProperty().bind(Bindings.size(entriesList.getSelectionModel().getSelectedItems()).isEqualTo(0));
        queryField.prefWidthProperty().bind(toolbar.widthProperty().add(-20));
        entriesList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && entriesList.getSelectionModel().getSelectedItem() != null) {
                // A double-click picks only the clicked entry, even in multiple-selection mode.
                selectedEntries = Collections.singletonList(entriesList.getSelectionModel().getSelectedItem());
                close();
            }
        });
    }

    /**
     * Loading starts at once, using the library's own sort options. Search results go through a
     * separate handler.
     */
    public void setLibrary(LocalLibrary library) {
        loadEntriesService = new LoadEntriesService(library.getUuid(), library.getSortOptions(), null);
        loadEntriesService.setOnSucceeded(this::onLoadEntries);
        loadEntriesService.start();
        searchService.setFilter(Collections.singleton(library.getUuid()));
        searchService.setOnSucceeded(this::onSearchEntries);
    }

    public void setMultipleSelection(boolean multiple) {
        entriesList.getSelectionModel().setSelectionMode(multiple ? SelectionMode.MULTIPLE : SelectionMode.SINGLE);
    }

    public void setSelectionFilter(Predicate<Entry> selectionFilter) {
        this.selectionFilter = selectionFilter;
    }

    private void onSearchEntries(WorkerStateEvent workerStateEvent) {
        showEntries(searchService.getValue());
    }

    private void onLoadEntries(WorkerStateEvent workerStateEvent) {
        showEntries(loadEntriesService.getValue().getEntries());
    }

    private void showEntries(List<Entry> entries) {
        // Entries that fail selectionFilter are left out of the list, not just disabled; a null
        // filter shows every entry.
        entriesList.getItems().setAll(selectionFilter== null? entries :
                entries.stream().filter(selectionFilter).collect(Collectors.toList()));
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    private void close() {
        ((Stage) entriesList.getScene().getWindow()).close();
    }

    public void onSelect(ActionEvent actionEvent) {
        selectedEntries = entriesList.getSelectionModel().getSelectedItems();
        close();
    }

    public List<Entry> getSelectedEntries() {
        return selectedEntries;
    }
}
