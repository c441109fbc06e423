package com.ixvara.mementofx.ui.theme;

import java.io.Serializable;

import javafx.scene.control.Labeled;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * A text font as stored in widget and script options (Gson): family, size, style and an ARGB color.
 */
public class FontOptions implements Serializable {
    public String familyDesktop;
    public int size = 14;
    public boolean bold;
    public boolean italic;
    public int color = 0xff000000;

    /**
     * Style names like "Regular", "Bold", "Italic" or "Bold Italic".
     */
    public void setFontStyle(String style) {
        bold = style.contains("Bold");
        italic = style.contains("Italic");
    }

    public void apply(Labeled label) {
        String family = familyDesktop != null ? familyDesktop : label.getFont().getFamily();
        label.setFont(Font.font(family, bold ? FontWeight.BOLD : FontWeight.NORMAL, italic ? FontPosture.ITALIC : FontPosture.REGULAR, size));
        label.setTextFill(Color.rgb((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, ((color >>> 24) & 0xff) / 255.0));
    }
}
