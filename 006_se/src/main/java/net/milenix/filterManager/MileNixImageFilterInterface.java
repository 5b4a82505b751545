package net.milenix.filterManager;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.Serializable;

import javax.swing.JPanel;

/**
 * A filter flagged both prescale and postscale is treated as prescale, and one with neither is
 * ignored by addFilter. renderImage always receives a fresh copy it may modify. addFilter calls
 * init, then setFilterManager, then setImage. getHelp and getOther must not return null. The
 * listener interfaces let a filter react to input on the image component.
 */
public interface MileNixImageFilterInterface extends    Serializable, 
														KeyListener, 
														MouseListener, 
														MouseMotionListener, 
														MouseWheelListener

{
	
	/**
	 * Initializes the filter
	 */
	public void init();
	
	/**
	 * Returns a JPanel with the filter's GUI controls
	 */
	public JPanel getControls();
	
	/**
	 * This does the actual filtering
	 * @param image
	 * @return
	 */
	public BufferedImage renderImage(BufferedImage image);
	
	/**
	 * Disposes of unnecessary references
	 */
	public void dispose();
	
	/**
	 * Sets the image the filter works on
	 * @param image
	 */
	public void setImage(BufferedImage image);
	
	/**
	 * Sets the Filter Manager that hosts this filter
	 * @param filterManager
	 */
	public void setFilterManager(FilterManager filterManager);
	
	/**
	 * Returns true if the filter expects to work on a prescaled image
	 * @return
	 */
	public boolean isPrescale();
	
	/**
	 * Returns true if the filter expects to work on a postscaled image
	 * @return
	 */	
	public boolean isPostscale();
	
	/**
	 * Returns the filter name
	 * @return
	 */
	public String getName();
	
	/**
	 * Returns the filter short name
	 * @return
	 */
	public String getShortName();
	
	/**
	 * Returns the filter author
	 * @return
	 */
	public String getAuthor();
	
	/**
	 * Returns the filter version
	 * @return
	 */
	public String getVersion();
	
	/**
	 * Returns the filter description 
	 * @return
	 */
	public String getDescription();
	
	/**
	 * Returns the filter help message, if any
	 * @return
	 */
	public String getHelp();
	
	/**
	 * Returns additional filter information, if any
	 * @return
	 */
	public String getOther();
}
