/*
 * Enum singleton that maps a library and image URL to a PNG file under the app directory, and
 * writes images there in the background. Saves go to a three-thread pool so callers never wait.
 * stop shuts the pool down.
 */
package com.ixvara.mementofx.cache;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.utils.SystemUtils;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

public enum ImageDiskCache {
    GET;

    private ExecutorService cacheImagesPool = Executors.newFixedThreadPool(3, new ThreadFactoryBuilder().setNameFormat("image-cache-save-thread-%d").build());
    
    public File getImageCacheFile(EntryField field, String url) {
        // The path is app dir/cache/images/<hash of library UUID>/<hash of URL>.png, so the same
        // URL in the same library always maps to the same file.
        return new File(SystemUtils.getAppDir().getPath() +
                File.separator + "cache" +
                File.separator + "images" +
                File.separator + String.valueOf(field.getTemplate().getLibUUID().hashCode()), String.valueOf(url.hashCode()) + ".png");
    }

    public void saveImageToDiskCache(File file, Image image) {
        //No wait about saving disk cache
        cacheImagesPool.submit(() -> {
            try {
                // Creates the per-library folder on first save.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                RenderedImage renderedImage = SwingFXUtils.fromFXImage(image, null);
                ImageIO.write(renderedImage, "png", file);
            } catch (IOException e) {
            }

        });
    }

    public void stop() {
        // Saves already queued still run, but any save submitted after this is rejected by the
        // executor.
        cacheImagesPool.shutdown();
    }
}
