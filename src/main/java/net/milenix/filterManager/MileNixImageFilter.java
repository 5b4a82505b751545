/*
 * Contract for pipeline image filters, which also receive key and mouse events; implementations
 * need a no-argument constructor, since the manager UI creates them with newInstance().
 */
package net.milenix.filterManager;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Basic interface for MileNix filters, all filters must implement this interface
 */
public interface MileNixImageFilter extends Serializable, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
	/**
	 * Initiates the filter
	 */
	void init();

	JPanel getControls();

	BufferedImage renderImage(BufferedImage destImage);
	
	public void dispose();
	
	void setImage(BufferedImage image);
	
	void setFilterManager(FilterManager filterManager);
	
	boolean isPrescale();
	
	boolean isPostscale();

	/**
	 * Shown as the title label of the filter's panel in the pipeline list.
	 */
	String getName();
	
	public ImageIcon getIcon();

	/**
	 * Listed in the add-filter combo box, read from a throwaway instance.
	 */
	public String getShortName();

	public String getAuthor();
	
	public String getVersion();
	
	public String getDescription();
	
	public String getHelp();
	
	public String getOther();
	
}
