package com.ixvara.mementofx.utils;

import javafx.scene.paint.Color;

public class ColorUtils {

    /**
     * The colour is packed as 0xRRGGBB in the low 24 bits, and the top byte is ignored; 0xFF336699
     * gives red 0x33 = 51.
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
        // Alpha is always 0xFF and opacity is dropped. Channels are truncated, so 0.5 * 255 =
        // 127.5 becomes 127.
        return 0xff000000 | ((int)(color.getRed() * 255.0) << 16) |  ((int)(color.getGreen() * 255.0) << 8) | (int)(color.getBlue() * 255.0);
    }
}
