/*
 * Builds a ToolBar of icon buttons and drop-down menus for Markdown actions, all bound to one
 * editor. Each item runs its action against that editor and then returns keyboard focus to the
 * text area. The whole layout is built once in the constructor, in a fixed order of groups split
 * by vertical separators. Subclasses can change the link group through getLinkActions.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.markdown.actions.BasicMarkdownActions;
import com.ixvara.mementofx.markdown.actions.MarkdownAction;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;

import org.kordamp.ikonli.javafx.FontIcon;

public class MarkdownEditorToolbar extends ToolBar {

    private final MarkdownEditor editor;

    public MarkdownEditorToolbar(MarkdownEditor editor) {
        this.editor = editor;
        initializeToolbar();
    }

    /**
     * Public actions are appended after the default items built in the constructor.
     */
    public void addAction(MarkdownAction action) {
        Button button = createActionButton(action);
        getItems().add(button);
    }

    public void addSeparator() {
        getItems().add(new Separator(Orientation.VERTICAL));
    }

    private void initializeToolbar() {
        setPadding(new Insets(5));

        addDefaultAction(BasicMarkdownActions.UNDO);
        addDefaultAction(BasicMarkdownActions.REDO);

        addSeparator();
        addDefaultAction(BasicMarkdownActions.BOLD);
        addDefaultAction(BasicMarkdownActions.ITALIC);
        addDefaultAction(BasicMarkdownActions.STRIKETHROUGH);

        addSeparator();
        // The heading drop-down uses the HEADING_1 icon name as its graphic and groups all six
        // levels.
        addMenuActions(BasicMarkdownActions.HEADING_1.getName(), "markdown.action.heading",
                BasicMarkdownActions.HEADING_1, BasicMarkdownActions.HEADING_2,
                BasicMarkdownActions.HEADING_3, BasicMarkdownActions.HEADING_4,
                BasicMarkdownActions.HEADING_5, BasicMarkdownActions.HEADING_6);

        addSeparator();
        addDefaultAction(BasicMarkdownActions.UNORDERED_LIST);
        addDefaultAction(BasicMarkdownActions.ORDERED_LIST);
        addDefaultAction(BasicMarkdownActions.TASK_LIST);

        addSeparator();
        // getLinkActions is called while the superclass constructor is still running, so an
        // override cannot use its own instance fields, which are not yet set.
        addMenuActions("mdi2l-link-variant", "markdown.action.link", getLinkActions());
        addDefaultAction(BasicMarkdownActions.BLOCKQUOTE);
        addDefaultAction(BasicMarkdownActions.CODE_BLOCK);
        addDefaultAction(BasicMarkdownActions.TABLE);
    }

    protected MarkdownAction[] getLinkActions(){
        return new MarkdownAction[]{BasicMarkdownActions.LINK, BasicMarkdownActions.LINK_ENTRY};
    }

    private void addMenuActions(String icon, String tooltip, MarkdownAction... actions) {
        MenuButton menuButton = new MenuButton();
        menuButton.getStyleClass().addAll("button-outlined-toolbar", "toolbar-menu-button-without-arrow");
        menuButton.setGraphic(new FontIcon(icon));
        menuButton.setTooltip(new Tooltip(CommonStrings.getString(tooltip)));

        // Availability is checked only once, when the menu is built. An action unavailable at that
        // moment never appears, even if it becomes available later.
        for(int i = 0; i < actions.length; i++) {
            if (!actions[i].isAvailable(editor)) continue;

            final MarkdownAction action = actions[i];
            menuButton.getItems().add(UIUtils.createMenuItem(actions[i].getTooltip(), actions[i].getName(), null, e -> {
                action.execute(editor);
                // Clicking a menu item moves focus away, so it is handed back to let typing
                // continue at the caret.
                editor.getTextArea().requestFocus();
            }));
        }
        getItems().add(menuButton);
    }

    private void addDefaultAction(MarkdownAction action) {
        Button button = createActionButton(action);
        getItems().add(button);
    }

    private Button createActionButton(MarkdownAction action) {
        Button button = new Button();
        // The action's name serves as the Ikonli icon code for the button graphic.
        button.setGraphic(new FontIcon(action.getName()));
        button.setTooltip(new Tooltip(CommonStrings.getString(action.getTooltip())));
        button.getStyleClass().add("button-outlined-toolbar");
        button.setStyle("-fx-font-size: 0.9em;");
        button.setOnAction(e -> {
            // Buttons check availability at click time instead, so an unavailable action leaves
            // the button enabled but does nothing.
            if (!action.isAvailable(editor)) return;

            action.execute(editor);
            editor.getTextArea().requestFocus();
        });
        return button;
    }
}
