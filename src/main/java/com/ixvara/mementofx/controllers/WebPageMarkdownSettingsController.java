/*
 * Settings for a markdown-type web page, built on the shared settings base, whose init runs first.
 * Only for a markdown body does it wire the page-width and theme choices, the theme details, the
 * title, subtitle and description, and then build a markdown editor. The editor is coloured from
 * the current source-highlight theme, inserted into the editor pane, and kept in two-way sync with
 * the body text. For other body types the controls stay unbound.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.markdown.core.MarkdownTheme;
import com.ixvara.mementofx.markdown.editor.MarkdownNewLineWatcher;
import com.ixvara.mementofx.markdown.editor.WebMarkdownEditor;
import com.ixvara.mementofx.ui.theme.HighlightJSTheme;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;

import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.jetbrains.annotations.NotNull;

public class WebPageMarkdownSettingsController extends WebPageSettingsControllerBase {
    public TextArea viewDescription;
    public ChoiceBox<String> pageWidthChoiceBox;
    public ChoiceBox<String> themeChoiceBox;
    public TextField viewTitle;
    public WebPageThemeSettingsController themeSettingsController;
    public TextField viewSubtitle;
    public VBox markdownEditorPane;

    @Override
    public void init(LocalLibrary library, WebPagesController webPagesController, WebPagesController.WebPageModelObservable page) {
        super.init(library, webPagesController, page);
        if (page.body().get() instanceof WebPagesController.WebPageMarkdownBodyModel body) {
            UIUtils.setupChoiceBox(this.pageWidthChoiceBox, "web.page.width.", FXCollections.observableArrayList("centered", "full"), body.pageWidth());
            UIUtils.setupChoiceBox(this.themeChoiceBox, "web.page.theme.", FXCollections.observableArrayList("system", "light", "dark"), body.theme());
            themeSettingsController.init(body.themeSettings());
            this.viewDescription.textProperty().bindBidirectional(body.desc());
            this.viewTitle.textProperty().bindBidirectional(body.title());
            this.viewSubtitle.textProperty().bindBidirectional(body.subtitle());
            // The editor is loaded with the body text before its undo manager is initialised. The
            // two-way binding is set up only after the editor is in the pane.
            final WebMarkdownEditor editor = new WebMarkdownEditor(library, getMarkdownTheme());
            editor.setMarkdown(body.text().get());
            editor.initUndoManager();
            // A preferred height of 200 with unbounded maximum and Vgrow ALWAYS lets the editor
            // take any spare vertical room in the pane. The small preferred and minimum widths let
            // it shrink horizontally.
            editor.setMaxHeight(Integer.MAX_VALUE);
            editor.setPrefHeight(200);
            editor.setMinWidth(100);
            editor.setPrefWidth(100);
            editor.setMaxWidth(Integer.MAX_VALUE);
            // Created only for its effect on the editor's text area. No reference is kept.
            new MarkdownNewLineWatcher(editor.getTextArea());
            VBox.setVgrow(editor, Priority.ALWAYS);
            this.markdownEditorPane.getChildren().add(editor);
            // bindBidirectional first copies body.text into the editor, then keeps both in step.
            editor.markdownProperty().bindBidirectional(body.text());
        }
    }

    @NotNull
    private MarkdownTheme getMarkdownTheme() {
        HighlightJSTheme hlTheme = MementoTheme.getMatchingSourceCodeHighlightTheme();
        final MarkdownTheme mdTheme = (hlTheme != null)
                ? new MarkdownTheme(ColorUtils.isColorDark(Color.web(hlTheme.getBackground())),
                                    hlTheme.getBackground(),
                                    hlTheme.getForeground())
                : MarkdownTheme.defaultTheme();
        return mdTheme;
    }


}
