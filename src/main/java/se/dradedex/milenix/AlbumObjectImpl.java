/*
 * Represents one file, folder or link in an album tree and applies edits to it directly on disk.
 * Each object wraps a File, its parent folder and the factory that created it. Folders build their
 * children lazily from a FileCollection and write their order and exclusions back to
 * albumfiles.txt. A file's comment goes to its parent's comments.properties, while a folder's
 * title and description go to its own meta.properties. Metadata, properties, XMP data and a
 * rendered image are cached, and the cache is dropped after rotation or a rename so it is reread.
 * Changes are reported to registered property change listeners, and the object can be dragged
 * either as itself or as a one-file list.
 */
package se.dradedex.milenix;

import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectory;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.UnscaledFilterManagerFriend;

import org.netbeans.editor.WeakPropertyChangeSupport;

import photoorganizer.formats.StrippedJpeg;

import se.dradedex.explorer.MileNixObject;
import se.dradedex.io.LinkFile;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.StringCodec;

public class AlbumObjectImpl implements AlbumObject, Serializable {
	/**
	 * Sidecar files a folder keeps beside its images; deleteFolderSafely treats these three, plus
	 * the properties file of the list file, as removable.
	 */
	public final static String COMMENTS_FILE_NAME = "comments.properties";
	public final static String META_FILE_NAME = "meta.properties";
	public final static String ALBUMFILES_FILE_NAME = "albumfiles.txt";

	/**
	 * Shared by all instances; takes files whose modification time could not be restored right
	 * after a JPEG comment was rewritten.
	 */
	private static DateResetter dateResetter = new DateResetter();

	/**
	 * Default folder icon, and a fainter version that is drawn over a folder's representing image.
	 */
	private static ImageIcon folderImage = new ImageIcon(MileNixObject.class.getResource("images/folder_closed.png"));
	private static ImageIcon faintFolderImage = new ImageIcon(MileNixObject.class.getResource("images/folder_closed_faint.png"));
	
	AlbumObjectFactory factory;
    private AlbumObject parent;
    File file;
    String comment;
    /**
     * Null until getChildren builds it from disk; invalidate sets it back to null.
     */
    List<AlbumObject> children;
    /**
     * False marks an excluded file, which setChildren writes with a leading '-'.
     */
    boolean included = true;
    /**
     * Cached by getMetadata; setting it to null forces a reread on next use.
     */
    AlbumObjectMetadata meta;
    /**
     * Softly held, so getProperties rebuilds it if it has been collected.
     */
    SoftReference<AlbumObjectProperties> properties;
	
    /**
     * The folder thumbnail or .THM sidecar whose image stands in for this object; may be null.
     */
    private AlbumObject representingAlbumObject;
    private transient XmpManager xmp;
    /**
     * Set by setRepresentingIcon and checked first by getRepresentingIcon; may be collected at any
     * time.
     */
    private transient SoftReference<BufferedImage> renderedImage;
    
	private WeakPropertyChangeSupport changeSupport;
	
    /**
     * Only created for folders; it lists, sorts and orders the folder's files, and the ordering
     * getters and setters use it.
     */
    FileCollection fc;
    	    	
    /*
     * Folders are represented by their folder thumbnail, files by a .THM sidecar file if one exists
     */
    AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {
        this.file = file;
        this.parent = parent;
        this.factory = factory;
        if (isFolder()) {
        	File f = getFolderThumbnailFile();
        	if (f != null)
        		representingAlbumObject = factory.createInstance(f);
        	fc = new FileCollection(factory.engine, file);
        } else {
        	// The sidecar uses the base name with a .THM extension; the equals check keeps a .THM
        	// file from representing itself.
        	File thumbFile = new File(file.getParentFile(), IO.baseName(file.getName()) + ".THM");
        	if (!file.equals(thumbFile) && thumbFile.exists())
        		representingAlbumObject = factory.createInstance(thumbFile); 
        }
    }


    public AlbumObject getParent() {
    	return parent;
    }
    
    public File getFile() {
        return file;
    }
    
    /**
     * Returns null for files that are shown as an icon. The orientation adjustment is applied only
     * when the decoded pixels are wider than they are tall.
     */
    public Image loadImage() throws IOException {
    	if (!isDisplayableImage())
    		return null;
    	BufferedImage im = FileFilters.loadImage(file, factory.engine);
		// Fills the metadata cache; getMetadata turns any read failure into a RuntimeException.
		getMetadata();
		if (im.getWidth() > im.getHeight()) {
			return RotationSupport.adjustOrientation(im, file);
		} else {
			return im;
		}
    }
    
    public void rotateLeft() throws IOException {
    	// Rotates by changing the EXIF orientation flag instead of rewriting the image
    	int r = RotationSupport.getOrientation(getMetadata().imageInfo);
    	// Orientation 1 becomes 8 and 6 becomes 1; every other value leaves the file unchanged.
    	switch (r) {
    	case 1: //normal
    		RotationSupport.setOrientation(8, file);
    		break;
    	case 8: //270 degrees
    		break;
    	case 3: //180 degrees
    		break;
    	case 6: //90 degrees
    		RotationSupport.setOrientation(1, file);
    		break;
    	default: // hidden flipped exif versions
    		break;
    	}
    	// Dropping the cached metadata and the kept rendering makes the next access reread the new orientation.
    	meta = null;
    	renderedImage = null;
    }

    public void rotateRight() throws IOException {
    	// Rotates by changing the EXIF orientation flag instead of rewriting the image
    	int r = RotationSupport.getOrientation(getMetadata().imageInfo);
    	// Orientation 1 becomes 6 and 8 becomes 1; every other value leaves the file unchanged.
    	switch (r) {
    	case 1: //normal
    		RotationSupport.setOrientation(6, file);
    		break;
    	case 8: //270 degrees
    		RotationSupport.setOrientation(1, file);
    		break;
    	case 3: //180 degrees
    		break;
    	case 6: //90 degrees
    		break;
    	default: // hidden flipped exif versions
    		break;
    	}
    	meta = null;
    	renderedImage = null;
    }

    /**
     * Removes this object from the parent's cached list and rewrites the parent's list file
     * through setChildren. Does nothing for an object without a parent, and expects the parent to
     * be an AlbumObjectImpl.
     */
    private void deleteFromParent() throws IOException {
    	AlbumObjectImpl pao = (AlbumObjectImpl)parent;
    	if (pao != null) {
    		pao.children.remove(this);
    		pao.setChildren(pao.children);
    	}
    }
    
    /**
     * For a link, only the properties file and the list entry are removed and the target stays on
     * disk. A folder is removed only when it has no children and holds nothing but sidecar files;
     * otherwise a PermissionException is thrown before anything changes.
     */
    public void delete() throws IOException, PermissionException {
        if (!isLink()) {
            try {
                throw new Exception();
            } catch (Throwable t) {
                if (isFolder()) {
                	List<AlbumObject> children = getChildren();
                	if (children.size() > 0)
                		throw new PermissionException(MessageFormat.format(Msg.getString("edit.folderNotEmptyError"), getName()));
                    if (!deleteFolderSafely(file))
                		throw new PermissionException(MessageFormat.format(Msg.getString("edit.folderNotEmptyError"), getName()));
                } else {
                    file.delete();
                }
            }
        }
        // Reached for links and after a successful file or folder removal; the object's properties
        // file is deleted, and then its entry in the parent's list.
        File aop = AlbumObjectProperties.getPropertyFile(file);
        if (aop.exists())
        	aop.delete();
        deleteFromParent();
    }
    
    /**
     * Returns false and deletes nothing if the folder holds any name other than the three sidecar
     * files and the list's properties file. Otherwise it deletes those files and returns whether
     * the empty folder itself could be removed.
     */
    private boolean deleteFolderSafely(File folder) throws IOException {
		String[] names = folder.list();
		File listPropFile = AlbumObjectProperties.getPropertyFile(new File(folder, ALBUMFILES_FILE_NAME));
		if (names != null)
			for (String name : names) {
				if (!name.equals(COMMENTS_FILE_NAME) && !name.equals(META_FILE_NAME)
						&& !name.equals(ALBUMFILES_FILE_NAME) && !new File(folder, name).equals(listPropFile))
					return false;
			}
		File f = new File(folder, COMMENTS_FILE_NAME);
		f.delete();
		f = new File(folder, META_FILE_NAME);
		f.delete();
		f = new File(folder, ALBUMFILES_FILE_NAME);
		AlbumObjectProperties.getPropertyFile(f).delete();
		f.delete();
		return folder.delete();
    }
    
    public AlbumObject createFolder(String suggestedName) throws IOException {
        File folderFile = new File(file, suggestedName);
        // For example, if "New" is taken, "New1", "New2" and so on are tried until a free name is
        // found.
        if (folderFile.exists()) {
        	int i=1;
        	while (true) {
        		folderFile = new File(file, suggestedName + i);
        		if (!folderFile.exists())
        			break;
        		++i;
        	}
        }
        // The list is built before mkdir so that the new folder is not read from disk and then
        // added a second time below.
        getChildren();
        folderFile.mkdir();
        AlbumObject ao = factory.createInstance(folderFile, this);
        children.add(ao);
        return ao;	
    }
    
    /**
     * Adds the files to this folder's list; a file outside this folder is added as a link to it.
     */
    public void add(List<File> files) throws IOException {
        List<AlbumObject> list = getChildren();
        for (File f : files) {
            // A file from another folder becomes a LinkFile under this folder with the same name,
            // so setChildren records it with its path.
            if (!file.equals(f.getParentFile()))
                f = new LinkFile(file, f.getName(), f);
            AlbumObject ao = factory.createInstance(f, this);
            // Duplicates are skipped because equals compares the wrapped files.
            if (!list.contains(ao))
                list.add(ao);
        }
        setChildren(list);
    }

    /**
     * Returns true if this folder holds a file or a child of the given name.
     */
    public boolean containsName(String name) {
        // The disk is checked first; the list check also catches links, which exist only as
        // entries in the list file.
        if (new File(file, name).exists())
            return true;
        List<AlbumObject> list = getChildren();
        if (list != null)
            for (AlbumObject ao : list)
                if (ao.getName().equals(name))
                    return true;
        return false;
    }

    /**
     * Moves the file, or only the link, into destFolder together with its comment entry and
     * properties file, and rewrites the lists of both folders.
     */
    public void moveTo(AlbumObject destFolder) throws IOException {
        // A link moves as a new LinkFile in the destination with the same target. A real file is
        // renamed on disk.
        File dest = isLink() ? new LinkFile(destFolder.getFile(), file.getName(), file.getAbsoluteFile())
                : new File(destFolder.getFile(), file.getName());
        // Moving a real file into the folder it is already in does nothing. A link is still
        // registered again.
        if (dest.equals(file) && !isLink())
            return;
        // Fails if the destination name is taken or the rename fails; in that case nothing else
        // has been changed yet.
        if (!isLink() && (dest.exists() || !file.renameTo(dest)))
            throw new IOException(Msg.get("edit.objectAlreadyExists", dest.getName()));
        File propFile = AlbumObjectProperties.getPropertyFile(file);
        if (propFile.exists())
            propFile.renameTo(AlbumObjectProperties.getPropertyFile(dest));
        // The comment entry is removed from the old folder's comments.properties and written under
        // the same name in the destination's.
        if (parent != null) {
            File mapFile = new File(parent.getFile(), COMMENTS_FILE_NAME);
            Map map = mapFile.exists() ? IO.readMapFile(mapFile) : new HashMap();
            String c = (String)map.remove(file.getName());
            if (c != null) {
                IO.writeMapFile(map, mapFile);
                setComment(c, dest, destFolder, null);
            }
            List<AlbumObject> list = parent.getChildren();
            list.remove(this);
            parent.setChildren(list);
        }
        // The fields change only after the old parent's list has dropped this object, because
        // remove finds it by equals, which compares files.
        file = dest;
        parent = destFolder;
        // Clears the cached children, so a moved folder lists its contents again from the new
        // path.
        invalidate();
        List<AlbumObject> list = destFolder.getChildren();
        if (!list.contains(this))
            list.add(this);
        destFolder.setChildren(list);
    }

    /**
     * Returns the factory that created this object.
     */
    public AlbumObjectFactory getFactory() {
        return factory;
    }

    public String getName() {
        return file.getName();
    }
    
    public boolean setName(String newName) {
        String oldName = file.getName();
        
        // Keep the original file extension when renaming
        File renamedFile = new File(file.getParentFile(), newName);
        // Keeps the current extension; for example, renaming photo.jpg to "beach.png" yields
        // beach.jpg.
        if (!IO.extensionOf(newName).equals(IO.extensionOf(file))) {
        	renamedFile = new File(renamedFile.getParentFile(), IO.baseName(renamedFile) + "." + IO.extensionOf(file));
        }
        // Keep link path when renaming link
        if (isLink())
        	renamedFile = new LinkFile(((LinkFile)file).getLink().getParentFile(), renamedFile.getName(), file.getAbsoluteFile());
        // Proceeds only if the new name is free or refers to this same file, and the rename
        // succeeds; otherwise it returns false with nothing changed.
        if ((!renamedFile.exists() || renamedFile.equals(file)) && file.renameTo(renamedFile)) {
            if (parent != null)
            	setComment(getComment(), renamedFile, parent, file);
            File propFile = AlbumObjectProperties.getPropertyFile(file);
            File renamedPropFile = AlbumObjectProperties.getPropertyFile(renamedFile);
            if (propFile.exists())
            	propFile.renameTo(renamedPropFile);
            file = renamedFile;
            // The parent's list file is rewritten so it holds the new name; write errors are
            // ignored, since the rename has already happened.
            try {
            	if (parent != null)
            		parent.setChildren(parent.getChildren()); // TODO Optimize
            } catch (IOException e) {
            }
            invalidate();
            // The event carries the requested name, which can differ from the final one when the
            // extension was kept.
            firePropertyChange("name", oldName, newName);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Cached after the first read. A folder reads "descript" from its meta properties and yields
     * "" when it is absent or unreadable. A file asks the engine, passing the parent folder (or
     * the file's own directory when there is no parent) and the image metadata.
     */
    public String getComment() {
    	if (comment != null)
    		return comment;
    	if (isFolder()) {
    		try {
    			Map props = getFolderProperties();
    			comment = (String)props.get("descript");
    			return comment != null ? comment : "";
    		} catch (IOException ex) {
    			return "";
    		}
    	} else {
    		getMetadata();
    		comment = factory.engine.readComment(file, parent != null ? parent.getFile() : file.getParentFile(), meta.imageInfo);
    		return comment;
    	}
    }
    
    public void setComment(String newComment) throws IOException {
    	String oldComment = comment;
    	// newComment must not be null. It is compared with the cached value, which stays null
    	// until a comment is read, so an unread comment is always written.
    	if (newComment.equals(oldComment))
    		return;
    	if (isFolder()) {
    		Map props = getFolderProperties();
    		props.put("descript", newComment);
    		setFolderProperties(props);
    		comment = newComment;
    	} else {
    		// Writes to the parent's comments.properties; the static setComment dereferences the
    		// parent, so a file needs one.
    		setComment(newComment, file, parent, null);
    		comment = newComment;
   			// When the preference is on, the comment is also embedded into .jpg or .jpeg files on
   			// a background thread, so the caller does not wait for the whole file to be rewritten.
   			if (MileNix.mainFrame != null && MileNix.mainFrame.preferencesWindow.autoWriteCommentsToFile.isSelected()) {
   				String ext = IO.extensionOf(file).toLowerCase();
   				if (ext.equals("jpeg") || ext.equals("jpg")) {
   					new Thread("CommentWritingThread") {
						@Override
						public void run() {
							try {
								// Locking on the class lets only one comment-writing thread
								// rewrite a file at a time across all instances.
								synchronized (AlbumObjectImpl.class) {
									doWriteJPEGComment(comment);
								}
							} catch (IOException ex) {
								Debug.showErrorDialog(null, ex);
							}
						}
					}.start();

   				}
   					
   			}
    	}
    	firePropertyChange("comment", oldComment, newComment);
    }
    
    /**
     * Rewrites the whole JPEG with the new comment into a temp file, copies that over the
     * original, and then restores the old modification time.
     */
    private void doWriteJPEGComment(String comment) throws IOException {
		long lastModified = file.lastModified();
		MileNixFrame parent = MileNix.mainFrame;
        StrippedJpeg jpeg = new StrippedJpeg(file);
        String encoding = parent.settingsWindow.textEncoding.getSelectedItem().toString();
        // The configured text encoding is set before the comment is applied. The encoding set
        // after setComment, and before transform, is UTF-8 when UTF-8 output is configured or when
        // the comment cannot be encoded in the configured encoding.
        StrippedJpeg.setEncoding(encoding);
        if (parent.settingsWindow.writeUTF8.isSelected())
        	encoding = "UTF-8";
        if (!StringCodec.isEncodable(comment, encoding))
        	encoding = "UTF-8";
     	jpeg.setComment(comment);
        StrippedJpeg.setEncoding(encoding);
    	
        File tmpFile = File.createTempFile("MileNix", "JPG");
        try {
        jpeg.transform(tmpFile.getAbsolutePath(), 8);
        
        // A result smaller than half the original is treated as a failure and the original is left
        // untouched; for example, a 1.5 MB result for a 4 MB file throws.
        if (tmpFile.length() < (file.length() / 2))
        	throw new IOException(Msg.getString("edit.commentWritingError"));
        
        IO.copyFile(tmpFile, file);
        // If the time cannot be restored now, dateResetter is given the file and the time.
        if (!file.setLastModified(lastModified))
        	dateResetter.addFile(file, lastModified);
        } finally {
        // The temp file is removed on success and on failure alike.
        tmpFile.delete();
        }
    }
    
    /**
     * Reads and caches on first use; any failure is wrapped in a RuntimeException, so callers do
     * not handle checked exceptions.
     */
    public AlbumObjectMetadata getMetadata() {
    	if (meta == null)
    		try {
				meta = new AlbumObjectMetadata(file);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
    	return meta;
    }

    /**
     * Only folders are affected: the title is stored in meta.properties, or removed when it is
     * null. For files the call does nothing.
     */
    public void setMetadata(AlbumObjectMetadata metadata) throws IOException {
        if (isFolder()) {
        	Map props = getFolderProperties();
        	if (metadata.getTitle() != null) {
        	    props.put(AlbumObjectMetadata.FOLDER_TITLE, metadata.getTitle());
        	} else {
        		props.remove(AlbumObjectMetadata.FOLDER_TITLE);
        	}
        	setFolderProperties(props);
        }
    }
    
    public AlbumObjectProperties getProperties() {
    	AlbumObjectProperties aop = properties != null ? (AlbumObjectProperties)properties.get() : null;
    	if (aop == null) {
    		aop = new AlbumObjectProperties(this);
    		properties = new SoftReference<AlbumObjectProperties>(aop);
    	}
    	return aop;
    }
    
    /**
     * Returns the rating 0 to 5 kept in the properties; 0 when none is set.
     */
    public int getRating() {
        Integer r = (Integer)getProperties().get("rating");
        return r != null ? r.intValue() : 0;
    }

    /**
     * Returns the flag kept in the image's XMP data; NoFlag when there is none.
     */
    public Flag getFlag() {
        try {
            XmpManager mgr = getXmpManager();
            Flag flag = mgr != null ? mgr.getFlag() : null;
            return flag != null ? flag : Flag.NoFlag;
        } catch (Exception ex) {
            return Flag.NoFlag;
        }
    }

    /**
     * Returns the XMP data of a JPEG image, read on first use; null for other files or when it
     * cannot be read.
     */
    public XmpManager getXmpManager() {
        String ext = IO.extensionOf(file).toLowerCase();
        // A failed read is not cached, so each later call tries again.
        if (xmp == null && isDisplayableImage() && (ext.equals("jpg") || ext.equals("jpeg")))
            try {
                xmp = new XmpManager(this);
            } catch (Exception ex) {
                return null;
            }
        return xmp;
    }

    public boolean isDisplayableImage() {
    	// An image counts as displayable when FileFilters has no icon for its file type.
    	return !FileFilters.hasIcon(file);
    }
    
    public boolean isLink() {
    	return file instanceof LinkFile;
    }
    
    public boolean isFolder() {
        // Queried from disk on every call, so it follows the file's current state.
        return file.isDirectory();
    }
    
    public boolean isIncluded() {
        return included;
    }
    
    public void setIncluded(boolean included) {
    	boolean oldIncluded = this.included;
        this.included = included;
        firePropertyChange("included", new Boolean(oldIncluded), new Boolean(included));
    }
    
	/**
	 * Built once, sorted, from the folder's FileCollection, with excluded files marked. For a
	 * non-folder it returns the field as it stands, normally null.
	 */
	public List<AlbumObject> getChildren() {
	    if (isFolder() && children == null) {
			children = new LinkedList<AlbumObject>();
			// The FileCollection is recreated when this folder's path has changed since it was
			// made, for example after a rename or a move.
			if (!file.equals(fc.getBaseDir()))
				fc = new FileCollection(factory.engine, file);
			fc.setDoSort(true);
		    File[] files = fc.listFiles(factory.filter, true);
			for (int i = 0; i < files.length; i++) {
				// Children are created directly rather than through the factory, each with this
				// object as parent.
				AlbumObject ao = new AlbumObjectImpl(files[i], this, factory);
				// A new object has no listeners yet, so this marks it without notifying anyone.
				if (fc.isExcluded(files[i]))
					ao.setIncluded(false);
				children.add(ao);
			}
	    }
		return children;
	}
	
	/**
	 * Replaces the cached list and writes it to albumfiles.txt with CRLF line ends. Each child
	 * gets one line: a leading '-' if it is excluded, its name, and for a link a tab followed by
	 * getAbsolutePath(). For example, an excluded b.jpg gives "-b.jpg". Every element must be an
	 * AlbumObjectImpl.
	 */
	public void setChildren(List<AlbumObject> children) throws IOException {
		this.children = children;
		
		StringBuilder content = new StringBuilder();
        content.append("# This file is created by MileNix. It sets custom file filtering and ordering for this image directory.\r\n" +
        	"# Each row indicate a file and it's order. Files not listed here are added to the end of the album\r\n" +
        	"# Rows beginning with \"-\" indicate excluded files.\r\n" +
        	"# Rows containing a tab character indicate links, where the text before the tab is the logical file name\r\n" +
        	"# and the path to the right is the target path.\r\n" +
        	"# Note: This file allows absolute paths to files and directories in other locations and thereby\r\n" +
        	"# allows you to compile albums consisting of files from several different locations.\r\n\r\n");
        Iterator<AlbumObject> it = children.iterator();
        while (it.hasNext()) {
        	AlbumObjectImpl ao = (AlbumObjectImpl)it.next();
            if (!ao.isIncluded())
        		content.append('-');
            content.append(ao.file.getName());
            if (ao.file instanceof LinkFile) {
            	content.append('\t');
            	content.append(ao.file.getAbsolutePath());
            }
        	content.append("\r\n");
        }
        File orderingFile = new File(file, ALBUMFILES_FILE_NAME);
        // Falls back to UTF-8 whenever the configured encoding cannot represent every name in the
        // list.
        String textEncoding = factory.engine.isWriteUTF8() ? "UTF-8" : factory.engine.getTextEncoding();
        String s = content.toString();
        if (!textEncoding.equals("UTF-8") && !StringCodec.isEncodable(s, textEncoding))
        	textEncoding = "UTF-8";
        IO.writeTextFile(s, orderingFile, textEncoding);
	}

	/**
	 * These ordering accessors delegate to fc, which exists only for folders.
	 */
	public String getOrdering() {
		return fc.getOrdering();
	}

	public void setOrdering(String ordering) throws IOException {
		fc.setOrdering(ordering);
	}

	public String getFolderOrdering() {
		return fc.getFolderOrdering();
	}

	public void setFolderOrdering(String folderOrdering) throws IOException {
		fc.setFolderOrdering(folderOrdering);
	}

	public boolean isFoldersFirst() {
		return fc.isFoldersFirst();
	}

	public void setFoldersFirst(boolean foldersFirst) throws IOException {
		fc.setFoldersFirst(foldersFirst);
	}

	public boolean isReverseOrdering() {
		return fc.isReverseOrdering();
	}

	public void setReverseOrdering(boolean reverseOrdering) throws IOException {
		fc.setReverseOrdering(reverseOrdering);
	}

	public boolean isReverseFolderOrdering() {
		return fc.isReverseFolderOrdering();
	}

	public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
		fc.setReverseFolderOrdering(reverseFolderOrdering);
	}

	/**
	 * The next getChildren call builds the list again from disk.
	 */
	public void invalidate() {
		children = null;
	}

	public ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException {
		return getRepresentingIcon(bounds, enlarge, true);
	}

	/**
	 * As getRepresentingIcon(bounds, enlarge); the faint folder over a folder's image is drawn
	 * only when decorate is set.
	 */
	public ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge, boolean decorate) throws IOException {
		// Non-image objects use their representing object, the folder icon, or the icon for their
		// file type.
		if (!isDisplayableImage()) {
			ImageIcon repIcon = null;
			if (representingAlbumObject != null) {
				repIcon = representingAlbumObject.getRepresentingIcon(bounds, enlarge);
				// A folder that shows a file's image gets the faint folder icon centred on a copy
				// of it. A representing object that is itself a folder is left undecorated.
				if (decorate && isFolder() && !representingAlbumObject.isFolder()) {
					Image ri = repIcon.getImage();
					ri = factory.engine.createBufferedImage(ri);
					Graphics2D g = (Graphics2D)ri.getGraphics();
					Image fi = faintFolderImage.getImage();
					// Centring example: a 100x75 image and a 32x32 icon put the icon at (34, 21).
					g.drawImage(fi, (ri.getWidth(null) - fi.getWidth(null)) / 2, (ri.getHeight(null) - fi.getHeight(null)) / 2, null);
					g.dispose();
					repIcon = new ImageIcon(ri);
				}
				return repIcon;
			} else if (isFolder()) {
				repIcon = folderImage;
			} else {
				repIcon = new ImageIcon(FileFilters.getIconFor(file, factory.engine).toURL());
			}
			return repIcon;
		} else {
			// Sources are tried in order: the kept rendering, the saved edit filters, the EXIF
			// thumbnail, an ImageIO thumbnail, and finally the full image.
			BufferedImage rendered = renderedImage != null ? renderedImage.get() : null;
			if (rendered != null)
				return scaleToFit(new ImageIcon(rendered), bounds, enlarge);
			// Else an image edited in edit mode is rendered with its saved filters.
			FilterList edits = (FilterList)new AlbumObjectProperties(file).get("filterList");
			// Filter lists saved with a version below 2 are updated before use; they are applied
			// only when getPosition() is above zero.
			if (edits != null && edits.getVersionNumber() < 2)
				edits.update();
			if (edits != null && edits.getPosition() > 0)
				return scaleToFit(new ImageIcon(new FilterManager(new UnscaledFilterManagerFriend()).setImage((BufferedImage)loadImage(), edits)), bounds, enlarge);
			try {
				getMetadata();
				if (meta.imageInfo != null && meta.imageInfo.containsDirectory(ExifDirectory.class)) {
					Directory dir = meta.imageInfo.getDirectory(ExifDirectory.class);
					// Uses the thumbnail embedded in the EXIF data; any failure falls through to
					// the next source.
					byte[] rawImage = (byte[])dir.getObject(ExifDirectory.TAG_THUMBNAIL_DATA);
					ImageIcon ii = new ImageIcon(rawImage);
					return RotationSupport.adjustOrientation(scaleToFit(ii, bounds, enlarge), file);
				}
			} catch (Exception ex) {
			}
			try {
		        // The reader is picked by file extension, and the reader and stream are released
		        // in the finally block whatever happens.
		        Iterator<ImageReader> it = ImageIO.getImageReadersBySuffix(IO.extensionOf(file));
		        if (it.hasNext()) {
		        	ImageReader ir = it.next();
		        	ImageInputStream iis = ImageIO.createImageInputStream(file);
		        	try {
		        	ir.setInput(iis);
		        	int minIndex = ir.getMinIndex();
		        	if (ir.hasThumbnails(minIndex)) {
		        		BufferedImage bi = ir.readThumbnail(minIndex, minIndex);
		        		if (bi != null)
		        			return RotationSupport.adjustOrientation(scaleToFit(new ImageIcon(bi), bounds, enlarge), file);
		        	}
		        	} finally {
		        		ir.dispose();
		        		iis.close();
		        	}
		        }
		    }
			catch (Exception ex) {
		        ex.printStackTrace(System.err);
		    }
		    // Last resort, the whole image is loaded. If the orientation adjustment fails, the
		    // unrotated scaled icon is returned; if loading fails, the result is null.
		    try {
		    	ImageIcon ii = new ImageIcon(FileFilters.loadImage(file, factory.engine));
		    	try {
		    		return RotationSupport.adjustOrientation(scaleToFit(ii, bounds, enlarge), file);
		    	} catch (Exception ex) {
		    		return scaleToFit(ii, bounds, enlarge);
		    	}
		    } catch (Exception ex) {
		    	return null;
		    }
		}
	}

	/**
	 * Shows this image as the given one from now on, such as with its filters applied; notify
	 * tells the listeners ("imageUpdated").
	 */
	public void setRepresentingIcon(BufferedImage image, boolean notify) throws IOException {
		// Softly held, so the image may be collected later; getRepresentingIcon then falls back to
		// its other sources.
		renderedImage = new SoftReference<BufferedImage>(image);
		if (notify)
			firePropertyChange("imageUpdated", null, image);
	}

	/**
	 * Returns the object whose image represents this one, or null.
	 */
	public AlbumObject getRepresentingAlbumObject() {
		return representingAlbumObject;
	}

	/**
	 * As getRepresentingAlbumObject(); a folder without one uses its first image when
	 * useFirstImage is set.
	 */
	public AlbumObject getRepresentingAlbumObject(boolean useFirstImage) {
		// The first-image fallback creates a new object on each call and does not store it.
		if (representingAlbumObject == null && isFolder() && useFirstImage) {
			File f = factory.engine.getFolderThumbnailFile(file, true);
			if (f != null)
				return factory.createInstance(f);
		}
		return representingAlbumObject;
	}

	/**
	 * Follows the chain of representing objects to a file; a folder with none yields null.
	 */
	public File getRepresentingIconFile() {
		if (representingAlbumObject != null)
			return representingAlbumObject.getRepresentingIconFile();
		else if (isFolder()) {
			return null;
		} else {
			return file;
		}
	}
	
	/**
	 * Sets the file used as icon for this folder; null removes it
	 */
	public void setRepresentingIconFile(File f) {
		try {
			Map props = getFolderProperties();
			// folderIconDirectory is always removed, so folderIcon alone decides the icon
			// afterwards.
			props.remove("folderIconDirectory");
			if (f == null) {
				props.remove("folderIcon");
				representingAlbumObject = null;
			} else {
				// For a link, the stored path is that of getLink(), relative to this folder.
				if (f instanceof LinkFile) {
					props.put("folderIcon", IO.relativePath(((LinkFile)f).getLink(), file));
				} else
					props.put("folderIcon", IO.relativePath(f, file));
				representingAlbumObject = factory.createInstance(f);
			}
			setFolderProperties(props);
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Builds the relative path from this folder to the thumbnail of its icon image: the icon's
	 * directory relative to this folder, then the thumbnail directory, then the prefix plus the
	 * JPEG name. A "." path becomes "" so that the result starts at the thumbnail directory.
	 * Returns null when the folder has no icon image.
	 */
	public String getThumbnailPath() {
		File f = factory.engine.getFolderThumbnailFile(file, true);
		if (f != null) {
			File to = (f instanceof LinkFile) ? ((LinkFile)f).getLink() : f;
			String path = IO.relativePath(to.getParentFile(), file);
			if (".".equals(path))
				path = "";
			path = IO.combinePaths(path, factory.engine.getThumbnailDirectory());
    		path = IO.combinePaths(path, factory.engine.getThumbnailPrefix() + AlbumBean.jpegName(f.getName()));
    		return path;
		} else
			return null;
	}
	
	/**
	 * Scales to fit the box while keeping the aspect ratio. For example, 400x300 into 100x100
	 * gives scales 4 and 3; the larger, 4, yields 100x75, and because 200 <= 400 a single smooth
	 * pass is used. Enlarging 50x40 into 100x100 gives 100x80; there it is first scaled fast to
	 * 200x160, then smoothly down.
	 */
	static ImageIcon scaleToFit(ImageIcon image, Dimension boundingBox, boolean enlarge) {
    	int width = image.getIconWidth();
    	int height = image.getIconHeight();

    	// An image that already fits is returned unchanged unless enlarge is set.
    	if (!enlarge && (width <= boundingBox.width && height <= boundingBox.height)) {
    		return image;
    	} else {
	    	double widthScale = (double)width / boundingBox.width;
	    	double heightScale = (double)height / boundingBox.height;
			double maxScale = Math.max(widthScale, heightScale);
			int newWidth = (int)(width / maxScale);
			int newHeight = (int)(height / maxScale);
			Image scaled;
			if (newWidth * 2 <= width) {
				scaled = image.getImage().getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
			} else {
				Image doubleSized = image.getImage().getScaledInstance(newWidth * 2, newHeight * 2, Image.SCALE_FAST);
				scaled = doubleSized.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
			}
			scaled.flush();
			return new ImageIcon(scaled);
    	}
	}
	
    public String toString() {
        return getName();
    }
    
    /**
     * Identity is the wrapped file, which keeps list contains and remove consistent with hashCode.
     */
    public boolean equals(Object o) {
    	if (!(o instanceof AlbumObject))
    		return false;
    	AlbumObjectImpl otherAO = (AlbumObjectImpl)o;
    	return file.equals(otherAO.file);
    }
    
    public int hashCode() {
    	return file.hashCode();
    }
    
    /**
     * The change support is created on the first listener; null listeners are ignored.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null) {
		    return;
		}
		if (changeSupport == null) {
		    changeSupport = new WeakPropertyChangeSupport();
		}
		changeSupport.addPropertyChangeListener(listener);
    }
    
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
		    return;
		}
		changeSupport.removePropertyChangeListener(listener);
    }
    	
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null) {
			return;
		}
		if (changeSupport == null) { 
			changeSupport = new WeakPropertyChangeSupport();
		}

		changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (listener == null || changeSupport == null) {
		    return;
		}
		changeSupport.removePropertyChangeListener(propertyName, listener);
    }
    

	/**
	 * Does nothing until a listener has been added.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		if (changeSupport == null) {
		    return;
		}
		changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
	}
	
	/**
	 * Stores the comment under file's name in albumParent's comments.properties, creating the file
	 * if it is absent. When oldFile is given, its entry is removed, as for a rename. An unchanged
	 * comment causes no write, and IO errors are only printed.
	 */
	static void setComment(String comment, File file, AlbumObject albumParent, File oldFile) {
        try {
            File mapFile = new File(albumParent.getFile(), COMMENTS_FILE_NAME);
            if (mapFile.exists()) {
            	Map map = IO.readMapFile(mapFile);
            	String oldComment = (String)map.get(file.getName());
            	if (!comment.equals(oldComment)) {
            		if (oldFile != null)
            			map.remove(oldFile.getName());
            		map.put(file.getName(), comment);
            		IO.writeMapFile(map, mapFile);
            	}
            } else {
            	Map map = new HashMap<String, String>();
            	map.put(file.getName(), comment);
    			IO.writeMapFile(map, mapFile);
            }
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
        }
	}
	
	private Map getFolderProperties() throws IOException {
		return AlbumBean.getFolderProperties(file);
	}
	
	private void setFolderProperties(Map properties) throws IOException {
		// Written straight to meta.properties in this folder; reading goes through AlbumBean.
		IO.writeMapFile(properties, new File(file, META_FILE_NAME));
	}
	
	private File getFolderThumbnailFile() {
    	// Whether a thumbnail is used for the folder icon comes from the engine setting.
    	return factory.engine.getFolderThumbnailFile(file, factory.engine.isUseThumbForFolderIcon());
	}
	
	/**
	 * Index 0 transfers the object itself and index 1 a one-element file list; getTransferData
	 * relies on this order.
	 */
	private static DataFlavor[] flavors = { AlbumObjectImpl.albumObjectFlavor, DataFlavor.javaFileListFlavor };
    
    public DataFlavor[] getTransferDataFlavors() {
    	// Returns a copy so callers cannot change the shared array.
    	return (DataFlavor[])AlbumObjectImpl.flavors.clone();
    }
    
    public boolean isDataFlavorSupported(DataFlavor flavor) {
    	for (int i=0; i < AlbumObjectImpl.flavors.length; ++i) {
    		if (flavor.equals(AlbumObjectImpl.flavors[i]))
   				return true;
    	}
    	return false;
    }
    
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    	if (flavor.equals(AlbumObjectImpl.flavors[0]))
    		return this;
    	else if (flavor.equals(AlbumObjectImpl.flavors[1]))
    		return new File[] { file };
    	else
    		throw new UnsupportedFlavorException(flavor);
    }
}
