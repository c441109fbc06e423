/*
 * Immutable pair of CSS colour strings, one for background and one for text, that can only be
 * obtained from the five static factories. Callers read the pair through the two getters.
 */
package com.ixvara.mementofx.ui.theme;

/**
 * Background and text colours (CSS) of the source code highlight palette that matches a UI theme.
 */
public class HighlightJSTheme {
    private final String background;
    private final String foreground;

    /**
     * The constructor is private, so every instance comes from a factory below. Each factory call
     * returns a new object rather than a shared constant.
     */
    private HighlightJSTheme(String background, String foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    public static HighlightJSTheme githubLight() {
        return new HighlightJSTheme("#ffffff", "#24292e");
    }

    public static HighlightJSTheme githubDark() {
        return new HighlightJSTheme("#0d1117", "#c9d1d9");
    }

    public static HighlightJSTheme nordLight() {
        return new HighlightJSTheme("#eceff4", "#2e3440");
    }

    public static HighlightJSTheme nordDark() {
        return new HighlightJSTheme("#2e3440", "#d8dee9");
    }

    public static HighlightJSTheme dracula() {
        return new HighlightJSTheme("#282a36", "#f8f8f2");
    }

    public String getBackground() {
        return background;
    }

    public String getForeground() {
        return foreground;
    }
}
