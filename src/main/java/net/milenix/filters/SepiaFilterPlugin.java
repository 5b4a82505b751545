/*
 * A sepia filter plugin. The constructor fills in display metadata, reading name, short name and
 * description through Msg from the package's own text bundle, and creates the SepiaControl panel
 * that getControls returns. renderImage blends a warm-tinted gray with each pixel's own colour,
 * weighted by strength, a percentage that init pushes to the control's slider.
 */
package net.milenix.filters;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

public class SepiaFilterPlugin extends BasicFilter {

	private static final long serialVersionUID = 6592860195353596506L;

	protected int strength = 100;
	
	protected SepiaControl sepiaControl;
	
	public SepiaFilterPlugin() {
		name = Msg.get(this, "filters.sepia.name");
		shortName = Msg.get(this, "filters.sepia.shortName");
		icon = new ImageIcon(getClass().getResource("res/sepia.png"));
		author = "Sam Sample";
		version = "1.0";
		description = Msg.get(this, "filters.sepia.description");
		help = "";
		other = "";
		prescale = true;
		postscale = true;
		sepiaControl = new SepiaControl(this);
	}
	
	public JPanel getControls() {
		return sepiaControl;
	}
	
	@Override
	protected BufferedImage cloneBufferedImage(BufferedImage bi) {
		// Returns the input itself rather than a copy; renderImage writes only to a new image, so
		// the input is left untouched.
		return bi;
	}
	
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		// The output is RGB, or ARGB for an input with alpha, so any input type works and the sepia
		// tint is kept.
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(),
				bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < bi.getWidth(); x++) {
			for(int y = 0; y < bi.getHeight(); y++) {
				int rgb = bi.getRGB(x, y);
				// Masking with a long literal keeps the alpha byte positive after the shift,
				// giving 0..255.
				int alpha = (int) ((rgb & 0xff000000L) >> 24);
				int r = (rgb & 0x00ff0000) >> 16;
				int g = (rgb & 0x0000ff00) >> 8;
				int b = rgb & 0x000000ff;
				int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
				// At strength 100, red is 1.3 times the gray with none of the original; at 0 it is
				// the original red. Gray 200 at full strength gives 260, which is clamped to 255
				// next.
				int rn = (int) (gray * 1.3 * (strength / 100f) + r * (1 - strength / 100f));
				if (rn > 255) rn = 255;
				int gn = (int) (gray * (strength / 100f) + g * (1 - strength / 100f));
				// Blue gets two thirds of the gray, and the integer division happens before
				// scaling: gray 200 gives 400 / 3 = 133.
				int bn = (int) (gray * (2) / 3 * (strength / 100f) + b * (1 - strength / 100f));
				rgb = (alpha & 0xff) << 24 | (rn & 0xff) << 16 | (gn & 0xff) << 8 | (bn & 0xff);
				out.setRGB(x, y, rgb);
				
			}
		}
		return out;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}
	
	@Override
	public void init() {
		super.init();
		sepiaControl.getStrengthSlider().setValue(strength);
	}
	
}
