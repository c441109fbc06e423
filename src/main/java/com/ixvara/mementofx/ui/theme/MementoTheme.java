/*
 * Each theme constant pairs an optional AtlantaFX base theme with an ordered list of classpath
 * stylesheets. initScene adds those stylesheets to a scene and sets the "dark" pseudo-class on its
 * root. The static helpers do not read the constant they are called on. They read the theme
 * currently configured through MementoApp's UserConfigHelper.
 */
package com.ixvara.mementofx.ui.theme;

import atlantafx.base.theme.CupertinoDark;
import atlantafx.base.theme.CupertinoLight;
import atlantafx.base.theme.Dracula;
import atlantafx.base.theme.NordDark;
import atlantafx.base.theme.NordLight;
import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import atlantafx.base.theme.Theme;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.utils.ImageUtils;

import javafx.css.PseudoClass;
import javafx.scene.Scene;

import javax.annotation.Nullable;

public enum MementoTheme {

    /**
     * CLASSIC and BOOTSTRAP have no base theme, so getUserAgentStylesheet returns null for them
     * and isAtlanta and isDark report false.
     */
    CLASSIC(null, "/css/common.css", "/css/common_legacy.css", "/css/classic.css"),
    BOOTSTRAP(null, "/css/common.css", "/css/common_legacy.css", "/css/bootstrap3.css"),
    CUPERTINO_DARK(new CupertinoDark(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_dark.css"),
    CUPERTINO_LIGHT(new CupertinoLight(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_light.css"),
    PRIMER_DARK(new PrimerDark(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_dark.css"),
    PRIMER_LIGHT(new PrimerLight(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_light.css"),
    NORD_DARK(new NordDark(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_dark.css"),
    NORD_LIGHT(new NordLight(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_light.css"),
    DRACULA(new Dracula(), "/css/common.css", "/css/common_atlanta.css", "/css/common_atlanta_dark.css");

    private final String[] styles;
    private final Theme rootTheme;

    /**
     * The stylesheets are added in the order given, so later files can override rules from earlier
     * ones.
     */
    MementoTheme(Theme rootTheme, String... styles) {
            this.styles = styles;
            this.rootTheme = rootTheme;
        }

    @Nullable
    public String getUserAgentStylesheet() {
        return  rootTheme != null ? rootTheme.getUserAgentStylesheet() : null;
    }

    private static final PseudoClass DARK = PseudoClass.getPseudoClass( "dark" );

    public void initScene(Scene scene) {
        for (String css : styles) {
            // getResource returns null for a path missing from the classpath, and toExternalForm
            // on it then throws.
            scene.getStylesheets().add(MementoTheme.class.getResource(css).toExternalForm());
        }
        // isDark reflects the configured theme rather than this constant, so calling initScene on
        // a different constant still gets the configured dark flag.
        scene.getRoot().pseudoClassStateChanged( DARK, isDark() );
        ImageUtils.initDisplayOptions(isDark());
    }

    public static boolean isDark() {
        Theme rootTheme = MementoApp.app.getUserConfigHelper().getTheme().getTheme().rootTheme;
        return (rootTheme != null && rootTheme.isDarkMode());
    }

    public static boolean isAtlanta() {
        return MementoApp.app.getUserConfigHelper().getTheme().getTheme().rootTheme != null;
    }

    /**
     * Returns null for the legacy themes. Nord and Dracula get dedicated highlight themes, matched
     * by AtlantaFX theme name. Cupertino and Primer fall through to GitHub dark or light, chosen
     * by their dark mode.
     */
    public static HighlightJSTheme getMatchingSourceCodeHighlightTheme() {
        Theme rootTheme = MementoApp.app.getUserConfigHelper().getTheme().getTheme().rootTheme;
        if (rootTheme == null)  return null;
        if ("Nord Light".equals(rootTheme.getName())) {
            return HighlightJSTheme.nordLight();
        } else if ("Nord Dark".equals(rootTheme.getName())) {
            return HighlightJSTheme.nordDark();
        } else if ("Dracula".equals(rootTheme.getName())) {
            return HighlightJSTheme.dracula();
        } else {
            return rootTheme.isDarkMode() ? HighlightJSTheme.githubDark() : HighlightJSTheme.githubLight();
        }
    }
}
