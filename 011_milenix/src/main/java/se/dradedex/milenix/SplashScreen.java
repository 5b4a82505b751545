/*
 * Shows a borderless window centred on the screen, holding a custom splash image if res/splash.png
 * exists under the program directory and the bundled image otherwise. Except on Mac OS X, the
 * screen behind the window is captured once and painted first, so the image appears to float over
 * the desktop. The default splash alone gets version text drawn on it and a click handler.
 */
package se.dradedex.milenix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * Splash screen for mileNix.
 */
class SplashScreen extends Window {
	private ImageIcon icon;
	private Image bg;

	/**
	 * Existence is checked again in paint and init, so the choice follows the file's state at each
	 * check.
	 */
	private File customSplash = new File(Config.getConfig().progDir, "res/splash.png");
	
	public SplashScreen() {
		// A Window needs an owner frame, and a new hidden Frame serves.
		super(new Frame());
		try {
			// Errors are printed and not thrown, so a failure only leaves the splash incomplete.
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#update(java.awt.Graphics)
	 */
	public void update(Graphics g) {
		// Calling paint directly skips the default background clear before painting.
		paint(g);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	public void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
		// Null on Mac OS X or when init failed before the capture.
		if (bg != null) {
			g.drawImage(bg, 0, 0, null);
		}
		g.drawImage(icon.getImage(),  0, 0, this);
		
		if(!customSplash.exists()) {
			g.setColor(new Color(31, 120, 31));
			g.setFont(new Font("SansSerif",Font.BOLD,10));
			String versionText = "8.5";
			g.drawString(versionText,  140,  52);
		}
	}

	/**
	 * @throws java.awt.AWTException 
	 */
	private void init() throws Exception {
		// Alpha 0 sets a fully transparent background colour.
		setBackground(new Color(255, 255, 255, 0));
		
		// Custom splash screen?
		if(customSplash.exists()) {
			icon = new ImageIcon(customSplash.getAbsolutePath());
		} else {
			icon = new ImageIcon(getClass().getResource("images/splash.png"));
		}
		
		Dimension s1 = new Dimension(icon.getIconWidth(), icon.getIconHeight());
		setSize(s1);

		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		Dimension d2 = getSize();
		// Example: on a 1920x1080 screen a 400x300 image sits at (760, 390).
		setLocation((d.width - d2.width) / 2, (d.height - d2.height) / 2);
		
		// Capture the screen behind the window to simulate transparency
		if(!"Mac OS X".equals(System.getProperty("os.name"))) {
			// The capture covers only the window's bounds at that moment.
			Robot rbt = new Robot();
			bg = rbt.createScreenCapture(getBounds());
		}
		
		if(!customSplash.exists()) {
			// Clicks on the default splash create a Frog and call ribbit.
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					Frog dor = new Frog();
					dor.ribbit();
				}
			});
		}
	}
}
