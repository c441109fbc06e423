package com.nostra13.universalimageloader.core;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Small working replacement for the image loader library (JavaFX port): loads the image at a URI
 * in the background, scaled to fit the requested size, shows it in the view and keeps it in a
 * memory cache (least recently used first out). A view reused for another URI before the load
 * ends keeps only the image of its latest request.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private static final int MEMORY_CACHE_SIZE = 300;
    private static final String VIEW_URI_KEY = "universalimageloader.uri";

    private final Map<String, Image> memoryCache = Collections.synchronizedMap(new LinkedHashMap<String, Image>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Image> eldest) {
            return size() > MEMORY_CACHE_SIZE;
        }
    });

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void displayImage(String uri, ImageAware imageAware, ImageSize targetSize, DisplayImageOptions options) {
        displayImage(uri, imageAware.getWrappedView(), targetSize, options);
    }

    public void displayImage(String uri, ImageView view, ImageSize targetSize, DisplayImageOptions options) {
        if (options == null) options = DisplayImageOptions.createSimple();
        view.getProperties().put(VIEW_URI_KEY, uri);
        if (uri == null || uri.isEmpty()) {
            view.setImage(options.imageForEmptyUri);
            return;
        }
        String key = targetSize == null ? uri : uri + "_" + targetSize.getWidth() + "x" + targetSize.getHeight();
        Image cached = memoryCache.get(key);
        if (cached != null) {
            view.setImage(cached);
            return;
        }
        view.setImage(options.imageOnLoading);
        Image image = targetSize == null ? new Image(uri, true)
                : new Image(uri, targetSize.getWidth(), targetSize.getHeight(), true, true, true);
        DisplayImageOptions opts = options;
        Runnable done = () -> {
            if (image.isError()) {
                if (uri.equals(view.getProperties().get(VIEW_URI_KEY))) view.setImage(opts.imageOnFail);
                return;
            }
            if (opts.cacheInMemory) memoryCache.put(key, image);
            if (uri.equals(view.getProperties().get(VIEW_URI_KEY))) view.setImage(image);
        };
        if (image.getProgress() >= 1 || image.isError()) {
            done.run();
        } else {
            image.progressProperty().addListener((obs, oldValue, progress) -> {
                if (progress.doubleValue() >= 1) done.run();
            });
            image.errorProperty().addListener((obs, oldValue, error) -> {
                if (error) done.run();
            });
        }
    }
}
