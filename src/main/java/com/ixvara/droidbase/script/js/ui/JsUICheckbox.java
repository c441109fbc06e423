/*
 * Holds a script-built check box's label, initial state and change function. Until setBridge
 * attaches the shown control, getChecked and setChecked use the local field. Once attached, reads
 * come from the bridge and writes go to both.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Function;

/**
 * A check box; the change action gets the new state. Once shown, the state is the live control's.
 */
public class JsUICheckbox extends JsUIView {
    public interface ICheckboxBridge {
        boolean isChecked();
        void setChecked(boolean checked);
    }

    private final String text;
    private boolean checked;
    private final Function changeAction;
    private ICheckboxBridge bridge;

    public JsUICheckbox(String text, boolean checked, Function changeAction) {
        this.text = text;
        this.checked = checked;
        this.changeAction = changeAction;
    }

    public String getText() {
        return text;
    }

    public boolean getChecked() {
        // Changes the user makes in the live control reach only the bridge, so the local field can
        // lag behind it.
        return bridge != null ? bridge.isChecked() : checked;
    }

    public void setChecked(boolean checked) {
        // The field is updated before the bridge, so the value also survives when no bridge is
        // attached.
        this.checked = checked;
        if (bridge != null) bridge.setChecked(checked);
    }

    public Function getChangeAction() {
        return changeAction;
    }

    public void setBridge(ICheckboxBridge bridge) {
        this.bridge = bridge;
    }
}
