package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;

import se.dradedex.tags.ElementException;

/**
 * Classes that implements this interface process the images
 * of a directory, e.g. resize, copy or move them.
 * This also can be used for other tasks.
 */
public interface ImageProcessor {
    
    /**
     * Processes the images of one directory.
     * 
     * @param bean
     *            The bean calling this method
     * @param counter
     *            Counters instance used to keep track of produced files etc
     * @param baseDir
     *            The directory of the album
     * @param dstDir
     *            The directory where the thumbnails, pics etc are written,
     *            can be a sub directory to baseDir
     * @param files
     *            The files in current directory
     * @throws IOException
     * @throws OperationAbortedException
     */
    public void processImages(
            AlbumBean bean,
            AlbumBean.Counter counter,
            File baseDir,
            File dstDir,
            File[] files)
    throws IOException, OperationAbortedException, ElementException;

}
