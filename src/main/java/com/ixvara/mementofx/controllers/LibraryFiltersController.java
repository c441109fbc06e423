/*
 * Manages a list of library filters, each with its own editor loaded from an FXML view. Each
 * filter's editor controller and layout are kept in two maps keyed by filter UUID; the layouts are
 * stacked in filterContainer and only the selected filter's layout is made visible. Add, copy and
 * delete keep the list and both maps in step, and getResult reads each filter back from its
 * editor. setFilters must run first, since it stores the field templates the editors need and
 * installs the selection listener.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

import org.apache.commons.lang3.SerializationUtils;

public class LibraryFiltersController implements Initializable {

    public Button copyFilterButton;
    public Button deleteFilterButton;
    public Button upFilterButton;
    public Button downFilterButton;
    public ListView<LibraryFilter> filtersList;
    public StackPane filterContainer;
    /**
     * Field templates handed to every filter editor; null until setFilters runs.
     */
    private Map<String, FieldTemplate> fields;
    private final Map<String, FilterDialogController> controllerMap = new HashMap<>();
    private final Map<String, Node> nodeMap = new HashMap<>();
    /**
     * Localized default name prefix, replaceable through setDefaultFilterPrefix before filters are
     * added.
     */
    private String defaultFilterPrefix;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        defaultFilterPrefix = CommonStrings.getString("filter");
    }

    public void onAddFilterButton(ActionEvent actionEvent) {
        // The name is the prefix plus the new list size, e.g. with two filters and prefix "Filter"
        // the new one is "Filter 3"; names can repeat after deletions. The root group combines its
        // conditions with AND.
        LibraryFilter filter = new LibraryFilter(UUID.randomUUID().toString(), defaultFilterPrefix + " " + (filtersList.getItems().size() + 1),
                new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND));
        // The layout must exist before selection so the selection listener finds its node and
        // shows it.
        createFilterLayout(filter);
        filtersList.getItems().add(filter);
        filtersList.getSelectionModel().select(filter);
    }

    public LibraryFiltersController setDefaultFilterPrefix(String defaultFilterPrefix) {
        this.defaultFilterPrefix = defaultFilterPrefix;
        return this;
    }

    public void onDeleteFilterButton(ActionEvent actionEvent) {
        LibraryFilter selectedItem = filtersList.getSelectionModel().getSelectedItem();
        var alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("filter.delete_confirmation"), selectedItem.getName()));
        // Only OK deletes; the filter, its editor and its stacked layout are dropped together so
        // the maps never point at a removed item.
        if (alert.showAndWait().get() == ButtonType.OK) {
            filtersList.getItems().remove(selectedItem);
            controllerMap.remove(selectedItem.getUuid());
            filterContainer.getChildren().remove(nodeMap.get(selectedItem.getUuid()));
            nodeMap.remove(selectedItem.getUuid());
        }
    }

    public void onCopyFilterButton(ActionEvent actionEvent) {
        // Copies from the editor's current result, so unsaved edits are included; the root group
        // is deep-copied by serialization so the two filters share no conditions, and the name
        // gets the new list size appended.
        LibraryFilter sourceFilter = controllerMap.get(filtersList.getSelectionModel().getSelectedItem().getUuid()).getResult();
        LibraryFilter filterCopy = new LibraryFilter(UUID.randomUUID().toString(), sourceFilter.getName() + " " + (filtersList.getItems().size() + 1), SerializationUtils.clone(sourceFilter.getRootGroup()));
        createFilterLayout(filterCopy);
        filtersList.getItems().add(filterCopy);
        filtersList.getSelectionModel().select(filterCopy);
    }

    public void setFilters(List<LibraryFilter> filters, String selectedFilterId, Map<String, FieldTemplate> fields) {
        this.fields = fields;
        filtersList.getItems().addAll(filters);
        // Each cell gets the shared controller map to look up its filter's editor name.
        filtersList.setCellFactory(libraryFilterListView -> new FilterListItemCell(controllerMap));

        // Hides the previously selected filter's layout and shows the new one; filters with no
        // layout are skipped.
        filtersList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue != null && nodeMap.containsKey(oldValue.getUuid())) {
                nodeMap.get(oldValue.getUuid()).setVisible(false);
            }
            if (newValue != null && nodeMap.containsKey(newValue.getUuid())) {
                nodeMap.get(newValue.getUuid()).setVisible(true);
            }
        });

        // Layouts are created after the listener is installed and before selection, so the
        // selection below shows the right layout.
        filters.forEach(this::createFilterLayout);

        // Selects the filter whose UUID matches selectedFilterId; with no match or a null id the
        // first filter is chosen, and an empty list leaves nothing selected.
        filtersList.getSelectionModel().select(selectedFilterId != null ?
                filters.stream().filter(f -> f.getUuid().equals(selectedFilterId)).findFirst().orElse(null) : null);
        if (filtersList.getSelectionModel().getSelectedItem() == null && !filters.isEmpty()) {
            filtersList.getSelectionModel().select(filters.get(0));
        }

        BindingUtils.bindingMoveButtonsToList(upFilterButton, downFilterButton, filtersList);

        deleteFilterButton.disableProperty().bind(filtersList.getSelectionModel().selectedItemProperty().isNull());
        copyFilterButton.disableProperty().bind(filtersList.getSelectionModel().selectedItemProperty().isNull());
    }

    public List<LibraryFilter> getResult() {
        // Order follows the list, including moves made with the up and down buttons; items with no
        // editor are omitted.
        return filtersList.getItems().stream()
                .filter(f -> controllerMap.containsKey(f.getUuid()))
                .map(f -> controllerMap.get(f.getUuid()).getResult()).toList();
    }

    private void createFilterLayout(LibraryFilter filter) {
        var helper = new FXMLLoaderHelper<FilterDialogController>("/views/library_filter_dialog.fxml");
        helper.getController().setFilter(filter, fields);
        controllerMap.put(filter.getUuid(), helper.getController());
        nodeMap.put(filter.getUuid(), helper.getLayout());
        filterContainer.getChildren().add(helper.getLayout());
        // Each new layout starts hidden; the selection listener makes it visible.
        helper.getLayout().setVisible(false);
    }

    private static class FilterListItemCell extends ListCell<LibraryFilter> {

        private Map<String, FilterDialogController> controllerMap;

        public FilterListItemCell(Map<String, FilterDialogController> controllerMap) {
            this.controllerMap = controllerMap;
        }

        @Override
        protected void updateItem(LibraryFilter item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused for different items, so the previous name binding is removed first.
            textProperty().unbind();
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // Text follows the editor's name property, so renaming a filter in its editor
                // updates the list.
                if (controllerMap.containsKey(item.getUuid()))
                    textProperty().bind(controllerMap.get(item.getUuid()).nameProperty());
            }
        }
    }
}
