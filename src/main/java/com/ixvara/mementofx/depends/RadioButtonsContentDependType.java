package com.ixvara.mementofx.depends;

import javafx.scene.Node;
import javafx.scene.control.RadioButton;

/**
 * Shows only the radio buttons of the items the master values switch on.
 */
public class RadioButtonsContentDependType extends CheckBoxesContentDependType {
    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.RadioButtonsContentDependType";
    }

    @Override
    protected void unselect(Node button) {
        ((RadioButton) button).setSelected(false);
    }
}
