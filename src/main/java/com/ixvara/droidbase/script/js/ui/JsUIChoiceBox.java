/*
 * Holds a script-built drop-down's texts, selected index and change function. Until setBridge
 * attaches the shown control, the index lives in the local field. Afterwards getSelected reads the
 * bridge and setSelected writes both.
 */
package com.ixvara.droidbase.script.js.ui;

import java.util.List;

import org.mozilla.javascript.Function;

/**
 * A drop-down list of texts; the change action gets the selected index. Once shown, the selection
 * is the live control's.
 */
public class JsUIChoiceBox extends JsUIView {
    public interface IChoiceBoxBridge {
        int getSelected();
        void setSelected(int index);
    }

    private final List<String> items;
    private int selected;
    private final Function changeAction;
    private IChoiceBoxBridge bridge;

    public JsUIChoiceBox(List<String> items, int selected, Function changeAction) {
        this.items = items;
        // The index is stored as given; nothing here checks it against the size of items.
        this.selected = selected;
        this.changeAction = changeAction;
    }

    public List<String> getItems() {
        return items;
    }

    public int getSelected() {
        // A selection the user makes in the live control is seen only through the bridge.
        return bridge != null ? bridge.getSelected() : selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
        if (bridge != null) bridge.setSelected(selected);
    }

    public Function getChangeAction() {
        return changeAction;
    }

    public void setBridge(IChoiceBoxBridge bridge) {
        this.bridge = bridge;
    }
}
