package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Function;

/**
 * A button with a text and/or an icon id; the click action is a script function.
 */
public class JsUIButton extends JsUIView {
    private final String text;
    private String icon;
    private final Function clickAction;

    public JsUIButton(String text, Function clickAction) {
        this.text = text;
        this.clickAction = clickAction;
    }

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

    public JsUIButton setIcon(String icon) {
        this.icon = icon;
        return this;
    }

    public Function getClickAction() {
        return clickAction;
    }
}
