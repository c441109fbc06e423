/*
 * Holds the shared thumbnail display options for the image loader and shrinks image files to a
 * maximum side length. initDisplayOptions replaces the static options with ones whose placeholder
 * suits a light or dark theme, so callers should read the field after it runs. resizeIfNeeded
 * returns an image that already fits unchanged and otherwise writes a proportionally scaled copy
 * to a temporary file.
 */
package com.ixvara.mementofx.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javafx.scene.image.Image;

public class ImageUtils {
    /**
     * Options for list thumbnails; the placeholder follows the theme (see initDisplayOptions).
     */
    public static DisplayImageOptions thumbDisplayOptions = createThumbDisplayOptions(false);

    public static void initDisplayOptions(boolean dark) {
        thumbDisplayOptions = createThumbDisplayOptions(dark);
    }

    private static DisplayImageOptions createThumbDisplayOptions(boolean dark) {
        Image empty = new Image(dark ? "/images/controls/empty-image-dark.png" : "/images/controls/empty-image.png");
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(empty)
                .showImageOnFail(empty)
                .cacheInMemory(true)
                .build();
    }

    /**
     * The image file itself when it fits in size x size, else a scaled-down copy (a temporary file
     * in the given format) that fits.
     */
    public static File resizeIfNeeded(File file, int size, String format) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null)
            throw new IOException("Not an image: " + file.getName());
        if (image.getWidth() <= size && image.getHeight() <= size)
            return file;

        // The longer side sets the scale: 4000x3000 with size 1000 gives 0.25, so the copy is
        // 1000x750.
        double scale = (double) size / Math.max(image.getWidth(), image.getHeight());
        // Taking the max with 1 keeps a very thin image from rounding down to zero pixels.
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        boolean jpeg = "jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format);
        // JPEG has no alpha channel, so an RGB buffer is used for it, and other formats keep
        // transparency.
        BufferedImage resized = new BufferedImage(width, height, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();

        File result = File.createTempFile("resized", "." + format);
        // The temporary file is removed when the JVM exits.
        result.deleteOnExit();
        ImageIO.write(resized, format, result);
        return result;
    }
}
