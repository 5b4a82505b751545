/*
 * Applies per-channel gamma correction. renderImage builds four 256-entry lookup tables, one each
 * for alpha, red, green and blue, from the gamma fields via calculateGamma. It then maps every
 * pixel through them into a new image of the same size and type. The gamma fields are set through
 * the setters, and init pushes them into the GammaControl panel returned by getControls, using one
 * shared value when all four are equal.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.dradedex.milenix.Msg;

public class GammaFilterPlugin extends BasicFilter {
	private static final long serialVersionUID = 7863546541947760848L;
	
	protected GammaControl gammaControl;

	/**
	 * Per-channel gamma values used as the divisor of the exponent; 1.0 makes the curve the
	 * identity and leaves a channel unchanged.
	 */
	protected double gammaAlpha = 1.0;
	protected double gammaR = 1.0;
	protected double gammaG = 1.0;
	protected double gammaB = 1.0;

	
	public GammaFilterPlugin() {
		name = Msg.get(this,"filters.gamma.name");
		shortName = Msg.get(this,"filters.gamma.shortName");
		icon = new ImageIcon(getClass().getResource("res/gamma.png"));
		
		author = "Alex Sample";
		version = "1.0";
		description = Msg.get(this,"filters.gamma.description");
		help = "";
		other = "";

		prescale = true;
		postscale = false;

		gammaControl = new GammaControl(this);
	}
	
	@Override
	public JPanel getControls() {
		return gammaControl;
	}
	
	@Override
	protected BufferedImage cloneBufferedImage(BufferedImage bi) {
		return bi;
	}
	
	@Override
	public BufferedImage renderImage(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		BufferedImage out = new BufferedImage(w, h, bi.getType());
		// The tables are built once per render, so the per-pixel loop does array lookups instead
		// of four Math.pow calls.
		int[] alphas = new int[256];
		int[] reds = new int[256];
		int[] greens = new int[256];
		int[] blues = new int[256];
		for(int i = 0; i < 256; i++) {
			alphas[i] = calculateGamma(i, gammaAlpha);
			reds[i] = calculateGamma(i, gammaR);
			greens[i] = calculateGamma(i, gammaG);
			blues[i] = calculateGamma(i, gammaB);
		}
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				int rgb = bi.getRGB(x,y);
				// The int is widened to long before masking, so only bits 24 to 31 survive and the
				// shift yields 0 to 255 even when the sign bit is set.
				int alpha = (int)((rgb & 0xff000000L) >> 24);
				int r = (rgb & 0x00ff0000) >> 16;
				int g = (rgb & 0x0000ff00) >> 8;
				int b = (rgb & 0x000000ff);

				alpha = alphas[alpha];
				r = reds[r];
				g = greens[g];
				b = blues[b];
				
				rgb = ((alpha & 0xff) << 24) |
				  ((r & 0xff) << 16) |
				  ((g & 0xff) << 8)  |
				  ((b & 0xff) );
				out.setRGB(x, y, rgb);
			}
		}
		return out;
	}

	/**
	 * Maps 0..255 through 255 * (color / 255)^(1/gamma), written as two powers. For color 64 and
	 * gamma 2.0, 255 * 8 / 15.97 gives 127.75, truncated to 127. The result is clamped to 0..255.
	 */
	private int calculateGamma(int color, double gamma) {
		int val = (int)( 255 * Math.pow((double)color, 1.0 / gamma ) / Math.pow(255, 1.0 / gamma));
		if(val > 255)
			val = 255;
		else if(val < 0)
			val = 0;
		return val;
	}

	@Override
	public void init() {
		super.init();
		// Alpha is forwarded only in the all-equal case; otherwise only red, green and blue reach
		// the control.
		if(gammaAlpha == gammaR && gammaR == gammaG && gammaG == gammaB) {
			gammaControl.setGammaAll(gammaAlpha);
		} else {
			gammaControl.setGammaR(gammaR);
			gammaControl.setGammaG(gammaG);
			gammaControl.setGammaB(gammaB);
		}
	}
	
	public double getGammaAlpha() {
		return gammaAlpha;
	}

	public void setGammaAlpha(double gammaAlpha) {
		this.gammaAlpha = gammaAlpha;
	}

	public double getGammaR() {
		return gammaR;
	}

	public void setGammaR(double gammaR) {
		this.gammaR = gammaR;
	}

	public double getGammaG() {
		return gammaG;
	}

	public void setGammaG(double gammaG) {
		this.gammaG = gammaG;
	}

	public double getGammaB() {
		return gammaB;
	}

	public void setGammaB(double gammaB) {
		this.gammaB = gammaB;
	}
}
