package net.milenix.filterManager;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * FilterManagerFriend is an interface that MileNix implements.
 * The Filter Manager is shielded from Milenix's internal
 * implementatons by the FilterManagerFriend. The FilterManager
 * only has access to the methods defined in the 
 * FilterManagerFriend interface, and it uses this interface
 * to do things like scale the current image, and let MileNix know
 * the filter menu has been closed, etc.
 */
public interface FilterManagerFriend 
{
	/**
	 * 
	 * @param bi - the bufferedimage that is to be scaled
	 * @return the scaled BufferedImage
	 */
	public BufferedImage scaleImage(BufferedImage bi);

	/**
	 * Tells Milenix that the filter menu has been closed. This method
	 * only closes the filter menu, and returns control back
	 * to the GUI. Use saveCopy to save a copy of the current image.
	 * 
	 * @param bi - The altered image
	 * @param applyFilters - If true, the altered image is saved. Otherwise, no
	 *                       changes made to the output image are saved.
	 */
	public void filterMenuClosed (BufferedImage bi, boolean applyFilters);
	
	/**
	 * Asks Milenix to save a copy of the altered image.
	 * @param filteredImage
	 */
	public void saveCopy(BufferedImage filteredImage);
	
	/**
	 * Sets the image that is presently in edit mode in MileNix
	 * @param bi - The image being edited
	 */
	public void setImage(BufferedImage bi);
	
	/**
	 * @return the component that displays the image
	 */
	public JComponent getImageComponent();
	
	/**
	 * Returns the coordinates of the image in the image panel
	 * @param e
	 * @return
	 */
	public Point getImageCoordinates(MouseEvent e);
}
