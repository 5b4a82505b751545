/*
 * Produces a colour negative. Each pixel of the input is copied into a new image of the same size
 * and type, with red, green and blue replaced by 255 minus their value and alpha left as it was.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import se.dradedex.milenix.Msg;

public class InvertFilterPlugin extends BasicFilter {
	private static final long serialVersionUID = 1L;
	
	public InvertFilterPlugin() {
		name = Msg.get(this,"filters.invert.name");
		shortName = Msg.get(this,"filters.invert.shortName");
		icon = new ImageIcon(getClass().getResource("res/invert.png"));
		
		author = "Alex Sample";
		version = "1.0";
		description = Msg.get(this,"filters.invert.description");
		help = "";
		other = "";

		prescale = true;
		postscale = true;
	}

	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		BufferedImage biOut = new BufferedImage(bi.getWidth(), bi.getHeight(), bi.getType());
		for(int x=0; x<bi.getWidth(); x++) {
			for(int y=0; y<bi.getHeight(); y++) {
				int rgb = bi.getRGB(x,y);
				
				int alpha = (int)((rgb & 0xff000000L) >> 24);
				int r = (rgb & 0x00ff0000) >> 16;
				int g = (rgb & 0x0000ff00) >> 8;
				int b = (rgb & 0x000000ff);

				// For example, a red value of 0x30 becomes 0xCF; alpha is not inverted.
				r = 0xff - r;
				g = 0xff - g;
				b = 0xff - b;
				
				rgb = ((alpha & 0xff) << 24) |
					  ((r & 0xff) << 16) |
					  ((g & 0xff) << 8)  |
					  ((b & 0xff) );
				biOut.setRGB(x, y, rgb);
			}
		}
		return biOut;
	}

}
