/*
 * Image filter that mirrors a picture horizontally, vertically or both, driven by two boolean
 * flags. The flags change through the FlipControl buttons, the arrow keys or the setters. Each
 * toggle re-renders through the inherited renderImage(), and renderImage(BufferedImage) builds the
 * mirrored copy pixel by pixel.
 */
package net.milenix.filters;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

public class FlipFilterPlugin extends BasicFilter {

	private static final long serialVersionUID = -7157802824057671770L;

	protected FlipControl flipControl;

	protected boolean flipVertically = false;

	protected boolean flipHorizontally = false;

	public FlipFilterPlugin() {
		name = Msg.get(this, "filters.flip.name");
		shortName = Msg.get(this, "filters.flip.shortName");
		icon = new ImageIcon(this.getClass().getResource("res/flip.png"));
		author = "Alex Sample";
		version = "1.0";
		description = Msg.get(this, "filters.flip.description");
		help = "";
		other = "";
		prescale = true;
		postscale = false;

		flipControl = new FlipControl(this);

	}

	/**
	 * Gets the panel with the controls for this filter.
	 * 
	 * @return the control panel
	 */
	public JPanel getControls() {
		return flipControl;
	}

	/**
	 * Returns a copy of the input, mirrored according to the flip flags.
	 */
	public BufferedImage renderImage(BufferedImage input) {

		// The output has the input's size and type, and pixels are copied one at a time through
		// getRGB and setRGB.
		BufferedImage out = new BufferedImage(input.getWidth(), input
				.getHeight(), input.getType());

		// A flipped axis reads from the far edge backwards. For example, with width 4 flipped
		// horizontally, x = 0 reads column 3 and x = 3 reads column 0.
		int yStart, yMultiplier;
		if (flipVertically) {
			yStart = input.getHeight() - 1;
			yMultiplier = -1;
		} else {
			yStart = 0;
			yMultiplier = 1;
		}
		
		int xStart, xMultiplier;
		if (flipHorizontally) {
			xStart = input.getWidth() - 1; 
			xMultiplier = -1;
		} else {
			xStart = 0; 
			xMultiplier = 1;
		}
		
		for (int x = 0; x < input.getWidth(); x++)
			for (int y = 0; y < input.getHeight(); y++) {
				out.setRGB(x, y, input.getRGB(xStart + x*xMultiplier, yStart + y*yMultiplier));
			}

		return out;
	}
	
	/**
	 * Each call inverts the flag, so two calls restore the original image.
	 */
	public void flipVertically () {
		flipVertically = !flipVertically;
		renderImage();
	}
	
	public void flipHorizontally () {
		flipHorizontally = !flipHorizontally;
		renderImage();
	}
	
	/**
	 * Left and right arrows call flipVertically, while up and down arrows call flipHorizontally,
	 * including the keypad variants.
	 */
	public void keyPressed(java.awt.event.KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_KP_LEFT || event.getKeyCode() == KeyEvent.VK_LEFT || event.getKeyCode() == KeyEvent.VK_RIGHT || event.getKeyCode() == KeyEvent.VK_KP_RIGHT) {
			flipVertically();
		} else if (event.getKeyCode() == KeyEvent.VK_KP_UP || event.getKeyCode() == KeyEvent.VK_UP || event.getKeyCode() == KeyEvent.VK_KP_DOWN || event.getKeyCode() == KeyEvent.VK_DOWN) {
			flipHorizontally();
		}
	}

	public boolean isFlipVertically() {
		return flipVertically;
	}

	/**
	 * Unlike the toggles, the setters only store the flag and do not re-render.
	 */
	public void setFlipVertically(boolean flipVertically) {
		this.flipVertically = flipVertically;
	}

	public boolean isFlipHorizontally() {
		return flipHorizontally;
	}

	public void setFlipHorizontally(boolean flipHorizontally) {
		this.flipHorizontally = flipHorizontally;
	}

}
