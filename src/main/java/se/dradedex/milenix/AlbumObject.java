package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A file or folder of an album as the explorer and scripts see it: its name, comment, metadata,
 * inclusion, ordering and representing icon.
 */
public interface AlbumObject extends Transferable {
    DataFlavor albumObjectFlavor = new DataFlavor(AlbumObject.class, "Album object");

    AlbumObject getParent();

    File getFile();

    Image loadImage() throws IOException;

    void rotateLeft() throws IOException;

    void rotateRight() throws IOException;

    void delete() throws IOException, PermissionException;

    AlbumObject createFolder(String suggestedName) throws IOException;

    /**
     * Adds the files to this folder; files outside it are added as links.
     */
    void add(List<File> files) throws IOException;

    /**
     * Returns true if this folder has a file or child of that name.
     */
    boolean containsName(String name);

    /**
     * Moves this object into another folder.
     */
    void moveTo(AlbumObject destFolder) throws IOException;

    AlbumObjectFactory getFactory();

    String getName();

    boolean setName(String newName);

    String getComment();

    void setComment(String newComment) throws IOException;

    AlbumObjectMetadata getMetadata();

    void setMetadata(AlbumObjectMetadata metadata) throws IOException;

    AlbumObjectProperties getProperties();

    /**
     * Returns the rating 0 to 5 stored in the properties.
     */
    int getRating();

    /**
     * Returns the flag stored in the image's XMP data.
     */
    Flag getFlag();

    /**
     * Returns the XMP data of a JPEG image, or null.
     */
    XmpManager getXmpManager();

    boolean isDisplayableImage();

    boolean isLink();

    boolean isFolder();

    boolean isIncluded();

    void setIncluded(boolean included);

    List<AlbumObject> getChildren();

    void setChildren(List<AlbumObject> children) throws IOException;

    String getOrdering();

    void setOrdering(String ordering) throws IOException;

    String getFolderOrdering();

    void setFolderOrdering(String folderOrdering) throws IOException;

    boolean isFoldersFirst();

    void setFoldersFirst(boolean foldersFirst) throws IOException;

    boolean isReverseOrdering();

    void setReverseOrdering(boolean reverseOrdering) throws IOException;

    boolean isReverseFolderOrdering();

    void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException;

    void invalidate();

    ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException;

    /**
     * As getRepresentingIcon(bounds, enlarge); the folder overlay is drawn only when decorate is set.
     */
    ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge, boolean decorate) throws IOException;

    /**
     * Returns the object whose image represents this one, or null.
     */
    AlbumObject getRepresentingAlbumObject();

    /**
     * As getRepresentingAlbumObject(); a folder without one may use its first image.
     */
    AlbumObject getRepresentingAlbumObject(boolean useFirstImage);

    /**
     * Shows this image as the given one from now on; notify tells the listeners.
     */
    void setRepresentingIcon(BufferedImage image, boolean notify) throws IOException;

    File getRepresentingIconFile();

    void setRepresentingIconFile(File f);

    String getThumbnailPath();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
