package com.ixvara.droidbase.script.js.ui;

/**
 * An editable text. Once shown, getText and setText work on the live control.
 */
public class JsUITextEditor extends JsUIView {
    public interface ITextBridge {
        String getText();
        void setText(String text);
    }

    private String text;
    private ITextBridge bridge;

    public JsUITextEditor(String text) {
        this.text = text;
    }

    public String getText() {
        return bridge != null ? bridge.getText() : text;
    }

    public void setText(String text) {
        this.text = text;
        if (bridge != null) bridge.setText(text);
    }

    public void setBridge(ITextBridge bridge) {
        this.bridge = bridge;
    }
}
