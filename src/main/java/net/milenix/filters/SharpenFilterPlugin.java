/*
 * Sharpens an image with a 3×3 convolution whose centre weight of 2.2, minus four neighbours of
 * 0.3, sums to 1. Flat areas keep their brightness while edges are boosted.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.ImageIcon;

public class SharpenFilterPlugin extends BasicFilter {

	private static final long serialVersionUID = 1720559385062856569L;

	public SharpenFilterPlugin() {
		name = "Sharpen Filter";
		shortName = "Sharpen";
		icon = new ImageIcon(getClass().getResource("res/sharpen.png"));
		author = "Sam Sample";
		version = "1.0";
		description = "Make the image appear a little sharper.";
		help = "";
		other = "";
		prescale = false;
		postscale = true;
	}
	
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		Kernel kernel = new Kernel(3, 3, new float[] {
				0f, -0.3f, 0f,
				-0.3f, 2.2f, -0.3f,
				0f, -0.3f, 0f
		});
		// EDGE_NO_OP copies the one-pixel border unfiltered, and a null destination makes
		// ConvolveOp create a new compatible image.
		BufferedImageOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
		bi = op.filter(bi, null);
		return bi;
	}
	
}
