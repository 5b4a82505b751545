/*
 * Builds the rotation filter's options panel and relays its widgets to the RotationFilterPlugin
 * passed to the constructor. The angle field, colour selector, resize-mode combo box and grid
 * checkbox all report to actionPerformed, which updates the plugin and asks it for a new preview.
 * The plugin mirrors its own state back through the setters, which change only the widgets and the
 * local copies.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.milenix.filters.components.JInstantTextField;

import se.dradedex.component.JColorSelector;
import se.dradedex.milenix.Msg;

/**
 * 
 * This class features all necessary controls, such as buttons and textfields.
 * 
 */

@SuppressWarnings("ucd")
public class RotationControl extends FilterControl {

	private static final long serialVersionUID = -8762814379216308341L;

	protected RotationFilterPlugin rotationFilterPlugin;
	protected JTextField tfAngle;
	protected JCheckBox showGrid;
	protected JComboBox resizeOption;
	protected Color color;
	protected JColorSelector colorSelector;
	/**
	 * Last accepted angle, kept in [-180, 180); it is written back into the text field when typed
	 * text cannot be parsed.
	 */
	protected double angle;

	public RotationControl() {
	};

	public RotationControl(RotationFilterPlugin rotationFilterPlugin) {
		init(rotationFilterPlugin);
		addRotationControls();
	}

	protected void init(RotationFilterPlugin rotationFilterPlugin) {
		this.rotationFilterPlugin = rotationFilterPlugin;
		super.init(rotationFilterPlugin);
	}

	public void addRotationControls() {
		tfAngle = new JInstantTextField(Integer.toString(0), 4);
		showGrid = new JCheckBox(Msg.get(this, "filters.rotation.showGrid"));
		showGrid.setSelected(true);
		colorSelector = new JColorSelector(Msg.get(this, "filters.rotation.bgColor"));
		colorSelector.setColor(Color.WHITE);
		// The item order is the index order that actionPerformed and setResizeOption translate: 0
		// is cropping, 1 is keep size, 2 is enlarge.
		resizeOption = new JComboBox();
		resizeOption.addItem(new String(Msg.get(this, "filters.rotation.resizeCrop")));
		resizeOption.addItem(new String(Msg.get(this, "filters.rotation.resizeCropAndZoom")));
		resizeOption.addItem(new String(Msg.get(this, "filters.rotation.resizeEnlarge")));
		tfAngle.addActionListener(this);
		showGrid.addActionListener(this);
		resizeOption.addActionListener(this);
		colorSelector.addActionListener(this);
		add("p", new JLabel(Msg.get(this, "filters.rotation.rotate")));
		add(tfAngle);
		add(new JLabel("<html>&deg;</html>"));
		add("br", colorSelector);
		add(new JLabel(Msg.get(this, "filters.rotation.bgColor")));
		add("p", new JLabel(Msg.get(this, "filters.rotation.mode")));
		add(resizeOption);
		add("p", showGrid);
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == colorSelector) {
			color = colorSelector.getColor();
			rotationFilterPlugin.setColor(color);
			rotationFilterPlugin.renderPreview();
		} else if (e.getSource() == tfAngle) {
			try {
				double angle = Double.parseDouble(tfAngle.getText());
				// Folds any value into [-180, 180): 190 gives (190 + 540) % 360 - 180 = -170, and
				// -190 gives 170 because Java's % keeps the dividend's sign.
				angle = (((angle % 360) + 360 + 180) % 360) - 180;
				// Displays the angle truncated toward zero to two decimals (12.3456 shows as
				// 12.34), while the unrounded value is stored and sent to the plugin.
				tfAngle.setText(Double.toString(((int) (angle * 100) / 100.0)));
				this.angle = angle;
				rotationFilterPlugin.adjustAngle(angle);
			} catch (Exception err) {
				tfAngle.setText(Double.toString(this.angle));
			}
		} else if (e.getSource() == resizeOption) {
			if (resizeOption.getSelectedIndex() == 0)
				rotationFilterPlugin.setResizeOption(RotationFilterPlugin.RESIZE_CROPPING);
			else if (resizeOption.getSelectedIndex() == 1)
				rotationFilterPlugin.setResizeOption(RotationFilterPlugin.RESIZE_KEEP_SIZE);
			else if (resizeOption.getSelectedIndex() == 2)
				rotationFilterPlugin.setResizeOption(RotationFilterPlugin.RESIZE_ENLARGE);
			rotationFilterPlugin.renderPreview();
		} else if (e.getSource() == showGrid) {
			rotationFilterPlugin.setShowGrid(showGrid.isSelected());
			rotationFilterPlugin.renderPreview();
		}
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		// Normalises, stores and displays the angle only; the plugin is not notified.
		this.angle = (((angle % 360) + 360 + 180) % 360) - 180;
		tfAngle.setText(Double.toString(((int) (this.angle * 100) / 100.0)));
	}

	public void setResizeOption(int resizeOption) {
		// The listener is detached during the change, so this selection made in code does not
		// reach actionPerformed and call back into the plugin.
		this.resizeOption.removeActionListener(this);
		if (resizeOption == RotationFilterPlugin.RESIZE_CROPPING)
			this.resizeOption.setSelectedIndex(0);
		else if (resizeOption == RotationFilterPlugin.RESIZE_KEEP_SIZE)
			this.resizeOption.setSelectedIndex(1);
		else if (resizeOption == RotationFilterPlugin.RESIZE_ENLARGE)
			this.resizeOption.setSelectedIndex(2);

		this.resizeOption.addActionListener(this);

	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
		// Same detach and reattach as in setResizeOption.
		colorSelector.removeActionListener(this);
		colorSelector.setColor(color);
		colorSelector.addActionListener(this);
	}

	public void setShowGrid(boolean showGrid) {
		// Selecting the box in code fires no ActionEvent, so the plugin is not told of it.
		this.showGrid.setSelected(showGrid);
	}
}
