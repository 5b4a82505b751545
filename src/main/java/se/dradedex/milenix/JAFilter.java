package se.dradedex.milenix;

import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * An image filter that skins and scripts add to the engine. It is called while scaled images and
 * thumbnails are rendered; the variables hold the current file's variables and the stage.
 */
public interface JAFilter {

    /**
     * Returns the filtered image, either a new one or the given one.
     */
    BufferedImage filter(BufferedImage image, Map vars);
}
