/*
 * A MarkdownEditor preset for editing web pages of a LocalLibrary. It uses full Flexmark
 * extensions, auto height, syntax highlighting, the given theme and the library's id as source. It
 * swaps in WebMarkdownEditorToolbar and a context menu whose second link entry links to another
 * page.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.markdown.actions.BasicMarkdownActions;
import com.ixvara.mementofx.markdown.core.FlexmarkProcessor;
import com.ixvara.mementofx.markdown.core.MarkdownExtensions;
import com.ixvara.mementofx.markdown.core.MarkdownTheme;
import com.ixvara.mementofx.script.CodeAreaContextMenu;

import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.jetbrains.annotations.NotNull;

public class WebMarkdownEditor extends MarkdownEditor {

    public WebMarkdownEditor(LocalLibrary library, MarkdownTheme theme) {
        // library must not be null, since its UUID is read while building the configuration. Each
        // with/auto call on the configuration returns it, so the settings chain into one argument.
        super(new FlexmarkProcessor(MarkdownExtensions.createFullConfiguration()),
                new MarkdownEditorConfiguration()
                .withTheme(theme).autoHeight(true).sourceLibraryId(library.getUuid()).withSyntaxHighlighting(true));
    }

    @Override
    @NotNull
    protected MarkdownEditorToolbar createToolbar(){
        return new WebMarkdownEditorToolbar(this);
    }

    @Override
    @NotNull
    protected CodeAreaContextMenu createContextMenu(){
        // getTextArea is already set here, because the superclass assigns the text area before
        // calling this override.
        CodeAreaContextMenu menu = new CodeAreaContextMenu(getTextArea());

        //other action
        menu.getItems().addAll(
                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.BOLD),
                createActionMenuItem(BasicMarkdownActions.ITALIC),
                createActionMenuItem(BasicMarkdownActions.STRIKETHROUGH),

                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.UNORDERED_LIST),
                createActionMenuItem(BasicMarkdownActions.ORDERED_LIST),
                createActionMenuItem(BasicMarkdownActions.TASK_LIST),

                new SeparatorMenuItem(),
                createActionMenuItem(BasicMarkdownActions.LINK),
                createActionMenuItem(WebMarkdownEditorToolbar.LINK_PAGE),
                createActionMenuItem(BasicMarkdownActions.CODE_BLOCK),
                createActionMenuItem(BasicMarkdownActions.TABLE)
        );

        return menu;
    }
}
