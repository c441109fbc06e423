package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUICheckbox;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;

/**
 * Lets a script read and change a rendered check box; changes reach the control on the FX thread.
 */
public class UICheckboxBridge implements JsUICheckbox.ICheckboxBridge {
    private final CheckBox checkBox;

    public UICheckboxBridge(CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public boolean isChecked() {
        return checkBox.isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        Platform.runLater(() -> checkBox.setSelected(checked));
    }
}
