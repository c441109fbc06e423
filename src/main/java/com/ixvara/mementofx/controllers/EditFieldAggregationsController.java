/*
 * Lists every aggregation from all of the library's field templates in one list view, and opens a
 * dialog to add or edit an item, or a confirmation to delete one. Each change updates the list
 * first. Then save regroups the list by template and writes each template's items back.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.AggrItemDialog;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;

/**
 * The library's aggregations (sum, average, count... of a field, shown under the entries list).
 * Each is kept in its field's aggregation JSON, rewritten for every field after each change.
 */
public class EditFieldAggregationsController {
    public ListView<AggrBuilder.FieldAggrItem> aggrList;
    public Button editButton;
    public Button deleteButton;

    private List<FieldTemplate> templates;

    public void init(List<FieldTemplate> templates) {
        this.templates = templates;
        // The list starts from the aggregations that AggrBuilder reads from the given templates.
        aggrList.getItems().setAll(new AggrBuilder(templates).getAggrItems());
        aggrList.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(this::getItemTitle)));
        editButton.disableProperty().bind(aggrList.getSelectionModel().selectedItemProperty().isNull());
        // Delete shares Edit's condition, so both are enabled only while an item is selected.
        deleteButton.disableProperty().bind(editButton.disableProperty());
        aggrList.setOnMouseClicked(event -> {
            // A double click on a selected row works like the Edit button, with no action event.
            if (event.getClickCount() == 2 && aggrList.getSelectionModel().getSelectedItem() != null) onEdit(null);
        });
    }

    private String getItemTitle(AggrBuilder.FieldAggrItem item) {
        // A function code with no match still yields a title, with an empty function part, such as
        // "Price, ".
        IAggrFunction function = AggrBuilder.getFunctionByCode(item.getAggrItem().getFunctionCode());
        return item.getTemplate().getTitle() + ", " + (function != null ? function.getTitle() : "");
    }

    public void onAdd(ActionEvent actionEvent) {
        // A new item starts with no template and an empty AggrItem; the dialog supplies both.
        // Closing it without a result adds nothing.
        new AggrItemDialog(templates, new AggrBuilder.FieldAggrItem(null, new AggrItem())).showAndWait().ifPresent(item -> {
            aggrList.getItems().add(item);
            save();
        });
    }

    public void onEdit(ActionEvent actionEvent) {
        AggrBuilder.FieldAggrItem selected = aggrList.getSelectionModel().getSelectedItem();
        new AggrItemDialog(templates, selected).showAndWait().ifPresent(item -> {
            // The edited result replaces the old item at the old item's position in the list.
            aggrList.getItems().set(aggrList.getItems().indexOf(selected), item);
            save();
        });
    }

    public void onDelete(ActionEvent actionEvent) {
        AggrBuilder.FieldAggrItem selected = aggrList.getSelectionModel().getSelectedItem();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, String.format(CommonStrings.getString("aggregation.delete_confirmation"), getItemTitle(selected)));
        alert.setTitle(CommonStrings.getString("delete"));
        // Closing the alert without pressing a button counts as cancel.
        if (alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK) {
            aggrList.getItems().remove(selected);
            save();
        }
    }

    /**
     * Every template is passed a list, and a template with no items left gets an empty one.
     */
    private void save() {
        // An edited item may have moved to another field, so every field is rewritten.
        templates.forEach(t -> AggrBuilder.saveAggrItems(t, aggrList.getItems().stream()
                .filter(i -> i.getTemplate() == t).map(AggrBuilder.FieldAggrItem::getAggrItem).collect(Collectors.toList())));
    }
}
