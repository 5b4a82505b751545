package se.dradedex.milenix;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filters.ResizableObject;
import se.dradedex.io.LinkFile;
import se.dradedex.util.JComponentHolder;
import se.dradedex.util.PropertyBinder;
import se.dradedex.util.SafeXMLDecoder;

/**
 * Reads and writes the properties dosser of an album object, kept in an info file beside it.
 * @see AlbumBean
 */
public class AlbumObjectProperties {
    /** The property to determine if originals should be included when
     *  creating output or not.
     */
    public static final String INCLUDE_ORIGINALS = "includeOriginals";

    /** The extension of the property dossers
     */
    public static final String FILE_EXTENSION = ".info";
    
    /** The file of the album object
     */
    private File file;
    
    /** The properties map
     */
    private Map<String, Object> props = new HashMap<String, Object>();

    /** Set when the folder's meta properties could not be read
     */
    private boolean folderReadFailed;
    
    /**
     * Creates a new AlbumObjectProperties attached to a album object
     * @param ao The AlbumObject
     */
    public AlbumObjectProperties(AlbumObject ao) {
    	this(ao.getFile());
	}

    /**
     * Creates a new AlbumObjectProperties attached to a file object
     * @param f The file
     */
    public AlbumObjectProperties(File f) {
		this.file = f;
		boolean res = load();
		if(!res && file.isDirectory()) {
			try {
				props = AlbumBean.getFolderProperties(file);
            } catch(IOException e) {				
				folderReadFailed = true;
            }
		}
	}

	/**
     * Get a property value
     * @param key The key
     */
    public Object get(String key) {
    	return props.get(key);
    }
    
    /**
     * Put a property value
     * @param key The key
     * @param value The value that will get auto boxed if necessary
     */
    public Object put(String key, Object value) {
    	return props.put(key, value);
    }

    /**
     * Put a value that the program keeps for itself, such as an image's filter list
     * @param key The key
     * @param value The value
     */
    public Object putHidden(String key, Object value) {
    	return props.put(key, value);
    }

    /**
     * Set the components of a panel from the properties
     * @param holder The panel
     */
    public void loadUI(JComponentHolder holder) {
    	PropertyBinder.syncUI(props, holder);
    }

    /**
     * Store the state of the components of a panel in the properties and save them
     * @param holder The panel
     */
    public void saveUI(JComponentHolder holder) {
    	Properties p = PropertyBinder.getProperties(holder);
    	for (String key : p.stringPropertyNames())
    		props.put(key, p.getProperty(key));
    	save();
    }

    /**
     * Remove a property
     * @param key the key
     */
    public Object remove(String key) {
    	return props.remove(key);
    }

    /**
     * Tests to see if a key exists
     * @param key the key to test
     */
    public boolean containsKey(String key) {
    	return props.containsKey(key);
    }

	/**
     * Save the properties to disk (if props are empty the file is deleted)
     * @return <code>true</code> on success, <code>false</code> on failure or if the props were empty
     */
    public boolean save() {
    	File f = getFile();
    	if(folderReadFailed)
    		return false;
    	if(props.isEmpty()) {
    		f.delete();
    		return false;
    	}
        try {
            XMLEncoder e = new XMLEncoder(
    				new BufferedOutputStream(
                    new FileOutputStream(f)));
            e.writeObject(props);
            e.close();
            return true;
        } catch (FileNotFoundException ex) {
            return false;
        }
    }

    /**
     * Load the properties from disk
     * @return <code>true</code> on success, <code>false</code> if failiure
     */
    private boolean load() {
    	File f = getFile();
    	if(f.exists()) {
	        try (XMLDecoder d = new SafeXMLDecoder(
	                    new BufferedInputStream(
	                    new FileInputStream(f)), FilterList.class, MileNixImageFilter.class, ResizableObject.class)) {
	            props = (Map)d.readObject();
	            return true;
	        } catch (IOException | RuntimeException e) {
	            return false;
	        }
    	}
    	return false;
    }
    
    /**
     * Get the file of the dosser for the attached file.
     * @return The file
     */
    public File getFile() {
    	return getPropertyFile(file);
    }
    
    /**
     * Get the file of the dosser for a given file.
     * @param f The file of interest
     * @return The file
     */
    public static File getPropertyFile(File f) {
    	if(f instanceof LinkFile)
    		f = ((LinkFile)f).getLink();
    	return new File(f.getParentFile(), f.getName()+FILE_EXTENSION);
    }
}
