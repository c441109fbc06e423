/*
 * A fixed text view with an optional font whose family, size, style and color may each be null.
 * setFont returns the text view typed as JsUIText, so scripts can chain it directly after creating
 * the text.
 */
package com.ixvara.droidbase.script.js.ui;

/**
 * A read-only text, optionally with its own font.
 */
public class JsUIText extends JsUIView {
    private final String text;
    private JsUITextFont font;

    public JsUIText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public JsUITextFont getFont() {
        return font;
    }

    public JsUIText setFont(JsUITextFont font) {
        this.font = font;
        return this;
    }

    /**
     * Any part may be missing; the color is an ARGB number.
     */
    public static class JsUITextFont {
        private String family;
        /**
         * A Number rather than a primitive, so a missing size stays null instead of becoming zero.
         */
        private Number size;
        private String style;
        /**
         * Stored as given, e.g. 0xFFFF0000 for opaque red; null means no color was set.
         */
        private Number color;

        public JsUITextFont(String family, Number size, String style, Number color) {
            this.family = family;
            this.size = size;
            this.style = style;
            this.color = color;
        }

        public String getFamily() {
            return family;
        }

        public Number getSize() {
            return size;
        }

        public String getStyle() {
            return style;
        }

        public Number getColor() {
            return color;
        }
    }
}
