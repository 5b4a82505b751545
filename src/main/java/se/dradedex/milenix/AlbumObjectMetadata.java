/*
 * Holds what is read once from a file or folder. For a JPEG file this is its metadata and the
 * original capture date from the EXIF data; for a folder it is the title from its meta.properties.
 * Files the JPEG reader rejects keep null metadata and a date of 0.
 */
package se.dradedex.milenix;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.util.IO;

public class AlbumObjectMetadata {
	public final static String FOLDER_TITLE = "title";

    Metadata imageInfo;
    /**
     * Milliseconds from the parsed EXIF original date; 0 when that date is missing or cannot be
     * parsed.
     */
    long cameraDate;
    String title;
    	
	public AlbumObjectMetadata(File f) throws IOException {
		if (!f.isDirectory()) {
			try {
				imageInfo = JpegMetadataReader.readMetadata(f);
				if (imageInfo.containsDirectory(ExifDirectory.class)) {
					Directory exifDirectory = imageInfo.getDirectory(ExifDirectory.class);
					String sDate = exifDirectory.getString(ExifDirectory.TAG_DATETIME_ORIGINAL);
					if (sDate != null) {
						Date cd = ImageInfoFormatter.parseExifDate(sDate);
						if (cd != null)
							cameraDate = cd.getTime();
					}
				}
			} catch (JpegProcessingException e) {
			}

		} else {
			Map props = getFolderProperties(f);
			title = (String)props.get(FOLDER_TITLE);
		}
	}
	
	private Map getFolderProperties(File file) throws IOException {
		File mapFile = new File(file, AlbumObjectImpl.META_FILE_NAME);
		// A missing meta.properties gives an empty map, so the title stays null.
		if (mapFile.exists())
			return IO.readMapFile(mapFile);
		else
			return new HashMap();
	}

	/**
	 * Returns the metadata read from the image, or null when it has none.
	 */
	public Metadata getMetadata() {
		return imageInfo;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Only changes this object; AlbumObjectImpl.setMetadata writes the title to disk.
	 */
	public void setTitle(String newTitle) throws IOException {
		title = newTitle;
	}
	
	public long getCameraDate() {
		return cameraDate;
	}
}
