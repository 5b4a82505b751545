package se.dradedex.io;

import java.io.File;
import java.io.IOException;

import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.AlbumObjectProperties;

/**
 * For use in file-sortings. Avoids slow synchronized filesystem-calls, by
 * caching values. If you want to use FastFiles while making changes in the
 * filesystem, you have to update this object manually.
 */
public class FastFile extends File {

/**
 * Information cache.
 */
private boolean directory, isDirectoryAsked;
/**
 * Zero means "not read yet". A file whose timestamp is really 0, which File also reports for a
 * missing file, is queried again on every call.
 */
private long modificationDate = 0;
private File originalFile;
private AlbumObjectMetadata meta;
private AlbumObjectProperties properties;

public FastFile(File f) {
	super(f.getAbsolutePath());
	// The caller's own object is kept so that unWrap, the metadata and the properties all use it
	// rather than this copy.
	originalFile = f;
}

public final boolean isDirectory() {
	// A separate flag is needed because false is a valid cached answer.
	if(!isDirectoryAsked) {
		directory = super.isDirectory();
		isDirectoryAsked = true;
	}
	return directory;
}

public final long lastModified() {
	if(modificationDate == 0L)
		modificationDate = super.lastModified();
	return modificationDate;
}

public final boolean setLastModified(long modificationDate) {
	boolean ok = super.setLastModified(modificationDate);
	// The cache changes only when the filesystem accepted the new time.
	if(ok)
		this.modificationDate = modificationDate;
	return ok;
}

public long getCameraDate() {
	if(meta == null) {
		try {
			// Loaded on first use. On IOException, meta stays null, so the next call tries again.
			meta = new AlbumObjectMetadata(originalFile);
		} catch(IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	return meta.getCameraDate();
}

public AlbumObjectProperties getProperties() {
	if(properties == null) {
		properties = new AlbumObjectProperties(originalFile);
	}
	return properties;
}

/**
 * Usage: Use this getter if you're planning on
 * du some rename operations.
 * @see se.dradedex.io.FastFile
 * @return java.io.File
 */
public final File unWrap() {
	return originalFile;
}

}

// eof
