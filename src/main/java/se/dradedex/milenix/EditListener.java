package se.dradedex.milenix;

/**
 * Listens to the object an {@link EditPanel} edits.
 */
public interface EditListener {

    /**
     * Called when the edited object changes, with null when the edit panel is left.
     */
    void setAlbumObject(AlbumObject ao);
}
