/*
 * Converts colors between packed int form, JavaFX Color and hex text, judges whether a color is
 * dark, and parses gradient strings.
 */
package com.ixvara.mementofx.utils;

import javafx.scene.paint.Color;

import org.apache.commons.lang3.tuple.Triple;

public class ColorUtils {

    /**
     * For 0xFF336699 the three getters give 51, 102 and 153; the top byte is ignored.
     */
    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return (color) & 0xFF;
    }

    public static Color colorFromInt(int color){
        return Color.color(red(color)/255.0f, green(color)/255.0f, blue(color)/255.0f);
    }

    public static int colorToInt(Color color){
        // Alpha is always set to 0xff, and components are truncated, so 0.5 becomes 127, while
        // getHexString rounds it to 128.
        return 0xff000000 | ((int)(color.getRed() * 255.0) << 16) |  ((int)(color.getGreen() * 255.0) << 8) | (int)(color.getBlue() * 255.0);
    }

    /**
     * "RRGGBB", without "#".
     */
    public static String getHexString(Color color) {
        return String.format("%02X%02X%02X", Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255));
    }

    public static boolean isColorDark(Color color) {
        // Weights green most and blue least: pure green scores 0.7152 and is not dark, while pure
        // red scores 0.2126 and is dark.
        return 0.2126 * color.getRed() + 0.7152 * color.getGreen() + 0.0722 * color.getBlue() < 0.5;
    }

    /**
     * "direction,#start,#end" as (start, end, direction); null when it can't be read.
     */
    public static Triple<Color, Color, Integer> parseGradient(String gradient) {
        try {
            String[] parts = gradient.split(",");
            // "90,#ff0000,#0000ff" gives (red, blue, 90); a missing part, a bad color or a bad
            // number all end in the catch.
            return Triple.of(Color.web(parts[1].trim()), Color.web(parts[2].trim()), Integer.parseInt(parts[0].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
