package com.ixvara.droidbase.script.js.ui;

/**
 * A view of a script-built UI. Sizes and tag are optional; setters return the view so scripts can
 * chain them.
 */
public abstract class JsUIView {
    private Number width;
    private Number height;
    private String tag;

    public Number getWidth() {
        return width;
    }

    public JsUIView setWidth(Number width) {
        this.width = width;
        return this;
    }

    public Number getHeight() {
        return height;
    }

    public JsUIView setHeight(Number height) {
        this.height = height;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public JsUIView setTag(String tag) {
        this.tag = tag;
        return this;
    }
}
