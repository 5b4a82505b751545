package net.milenix.filters;

/**
 * Text fields for the box of a BoxPanel: its top left corner, width and height.
 */
public class BoxControl extends ResizableObjectControl {

	private static final long serialVersionUID = 8342409675527116135L;

	protected BoxPanel boxPanel;

	/** Size of the box, as fractions of the image size. */
	protected double boxWidth, boxHeight;

	public BoxControl() {
	}

	/**
	 * BoxPanel makes this control before its box exists, so the box is not touched here.
	 */
	public BoxControl(BoxPanel boxPanel) {
		init(boxPanel);
		addResizableControls();
	}

	protected void init(BoxPanel boxPanel) {
		this.boxPanel = boxPanel;
		super.init(boxPanel);
		// BoxPanel.updateController passes width and height, which this control shows.
		boxPanel.resizableObjectControl = this;
	}

	protected void addResizableControls() {
		addResizableControls("x", "y", "width", "height");
	}

	/**
	 * Shows the box, given as fractions of the image size.
	 */
	public void update(double x1, double y1, double boxWidth, double boxHeight) {
		X1 = x1;
		Y1 = y1;
		this.boxWidth = boxWidth;
		this.boxHeight = boxHeight;
		showValues(x1, y1, boxWidth, boxHeight);
	}

	protected void commit() {
		boxPanel.updateObject(X1, Y1, boxWidth, boxHeight);
	}

}
