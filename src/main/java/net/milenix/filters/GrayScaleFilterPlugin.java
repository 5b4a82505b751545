/*
 * Sets up a grayscale filter whose constructor fills in localized text and an icon, and whose
 * renderImage converts each input image into a new grayscale RGB image.
 */
package net.milenix.filters;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;

import javax.swing.ImageIcon;

import se.dradedex.milenix.Msg;

public class GrayScaleFilterPlugin extends BasicFilter {
	private static final long serialVersionUID = 1720559385062856569L;

	public GrayScaleFilterPlugin() {
		name = Msg.get(this,"filters.grayScale.name");
		shortName = Msg.get(this,"filters.grayScale.shortName");
		// The icon path has no leading slash, so getResource looks it up relative to this class's
		// package.
		icon = new ImageIcon(getClass().getResource("res/grayscale.png"));
		
		author = "Alex Sample";
		version = "1.0";
		description = Msg.get(this,"filters.grayScale.description");
		help = "";
		other = "";

		prescale = true;
		postscale = true;
	}

	/**
	 * Converts through the CS_GRAY colour space using the graphics' rendering hints.
	 */
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
			Graphics2D g = (Graphics2D)bi.createGraphics();
			// Only the rendering hints are needed from this graphics context, so it is disposed
			// right after reading them.
			RenderingHints rhs = g.getRenderingHints();
			g.dispose();
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ColorConvertOp theOp = new ColorConvertOp(cs,rhs);
			// The output is always TYPE_INT_RGB, so any source alpha is dropped.
			BufferedImage dstImg = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			// The converted pixels go into dstImg, which is returned, while the source image is
			// left as it was.
			theOp.filter(bi, dstImg);
			return dstImg;
	}

}
