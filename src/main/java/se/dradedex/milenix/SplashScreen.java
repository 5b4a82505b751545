/*
 * Shows a small undecorated, centred window with a bundled image, a version label and a two-ring
 * gradient border. The constructor sizes the window through init before centring it, and paint
 * loads the image lazily on first use.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;

class SplashScreen extends Window
{

	private Image icon;


	public SplashScreen() {
		super(new Frame());
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Centring uses the size set in init, so init must run first.
		Dimension frameSize;
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		frameSize = this.getSize();
		this.setLocation((d.width - frameSize.width) / 2, (d.height - frameSize.height) / 2);
	}

	/**
	 * Overridden to paint directly, skipping the default background clear.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g2) {
		if (icon == null)
			icon = Toolkit.getDefaultToolkit().createImage(SplashScreen.class.getResource("images/splash.jpg"));
		
		Graphics2D g = (Graphics2D)g2;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Passing this as the image observer makes the window repaint once the image has loaded.
		g.drawImage(icon, 2,2, this);
		g.setColor(new Color(0x1f,0x1f,0x1f));
		g.setFont(new Font("SansSerif", Font.BOLD, 10));
		FontMetrics fm = g.getFontMetrics();
		String version = "8.0a1";
		// Placed so its descenders sit just above the bottom edge.
		g.drawString(version, 4, getHeight()-fm.getDescent()-1);
		
		g.setColor(Color.darkGray);
		Color c1 = new Color(0xbf,0xbf,0xbf);
		Color c2 = new Color(0x58,0x58,0x58);
		g.setPaint(new GradientPaint(new Point(0,1), c1, new Point(0,83),c2));
		g.drawRect(0, 0, getWidth()-1, getHeight()-1);
		c1 = new Color(0xfe,0xfe,0xfe);
		c2 = new Color(0x6e,0x6e,0x6e);
		g.setPaint(new GradientPaint(new Point(0,1), c1, new Point(0,83),c2));
		g.drawRect(1, 1, getWidth()-3, getHeight()-3);
	}

	/**
	 * Standalone preview: shows the splash until a byte arrives on standard input, then exits.
	 */
	public static void main(String[] args) {
		SplashScreen splash = new SplashScreen();
		splash.show();
		try {
			System.in.read();
		} catch (Exception e) {
		}
		splash.setVisible(false);
		System.exit(0);
	}

	private void init() throws Exception {
		setBackground(Color.white);
		Dimension d = new Dimension(84,84);
		setSize(d);
	}

}
