package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;

/**
 * Lets a script read and change the selection of a rendered drop-down list; changes reach the
 * control on the FX thread.
 */
public class UIChoiceBoxBridge implements JsUIChoiceBox.IChoiceBoxBridge {
    private final ComboBox<String> comboBox;

    public UIChoiceBoxBridge(ComboBox<String> comboBox) {
        this.comboBox = comboBox;
    }

    @Override
    public int getSelected() {
        return comboBox.getSelectionModel().getSelectedIndex();
    }

    @Override
    public void setSelected(int index) {
        Platform.runLater(() -> comboBox.getSelectionModel().select(index));
    }
}
