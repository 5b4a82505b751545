/*
 * Host callbacks a FilterManager relies on: scaling images between the prescale and postscale
 * stages, displaying rendered output, exposing the image component for cursors and mouse mapping,
 * and switching menus.
 */
package net.milenix.filterManager;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public interface FilterManagerFriend {

	public BufferedImage scaleImage(BufferedImage bi);
	
	public void saveCopy(BufferedImage bi);
	
	public void setImage(BufferedImage bi);
	
	public JComponent getImageComponent();
	
	public Point getImageCoordinates(MouseEvent e);
	
	public void showFilterMenu(MileNixImageFilter filter);
	
	public void removeFilterMenu(MileNixImageFilter filter);
	
	public void showDefaultMenu();

}
