package com.ixvara.mementofx.resources;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Entry thumbnails for the entries lists, loaded in the background and kept in memory.
 */
public enum LibraryThumbLoader {
    GET;

    private static final int THUMB_SIZE = 96;

    private final Cache<String, Image> cache = CacheBuilder.newBuilder().maximumSize(1000).build();

    /**
     * Shows the thumbnail of the URI in the view; a null URI clears the view.
     */
    public void load(ImageView view, String libUUID, String thumbURI) {
        if (thumbURI == null) {
            view.setImage(null);
            return;
        }
        try {
            view.setImage(cache.get(libUUID + " " + thumbURI, () -> new Image(thumbURI, THUMB_SIZE, THUMB_SIZE, true, true, true)));
        } catch (ExecutionException | UncheckedExecutionException e) {
            view.setImage(null);
        }
    }

    public void stop() {
        cache.invalidateAll();
    }
}
