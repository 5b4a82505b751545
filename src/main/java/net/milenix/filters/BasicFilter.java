package net.milenix.filters;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterManager;
import net.milenix.filterManager.MileNixImageFilter;

/**
 * Base class of the filters. It keeps the image the filter works on, renders the preview and
 * hands it to the filter manager, and ignores every key and mouse event. A filter's settings are
 * stored through its bean properties, so the filter manager, the images and the controls have no
 * getter and setter pair here.
 */
public class BasicFilter implements MileNixImageFilter {

	private static final long serialVersionUID = -3279430625880917046L;

	protected String name = "", shortName = "", author = "", version = "", description = "",
			help = "", other = "";

	protected ImageIcon icon;

	protected boolean prescale, postscale;

	protected transient FilterManager filterManager;

	/** The image the filter starts from, and the last rendered preview. */
	protected transient BufferedImage inputImage, outputImage;

	/** Size of the input image. */
	protected int width, height;

	public BasicFilter() {
	}

	/**
	 * Prepares the filter for editing; it may run several times on one filter.
	 */
	public void init() {
	}

	/**
	 * Releases what the filter holds; this filter holds nothing to release.
	 */
	public void dispose() {
	}

	/**
	 * Returns the panel with the filter's controls, or null if it has none.
	 */
	public JPanel getControls() {
		return null;
	}

	/**
	 * Keeps a copy of the image and shows the filter's preview of it.
	 */
	public void setImage(BufferedImage image) {
		inputImage = FilterManager.cloneBufferedImage(image);
		width = image.getWidth();
		height = image.getHeight();
		renderPreview();
	}

	public void setFilterManager(FilterManager filterManager) {
		this.filterManager = filterManager;
	}

	/**
	 * Returns the filtered image. This filter leaves it as it is.
	 */
	public BufferedImage renderImage(BufferedImage bi) {
		return bi;
	}

	/**
	 * Renders the input image again with the current settings and shows it; the controls call
	 * this after a value changed.
	 */
	public void renderImage() {
		renderPreview();
	}

	/**
	 * Renders the preview of the input image, paints the filter's marks on a copy of it and
	 * shows that copy.
	 */
	public void renderPreview() {
		if (inputImage == null) {
			return;
		}
		outputImage = renderPreview(cloneBufferedImage(inputImage));
		if (filterManager != null) {
			BufferedImage shown = FilterManager.cloneBufferedImage(outputImage);
			Graphics g = shown.getGraphics();
			paint(g);
			g.dispose();
			filterManager.setGUIImage(shown);
		}
	}

	/**
	 * Returns the image shown while the filter is edited, by default the filtered image.
	 */
	public BufferedImage renderPreview(BufferedImage bi) {
		return renderImage(bi);
	}

	/**
	 * Paints marks over the preview, in image coordinates. This filter paints none.
	 */
	public void paint(Graphics g) {
	}

	/**
	 * Returns a copy of the image that renderImage may change.
	 */
	protected BufferedImage cloneBufferedImage(BufferedImage bi) {
		return FilterManager.cloneBufferedImage(bi);
	}

	public boolean isPrescale() {
		return prescale;
	}

	public boolean isPostscale() {
		return postscale;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public ImageIcon getIcon() {
		return icon;
	}

	public String getAuthor() {
		return author;
	}

	public String getVersion() {
		return version;
	}

	public String getDescription() {
		return description;
	}

	public String getHelp() {
		return help;
	}

	public String getOther() {
		return other;
	}

	// The key, mouse and wheel events from the image are ignored.

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
	}

}
