package net.milenix.filterManager;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class stores the stack of filters in the FilterManager.
 * Information is added to the top of the filterList stack. The position
 * pointer indicates the number of filters that are activated and
 * applied to the original image. Undo moves this pointer backward and
 * Redo moves it forward. If an undo is done, then a new filter is applied,
 * all the filters from the former position of the stack to the top of the list
 * are removed by the Filter Manager.
 */
public class FilterStack implements Serializable
{	
	private static final long serialVersionUID = 779419071601057783L;
	/**
	 * The count of active filters, from 0 to filterList.size(). Entries at index position and
	 * above are undone.
	 */
	int position = 0;
	/**
	 * Serialized with the stack, so every filter must be serializable.
	 */
	Vector<MileNixImageFilterInterface> filterList = new Vector<MileNixImageFilterInterface>();
	
	public int getPosition()
	{
		return position;
	}
	public void setPosition(int position)
	{
		this.position = position;
	}
	public Vector<MileNixImageFilterInterface> getFilterList()
	{
		return filterList;
	}
	public void setFilterList(Vector<MileNixImageFilterInterface> filterList)
	{
		this.filterList = filterList;
	}
	
	/**
	 * Also disposes undone filters beyond position. The list itself is left as is.
	 */
	public void disposeAll()
	{
		for (int i = 0; i < filterList.size(); i++)
			filterList.get(i).dispose();
	}
}
