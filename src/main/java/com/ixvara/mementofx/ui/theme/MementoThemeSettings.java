package com.ixvara.mementofx.ui.theme;

/**
 * The UI theme with the font family and size chosen for it, as kept in the user config.
 */
public class MementoThemeSettings {
    private final MementoTheme theme;
    private final String fontFamily;
    private final int fontSize;

    public MementoThemeSettings(MementoTheme theme, String fontFamily, int fontSize) {
        this.theme = theme;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public MementoTheme getTheme() {
        return theme;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }
}
