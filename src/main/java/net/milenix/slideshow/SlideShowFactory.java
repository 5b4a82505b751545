package net.milenix.slideshow;

import java.util.List;

import se.dradedex.milenix.AlbumObject;

/**
 * Makes the slide shows the program offers.
 */
public class SlideShowFactory {

    private static final String BASIC = "basic";

    /**
     * Returns the keys of the slide shows that can be made.
     */
    public static String[] getSlideShowKeys() {
        return new String[] { BASIC };
    }

    /**
     * Makes the slide show of the given key over a list of album objects, starting at one of them.
     * @return the slide show, or null for an unknown key
     */
    public static SlideShow createSlideShow(String key, List albumObjects, AlbumObject start) {
        if (BASIC.equals(key)) {
            return new BasicSlideShow(albumObjects, start);
        }
        return null;
    }
}
