package com.ixvara.mementofx.markdown.core;

/**
 * Colours of the markdown editor; the CSS class picks the highlight colours of a light or dark
 * background.
 */
public record MarkdownTheme(boolean dark, String backgroundColor, String foregroundColor) {

    public static MarkdownTheme defaultTheme() {
        return new MarkdownTheme(false, "#ffffff", "#24292e");
    }

    public String cssClass() {
        return dark ? "dark-theme" : "light-theme";
    }
}
