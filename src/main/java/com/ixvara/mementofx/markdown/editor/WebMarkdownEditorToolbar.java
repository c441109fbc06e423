/*
 * Replaces the second link action with LINK_PAGE, which asks the user to pick a web page and
 * inserts a Markdown link to it.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.markdown.actions.BasicMarkdownActions;
import com.ixvara.mementofx.markdown.actions.MarkdownAction;
import com.ixvara.web.WebPageModel;

public class WebMarkdownEditorToolbar extends MarkdownEditorToolbar {

    public WebMarkdownEditorToolbar(MarkdownEditor editor) {
        super(editor);
    }

    @Override
    protected MarkdownAction[] getLinkActions() {
        return new MarkdownAction[]{BasicMarkdownActions.LINK, LINK_PAGE};
    }

    /**
     * A single shared action with no per-editor state.
     */
    public final static MarkdownAction LINK_PAGE =
            new MarkdownAction() {
                @Override
                public String getName() {
                    return "mdi2l-link-variant";
                }

                @Override
                public String getTooltip() {
                    return "markdown.action.link.page";
                }

                @Override
                public void execute(MarkdownEditor editor) {
                    // The editor must be in a shown window, because the dialog's owner comes from
                    // getScene().getWindow().
                    WebPageModel page = MementoApp.app.openSelectWebPage(editor.getScene().getWindow());
                    // A null result is treated as a cancelled choice and inserts nothing.
                    if (page != null) {
                        BasicMarkdownActions.insertLink(editor, page.getName(), "page/" + page.getShorter());
                    }
                }
            };
}
