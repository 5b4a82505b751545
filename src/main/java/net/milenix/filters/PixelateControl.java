package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JSlider;

import net.milenix.filters.components.ExtendedSlider;

import se.dradedex.milenix.Msg;

/**
 * <h2>PixelateControl</h2>
 * Paired with the {@link PixelateFilterPlugin} it offers a slider
 * to set the individual pixel size to represent (square) pixels with more pixels.
 */
public class PixelateControl extends FilterControl {

	private static final long serialVersionUID = -7969686269619548580L;
	
	/** the parent pixelate filter plugin */
	protected PixelateFilterPlugin pixelateFilterPlugin;
	
	/** the slider to set the pixel size */
	protected ExtendedSlider pixelSizeSlider;

	/** explaining text label for the pixel size slider */
	protected JLabel textStrength;
	
	/**
	 * Constructs a <code>PixelateControl</code> with no components.
	 */
	public PixelateControl() {;}

	/**
	 * Constructs a <code>PixelateControl</code> offering the slider
	 * to set the individual pixel size to represent (square) pixels with more pixels.
	 * @param pixelateFilterPlugin	the parent filter
	 */
	public PixelateControl(PixelateFilterPlugin pixelateFilterPlugin) {
		init(pixelateFilterPlugin);
		
		addPixelateControls();
	}

	/**
	 * This Convenience method handles the panel layout when the panel is first initialized.
	 */
	protected void addPixelateControls() {
		textStrength = new JLabel(Msg.get(this, "filters.pixelate.pixelSize"));
		// The range 1 to 10 keeps the slider from ever producing a pixel size of 0. The starting
		// value of 5 is replaced when the plugin's init() copies its pixel size into the slider.
		pixelSizeSlider = new ExtendedSlider(JSlider.HORIZONTAL, 1, 10, 5);
		pixelSizeSlider.getSlider().setMinorTickSpacing(1);
		pixelSizeSlider.getSlider().setPaintLabels(false);
		pixelSizeSlider.setSliderWidth(132);
		pixelSizeSlider.removeResetButton();  
		pixelSizeSlider.addActionListener(this);

	    
	    add(textStrength);
	    add("br", pixelSizeSlider);
	}
	
	/**
	 * Initialize the object
	 * @param pixelateFilterPlugin
	 */
	protected void init(PixelateFilterPlugin pixelateFilterPlugin) {
		// The plugin reference is stored before super.init so that it is already set when the
		// superclass runs.
		this.pixelateFilterPlugin = pixelateFilterPlugin;
		
		super.init(pixelateFilterPlugin);
	}

	/**
	 * Handles user interaction by setting the new parameters as set by the user.
	 * @param e action event
	 */
	public void actionPerformed(ActionEvent e) {
		// The superclass handles its own sources first, and only a slider change updates the size
		// and re-renders.
		super.actionPerformed(e);
		
		if (e.getSource() == pixelSizeSlider) {
			pixelateFilterPlugin.setPixelSize(pixelSizeSlider.getValue());
			pixelateFilterPlugin.renderImage();
		}
	}

	/**
	 * @return the pixelSizeSlider
	 */
	public ExtendedSlider getPixelSizeSlider() {
		return pixelSizeSlider;
	}

}
