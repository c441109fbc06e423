package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.fields.FieldUsage;

import javafx.scene.control.TreeTableCell;

/**
 * Shows a field's role (title, description, icon...) in the fields table; no role shows nothing.
 */
public class FieldRoleTreeTableCell extends TreeTableCell<Object, FieldUsage> {

    @Override
    protected void updateItem(FieldUsage usage, boolean empty) {
        super.updateItem(usage, empty);
        setText(empty || usage == null || usage == FieldUsage.NOT_USAGE ? null : usage.getTitle());
    }
}
