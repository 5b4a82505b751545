package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JTextField;

import net.milenix.filters.components.JInstantTextField;

/**
 * Text fields for the corners of a ResizableObjectPanel's object. The fields show pixels, while
 * the values are kept as fractions of the image size, the way ResizableObject keeps them.
 */
public class ResizableObjectControl extends FilterControl {

	private static final long serialVersionUID = -6405683402137760946L;

	protected ResizableObjectPanel resizableObjectPanel;

	/** The values shown, as fractions of the image size. */
	protected double X1, Y1, X2, Y2;

	/** Size of the image in pixels. */
	protected int objectWidth, objectHeight;

	protected JTextField textX1, textY1, textX2, textY2;

	public ResizableObjectControl() {
	}

	public ResizableObjectControl(ResizableObjectPanel resizableObjectPanel) {
		init(resizableObjectPanel);
		addResizableControls();
	}

	protected void init(ResizableObjectPanel resizableObjectPanel) {
		this.resizableObjectPanel = resizableObjectPanel;
		objectWidth = resizableObjectPanel.width;
		objectHeight = resizableObjectPanel.height;
		super.init(resizableObjectPanel);
	}

	protected void addResizableControls() {
		addResizableControls("x1", "y1", "x2", "y2");
	}

	/**
	 * Adds the four text fields under the given labels.
	 */
	protected void addResizableControls(String labelX1, String labelY1, String labelX2, String labelY2) {
		textX1 = addField(labelX1);
		textY1 = addField(labelY1);
		textX2 = addField(labelX2);
		textY2 = addField(labelY2);
	}

	private JTextField addField(String label) {
		JTextField field = new JInstantTextField(4);
		field.addActionListener(this);
		add("br", new JLabel(label));
		add(field);
		return field;
	}

	/**
	 * Shows the corners of the object, given as fractions of the image size.
	 */
	public void update(double x1, double y1, double x2, double y2) {
		X1 = x1;
		Y1 = y1;
		X2 = x2;
		Y2 = y2;
		showValues(x1, y1, x2, y2);
	}

	/**
	 * Writes the four values as pixels into the text fields, if there are any.
	 */
	protected void showValues(double x1, double y1, double x2, double y2) {
		if (textX1 != null) {
			textX1.setText(Long.toString(Math.round(x1 * scale(objectWidth))));
			textY1.setText(Long.toString(Math.round(y1 * scale(objectHeight))));
			textX2.setText(Long.toString(Math.round(x2 * scale(objectWidth))));
			textY2.setText(Long.toString(Math.round(y2 * scale(objectHeight))));
		}
	}

	private static double scale(int size) {
		return Math.max(1, size - 1);
	}

	private static double readField(JTextField field, int size) {
		return Integer.parseInt(field.getText().trim()) / scale(size);
	}

	/**
	 * Passes the values to the panel's object.
	 */
	protected void commit() {
		resizableObjectPanel.updateObject(X1, Y1, X2, Y2);
	}

	/**
	 * Takes the values typed into the text fields; text that is no number is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		Object source = e.getSource();
		if (source == textX1 || source == textY1 || source == textX2 || source == textY2) {
			try {
				update(readField(textX1, objectWidth), readField(textY1, objectHeight),
						readField(textX2, objectWidth), readField(textY2, objectHeight));
				commit();
			} catch (NumberFormatException ex) {
			}
		}
	}

	public void setObjectWidth(int objectWidth) {
		this.objectWidth = objectWidth;
	}

	public void setObjectHeight(int objectHeight) {
		this.objectHeight = objectHeight;
	}

	/**
	 * Shows the values of the given object, which the panel edits from now on.
	 */
	public void setResizableObject(ResizableObject resizableObject) {
		resizableObject.updateParent();
	}

}
