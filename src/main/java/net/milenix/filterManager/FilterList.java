package net.milenix.filterManager;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * Undoable history of image filters. Entries of filters before position are applied and the rest
 * can be redone. Each applied filter sits in prescaleFilters or postscaleFilters, which hold the
 * render order.
 */
public class FilterList implements Serializable {

	private static final long serialVersionUID = 779419071601057783L;
	public static final int VERSION_NUMBER = 2;

	/**
	 * Count of applied entries at the front of filters. Redo is possible while it is below
	 * filters.size().
	 */
	private int position = 0;

	Vector<MileNixImageFilter> filters;
	
	/** 
	 * position as they were in the prescale or postscale lists before they were
	 * undone the top of the stack is the last undone filter.
	 */
	Stack<Integer> undonePositions;
	
	/**
	 * The disabled filters are stored in a set.
	 */
	Set<MileNixImageFilter> disabledFilters;

	/**
	 * prescaleFilters and postscaleFilters contain the applied filters.
	 */
	Vector<MileNixImageFilter> prescaleFilters;
	Vector<MileNixImageFilter> postscaleFilters;
	
	/**
	 * This is used to remember in which version this list was saved.
	 */
	int versionNumber = 0;

	public FilterList() {
		filters = new Vector<MileNixImageFilter>();
		undonePositions = new Stack<Integer>();
		disabledFilters = new HashSet<MileNixImageFilter>();
		prescaleFilters = new Vector<MileNixImageFilter>();
		postscaleFilters = new Vector<MileNixImageFilter>();
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public Vector<MileNixImageFilter> getFilters() {
		return filters;
	}

	public void setFilters(Vector<MileNixImageFilter> filters) {
		this.filters = filters;
	}

	// loop through filters and dispose them
	public void disposeAll() {
		for (int i = 0; i < filters.size(); i++) {
			filters.get(i).dispose();
		}
	}
	
	/**
	 * Returns the version number for this list.
	 * The number will be zero if this list was constructed at runtime,
	 * but the version number may be different if the list was reloaded
	 * from persistent storage.
	 */
	public int getVersionNumber() {
		return versionNumber;
	}
	
	/**
	 * Sets what version this list has.
	 */
	public void setVersionNumber(int versionNumber) {
		this.versionNumber = versionNumber;
	}
	
	/**
	 * Rebuilds the prescaleFilters and postscaleFilters vectors and the
	 * undonePositions stack from the filters and the current position.
	 * The prescaleFilters and postscaleFilters vectors should be empty.
	 */
	public void update() {
		// Entries before position are replayed into the used lists in history order. Later entries
		// only get a redo position, computed as undo() would have, against the lists holding every
		// entry before them; the first of them ends on top of the stack.
		int undonePrescale = 0, undonePostscale = 0;
		for (int i = 0; i < filters.size(); i++) {
			MileNixImageFilter filter = filters.get(i);
			if (i < position) {
				// put the filter in either prescaleFilters or postscaleFilters
				if (filter.isPrescale()) {
					prescaleFilters.add(filter);
				}
				else {
					postscaleFilters.add(filter);
				}
			}
			else {
				// Put an entry in the undonePositions vector.
				if (filter.isPrescale()) {
					undonePositions.add(0, prescaleFilters.size() + undonePrescale++);
				} else {
					undonePositions.add(0, prescaleFilters.size() + undonePrescale
							+ postscaleFilters.size() + undonePostscale++);
				}
			}
		}
		
		// Update the version number.
		versionNumber = VERSION_NUMBER;
	}

	public boolean isFilterUsedPrescale(MileNixImageFilter filter) {
		
		return prescaleFilters.contains(filter);
	}
	
	public boolean isFilterUsedPostscale(MileNixImageFilter filter) {
		
		return postscaleFilters.contains(filter);
	}
	
	public boolean canFilterBeMovedUp(MileNixImageFilter filter) {
		// The first prescale filter cannot move up. The first postscale filter can only if it is
		// also prescale, since it then crosses into the prescale list. A filter in neither list
		// reports true.
		if (prescaleFilters.contains(filter) && prescaleFilters.indexOf(filter) < 1 ) {
			return false;
		}
		if(postscaleFilters.contains(filter) && postscaleFilters.indexOf(filter) < 1 && ! filter.isPrescale()) {
			return false;
		}
		return true;
	}
	
	public boolean canFilterBeMovedDown(MileNixImageFilter filter) {
		// Mirror of canFilterBeMovedUp: the last prescale filter may move down only by crossing
		// into the postscale list.
		if (postscaleFilters.contains(filter) && postscaleFilters.indexOf(filter) == postscaleFilters.size()-1 ) {
			return false;
		}
		if(prescaleFilters.contains(filter) 
				&& prescaleFilters.indexOf(filter) == prescaleFilters.size()-1 
				&& ! filter.isPostscale()) {
			return false;
		}
		return true;
	}
	
	public boolean isFilterDisabled(MileNixImageFilter filter) {
		
		return disabledFilters.contains(filter);
	}

	public void add(MileNixImageFilter newFilter) {
		// A filter that is neither prescale nor postscale is ignored and never enters the history.
		if (!newFilter.isPrescale() && !newFilter.isPostscale()) {
			return;
		}
		
		// remove all redoable filters
		if (filters.size() > position) {
			int listSize = filters.size();
			// Each remove() shifts the tail down, so the next redoable entry stays at index
			// position. Position is unchanged because those entries were not applied.
			for (int i = position; i < listSize; i++) {
				remove(filters.get(position));
			}
		}

		// add new filter at end and increase position
		filters.add(newFilter);
		position++;
		
		// The redo stack is no longer valid
		undonePositions.removeAllElements();

		// and in the appropriate "used list"
		// the filter is guaranteed to not be present in any other of the following two lists
		if (newFilter.isPrescale()) {
			// A filter that is both prescale and postscale lands here.
			prescaleFilters.add(newFilter);
		}
		else {
			postscaleFilters.add(newFilter);
		}
	}

	/**
	 * Remove the given filter from the filter list.
	 * Returns false if not possible.
	 */
	public boolean remove(MileNixImageFilter filter) {

		// Check that this list actually contains the filter.
		if (!filters.contains(filter)) {
			return false;
		}
		
		// Decrease the position number if this filter was applied.
		if (filters.indexOf(filter) < position) {
			// Keeps position equal to the applied count after later entries shift down. Lookups
			// use equals(), and only the first match is removed.
			position--;
		} else {
			undonePositions.remove(undonePositions.size() - 1 - (filters.indexOf(filter) - position));
		}
		
		// remove from filters
		filters.remove(filter);

		// If it was disabled, take it out of that too.
		disabledFilters.remove(filter);
		
		// If it was used in prescale or postscale, take it out of that.
		prescaleFilters.remove(filter);
		postscaleFilters.remove(filter);

		// Return true because the operation was successful.
		return true;
	}

	/**
	 * Its redo position is one int: the prescale index, or the postscale index plus the prescale
	 * size. Example: prescale [A, B], postscale [C, D]; undoing D pushes 1 + 2 = 3.
	 */
	public void undo() {
		
		// If this is ok, decrease the position
		if (position > 0) {
			position--;
		} else {
			// No undo was possible.
			return;
		}

		MileNixImageFilter undoneFilter = filters.get(position);

		// Find out if the filter is prescale or postscale.
		if (prescaleFilters.contains(undoneFilter)) {
			// Find it in the array, remember where it was, and remove it
			int index = prescaleFilters.indexOf(undoneFilter);
			undonePositions.push(index);
			prescaleFilters.remove(undoneFilter);
		} else {
			int index = postscaleFilters.indexOf(undoneFilter);
			undonePositions.push(index + prescaleFilters.size());
			postscaleFilters.remove(undoneFilter);
		}
	}

	/**
	 * Continuing the undo example, 3 is at least the prescale size 2, so D returns to postscale
	 * index 3 - 2 = 1.
	 */
	public void redo() {		
		// If it is ok, increase the position
		if (filters.size() > position) {
			position++;
		} else {
			// No redo was possible
			return;
		}

		MileNixImageFilter redoneFilter = filters.get(position - 1);

		// Find out where it was in the vector, and add it again
		int indexOfFilter = undonePositions.pop();

		// A filter that is also postscale and was last in the prescale list comes back there, as
		// add() puts it.
		if (indexOfFilter < prescaleFilters.size()
				|| indexOfFilter == prescaleFilters.size() && redoneFilter.isPrescale()) {
			if (redoneFilter.isPrescale()) {
				// Math.min clamps the old index if the list has shrunk. A filter that cannot use
				// its recorded side is appended to the other list.
				prescaleFilters.add(Math.min(indexOfFilter, prescaleFilters.size()), redoneFilter);
			}
			else {
				postscaleFilters.add(redoneFilter);
			}
		} else {
			if (redoneFilter.isPostscale()) {
				postscaleFilters.add(
						Math.min(indexOfFilter - prescaleFilters.size(), postscaleFilters.size()),
						redoneFilter);
			}
			else {
				prescaleFilters.add(redoneFilter);
			}
		}

	}

	/**
	 * Move a filter up one position in the prescaleFilters or postscaleFilters
	 * Returns false if impossible.
	 */
	public boolean moveFilterUp(MileNixImageFilter filter) {
		// The first postscale filter, if also prescale, moves to the end of the prescale list,
		// which is earlier in the render order.
		if (prescaleFilters.contains(filter)) {
			int index = prescaleFilters.indexOf(filter);
			if (index < 1) {
				return false;
			}
			prescaleFilters.remove(filter);
			prescaleFilters.insertElementAt(filter, index - 1);
			return true;
		} else if (postscaleFilters.contains(filter)) {
			int index = postscaleFilters.indexOf(filter);
			
			
			if (index == 0) {
				// You can move if the filter is both prescale and postscale
				if (! filter.isPrescale()) {
					return false;
				}
				// It moves to the prescale list
				else {
					postscaleFilters.remove(filter);
					prescaleFilters.add(filter);
					return true;
				}
			}
			if (index > 0) {
				postscaleFilters.remove(filter);
				postscaleFilters.insertElementAt(filter, index - 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Move a filter down one position in the prescaleFilters or postscaleFilters
	 * Returns false if impossible.
	 */
	public boolean moveFilterDown(MileNixImageFilter filter) {
		// The last postscale entry never moves. The last prescale filter, if also postscale, moves
		// to the front of the postscale list.
		if (postscaleFilters.contains(filter)) {
			int index = postscaleFilters.indexOf(filter);
			if (index == postscaleFilters.size() - 1) {
				return false;
			}
			if (index >= 0) {
				postscaleFilters.remove(filter);
				postscaleFilters.insertElementAt(filter, index + 1);
				return true;
			}
		}
		if (prescaleFilters.contains(filter)) {
			int index = prescaleFilters.indexOf(filter);
			if (index == prescaleFilters.size() - 1) {
				// You can move if the filter is both prescale and postscale
				if (! filter.isPostscale()) {
					return false;
				}
				// It moves to the postscale list
				else {
					prescaleFilters.remove(filter);
					postscaleFilters.add(0, filter);
					return true;
				}
			}
			if (index >= 0) {
				prescaleFilters.remove(filter);
				prescaleFilters.insertElementAt(filter, index + 1);
				return true;
			}
		}
		return false;
	}

	public void setFilterEnabled(MileNixImageFilter filter, boolean enabled) {

		// Disabled filters keep their place in the used lists and are only skipped when rendering.
		if (enabled) {
			disabledFilters.remove(filter);
		} else {
			disabledFilters.add(filter);
		}
	}

	/**
	 * These getters return the live collections, so a caller's changes act on this list directly.
	 */
	public Vector<MileNixImageFilter> getPrescaleFilters() {
		return prescaleFilters;
	}

	public void setPrescaleFilters(Vector<MileNixImageFilter> prescaleFilters) {
		this.prescaleFilters = prescaleFilters;
	}

	public Vector<MileNixImageFilter> getPostscaleFilters() {
		return postscaleFilters;
	}

	public void setPostscaleFilters(Vector<MileNixImageFilter> postscaleFilters) {
		this.postscaleFilters = postscaleFilters;
	}

	public Set<MileNixImageFilter> getDisabledFilters() {
		return disabledFilters;
	}

	public void setDisabledFilters(Set<MileNixImageFilter> disabledFilters) {
		this.disabledFilters = disabledFilters;
	}

	public Stack<Integer> getUndonePositions() {
		return undonePositions;
	}

	public void setUndonePositions(Stack<Integer> undonePositions) {
		this.undonePositions = undonePositions;
	}

}
