package net.milenix.filters;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterManager;

import se.dradedex.milenix.ModifiesSize;
import se.dradedex.milenix.Msg;

/**
 * Crops the image to the box drawn with the mouse. The box is kept as fractions of the image
 * size, so it fits the image at any scale. While the filter is edited, the whole image is shown
 * with the part outside the box darkened.
 */
public class CroppingFilterPlugin extends BoxPanel implements ModifiesSize {

	private static final long serialVersionUID = 2304961507762840713L;

	protected CroppingControl croppingControl;

	public CroppingFilterPlugin() {
		name = Msg.get(this, "filters.cropping.name");
		shortName = Msg.get(this, "filters.cropping.shortName");
		icon = new ImageIcon(getClass().getResource("res/crop.png"));
		author = "MileNix";
		version = "1.0";
		description = Msg.get(this, "filters.cropping.description");
		help = "";
		other = "";
		prescale = true;
		postscale = false;
	}

	/**
	 * The control is made when it is first asked for, after the image is set, because its list
	 * of ratios includes the ratio of the image.
	 */
	public JPanel getControls() {
		if (croppingControl == null) {
			croppingControl = new CroppingControl(this);
			boxControl = croppingControl;
			croppingControl.update(x1, y1, x2 - x1, y2 - y1);
		}
		return croppingControl;
	}

	/**
	 * Returns the box in pixels of an image of the given size; the box is empty while none has
	 * been drawn.
	 */
	protected Rectangle getBox(int w, int h) {
		if (x2 <= x1 || y2 <= y1) {
			return new Rectangle();
		}
		int left = (int) Math.round(x1 * (w - 1));
		int top = (int) Math.round(y1 * (h - 1));
		int right = (int) Math.round(x2 * (w - 1));
		int bottom = (int) Math.round(y2 * (h - 1));
		return new Rectangle(left, top, right - left + 1, bottom - top + 1).intersection(new Rectangle(w, h));
	}

	/**
	 * Returns the part of the image inside the box, or the image itself if there is no box.
	 */
	public BufferedImage renderImage(BufferedImage bi) {
		Rectangle box = getBox(bi.getWidth(), bi.getHeight());
		if (box.isEmpty()) {
			return bi;
		}
		return FilterManager.cloneBufferedImage(bi.getSubimage(box.x, box.y, box.width, box.height));
	}

	/**
	 * Darkens the part of the image outside the box.
	 */
	public BufferedImage renderPreview(BufferedImage bi) {
		Rectangle box = getBox(bi.getWidth(), bi.getHeight());
		if (!box.isEmpty()) {
			Area outside = new Area(new Rectangle(bi.getWidth(), bi.getHeight()));
			outside.subtract(new Area(box));
			Graphics2D g = bi.createGraphics();
			g.setColor(new Color(0, 0, 0, 128));
			g.fill(outside);
			g.dispose();
		}
		return bi;
	}

	/**
	 * Keeps the box: FilterManagerTesterUI disposes its filter list before saving it and goes on
	 * rendering and editing the same filters.
	 */
	public void dispose() {
	}

	public Dimension getModifiedSize(Dimension dim, Map vars) {
		Rectangle box = getBox(dim.width, dim.height);
		return box.isEmpty() ? dim : box.getSize();
	}

}
