package net.milenix.filterManager;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Runs a FilterList in three stages: prescale filters, scaling by the friend, then postscale
 * filters. The caches keep each stage so edits can restart from the nearest one.
 */
public class FilterManager {

	FilterManagerFriend friend;

	FilterList filterList;

	FilterManagerUI filterManagerUI;
	
	MileNixImageFilter currentFilter;

	BufferedImage inputCache; // The current image, before filters are applied.

	BufferedImage prescaleCache; // The image after prescale filters

	BufferedImage postscaleCache; // The scaled image, before postscale filters

	BufferedImage outputCache; // The image after all filters, what the edit panel displays

	public FilterManager(FilterManagerFriend friend) {
		this.friend = friend;
		filterManagerUI = new FilterManagerUI(this);
	}

	/**
	 * Each filter gets the unfiltered image here. updateFilterImage later gives it its actual
	 * input.
	 */
	public BufferedImage setImage(BufferedImage bi, FilterList filterList) {
		if (filterList != null) {
			this.filterList = filterList;

			// the filter needs to know about setImage and which 
			// filterManager it belongs to, and run init()
			for (int i = 0; i < filterList.getFilters().size(); i++) {
				filterList.getFilters().get(i).setFilterManager(this);
				
				filterList.getFilters().get(i).init();

				filterList.getFilters().get(i).setImage(bi);
			}
		}
		
		// This is only for when a new image is selected. 
		// The filterList is empty.
		else {
			// A fresh list is stamped with VERSION_NUMBER instead of keeping the zero of a
			// runtime-built list.
			this.filterList = new FilterList();
			this.filterList.setVersionNumber(FilterList.VERSION_NUMBER);
		}

		// Make a clone because these could be changed by filters
		inputCache = cloneBufferedImage(bi);

		// Calls applyPrescaleFilters() and applyPostscaleFilters()
		BufferedImage outputImage = renderImage(bi);

		return outputImage;
	}

	public void addFilter(MileNixImageFilter filter) {
		if (!filter.isPrescale() && !filter.isPostscale()) {
			return;
		}

		// Remember the filter until it is added (applied) if it is,
		// or cancel is pressed
		currentFilter = filter;

		currentFilter.setFilterManager(this);

		// If we add a prescale filter and there are postscale filters, the input should be prescaleCache.
		// Otherwise the input should be outputCache.
		BufferedImage filterInputImage;
		// A prescale filter works before scaling, so with postscale filters present its own view
		// is not the final output, and the preview button is marked. A filter that is both
		// prescale and postscale takes this branch.
		if (currentFilter.isPrescale() && filterListHasPostscaleFilters()) {
			filterInputImage = prescaleCache;
			filterManagerUI.indicatePreview(true);
		}
		else {
			filterInputImage = outputCache;
			filterManagerUI.indicatePreview(false);
		}
		currentFilter.setImage(filterInputImage);

		currentFilter.init();

		// Adding drops any redoable entries and puts the filter in its used list before it is
		// applied.
		filterList.add(currentFilter);
	}

	protected boolean filterListHasPostscaleFilters() {
		return (filterList.getPostscaleFilters().size() > 0) ? true : false;
	}

	/**
	 * This method is called from the filterManagerUI apply button
	 */
	protected void applyFilter() {
		
		// If a prescale filter was added, the output image will change,
		// so postscale filters should be applied. If there is no
		// postscale filters, the output image will be the same.
		if (currentFilter.isPrescale()) {
			// Only the new filter is rendered on the cached prescale result. Scaling and
			// applyPostscaleFilters then refresh postscaleCache and outputCache.
			BufferedImage bi = currentFilter.renderImage(cloneBufferedImage(prescaleCache));
			prescaleCache = cloneBufferedImage(bi);

			bi = scaleImage(bi);
			applyPostscaleFilters(bi);
		}
		else if (currentFilter.isPostscale() && ! currentFilter.isPrescale()) {
			// outputCache already holds every earlier postscale filter, so rendering only the new
			// one is enough.
			BufferedImage bi = currentFilter.renderImage(cloneBufferedImage(outputCache));
			outputCache = cloneBufferedImage(bi);
		}
		
		currentFilter = null;

		// Tell the friend to show it to the user
		friend.showDefaultMenu();
		friend.setImage(outputCache);
	}

	protected void cancel() {
		// Removal also takes the filter out of its used list and rewinds position. The caches were
		// never changed, so the previous outputCache is shown.
		filterList.remove(currentFilter);
		friend.showDefaultMenu();
		friend.setImage(outputCache);
	}

	public MileNixImageFilter getNewFilter() {
		return currentFilter;
	}

	/**
	 * Render image from the beginning of the filter list.
	 * Return the image, but do not call the panel.
	 */
	public BufferedImage renderImage(BufferedImage bi) {
		
		// Apply prescale filters.
		BufferedImage biOutClone = applyPrescaleFilters(bi);
		
		// Scale the image.
		biOutClone = scaleImage(biOutClone);
		
		// Apply postscale filters.
		biOutClone = applyPostscaleFilters(biOutClone);

		// As side effects, prescaleCache, postscaleCache and outputCache now describe this render.
		return biOutClone;
	}

	/**
	 * Applies the enabled prescale filters to the given image and puts a copy of the result into prescaleCache.
	 * Returns the resulting image.
	 */
	public BufferedImage applyPrescaleFilters(BufferedImage bi) {
		
		// The first enabled filter receives the caller's image itself, not a copy.
		BufferedImage biOut = bi;

		Vector<MileNixImageFilter> prescaleFilters = filterList.getPrescaleFilters();

		// Loop through the prescale filters and render with each enabled one
		for (int i = 0; i < prescaleFilters.size(); i++) {
			MileNixImageFilter filter = prescaleFilters.get(i);

			if (!filterList.isFilterDisabled(filter)) {
				biOut = filter.renderImage(biOut);
			}

		}

		prescaleCache = cloneBufferedImage(biOut);
		
		return biOut;

	}

	protected BufferedImage scaleImage(BufferedImage bi) {
		return friend.scaleImage(bi);
	}

	public BufferedImage applyPostscaleFilters(BufferedImage bi) {
		
		// This is the scaled image before postscale filters, so undo, redo and updateFilterImage
		// can rerun only this stage.
		postscaleCache = cloneBufferedImage(bi);
		BufferedImage biOut = bi;
		Vector<MileNixImageFilter> postscaleFilters = filterList.getPostscaleFilters();

		// Loop through the postscale filters and render with each enabled one
		for (int i = 0; i < postscaleFilters.size(); i++) {
			MileNixImageFilter filter = postscaleFilters.get(i);

			if (!filterList.isFilterDisabled(filter)) {
				biOut = filter.renderImage(biOut);
			}

		}

		outputCache = cloneBufferedImage(biOut);

		return biOut;
	}

	public boolean isUndoPossible() {
		if (filterList.getPosition() > 0) {
			return true;
		}
		return false;
	}

	public BufferedImage undo() {
		if (isUndoPossible()) {

			// First, we need to know if the filter we undid was a prescale
			// or postscale, so that we know if rerenderImage() is needed.
			MileNixImageFilter toBeUndoneFilter = filterList.getFilters().get(
					filterList.getPosition() - 1);

			// Read before filterList.undo(), which takes the filter out of these lists. A prescale
			// undo re-renders and shows everything, while a postscale undo only recomputes
			// outputCache.
			boolean filterWasAppledPrescale = filterList.isFilterUsedPrescale(toBeUndoneFilter);
			boolean filterWasAppledPostscale = filterList.isFilterUsedPostscale(toBeUndoneFilter);
			
			filterList.undo();

			// If the filter was used, the output image should be rerendered.
			if (filterWasAppledPrescale) {
				rerenderImage();
			} else if (filterWasAppledPostscale) {
				applyPostscaleFilters(postscaleCache);
			}

			return outputCache;
		}

		return null;
	}

	public boolean isRedoPossible() {
		if (filterList.getFilters().size() > filterList.getPosition()) {
			return true;
		}
		return false;
	}

	public BufferedImage redo() {
		if (isRedoPossible()) {
			filterList.redo();
			// Checked after filterList.redo(), which puts the filter back into one of the lists.
			MileNixImageFilter redoneFilter = filterList.getFilters().get(
					filterList.getPosition() - 1);

			// If the filter was used, the output image should be re-rendered.
			boolean filterIsAppledPrescale = filterList.isFilterUsedPrescale(redoneFilter);
			boolean filterIsAppledPostscale = filterList.isFilterUsedPostscale(redoneFilter);
			if (filterIsAppledPrescale) {
				rerenderImage();
			} else if (filterIsAppledPostscale) {
				applyPostscaleFilters(postscaleCache);
			}
		}

		// Unlike undo(), outputCache is returned even when nothing was redone.
		return outputCache;
	}

	public void setGUIImage(BufferedImage bi) {
		friend.setImage(bi);
	}

	protected BufferedImage renderPreview() {
		
		BufferedImage previewImage;

		if (currentFilter.isPrescale()) {
			previewImage = currentFilter.renderImage(
					cloneBufferedImage(prescaleCache));
			previewImage = friend.scaleImage(previewImage);
			// postscaleCache and outputCache are kept as they were before the preview.
			BufferedImage savedPostscaleCache = postscaleCache;
			BufferedImage savedOutputCache = outputCache;
			previewImage = applyPostscaleFilters(previewImage);
			postscaleCache = savedPostscaleCache;
			outputCache = savedOutputCache;
		}
		else if (currentFilter.isPostscale() && ! currentFilter.isPrescale()) {
			previewImage = currentFilter.renderImage(
					cloneBufferedImage(outputCache));
		}
		else {
			previewImage = cloneBufferedImage(outputCache);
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
		return currentFilter.getControls();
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

	public boolean hasFiltersInList() {
		return filterList != null && filterList.getFilters().size() > 0;
	}

	public Cursor getCursor() {
		return friend.getImageComponent().getCursor();
	}

	public void setCursor(Cursor cursor) {
		friend.getImageComponent().setCursor(cursor);
	}

	/**
	 * Render the image, starting with the inputCache, and show it.
	 */
	public void rerenderImage() {
		friend.setImage(renderImage(
				cloneBufferedImage(inputCache)));
	}

	public FilterManagerFriend getFriend() {
		return friend;
	}

	/**
	 * Check if the given filter is prescale or postscale, and 
	 * give it the image from inputCache if prescale, or postscaleCache if postscale,
	 * passed through the enabled filters before it.
	 */
	public void updateFilterImage(MileNixImageFilter filter) {

		// Prescale?
		if (filterList.isFilterUsedPrescale(filter)) {

			// Apply all prescale filters up to the given filter
			BufferedImage filterInputImage = cloneBufferedImage(inputCache);
			
			// A filter's input is the output of the enabled filters before it in its own list.
			// Matching is by identity, and a filter in neither list gets no image.
			Vector<MileNixImageFilter> prescaleFilters = filterList.getPrescaleFilters();

			// Loop through the prescale filters, but break as soon as the current prescale filter
			// is the given filter.
			for (int i = 0; i < prescaleFilters.size(); i++) {
				MileNixImageFilter currentFilter = prescaleFilters.get(i);
				
				if (currentFilter == filter) {
					filter.setImage(filterInputImage);
					break;
				}

				if (!filterList.isFilterDisabled(currentFilter)) {
					filterInputImage = currentFilter.renderImage(filterInputImage);
				}
			}
		}
		// Postscale?
		else if (filterList.isFilterUsedPostscale(filter)) {
			
			// Apply all postscale filters up to the given filter
			// Start with postscaleCache
			
			BufferedImage filterInputImage = cloneBufferedImage(postscaleCache);
			
			Vector<MileNixImageFilter> postscaleFilters = filterList.getPostscaleFilters();

			// Loop through the postscale filters, but break as soon as the current
			// postscale filter is the given filter.
			for (int i = 0; i < postscaleFilters.size(); i++) {
				MileNixImageFilter currentFilter = postscaleFilters.get(i);
				
				if (currentFilter == filter) {
					filter.setImage(filterInputImage);
					break;
				}

				if (!filterList.isFilterDisabled(currentFilter)) {
					filterInputImage = currentFilter.renderImage(filterInputImage);
				}
			}
		}
	}

	/**
	 * Tells the view to display the previous image.
	 */
	public void showPreviewImage() {
		friend.setImage(outputCache);
	}
	
	/**
	 * Copies size, type and pixels into a new image so either copy can change alone. The
	 * constructor throws IllegalArgumentException for TYPE_CUSTOM.
	 */
	public static BufferedImage cloneBufferedImage(BufferedImage bi) {
		BufferedImage biOut = new BufferedImage(
				bi.getWidth(), bi.getHeight(), bi.getType());
		biOut.setData(bi.getData());
		return biOut;
	}

}
