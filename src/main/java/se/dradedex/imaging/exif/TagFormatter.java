package se.dradedex.imaging.exif;

import java.io.Serializable;

/**
 * Format a tag 
 *   
 */
public interface TagFormatter extends Serializable {
	/**
	 * @param data to format
	 * @return formatted data object
	 */
	public Object format(Object data);
}
