/*
 * Collects markdown editor settings through chained calls, each of which sets one field and
 * returns the same instance, and exposes them through getters. Font family, font size, line
 * numbers and wrapping have no setters here, so they keep their defaults: Monospaced at 14, no
 * line numbers, wrapped text. The theme starts as MarkdownTheme.defaultTheme, the toolbar is
 * shown, and syntax highlighting and auto height are off until enabled.
 */
package com.ixvara.mementofx.markdown.editor;

import com.ixvara.mementofx.markdown.core.MarkdownTheme;

import java.util.function.Consumer;

public class MarkdownEditorConfiguration {
    private MarkdownTheme theme = MarkdownTheme.defaultTheme();
    private String fontFamily = "Monospaced";
    private int fontSize = 14;
    private boolean showToolbar = true;
    private boolean showLineNumbers = false;
    private boolean wrapText = true;
    private boolean syntaxHighlighting = false;
    private boolean autoHeight = false;
    /**
     * Stays null until sourceLibraryId is called.
     */
    private String sourceLibraryId;
    /**
     * Stays null until withTextChangeHandler is called, so a reader of getTextChangeHandler can
     * receive null.
     */
    private Consumer<String> textChangeHandler;

    /**
     * Sets the field on this same instance and returns it; no copy is made.
     */
    public MarkdownEditorConfiguration withTheme(MarkdownTheme theme) {
        this.theme = theme;
        return this;
    }

    public MarkdownEditorConfiguration withToolbar(boolean showToolbar) {
        this.showToolbar = showToolbar;
        return this;
    }

    public MarkdownEditorConfiguration withSyntaxHighlighting(boolean syntaxHighlighting) {
        this.syntaxHighlighting = syntaxHighlighting;
        return this;
    }

    public MarkdownEditorConfiguration withTextChangeHandler(Consumer<String> textChangeHandler) {
        this.textChangeHandler = textChangeHandler;
        return this;
    }

    /**
     * The editor grows with its text instead of scrolling.
     */
    public MarkdownEditorConfiguration autoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
        return this;
    }

    /**
     * The library whose entries the entry-link action offers.
     */
    public MarkdownEditorConfiguration sourceLibraryId(String sourceLibraryId) {
        this.sourceLibraryId = sourceLibraryId;
        return this;
    }

    public MarkdownTheme getTheme() {
        return theme;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public boolean isSyntaxHighlighting() {
        return syntaxHighlighting;
    }

    public boolean isAutoHeight() {
        return autoHeight;
    }

    public String getSourceLibraryId() {
        return sourceLibraryId;
    }

    public Consumer<String> getTextChangeHandler() {
        return textChangeHandler;
    }
}
