/*
 * Shows one row per field of a library and lets the user pick an access level for each, keeping a
 * caller-supplied list of field rights in step with the table. `init` pairs each field with its
 * existing right, matched by field number, and sets up the display and the choice-box editor. Each
 * committed edit first updates the row's `FieldPermissionItem`, then adds, removes or replaces the
 * matching entry in the shared list. `init` must run before the table is shown, since it both
 * fills the rows and sets the column factories.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.VBox;

public class EditFieldPermissionsController extends VBox {
    public TableView<FieldPermissionItem> fieldPermissionsTable;
    public TableColumn<FieldPermissionItem, String> fieldName;
    public TableColumn<FieldPermissionItem, Integer> fieldPermission;
    /**
     * Shared with the caller, so edits made here show up in the list the caller passed in.
     */
    private ObservableList<FieldRightModel3> fieldsPermissions;

    public void init(String libUUID, ObservableList<FieldRightModel3> fieldsPermissions) {
        // Must be assigned before the rows are built, because `findFieldPermission` reads this
        // list for every field.
        this.fieldsPermissions = fieldsPermissions;

        fieldPermissionsTable.setItems(FXCollections.observableArrayList(ModelUtils.fieldsFromModels(Database.DB.fields(libUUID).values()).values().stream()
                .map(f -> new FieldPermissionItem(f, findFieldPermission(f))).collect(Collectors.toList())));

        fieldName.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().field.getTitle()));
        // A field with no right object shows as -1, the "default" choice.
        fieldPermission.setCellValueFactory(cellData -> new SimpleObjectProperty<Integer>(cellData.getValue().permission != null ? cellData.getValue().permission.getRight() : -1));
        // The choice box offers exactly -1, 0 and 1; any value other than 0 or 1 is labelled with
        // the default text.
        fieldPermission.setCellFactory(ChoiceBoxTableCell.forTableColumn(TextUtils.creteStringConverter(value -> {
            if (value == 0) return CommonStrings.getString("field.permission.invisible");
            if (value == 1) return CommonStrings.getString("field.permission.readonly");
            return CommonStrings.getString("field.choice.default");
        }), -1, 0, 1));

        fieldPermission.setOnEditCommit(event -> {
            FieldRightModel3 oldPermission = findFieldPermission(event.getRowValue().field);
            FieldRightModel3 permission = event.getRowValue().setPermission(event.getNewValue());
            // The old right is looked up in the list before `setPermission` changes the row, so
            // the three branches cover clearing, first setting and changing a right. Choosing -1
            // where no right exists changes nothing.
            if (permission == null && oldPermission != null) {
                this.fieldsPermissions.remove(oldPermission);
            } else if (permission != null && oldPermission == null) {
                this.fieldsPermissions.add(permission);
            } else if (permission != null && oldPermission != null) {
                // On a change, the row holds the same object the list held and has already updated
                // it in place. The `set` call replaces that entry by index so the list reports the
                // change.
                this.fieldsPermissions.set(this.fieldsPermissions.indexOf(oldPermission), permission);
            }
        });
    }

    /**
     * Returns the first right whose `mNumber` equals the field's number, or null when none
     * matches.
     */
    private FieldRightModel3 findFieldPermission(FieldTemplate field) {
        return fieldsPermissions.stream().filter(f -> f.mNumber == field.getNumber().intValue()).findFirst().orElse(null);
    }

    private static class FieldPermissionItem {
        private FieldTemplate field;
        private FieldRightModel3 permission;

        public FieldPermissionItem(FieldTemplate field, FieldRightModel3 permission) {
            this.field = field; this.permission = permission;
        }

        /**
         * Maps a chosen value onto the row's right object and returns it (null means none). For
         * example, with no right yet, 1 creates `FieldRightModel3(number, 1)`; a later 0 sets its
         * right to 0; then -1 drops it to null.
         */
        public FieldRightModel3 setPermission(int value) {
            if (value == -1 && permission != null) {
                permission = null;
            } else if (value >= 0 && permission == null) {
                permission = new FieldRightModel3(field.getNumber(), value);
            } else if (value >= 0 && permission != null) {
                permission.setRight(value);
            }
            return permission;
        }
    }
}
