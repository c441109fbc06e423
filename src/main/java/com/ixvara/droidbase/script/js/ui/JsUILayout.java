/*
 * A container view that keeps script-built children in insertion order. The orientation number
 * picks a row for 0 and a column for any other value. add returns the layout, so children can be
 * chained.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Children in a row (orientation 0) or a column (any other value).
 */
public class JsUILayout extends JsUIView {
    private final int orientation;
    private final List<JsUIView> children = new ArrayList<>();

    public JsUILayout(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public List<JsUIView> getChildren() {
        return children;
    }

    public JsUILayout add(JsUIView view) {
        children.add(view);
        return this;
    }
}
