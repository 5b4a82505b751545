package se.dradedex.milenix;

import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.util.Date;

import se.dradedex.util.IO;

/**
 * A file of an album, known by its path below the album folder, such as "slides/a.jpg". Local
 * files and the entries of a server's manifest are compared as such.
 */
public class RemoteFileImpl extends RemoteFile {
    private String fullPath;

    /**
     * Creates the entry of a local file.
     * @param f the file
     * @param root the album folder the path is taken from
     */
    public RemoteFileImpl(File f, File root) {
        this(IO.relativePath(f, root), f.length(), f.lastModified());
    }

    /**
     * Creates an entry.
     * @param pathFromRoot the path below the album folder, with '/' separators
     * @param size the size in bytes
     * @param timeMillis the time of the last change
     */
    public RemoteFileImpl(String pathFromRoot, long size, long timeMillis) {
        this.fullPath = pathFromRoot;
        this.name = pathFromRoot.substring(pathFromRoot.lastIndexOf('/') + 1);
        this.size = size;
        this.modificationDate = new Date(timeMillis);
        this.creationDate = modificationDate;
    }

    /**
     * Returns the path below the album folder.
     */
    public String getFullPath() {
        return fullPath;
    }
}
