package se.dradedex.milenix;

import java.awt.Dimension;
import java.util.Map;

/**
 * Implemented by filters that change the size of the image they filter, so that the engine can
 * predict the size of the images it writes.
 */
public interface ModifiesSize {

    /**
     * Returns the size an image of the given size has after filtering.
     */
    Dimension getModifiedSize(Dimension size, Map vars);
}
