/*
 * Wraps one ImageView so scripts can swap its picture. The static helper can be called directly on
 * the FX thread, while the instance method defers to it through Platform.runLater.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIImage;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Lets a script change a rendered image; the image loads in the background.
 */
public class UIImageBridge implements JsUIImage.IImageBridge {
    private final ImageView imageView;

    public UIImageBridge(ImageView imageView) {
        this.imageView = imageView;
    }

    public static void setImage(ImageView imageView, String url) {
        // Null or empty clears the image. The second Image argument requests background loading,
        // so the view fills in once loading finishes.
        imageView.setImage(url != null && !url.isEmpty() ? new Image(url, true) : null);
    }

    @Override
    public void setImage(String url) {
        Platform.runLater(() -> setImage(imageView, url));
    }
}
