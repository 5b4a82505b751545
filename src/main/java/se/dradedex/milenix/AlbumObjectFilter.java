package se.dradedex.milenix;

/**
 * Decides which album objects are shown.
 */
public interface AlbumObjectFilter {

    /**
     * Returns true if the object is to be shown.
     */
    boolean accept(AlbumObject ao);
}
