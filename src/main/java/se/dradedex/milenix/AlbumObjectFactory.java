package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;

/**
 * Creates the album objects of an engine's image folders.
 */
public class AlbumObjectFactory {
    public AlbumBean engine;
    public FileFilter filter;

    /**
     * Creates a factory whose objects list the files the engine puts in albums.
     */
    public AlbumObjectFactory(AlbumBean engine) {
        this.engine = engine;
        filter = new AlbumFileFilter(engine, engine.getInterpretedOutputDirectory(), engine.getIgnorePattern());
    }

    /**
     * Returns the filter that decides which files are album objects.
     */
    public FileFilter getFilter() {
        return filter;
    }

    /**
     * Creates an album object without a parent.
     */
    public AlbumObject createInstance(File f) {
        return createInstance(f, null);
    }

    /**
     * Creates an album object in the given parent folder.
     */
    public AlbumObject createInstance(File f, AlbumObject parent) {
        return new AlbumObjectImpl(f, parent, this);
    }
}
