package net.milenix.filters;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import se.dradedex.milenix.Msg;

/**
 * Removes red eyes inside circles placed with the mouse; a click outside the selected circle
 * places another one. Inside a circle a pixel counts as red when its red is at least value1
 * times the mean of its green and blue, at least value2, and its green and blue differ by at most
 * maxGap; its red is then set to that mean.
 */
public class RedEyeFilterPlugin extends MultipleResizableCirclePanel {

	private static final long serialVersionUID = -4190765432894101765L;

	protected double value1 = 1.5;

	protected double value2 = 40;

	protected double maxGap = 80;

	public RedEyeFilterPlugin() {
		name = Msg.get(this, "filters.redEye.name");
		shortName = Msg.get(this, "filters.redEye.shortName");
		icon = new ImageIcon(getClass().getResource("res/redeye.png"));
		author = "MileNix";
		version = "1.0";
		description = Msg.get(this, "filters.redEye.description");
		help = "";
		other = "";
		prescale = true;
		postscale = false;
		emptyClickCreatesNewObject = true;

		// An eye is marked by one circle only.
		showRadius2 = false;
		resizableCircle.setShowRadius2(false);
		objectVector.add(resizableCircle);
		// init hands x1, y1, x2 and y2 to the selected circle as its centre and radii.
		x2 = initalRadius1;
		y2 = initalRadius2;

		// The panels reach the control through all three fields.
		RedEyeControl redEyeControl = new RedEyeControl(this);
		resizableObjectControl = redEyeControl;
		multipleResizableObjectControl = redEyeControl;
		multipleResizableCircleControl = redEyeControl;
	}

	public void init() {
		super.init();
		multipleResizableCircleControl.setResizableObject(resizableObject);
	}

	/**
	 * Keeps the circles: FilterManagerTesterUI disposes its filter list before saving it and goes on
	 * rendering and editing the same filters.
	 */
	public void dispose() {
	}

	/**
	 * Removes the red eyes in every placed circle of a copy of the image.
	 */
	public BufferedImage renderImage(BufferedImage bi) {
		BufferedImage out = cloneBufferedImage(bi);
		for (int i = 0; i < objectVector.size(); i++) {
			out = renderObject(objectVector.get(i), out);
		}
		return out;
	}

	/**
	 * Removes the red eye inside one circle of the image, which is changed in place.
	 */
	protected BufferedImage renderObject(ResizableObject object, BufferedImage bi) {
		if (object.isInitial()) {
			return bi;
		}
		ResizableCircle circle = (ResizableCircle) object;
		circle.checkDimensions(false);
		int w = bi.getWidth();
		int h = bi.getHeight();
		double cx = circle.getOutX1() * (w - 1);
		double cy = circle.getOutY1() * (h - 1);
		double r = circle.getRadiusOut() * (w - 1);
		for (int y = Math.max(0, (int) (cy - r)); y <= Math.min(h - 1, (int) (cy + r)); y++) {
			for (int x = Math.max(0, (int) (cx - r)); x <= Math.min(w - 1, (int) (cx + r)); x++) {
				if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > r * r) {
					continue;
				}
				int rgb = bi.getRGB(x, y);
				int red = (rgb >> 16) & 0xff;
				int green = (rgb >> 8) & 0xff;
				int blue = rgb & 0xff;
				int mean = (green + blue) / 2;
				if (red >= value1 * mean && red >= value2 && Math.abs(green - blue) <= maxGap) {
					bi.setRGB(x, y, (rgb & 0xff00ffff) | (mean << 16));
				}
			}
		}
		return bi;
	}

	public double getValue1() {
		return value1;
	}

	public void setValue1(double value1) {
		this.value1 = value1;
	}

	public void adjustValue1(double value1) {
		this.value1 = value1;
		renderPreview();
	}

	public double getValue2() {
		return value2;
	}

	public void setValue2(double value2) {
		this.value2 = value2;
	}

	public void adjustValue2(double value2) {
		this.value2 = value2;
		renderPreview();
	}

	public double getMaxGap() {
		return maxGap;
	}

	public void setMaxGap(double maxGap) {
		this.maxGap = maxGap;
	}

	public void adjustMaxGap(double maxGap) {
		this.maxGap = maxGap;
		renderPreview();
	}

}
