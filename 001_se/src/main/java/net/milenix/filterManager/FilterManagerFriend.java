/*
 * Callbacks that the host supplies to FilterManager for scaling, showing images, mouse-to-image
 * coordinates and the end of a filter edit.
 */
package net.milenix.filterManager;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public interface FilterManagerFriend {
	BufferedImage scaleImage(BufferedImage bi);
	
	void filterMenuClosed(BufferedImage bi, boolean accept);
	
	void setImage(BufferedImage bi);
	
	public JComponent getImageComponent();
	
	public Point getImageCoordinates(MouseEvent e);
}
