/*
 * Holds the fields that every page body shares, with setters that return this so calls can be
 * chained.
 */
package com.ixvara.web;

/**
 * What every page body has: its heading, description, theme ("system", "light" or "dark") and
 * theme settings.
 */
public abstract class WebPageBodyBase {
    public String title;
    public String subtitle;
    public String description;
    public String theme = "system";
    /**
     * Null until setThemeSettings is called, while theme stays "system" unless setTheme changes
     * it.
     */
    public WebPageThemeSettings themeSettings;

    /**
     * These setters return WebPageBodyBase, so a subclass setter cannot follow one of them in a
     * chain without a cast.
     */
    public WebPageBodyBase setTitle(String title) {
        this.title = title;
        return this;
    }

    public WebPageBodyBase setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public WebPageBodyBase setDescription(String description) {
        this.description = description;
        return this;
    }

    public WebPageBodyBase setTheme(String theme) {
        this.theme = theme;
        return this;
    }

    public WebPageBodyBase setThemeSettings(WebPageThemeSettings themeSettings) {
        this.themeSettings = themeSettings;
        return this;
    }
}
