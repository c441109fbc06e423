/*
 * Edits one field's dependencies on other fields of the same library. init loads
 * FieldDependOptions from the template and shows its items in a list. It binds the group type and
 * the only-when-editing box, and rebuilds a grid of checkboxes for whichever item is selected.
 * Adding uses an FXML dialog whose controller builds the new item. Every change mutates the
 * options object and then calls options.save(template).
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.GridPane;

/**
 * The dependencies of one field on master fields. Each dependency has a type (visibility, offered
 * choices...) and a grid telling, for each state of this field, the master values that switch it
 * on. Changes are written to the field's depend JSON at once.
 */
public class EditFieldDependsController {
    public ListView<FieldDependOptions.FieldDependOptionItem> dependsList;
    public Button deleteButton;
    public ChoiceBox<Integer> groupType;
    public CheckBox onlyWhenEdit;
    public GridPane dependValues;

    private FieldTemplate template;
    private List<FieldTemplate> templates;
    private FieldDependOptions options;

    public void init(FieldTemplate template, List<FieldTemplate> templates) {
        this.template = template;
        this.templates = templates;
        options = FieldDependOptions.fromTemplate(template);
        // The list view works on the options' own list, so adding and removing changes them.
        dependsList.setItems(FXCollections.observableList(options.getOptions()));
        // Each row is titled "master title - type title", with "?" or the raw type code when a
        // lookup fails.
        dependsList.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(this::getItemTitle)));
        // The delete button is enabled only while an item is selected. The only-when-editing box
        // follows the same rule.
        deleteButton.disableProperty().bind(dependsList.getSelectionModel().selectedItemProperty().isNull());

        groupType.getItems().setAll(Arrays.asList(FieldDependOptions.GROUP_BY_AND, FieldDependOptions.GROUP_BY_OR));
        // Any value other than GROUP_BY_OR is labelled as the AND group.
        groupType.setConverter(TextUtils.creteStringConverter(type -> CommonStrings.getString(
                type == FieldDependOptions.GROUP_BY_OR ? "filter.group_or" : "filter.group_and")));
        // The value is set before the listener is attached, so showing the stored type does not
        // save.
        groupType.setValue(options.getGroupType());
        groupType.valueProperty().addListener((observable, oldType, type) -> {
            // Only the shared options change here; items already in the list keep their own group
            // type.
            options.setGroupType(type);
            save();
        });
        // The grouping matters only when the field depends on more than one master.
        groupType.disableProperty().bind(Bindings.size(dependsList.getItems()).lessThan(2));

        // Bound to the delete button's disabled state, so the box is usable only while an item is
        // selected.
        onlyWhenEdit.disableProperty().bind(deleteButton.disableProperty());
        onlyWhenEdit.selectedProperty().addListener((observable, oldValue, selected) -> {
            FieldDependOptions.FieldDependOptionItem item = dependsList.getSelectionModel().getSelectedItem();
            if (item != null && item.isOnlyWhenEdit() != selected) {
                item.setOnlyWhenEdit(selected);
                save();
            }
        });
        dependsList.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, item) -> {
            // The box is synced before the grid is rebuilt. When the selection clears, the box
            // keeps its last state but is disabled.
            if (item != null) onlyWhenEdit.setSelected(item.isOnlyWhenEdit());
            // Called with null as well, which leaves the grid empty.
            buildDependValues(item);
        });
    }

    private FieldTemplate findMaster(FieldDependOptions.FieldDependOptionItem item) {
        // The master is the first template whose number equals the stored master index, or null if
        // none matches.
        return templates.stream().filter(t -> t.getNumber() == item.getMasterTemplateIndex()).findFirst().orElse(null);
    }

    private String getItemTitle(FieldDependOptions.FieldDependOptionItem item) {
        FieldTemplate master = findMaster(item);
        IFieldDependType type = FieldDependOptions.types.get(item.getTypeCode());
        // A missing master and an unknown type code 7 give "? - 7".
        return (master != null ? master.getTitle() : "?") + " - " + (type != null ? type.getTitle() : item.getTypeCode());
    }

    /**
     * One row per state of this field, one column per value of the master field.
     */
    private void buildDependValues(FieldDependOptions.FieldDependOptionItem item) {
        // The grid is cleared before the checks below, so an early return leaves it empty rather
        // than showing the previous item.
        dependValues.getChildren().clear();
        FieldTemplate master = item != null ? findMaster(item) : null;
        IFieldDependType type = item != null ? FieldDependOptions.types.get(item.getTypeCode()) : null;
        // The grid is built only when the master exists, the type is known and the master's
        // controller can list depend values.
        if (master == null || type == null || !(master.getController() instanceof IDependMasterField)) return;

        List<DependValue> masterValues = ((IDependMasterField) master.getController()).getDependMasterValues(master);
        List<DependValue> slaveValues = type.getSlaveValues(template);
        for (int column = 0; column < masterValues.size(); column++) {
            // Master titles form row 0 from column 1 on, and column 0 holds this field's state
            // titles. With 3 master values and 2 states the grid is 3 rows by 4 columns.
            dependValues.add(new Label(masterValues.get(column).getTitle()), column + 1, 0);
        }
        for (int row = 0; row < slaveValues.size(); row++) {
            DependValue slaveValue = slaveValues.get(row);
            dependValues.add(new Label(slaveValue.getTitle()), 0, row + 1);
            for (int column = 0; column < masterValues.size(); column++) {
                DependValue masterValue = masterValues.get(column);
                CheckBox checkBox = new CheckBox();
                // A box starts checked when this state's stored master codes include this column's
                // master code.
                checkBox.setSelected(item.getMasterValuesBySlave(slaveValue.getCode()).contains(masterValue.getCode()));
                checkBox.selectedProperty().addListener((observable, oldValue, selected) -> {
                    // Each box captures its own state and master codes, so a toggle changes that
                    // one cell and saves at once.
                    item.set(slaveValue.getCode(), masterValue.getCode(), selected);
                    save();
                });
                dependValues.add(checkBox, column + 1, row + 1);
            }
        }
    }

    public void onAdd(ActionEvent actionEvent) {
        FXMLLoaderHelper<AddDependItemDialogController> loader = new FXMLLoaderHelper<>("/views/add_depend_item_dialog.fxml");
        // The dialog is offered every other template as a candidate master, never this field
        // itself.
        loader.getController().init(template, templates.stream().filter(t -> t != template).collect(Collectors.toList()));
        Dialog<FieldDependOptions.FieldDependOptionItem> dialog = new Dialog<>();
        dialog.setTitle(CommonStrings.getString("depends.add"));
        dialog.getDialogPane().setContent(loader.getLayout());
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        // OK stays disabled for as long as the dialog controller's binding says so.
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(loader.getController().getDisableBinding());
        // Cancel gives null, so showAndWait returns empty and nothing is added.
        dialog.setResultConverter(buttonType -> buttonType == ButtonType.OK ? loader.getController().getDependItem() : null);
        dialog.showAndWait().ifPresent(item -> {
            // The new item takes the group type currently chosen for the field.
            item.setGroupType(options.getGroupType());
            dependsList.getItems().add(item);
            // Selecting the new item fires the selection listener, which syncs the box and builds
            // its grid.
            dependsList.getSelectionModel().select(item);
            save();
        });
    }

    public void onDelete(ActionEvent actionEvent) {
        // The list wraps the options' own list, so this removal also drops the item from the
        // options before saving.
        dependsList.getItems().remove(dependsList.getSelectionModel().getSelectedItem());
        save();
    }

    private void save() {
        options.save(template);
    }
}
