/*
 * Carries the look of a web page as plain strings, every one null until set. Setters return this,
 * so the settings can be built in one chained expression and passed to
 * WebPageBodyBase.setThemeSettings.
 */
package com.ixvara.web;

/**
 * Look of a web page: background ("none", "color", "gradient" or "image"), the gradient as
 * "direction,#start,#end", an icon, and the primary and surface colours (null = default).
 */
public class WebPageThemeSettings {
    /**
     * One of the four background modes listed above; this class does not check the value.
     */
    public String background;
    public String backgroundColor;
    public String backgroundURL;
    /**
     * Kept as one comma-separated string of three parts; this class neither splits nor checks it.
     */
    public String backgroundGradient;
    public String icon;
    public String iconURL;
    public String primaryColor;
    public String surfaceColor;

    public WebPageThemeSettings setBackground(String background) {
        this.background = background;
        return this;
    }

    public WebPageThemeSettings setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public WebPageThemeSettings setBackgroundURL(String backgroundURL) {
        this.backgroundURL = backgroundURL;
        return this;
    }

    public WebPageThemeSettings setBackgroundGradient(String backgroundGradient) {
        this.backgroundGradient = backgroundGradient;
        return this;
    }

    public WebPageThemeSettings setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public WebPageThemeSettings setIconURL(String iconURL) {
        this.iconURL = iconURL;
        return this;
    }

    public WebPageThemeSettings setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
        return this;
    }

    public WebPageThemeSettings setSurfaceColor(String surfaceColor) {
        this.surfaceColor = surfaceColor;
        return this;
    }
}
