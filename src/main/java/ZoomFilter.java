import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.ModifiesSize;

/**
 * Zooms into the middle of an image: a zoom of 30 percent keeps the central 100/130 of each side.
 */
public class ZoomFilter implements JAFilter, ModifiesSize {
    private int zoomPercent;

    /**
     * Sets how far to zoom in, in percent (0 leaves the image as it is).
     */
    public void setZoomPercent(int zoomPercent) {
        this.zoomPercent = Math.max(0, zoomPercent);
    }

    /**
     * Returns the size of the cropped middle.
     */
    public Dimension getModifiedSize(Dimension size, Map vars) {
        return new Dimension(Math.max(1, size.width * 100 / (100 + zoomPercent)),
                Math.max(1, size.height * 100 / (100 + zoomPercent)));
    }

    /**
     * Returns the middle of the image.
     */
    public BufferedImage filter(BufferedImage image, Map vars) {
        Dimension d = getModifiedSize(new Dimension(image.getWidth(), image.getHeight()), vars);
        return image.getSubimage((image.getWidth() - d.width) / 2, (image.getHeight() - d.height) / 2, d.width, d.height);
    }
}
