package net.milenix.slideshow;

/**
 * A slide show of album objects, made by {@link SlideShowFactory}.
 */
public interface SlideShow {

    /**
     * Shows the slide show.
     */
    void start();
}
