package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUITextEditor;

import javafx.application.Platform;
import javafx.scene.control.TextField;

/**
 * Lets a script read and change a rendered text editor; changes reach the control on the FX thread.
 */
public class UITextBridge implements JsUITextEditor.ITextBridge {
    private final TextField textField;

    public UITextBridge(TextField textField) {
        this.textField = textField;
    }

    @Override
    public String getText() {
        return textField.getText();
    }

    @Override
    public void setText(String text) {
        Platform.runLater(() -> textField.setText(text));
    }
}
