package net.milenix.filterManager;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Host of a FilterManager that renders a saved filter list on an image with no view: the image
 * is not scaled between the prescale and postscale filters, and nothing is shown.
 */
public class UnscaledFilterManagerFriend implements FilterManagerFriend {

	public BufferedImage scaleImage(BufferedImage bi) {
		return bi;
	}

	public void saveCopy(BufferedImage bi) {
	}

	public void setImage(BufferedImage bi) {
	}

	public JComponent getImageComponent() {
		return new JLabel();
	}

	public Point getImageCoordinates(MouseEvent e) {
		return e.getPoint();
	}

	public void showFilterMenu(MileNixImageFilter filter) {
	}

	public void removeFilterMenu(MileNixImageFilter filter) {
	}

	public void showDefaultMenu() {
	}

}
