/*
 * Runs defaults (macOS), reg (Windows) or gsettings (others) and searches the output for dark
 * settings; a failed command or non-zero exit yields empty text, read as light.
 */
package com.jthemedetecor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Small working replacement for the OS theme detector library: tells whether the desktop uses a
 * dark theme (macOS AppleInterfaceStyle, Windows AppsUseLightTheme, GNOME color-scheme/gtk-theme).
 */
public class OsThemeDetector {
    private static final OsThemeDetector DETECTOR = new OsThemeDetector();

    public static OsThemeDetector getDetector() {
        return DETECTOR;
    }

    public boolean isDark() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac"))
            return read("defaults", "read", "-g", "AppleInterfaceStyle").toLowerCase(Locale.ROOT).contains("dark");
        if (os.contains("win"))
            return read("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme").contains("0x0");
        String scheme = read("gsettings", "get", "org.gnome.desktop.interface", "color-scheme");
        if (scheme.contains("dark"))
            return true;
        return read("gsettings", "get", "org.gnome.desktop.interface", "gtk-theme").toLowerCase(Locale.ROOT).contains("dark");
    }

    private static String read(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) out.append(line).append('\n');
            }
            return process.waitFor() == 0 ? out.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
