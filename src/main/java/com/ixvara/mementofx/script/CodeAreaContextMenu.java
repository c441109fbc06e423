/*
 * Builds a context menu whose items call straight into the given CodeArea, with each title looked
 * up by key in the shared string resources.
 */
package com.ixvara.mementofx.script;

import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.fxmisc.richtext.CodeArea;

/**
 * The editing menu of a code editor: undo, redo, cut, copy, paste, select all. Editors add their
 * own items after these.
 */
public class CodeAreaContextMenu extends ContextMenu {

    public CodeAreaContextMenu(CodeArea area) {
        MenuItem undo = item("undo", e -> area.undo());
        // Undo is disabled whenever the area reports nothing to undo. The binding follows the
        // area's property, so the item re-enables as soon as an edit happens.
        undo.disableProperty().bind(area.undoAvailableProperty().map(a -> !a));
        MenuItem redo = item("redo", e -> area.redo());
        redo.disableProperty().bind(area.redoAvailableProperty().map(a -> !a));
        // Separators split history, clipboard and selection actions, and any items an editor adds
        // later appear after select all.
        getItems().addAll(undo, redo, new SeparatorMenuItem(),
                item("cut", e -> area.cut()),
                item("copy", e -> area.copy()),
                item("paste", e -> area.paste()),
                new SeparatorMenuItem(),
                item("select_all", e -> area.selectAll()));
    }

    private static MenuItem item(String titleKey, EventHandler<ActionEvent> action) {
        MenuItem item = new MenuItem(CommonStrings.getString(titleKey));
        item.setOnAction(action);
        return item;
    }
}
