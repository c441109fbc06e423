/*
 * Table cell that shows a list of choice items as one delimited string and edits it through a tree
 * popup. Starting an edit swaps the text for a full-width button, created once and then reused.
 * Pressing the button opens the popup of the template's TreeFieldController, and its callback
 * commits the items whose codes were selected. cancelEdit and updateItem put the text back, with
 * displayFullPath choosing each item's full path in the item tree or its plain title.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.ui.table.FieldTableCell;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.TextAlignment;

public class ChoiceTreeTableCell extends FieldTableCell<Entry, List<ChoiceFieldControllerBase.ChoiceItem>> {
    private Button popupButton;
    private final FieldTemplate template;
    private final boolean displayFullPath;
    private final String delimiter;
    private final ChoiceFieldControllerBase.ChoiceItems items;

    public ChoiceTreeTableCell(FieldTemplate template, boolean displayFullPath, String delimiter, ChoiceFieldControllerBase.ChoiceItems items) {
        this.template = template;
        this.displayFullPath = displayFullPath;
        this.delimiter = delimiter;
        this.items = items;
    }

    @Override
    public void startEdit() {
        // Editing starts only when the cell, its table and its column all allow it.
        if (!isEditable() || !getTableView().isEditable()|| !getTableColumn().isEditable()) {
            return;
        }
        if (popupButton == null) {
            popupButton = new Button(getItemText());
            popupButton.setFocusTraversable(false);
            popupButton.setMaxWidth(Double.MAX_VALUE);
            popupButton.setTextAlignment(TextAlignment.LEFT);
            popupButton.setAlignment(Pos.BASELINE_LEFT);
            popupButton.setOnAction(this::onOpenTreePopup);

            // KEY_TYPED events carry KeyCode.UNDEFINED, so the first test matches any typed
            // character, and typing cancels the edit just as Escape does.
            popupButton.addEventHandler(KeyEvent.KEY_TYPED, t -> {
                KeyCode code = t.getCode();
                if (code.equals(KeyCode.UNDEFINED) || code.equals(KeyCode.ESCAPE)) {
                    cancelEdit();
                }
            });
        } else {
            // The reused button is relabelled on each edit because the cell may now hold a
            // different item.
            popupButton.setText(getItemText());
        }
        // The base class enters edit mode first; only then are the text cleared and the button
        // shown.
        super.startEdit();
        setText(null);
        setGraphic(popupButton);
    }

    private void onOpenTreePopup(ActionEvent actionEvent) {
        // The entry is found by this cell's row index, so the cell must be attached to a row when
        // the button is pressed.
        Entry entry = getTableView().getItems().get(getIndex());
        EntryField field = entry.getField(template.getUuid());

        TreeFieldController ctl = (TreeFieldController) template.getController();
        // The callback gets the selected codes; it commits only while still editing, so an edit
        // cancelled while the popup was open writes nothing.
        ctl.showPopupTreeView(entry, field, popupButton, selected -> {
            //if commited
            if (isEditing()) {
                // The tree is flattened so nested items can match, and the result keeps flattened
                // order: a tree A with child B, where only B's code is selected, commits [B].
                commitEdit(ChoiceFieldControllerBase.ChoiceItem.flatItems(ctl.listItems(template).list()).stream()
                        .filter(c -> selected.contains(c.getCode()))
                        .collect(Collectors.toList()));
            }
        });
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // A cell reused for an empty row has no item left to show.
        setText(getItem() != null ? getItemText() : null);
        setGraphic(null);
    }

    /**
     * Joins each item's label with the delimiter, e.g. titles "Red" and "Blue" with ", " give
     * "Red, Blue"; an empty list gives "". The item must not be null.
     */
    private String getItemText() {
        return getItem().stream()
                .map(i -> displayFullPath ? i.getFullPath(items.list()) : i.title)
                .collect(Collectors.joining(delimiter));
    }

    @Override
    public void updateItem(List<ChoiceFieldControllerBase.ChoiceItem> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(popupButton);
        } else {
            setText(getItemText());
            setGraphic(null);
        }
    }
}
