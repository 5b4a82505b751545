/*
 * Runs an image through a three-stage pipeline: prescale filters on the full image, scaling
 * through the friend, then postscale-only filters. Only entries below the list position count as
 * applied, so undo and redo just move that cursor and re-render. prescaleCache holds the image
 * after the prescale stage and postscaleCache holds the scaled image before postscale filters;
 * undo, redo, preview and apply restart from these caches instead of re-running everything.
 * setImage must come first because it sets filterList and biOut. addFilter starts an edit, which
 * ends in applyFilter or cancel.
 */
package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.dradedex.milenix.ModifiesSize;

public class FilterManager {
	FilterManagerFriend friend;
	FilterList filterList;
	FilterManagerUI filterManagerUI;
	MileNixImageFilterInterface newFilter;
	/**
	 * Unscaled source image; setImage stores a copy, so the caller's image is never filtered
	 * directly.
	 */
	BufferedImage bi;
	/**
	 * Current fully rendered result that is shown to the user.
	 */
	BufferedImage biOut;
	BufferedImage prescaleCache;
	BufferedImage postscaleCache;
	
	public FilterManager(FilterManagerFriend friend) {
		this.friend = friend;
		if (friend != null) {
			// With no friend there is no UI, so addFilter would fail; such a manager can only
			// render.
			filterManagerUI = new FilterManagerUI(this);			
		}
	}

	public boolean hasFiltersInList() {
		return filterList != null && filterList.getFilters().size() > 0;
	}

	public BufferedImage setImage(BufferedImage bi, FilterList filterList) {
		if (filterList == null) {
			this.filterList = new FilterList();
			this.filterList.setVersionNumber(FilterList.VERSION_NUMBER);
		} else {
			this.filterList = filterList;			
		}

		this.bi = cloneBufferedImage(bi);
		biOut = renderImage(this.bi);
		
		return biOut;
	}

	public void addFilter(MileNixImageFilterInterface filter) {
		// A filter that is neither prescale nor postscale has no stage to run in, so it is
		// ignored.
		if (!filter.isPrescale() && !filter.isPostscale()) {
			return;
		}
		
		newFilter = filter;
		newFilter.init();
		newFilter.setFilterManager(this);
		
		BufferedImage filterInputImage;

		// biOut already carries postscale effects, so a prescale filter must preview on the
		// unscaled prescale output, and the UI is told the result is only a preview.
		if (newFilter.isPrescale() &&  filterListHasPostscaleFilters()) {
			filterInputImage = prescaleCache;
			filterManagerUI.indicatePreview(true);
		} else {
			filterInputImage = biOut;
			filterManagerUI.indicatePreview(false);
		}

		filterManagerUI.loadFilterInfoPanel(newFilter);		
		newFilter.setImage(filterInputImage);	
	}
	
	public void setGUIImage(BufferedImage bi) {
		friend.setImage(bi);
	}

	public BufferedImage renderImage(BufferedImage bi) {
		return renderImage(bi, true);
	}
	
	public BufferedImage renderImage(BufferedImage bi, boolean scaleImage) {
		BufferedImage biOutClone = applyPrescaleFilters(bi);
		
		if(scaleImage) {
			biOutClone = scaleImage(biOutClone);
		}
		biOutClone = applyPostscaleFilters(biOutClone);
		return biOutClone;
	}

	public BufferedImage applyPrescaleFilters(BufferedImage bi) {
		// Set before the early return so that with no prescale filters the cache is the input
		// itself.
		prescaleCache = bi;
		
		if (!filterListHasPrescaleFilters()) {
			return bi;
		}
		
		// Filters work on a copy so the stored source image stays unfiltered.
		BufferedImage biOutClone = cloneBufferedImage(bi);
		
		MileNixImageFilterInterface filter;
		for (int i = 0; i < filterList.getPosition(); i++) {
			filter = filterList.getFilters().get(i);
			if (filter != null && filter.isPrescale()) {
				biOutClone = filter.renderImage(biOutClone);
			}
		}
		prescaleCache = cloneBufferedImage(biOutClone);
		return biOutClone;
	}

	protected BufferedImage scaleImage(BufferedImage bi) {
		BufferedImage out = friend.scaleImage(bi);
		// Saving the scaled image lets undo of a postscale filter re-run just the postscale stage.
		postscaleCache = cloneBufferedImage(out);
		return out;
	}
	
	public BufferedImage applyPostscaleFilters(BufferedImage bi) {
		postscaleCache = bi;
		if (!filterListHasPostscaleFilters()) {
			return bi;
		}
		 
		
		BufferedImage biOutClone = cloneBufferedImage(bi);
		// Overwrites the cache at 193 with a copy, so later filtering of biOutClone cannot alter
		// the cached pre-postscale image.
		postscaleCache = cloneBufferedImage(biOutClone);
		MileNixImageFilterInterface filter;

		for (int i = 0; i < filterList.getPosition(); i++) {
			filter = filterList.getFilters().get(i);
			// A filter flagged both ways is treated as prescale only, so it is never applied
			// twice.
			if (filter != null && filter.isPostscale() && !filter.isPrescale()) {
				biOutClone = filter.renderImage(biOutClone);
			}
		}	
		
		return biOutClone;
	}
	
	public Dimension getPrescaleFilteredSize(Dimension dim) {
		// Passes the dimension through each applied prescale filter that changes size, in list
		// order, with null as the second argument.
		for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilterInterface filter = filterList.getFilters().get(i);
			if (filter != null && filter.isPrescale() && filter instanceof ModifiesSize) {
				dim = ((ModifiesSize)filter).getModifiedSize(dim, null);
			}
		}	
		return dim;
	}

	public Dimension getPostscaleFilteredSize(Dimension dim) {
		for (int i = 0; i < filterList.getPosition(); i++) {
			MileNixImageFilterInterface filter = filterList.getFilters().get(i);
			if (filter != null && filter.isPostscale() && !filter.isPrescale() && filter instanceof ModifiesSize) {
				dim = ((ModifiesSize)filter).getModifiedSize(dim, null);
			}
		}	
		return dim;
	}

	protected boolean filterListHasPostscaleFilters() {
		MileNixImageFilterInterface filter;
		for (int i = 0; i < filterList.getPosition(); i++) {
			filter = filterList.getFilters().get(i);
			if (filter != null && filter.isPostscale() && !filter.isPrescale()) {
				return true;
			}
		}	
		return false;
	}

	protected boolean filterListHasPrescaleFilters() {
		MileNixImageFilterInterface filter;
		for (int i = 0; i < filterList.getPosition(); i++) {
			filter = filterList.getFilters().get(i);
			if (filter != null && filter.isPrescale()) {
				return true;
			}
		}	
		return false;
	}

	public boolean isUndoPossible() {
		return filterList.getPosition() > 0;
	}

	public BufferedImage undo() {
		if (filterList.getPosition() > 0) {
			filterList.setPosition(filterList.getPosition() - 1);
			// After the decrement, position indexes the filter that was just undone.
			MileNixImageFilterInterface undoneFilter = (MileNixImageFilterInterface) filterList.getFilters().get(filterList.getPosition());
			if (undoneFilter.isPrescale()) {
				// Prescale effects cannot be peeled off incrementally, so the whole pipeline
				// reruns from the source image.
				biOut = applyPrescaleFilters(bi);
				biOut = scaleImage(biOut);
				biOut = applyPostscaleFilters(biOut);
			} else if (undoneFilter.isPostscale() && !undoneFilter.isPrescale()) {
				// Only the postscale stage reruns, starting from the scaled image saved before it.
				biOut = applyPostscaleFilters(postscaleCache);
			}
		}

		return biOut;
	}

	public boolean isRedoPossible() {
		return filterList.getFilters().size() > filterList.getPosition();
	}
	
	public BufferedImage redo() {
		if (filterList.getFilters().size() > filterList.getPosition()) {
			filterList.setPosition(filterList.getPosition() + 1);
			// The redone filter sits at position - 1 after the increment; only it is rendered, on
			// top of the cached state.
			MileNixImageFilterInterface redoneFilter = (MileNixImageFilterInterface) filterList.getFilters().get(filterList.getPosition() - 1);
			if (redoneFilter.isPrescale()) {
				// Assumes prescaleCache holds the prescale output of the earlier applied filters,
				// then rebuilds the scaled and postscale stages from the new result.
				biOut = redoneFilter.renderImage(cloneBufferedImage(prescaleCache));
				prescaleCache = cloneBufferedImage(biOut);
				biOut = scaleImage(biOut);
				biOut = applyPostscaleFilters(biOut);
			} else if (redoneFilter.isPostscale() && !redoneFilter.isPrescale()) {
				biOut = redoneFilter.renderImage(cloneBufferedImage(biOut));
			}
		}

		return biOut;
	}
	
	protected BufferedImage renderPreview() {
		BufferedImage previewImage = cloneBufferedImage(bi);

		if (newFilter.isPrescale()) {
			previewImage = newFilter.renderImage(cloneBufferedImage(prescaleCache));
			// Calls the friend directly rather than scaleImage so that the preview does not
			// overwrite postscaleCache.
			previewImage = friend.scaleImage(previewImage);
			// applyPostscaleFilters overwrites postscaleCache, so it is saved and restored to keep
			// the preview from changing state that undo relies on.
			BufferedImage savedPostscaleCache = postscaleCache;
			previewImage = applyPostscaleFilters(previewImage);
			postscaleCache = savedPostscaleCache;
		} else if (newFilter.isPostscale() && !newFilter.isPrescale()) {
			previewImage = newFilter.renderImage(cloneBufferedImage(biOut));
		} else {
			previewImage = biOut;
		}
		
		return previewImage;
	}

	public JComponent getImageComponen() {
		return friend.getImageComponent();
	}
	
	public Point getImageCoordinates(MouseEvent e) {
		return friend.getImageCoordinates(e);
	}

	public JPanel getFilterControls() {
		return newFilter.getControls();
	}
	
	public JPanel getFilterManagerControls() {
		return filterManagerUI;
	}
	
	public FilterList getFilterList() {
		return filterList;
	}
	public void setFilterList(FilterList filterList) {
		this.filterList = filterList;
	}
	public void setCursor(Cursor cursor) {
		friend.getImageComponent().setCursor(cursor);
	}
	public Cursor getCursor() {
		return friend.getImageComponent().getCursor();
	}
	protected void applyFilter() {
		// Starting a new branch drops every redo entry: for example, size 5 with position 3
		// removes index 3 twice, because each removal shifts the next entry down.
		if (filterList.getFilters().size() > filterList.getPosition()) {
			int listSize = filterList.getFilters().size();
			for (int i = filterList.getPosition(); i < listSize; i++){
				filterList.getFilters().remove(filterList.getPosition());
			}
		}

		filterList.getFilters().add(newFilter);
		filterList.setPosition(filterList.getPosition() + 1);	
		if (newFilter.isPrescale()) {
			// Only the new filter is rendered, on the cached prescale output; the cache then
			// advances to include it before the image is scaled and postscale filters run again.
			biOut = newFilter.renderImage(cloneBufferedImage(prescaleCache));
			prescaleCache = cloneBufferedImage(biOut);
			biOut = scaleImage(biOut);
			biOut = applyPostscaleFilters(biOut);
		} else if (newFilter.isPostscale() && !newFilter.isPrescale()) {
			biOut = newFilter.renderImage(cloneBufferedImage(biOut));
		}

		// Hands the new image to the friend with accept true; cancel passes the unchanged biOut
		// with false.
		friend.filterMenuClosed(biOut, true);		
	}

	public void cancel() {
		friend.filterMenuClosed(biOut, false);
	}

	private static int count = 0;
	/**
	 * Copies the image by drawing it onto a new TYPE_INT_RGB image of the same size, so any alpha
	 * channel is not kept in the copy.
	 */
	public static BufferedImage cloneBufferedImage(BufferedImage img) {
		count++;
		int iw = img.getWidth();
		int ih = img.getHeight();
		return createBufferedImage(img, iw, ih);
	}

	private static BufferedImage createBufferedImage(BufferedImage img, int iw,
			int ih) {
		BufferedImage bi = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		// Flushing the source only releases its cached resources; its pixel data is still readable
		// afterwards.
		img.flush();
		return bi;
	}

	public MileNixImageFilterInterface getNewFilter() {
		return newFilter;
	}

	public void setNewFilter(MileNixImageFilterInterface newFilter) {
		this.newFilter = newFilter;
	}

}
