/*
 * A container view whose children, kept in insertion order, are shown one page at a time; add
 * chains.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Children shown one page at a time.
 */
public class JsUIPages extends JsUIView {
    private final List<JsUIView> children = new ArrayList<>();

    public List<JsUIView> getChildren() {
        return children;
    }

    public JsUIPages add(JsUIView view) {
        children.add(view);
        return this;
    }
}
