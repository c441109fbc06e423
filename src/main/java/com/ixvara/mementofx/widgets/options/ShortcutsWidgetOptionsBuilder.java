/*
 * Edits the shortcut list of a shortcuts widget. createOptionsView copies the stored shortcuts
 * into an observable list. The list view, the add, edit and delete buttons and the dialog results
 * all work on that list. save puts the list back into the options read earlier and writes them to
 * the widget as JSON. Adds, removals and replacements therefore reach the widget only through
 * save, which needs createOptionsView to have run first.
 */
package com.ixvara.mementofx.widgets.options;

import com.google.gson.Gson;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.dialogs.EditShortcutDialog;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder.ShortcutsWidgetItem;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder.ShortcutsWidgetOptions;
import com.ixvara.mementofx.widgets.WidgetActionType;
import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The list of shortcut buttons: add, edit (double click or button) and delete, each shortcut in
 * EditShortcutDialog.
 */
public class ShortcutsWidgetOptionsBuilder implements IWidgetOptionsBuilder {
    private ShortcutsWidgetOptions options;
    private ObservableList<ShortcutsWidgetItem> shortcuts;

    @Override
    public Node createOptionsView(Widget widget) {
        options = ShortcutsWidgetOptions.get(widget);
        shortcuts = FXCollections.observableArrayList(options.shortcuts);
        String libraryUUID = widget.getLibraryUUID();

        ListView<ShortcutsWidgetItem> list = new ListView<>(shortcuts);
        list.setPrefHeight(200);
        list.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(ShortcutsWidgetItem item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so an empty cell must clear the text left by a
                // previous item.
                if (empty || item == null) {
                    setText(null);
                } else {
                    String hint = item.getHint(libraryUUID);
                    // The text is the action title, followed by the item's hint for this library
                    // in parentheses when it has one.
                    setText(item.getType().getTitle() + (hint != null ? " (" + hint + ")" : ""));
                }
            }
        });
        list.setOnMouseClicked(e -> {
            // The first click of a double click has already selected the row that edit opens.
            if (e.getClickCount() == 2) edit(list, libraryUUID);
        });

        Button add = new Button(CommonStrings.getString("add"));
        add.setOnAction(e -> {
            ShortcutsWidgetItem item = new ShortcutsWidgetItem();
            // A new shortcut starts as CREATE_ENTRY and joins the list only if the dialog returns
            // a result.
            item.setType(WidgetActionType.CREATE_ENTRY);
            new EditShortcutDialog(item, libraryUUID).showAndWait().ifPresent(shortcuts::add);
        });
        Button edit = new Button(CommonStrings.getString("edit"));
        edit.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        edit.setOnAction(e -> edit(list, libraryUUID));
        Button delete = new Button(CommonStrings.getString("delete"));
        delete.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        delete.setOnAction(e -> shortcuts.remove(list.getSelectionModel().getSelectedItem()));

        return new VBox(8, list, new HBox(5, add, edit, delete));
    }

    private void edit(ListView<ShortcutsWidgetItem> list, String libraryUUID) {
        int index = list.getSelectionModel().getSelectedIndex();
        // A double click on empty space can leave nothing selected.
        if (index < 0) return;
        // The dialog's result replaces the item at the same index, so the order is kept.
        new EditShortcutDialog(shortcuts.get(index), libraryUUID).showAndWait().ifPresent(item -> shortcuts.set(index, item));
    }

    @Override
    public void save(Widget widget) {
        // The options' own list is refilled rather than replaced, so the other options keep the
        // values read in createOptionsView.
        options.shortcuts.clear();
        options.shortcuts.addAll(shortcuts);
        widget.setOptions(new Gson().toJson(options));
    }
}
