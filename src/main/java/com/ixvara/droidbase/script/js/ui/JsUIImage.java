package com.ixvara.droidbase.script.js.ui;

/**
 * An image given by URL. Once shown, setImage changes the live image.
 */
public class JsUIImage extends JsUIView {
    public interface IImageBridge {
        void setImage(String url);
    }

    private String image;
    private IImageBridge bridge;

    public JsUIImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
        if (bridge != null) bridge.setImage(image);
    }

    public void setBridge(IImageBridge bridge) {
        this.bridge = bridge;
    }
}
