package com.ixvara.mementofx.markdown.actions;

import com.ixvara.mementofx.markdown.editor.MarkdownEditor;

import javafx.scene.input.KeyCodeCombination;

/**
 * An editor command for the toolbar, context menu and shortcut. The name is the FontIcon literal,
 * the tooltip a strings key.
 */
public interface MarkdownAction {
    String getName();

    String getTooltip();

    void execute(MarkdownEditor editor);

    default KeyCodeCombination getShortcut() {
        return null;
    }

    default boolean isAvailable(MarkdownEditor editor) {
        return true;
    }
}
