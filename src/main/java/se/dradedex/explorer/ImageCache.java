package se.dradedex.explorer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.scaling.ImageScaler;

/**
 * Keeps the most recently used images of album objects, turned by their orientation and scaled
 * down to fit a maximum size. Images are held through soft references, so memory shortage may
 * drop them before they are pushed out.
 */
public class ImageCache {

    private final int capacity;
    private final Dimension maxSize;
    /**
     * In access order, so the eldest entry is the least recently used one. The key holds the
     * file's modification time, so a changed file is loaded again.
     */
    private final Map<String, SoftReference<BufferedImage>> images;

    /**
     * @param capacity the number of images kept
     * @param maxSize the size images are scaled down to fit
     */
    public ImageCache(int capacity, Dimension maxSize) {
        this.capacity = capacity;
        this.maxSize = maxSize;
        images = new LinkedHashMap<String, SoftReference<BufferedImage>>(capacity + 1, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, SoftReference<BufferedImage>> eldest) {
                return size() > ImageCache.this.capacity;
            }
        };
    }

    /**
     * Returns the image of an album object as an RGB BufferedImage, loading it if it is not cached.
     */
    public Image getImage(AlbumObject ao) throws IOException {
        String key = keyOf(ao);
        synchronized (images) {
            SoftReference<BufferedImage> ref = images.get(key);
            BufferedImage bi = ref != null ? ref.get() : null;
            if (bi != null) {
                return bi;
            }
        }
        BufferedImage bi = load(ao);
        synchronized (images) {
            images.put(key, new SoftReference<BufferedImage>(bi));
        }
        return bi;
    }

    /**
     * Loads the image of an album object into the cache in a background thread.
     * @param ao the object to load; null does nothing
     */
    public void preload(final AlbumObject ao) {
        if (ao == null || !ao.isDisplayableImage()) {
            return;
        }
        Thread t = new Thread("ImageCache preload") {
            public void run() {
                try {
                    getImage(ao);
                } catch (IOException ex) {
                    // Reported when the image is asked for
                }
            }
        };
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Drops every cached image.
     */
    public void dispose() {
        synchronized (images) {
            images.clear();
        }
    }

    /**
     * Returns the image scaled to w x h as an RGB BufferedImage.
     */
    public static Image scale(Image image, int w, int h) {
        return ImageScaler.getScaler(AlbumBean.SCALE_MEDIUM).scale(image, w, h);
    }

    private static String keyOf(AlbumObject ao) {
        File f = ao.getFile();
        return f.getAbsolutePath() + '\n' + f.lastModified();
    }

    private BufferedImage load(AlbumObject ao) throws IOException {
        Image im = ao.loadImage();
        if (im == null) {
            throw new IOException("Cannot load " + ao.getFile());
        }
        int w = im.getWidth(null);
        int h = im.getHeight(null);
        double factor = Math.min(1, Math.min((double)maxSize.width / w, (double)maxSize.height / h));
        return (BufferedImage)scale(im, (int)(w * factor), (int)(h * factor));
    }
}
