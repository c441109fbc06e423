package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import javafx.scene.control.cell.ComboBoxTreeTableCell;

/**
 * Shows a field's role (title, description, icon...) in the fields table; no role shows nothing.
 * Editing offers the roles the field's type supports and stores the choice on the field.
 */
public class FieldRoleTreeTableCell extends ComboBoxTreeTableCell<Object, FieldUsage> {

    public FieldRoleTreeTableCell() {
        super(new TitledObjectStringConverter<>());
    }

    @Override
    public void startEdit() {
        if (!(getTableRow().getItem() instanceof FieldTemplate)) return;
        getItems().setAll(((FieldTemplate) getTableRow().getItem()).getController().listRoles());
        super.startEdit();
    }

    @Override
    public void commitEdit(FieldUsage usage) {
        ((FieldTemplate) getTableRow().getItem()).setUsage(usage);
        super.commitEdit(usage);
    }

    @Override
    public void updateItem(FieldUsage usage, boolean empty) {
        super.updateItem(usage, empty);
        if (!isEditing() && usage == FieldUsage.NOT_USAGE) setText(null);
    }
}
