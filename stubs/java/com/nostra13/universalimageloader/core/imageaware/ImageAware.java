package com.nostra13.universalimageloader.core.imageaware;

import javafx.scene.image.ImageView;

/**
 * Small working replacement for the image loader library's view wrapper (JavaFX port).
 */
public class ImageAware {
    private final ImageView imageView;

    public ImageAware(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getWrappedView() {
        return imageView;
    }
}
