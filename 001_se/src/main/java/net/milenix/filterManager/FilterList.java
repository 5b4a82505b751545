/*
 * Keeps the filter history for one image and a position cursor. Entries below position are
 * applied; entries at or above it are undone steps kept for redo. A version number is stored with
 * the list. clone makes a deep copy by writing the list out with XMLEncoder and reading it back.
 */
package net.milenix.filterManager;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class FilterList implements Serializable {
	private static final long serialVersionUID = 779419071601057783L;
	public final static int VERSION_NUMBER = 1;
	/**
	 * Number of applied filters, which is also the index of the first undone entry.
	 */
	int position = 0;
	Vector<MileNixImageFilterInterface> filters;
	int versionNumber = 0;

	public FilterList() {
		this.filters = new Vector<MileNixImageFilterInterface>();
	}
	
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public Vector<MileNixImageFilterInterface> getFilters() {
		return filters;
	}
	public void setFilters(Vector<MileNixImageFilterInterface> filters) {
		this.filters = filters;
	}

	public void disposeAll() {
		for(int i = 0; i < filters.size(); i++) {
			filters.get(i).dispose();
		}	
	}
	
	/**
	 * Keeps entries 0 through position inclusive, so one entry past the cursor survives; for
	 * example, size 5 with position 2 removes indices 4 and 3 and leaves three entries.
	 */
	public void dropUndone() {
		for(int i = filters.size() - 1; i > position; i--) {
			filters.remove(i);
		}
	}

	public int getVersionNumber() {
		return versionNumber;
	}
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}
	/**
	 * The XML round trip copies only what XMLEncoder reaches through bean getter and setter pairs,
	 * so each filter's state survives only as far as it can be encoded; a null list returns null.
	 */
	public static FilterList clone(FilterList fl) {
		if (fl == null) {
			return null;
		}
				
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));
		e.writeObject(fl);
		e.close();

		XMLDecoder d = new XMLDecoder(
				new BufferedInputStream(new ByteArrayInputStream(
						bos.toByteArray())));
		fl = (FilterList) d.readObject();
		d.close();
		
		return fl;
		
	}
}
