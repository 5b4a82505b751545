import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;
import se.dradedex.milenix.ModifiesSize;

/**
 * Crops an image to the square in its middle.
 */
public class FixedShapeFilter implements JAFilter, ModifiesSize {

    /**
     * Returns the size of the square: the shorter side of the given size.
     */
    public Dimension getModifiedSize(Dimension size, Map vars) {
        int side = Math.min(size.width, size.height);
        return new Dimension(side, side);
    }

    /**
     * Returns the square in the middle of the image.
     */
    public BufferedImage filter(BufferedImage image, Map vars) {
        int side = Math.min(image.getWidth(), image.getHeight());
        return image.getSubimage((image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
    }
}
