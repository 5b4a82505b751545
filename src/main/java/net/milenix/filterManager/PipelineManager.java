package net.milenix.filterManager;

import java.util.Vector;

import javax.swing.JPanel;

/**
 * This class manages the control panel for the filters, i.e. the JPanel where filters can be 
 * added, removed or moved. It also handles tasks required to draw the control panel for the
 * filters.
 */
public class PipelineManager {

	/** This filter manager handles the interface for the filters (the toolbox part) */
	FilterManager filterManager;
	
	/** The ui of the filter manager */ 
	PipelineManagerUI pipelineManagerUI;
	
	/** This constitutes the interface through which this filter manager communicates with the
	 * rest of the application. */
	FilterManagerFriend filterManagerFriend;
	
	
	/**
	 * Each class in filters must implement MileNixImageFilter and have a no-argument constructor,
	 * because the UI creates instances with newInstance(). The vector's order sets the combo box
	 * order.
	 */
	public PipelineManager(FilterManager filterManager, FilterManagerFriend filterManagerFriend, Vector<Class> filters) {
		this.filterManager = filterManager;
		this.filterManagerFriend = filterManagerFriend;
		
		pipelineManagerUI = new PipelineManagerUI(this, filters);
	}
	
	/**
	 * Moves a filter up (if possible) in the list of filters and updates the display of the control
	 * panel
	 * @param filter	filter to be moved up in the list of filters. 
	 * @return true if the filter could be moved, false if not
	 */
	public boolean moveFilterUp(MileNixImageFilter filter) {
		// The filter list decides whether a move is possible. The image and the list display
		// change only on success, so a filter that cannot move causes no rerender.
		boolean moveResult = filterManager.getFilterList().moveFilterUp(filter);
		
		if (moveResult) {
			filterManager.rerenderImage();
			pipelineManagerUI.updateFilterList();
		}
		
		return moveResult;
	}
	
	/**
	 * Moves a filter down (if possible) in the list of filters and updates the display of the control
	 * panel
	 * @param filter	Filter to be moved down
	 * @return true if possible, false if not (this is for example the case when filter is at the bottom of
	 * the list) 
	 */
	public boolean moveFilterDown(MileNixImageFilter filter) {
		// As with moving up, a filter already at the bottom returns false without rerendering.
		boolean moveResult = filterManager.getFilterList().moveFilterDown(filter);
		
		if (moveResult) {
			filterManager.rerenderImage();
			pipelineManagerUI.updateFilterList();
		}
		
		return moveResult;
	}

	/**
	 * Disables the filter, i.e. the filter still exists and its gui remains intact, but no longer has any 
	 * effect on the picture. The control panel display is updated accordingly.
	 * @param filter	filter to be disabled
	 * @return true if the filter was disabled, false if not (filter not in the list or already disabled)
	 */
	public boolean disableFilter(MileNixImageFilter filter) {
		// Both checks keep repeated calls harmless. A second disable of the same filter returns
		// false and does not rerender.
		if (filterManager.getFilterList().getFilters().contains(filter) && 
				!filterManager.getFilterList().isFilterDisabled(filter)) {
			filterManager.getFilterList().setFilterEnabled(filter, false);
			filterManager.rerenderImage();
			pipelineManagerUI.updateFilterList();
			return true;
		}

		return false;
	}

	/**
	 * Enables the filter (i.e. the filter will be used to render the picture as well as have its interface
	 * displayed as usual). The control panel display is updated accordingly.
	 * @param filter	filter to be enabled (currently disabled)
	 * @return true if the filter was enabled, false if not (filter not in the list or already enabled)
	 */
	public boolean enableFilter(MileNixImageFilter filter) {
		// As with disable, enabling an unknown or already enabled filter returns false without
		// touching the image.
		if (filterManager.getFilterList().getFilters().contains(filter) && 
				filterManager.getFilterList().isFilterDisabled(filter)) {
			filterManager.getFilterList().setFilterEnabled(filter, true);
			filterManager.rerenderImage();
			pipelineManagerUI.updateFilterList();
			return true;
		}

		return false;
	}
	
	/**
	 * Removes a previously added filter from the list of filters that are used to render the picture.
	 * The display is updated accordingly.
	 * @param filter	filter to be removed
	 * @return true if the filter was removed, false if not
	 */
	public boolean removeFilter(MileNixImageFilter filter) {
		// A filter not in the list yields false, and nothing is redrawn.
		boolean removeResult = filterManager.getFilterList().remove(filter);
		
		if (removeResult) {
			pipelineManagerUI.updateFilterList();
			filterManager.rerenderImage();
		}
		
		return removeResult;
	}

	/**
	 * Sets the active filter in the filter manager, showing its menu and highlighting its panel
	 * in the control panel display.
	 * @param filter filter to activate
	 */
	public void setActiveFilter(MileNixImageFilter filter) {
		// A filter that has no panel in the UI yet clears the current selection instead.
		pipelineManagerUI.setActiveFilter(filter);
	}	
	
	/**
	 * Updates the filter list display (in the control panel where filter can be added, removed or moved).
	 */
	public void updateFilterList() {
		pipelineManagerUI.updateFilterList();
	}

	/**
	 * Gets the filter list display panel.
	 * @return JPanel displaying the filter controls
	 */
	public JPanel getPipelineManagerControls() {
		// The UI object is itself the JPanel holding the combo box, the add button and the
		// scrolling filter area.
		return pipelineManagerUI;
	}
	
	public FilterManager getFilterManager() {
		return filterManager;
	}

	public FilterManagerFriend getFilterManagerFriend() {
		return filterManagerFriend;
	}
	
}
