/*
 * Orders File objects by name, ignoring case, optionally reversed, and can push directories ahead
 * of other files.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.Comparator;

class SimpleFileNameComparator implements Comparator {
	
	boolean reverseOrder;
	boolean directoriesFirst;
	public SimpleFileNameComparator(boolean reverseOrder) {
		this(reverseOrder, false);
	}
	public SimpleFileNameComparator(boolean reverseOrder, boolean directoriesFirst) {
		this.reverseOrder = reverseOrder;
		this.directoriesFirst = directoriesFirst;
	}
	public int compare(Object o1, Object o2) {
		int diff = ((File) o1).getName().compareToIgnoreCase(((File) o2).getName());
		if (reverseOrder) diff = -diff;
		if (directoriesFirst) {
			// Shifting by 2^30 outweighs typical name differences, so a directory compared with a
			// file comes out negative, while two directories cancel and keep name order.
			if (((File) o1).isDirectory()) diff -= 1073741824;
			if (((File) o2).isDirectory()) diff += 1073741824;
		}
		return diff;
	}
}
