/*
 * Provides typed getters and setters over a shared Properties object of user settings. Getters
 * fall back to defaults when a key is missing or cannot be parsed. Setters write the property and
 * then call save, which rewrites config.properties in the application directory with every
 * property. Theme settings use three keys: ui_theme holds the enum name, ui_theme_font the font
 * family, and ui_theme_font_size the size.
 */
package com.ixvara.mementofx.utils;

import com.jthemedetecor.OsThemeDetector;
import com.ixvara.mementofx.ui.theme.MementoTheme;
import com.ixvara.mementofx.ui.theme.MementoThemeSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;

public class UserConfigHelper {

    public static final String CONFIG_ENTRY_SAVE_CHECK_UNIQUE = "entry_save_check_unique";
    public static final String CONFIG_LOG_LEVEL = "log_level";
    public static final String CONFIG_DISABLE_AUTO_UPDATE = "disable_auto_update";
    private static final Logger log = Logger.getLogger(UserConfigHelper.class.getName());
    Properties userConfig;

    public UserConfigHelper(Properties userConfig) {
        this.userConfig = userConfig;
    }

    /**
     * if version channel is beta
     */
    public boolean isBetaChannel() {
        // BooleanUtils.toBoolean accepts "true", "yes" and "on" in any case.
        return BooleanUtils.toBoolean(userConfig.getProperty("update_beta_channel", "false"));
    }

    public void setBetaChannel(boolean value) {
        userConfig.setProperty("update_beta_channel", BooleanUtils.toStringTrueFalse(value));
        save();
    }

    public boolean isSaveEntryCheckUnique() {
        // Defaults to true when the key is absent. Unlike the other flags, only the exact
        // lowercase "true" counts as true.
        return "true".equals(userConfig.getProperty(CONFIG_ENTRY_SAVE_CHECK_UNIQUE, "true"));
    }

    public boolean isDisableAutoUpdate() {
        return BooleanUtils.toBoolean(userConfig.getProperty(CONFIG_DISABLE_AUTO_UPDATE, "false"));
    }

    public MementoThemeSettings getTheme() {
        MementoTheme theme = MementoTheme.BOOTSTRAP;
        try {
            // An unknown or misspelled theme name throws IllegalArgumentException, which leaves
            // the BOOTSTRAP default in place.
            theme = MementoTheme.valueOf(userConfig.getProperty("ui_theme", MementoTheme.BOOTSTRAP.name()));
        } catch (IllegalArgumentException ignore) {
        }

        // The font size falls back to 14 when the key is missing or not an integer.
        return new MementoThemeSettings(theme,
                userConfig.getProperty("ui_theme_font", "Default"),
                NumberUtils.toInt(userConfig.getProperty("ui_theme_font_size"), 14));
    }

    public boolean isHaveThemeSettings() {
        return userConfig.containsKey("ui_theme");
    }

    /**
     * Follows the OS dark setting. Any failure in detection falls back to the light theme.
     */
    public MementoThemeSettings obtainDefaultTheme() {
        try {
            OsThemeDetector detector = OsThemeDetector.getDetector();
            if (detector.isDark()) {
                return new MementoThemeSettings(MementoTheme.CUPERTINO_DARK, "Default", 14);
            }
        } catch (Exception ignore) {
        }
        return new MementoThemeSettings(MementoTheme.CUPERTINO_LIGHT, "Default", 14);
    }

    public void setTheme(MementoThemeSettings theme) {
        userConfig.setProperty("ui_theme", theme.getTheme().name());
        userConfig.setProperty("ui_theme_font", theme.getFontFamily());
        userConfig.setProperty("ui_theme_font_size", String.valueOf(theme.getFontSize()));
        save();
    }

    public void save() {
        File configFile = new File(SystemUtils.getAppDir(), "config.properties");
        // The whole file is overwritten with every property. A write failure is logged and not
        // rethrown, so callers cannot tell the save failed.
        try (FileOutputStream os = new FileOutputStream(configFile)) {
            userConfig.store(os, null);
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't save user config to " + configFile.getPath(), e);
        }
    }
}
