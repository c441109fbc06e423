/*
 * Table cell that shows the same button, built once per cell, on every non-empty row.
 * forTableColumn returns the column's cell factory, and a click passes the item of the row the
 * cell currently shows to the action.
 */
package com.ixvara.mementofx.ui;

import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Table cell with a button that runs an action on the row's item (for example delete).
 */
public class ActionButtonTableCell<S> extends TableCell<S, Button> {
    private final Button actionButton;

    public ActionButtonTableCell(String label, String tooltip, String iconCode, Consumer<S> action) {
        actionButton = new Button(label);
        if (tooltip != null) actionButton.setTooltip(new Tooltip(tooltip));
        if (iconCode != null) actionButton.setGraphic(new FontIcon(iconCode));
        actionButton.getStyleClass().add("flat");
        // The row index is read at click time, because a cell is reused for different rows as the
        // table scrolls.
        actionButton.setOnAction(event -> action.accept(getTableView().getItems().get(getIndex())));
    }

    public static <S> Callback<TableColumn<S, Button>, TableCell<S, Button>> forTableColumn(String label, String tooltip, String iconCode, Consumer<S> action) {
        return column -> new ActionButtonTableCell<>(label, tooltip, iconCode, action);
    }

    @Override
    protected void updateItem(Button item, boolean empty) {
        super.updateItem(item, empty);
        // Empty cells get no button, so a click can't happen on a row that has no item.
        setGraphic(empty ? null : actionButton);
    }
}
