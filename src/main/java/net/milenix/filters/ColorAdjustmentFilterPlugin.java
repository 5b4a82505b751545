/*
 * Builds a 256-entry table that maps each channel value through brightness and contrast, then
 * blends each pixel's mapped channels with their grey for saturation. The control calls the adjust
 * methods, which store a value and re-render the preview through BasicFilter. The set methods only
 * store. init copies the stored values back into the control, which the constructor must have made
 * first.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

/**
 * Adjusts brightness, contrast and saturation, each from -100 to 100 with 0 leaving the image
 * unchanged. Brightness scales the channels, or with absolute brightness adds to them; contrast
 * stretches the channels around the middle grey; saturation moves each pixel away from or towards
 * its grey.
 */
public class ColorAdjustmentFilterPlugin extends BasicFilter {

	private static final long serialVersionUID = 5405735278013860942L;

	protected ColorAdjustmentControl colorAdjustmentControl;

	protected int brightness = 0;

	protected int contrast = 0;

	protected int saturation = 0;

	protected boolean absoluteBrightness = false;

	public ColorAdjustmentFilterPlugin() {
		name = Msg.get(this, "filters.colorAdjustment.name");
		shortName = Msg.get(this, "filters.colorAdjustment.shortName");
		icon = new ImageIcon(getClass().getResource("res/color.png"));
		author = "MileNix";
		version = "1.0";
		description = Msg.get(this, "filters.colorAdjustment.description");
		help = "";
		other = "";
		// Prescale only, so FilterList keeps it in the prescale list and it never moves to
		// postscale.
		prescale = true;
		postscale = false;
		colorAdjustmentControl = new ColorAdjustmentControl(this);
	}

	public JPanel getControls() {
		return colorAdjustmentControl;
	}

	public void init() {
		super.init();
		// Lets the control show values kept with the filter; this may run several times.
		colorAdjustmentControl.setAbsoluteBrightness(absoluteBrightness);
		colorAdjustmentControl.setBrightness(brightness);
		colorAdjustmentControl.setContrast(contrast);
		colorAdjustmentControl.setSaturation(saturation);
	}

	public BufferedImage renderImage(BufferedImage bi) {
		// Brightness and contrast act on each channel alone, so they go into one table.
		int[] table = new int[256];
		// Squared, so contrast 0 gives 1, 100 gives 4, and -100 gives 0, sending every channel to
		// 128.
		double contrastFactor = Math.pow((100 + contrast) / 100.0, 2);
		for (int i = 0; i < 256; i++) {
			// With brightness 50, absolute mode adds 127.5 to every channel, while relative mode
			// scales 100 to 150.
			double value = absoluteBrightness ? i + brightness * 2.55 : i * (100 + brightness) / 100.0;
			// All settings at 0 map each value to itself.
			table[i] = clamp((value - 128) * contrastFactor + 128);
		}
		double saturationFactor = (100 + saturation) / 100.0;
		int w = bi.getWidth();
		int h = bi.getHeight();
		BufferedImage out = new BufferedImage(w, h, bi.getType());
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = bi.getRGB(x, y);
				int r = table[(rgb >> 16) & 0xff];
				int g = table[(rgb >> 8) & 0xff];
				int b = table[rgb & 0xff];
				// Uses the channels after the table. A saturation factor of 0 (saturation -100)
				// sets all three channels to this grey.
				double gray = 0.299 * r + 0.587 * g + 0.114 * b;
				r = clamp(gray + (r - gray) * saturationFactor);
				g = clamp(gray + (g - gray) * saturationFactor);
				b = clamp(gray + (b - gray) * saturationFactor);
				// Alpha is copied from the source pixel unchanged.
				out.setRGB(x, y, (rgb & 0xff000000) | (r << 16) | (g << 8) | b);
			}
		}
		return out;
	}

	private static int clamp(double value) {
		// Math.round returns a long, which is limited to 0..255 before the cast.
		return (int) Math.max(0, Math.min(255, Math.round(value)));
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public void adjustBrightness(int brightness) {
		this.brightness = brightness;
		renderImage();
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public void adjustContrast(int contrast) {
		this.contrast = contrast;
		renderImage();
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}

	public void adjustSaturation(int saturation) {
		this.saturation = saturation;
		renderImage();
	}

	public boolean isAbsoluteBrightness() {
		return absoluteBrightness;
	}

	public void setAbsoluteBrightness(boolean absoluteBrightness) {
		this.absoluteBrightness = absoluteBrightness;
	}

}
