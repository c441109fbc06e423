package com.nostra13.universalimageloader.core;

import javafx.scene.image.Image;

/**
 * Small working replacement for the image loader library's display options (JavaFX port):
 * placeholder images and whether results are kept in the memory cache. This replacement keeps no
 * disk cache; cacheOnDisk is accepted and has no effect.
 */
public class DisplayImageOptions {
    final Image imageForEmptyUri;
    final Image imageOnFail;
    final Image imageOnLoading;
    final boolean cacheInMemory;

    private DisplayImageOptions(Builder builder) {
        imageForEmptyUri = builder.imageForEmptyUri;
        imageOnFail = builder.imageOnFail;
        imageOnLoading = builder.imageOnLoading;
        cacheInMemory = builder.cacheInMemory;
    }

    public static DisplayImageOptions createSimple() {
        return new Builder().build();
    }

    public static class Builder {
        private Image imageForEmptyUri;
        private Image imageOnFail;
        private Image imageOnLoading;
        private boolean cacheInMemory;

        public Builder showImageForEmptyUri(Image image) {
            imageForEmptyUri = image;
            return this;
        }

        public Builder showImageOnFail(Image image) {
            imageOnFail = image;
            return this;
        }

        public Builder showImageOnLoading(Image image) {
            imageOnLoading = image;
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
