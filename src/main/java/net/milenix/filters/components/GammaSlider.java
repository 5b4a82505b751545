/*
 * Edits a gamma value from 0 to 10 through the inherited slider and text field. Slider positions
 * -100..100 map to gamma along a power curve, while typed text or setGamma go the other way to
 * reposition the slider. resultingGamma holds the current value, and initialSetting suppresses
 * change handling while setGamma moves the slider.
 */
package net.milenix.filters.components;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

public class GammaSlider extends ExtendedSlider {

	private static final int PRECISION = 100;
	
	private static final long serialVersionUID = -2122782364313322527L;

	protected double resultingGamma;
	
	protected final double gamma = 0.301029996;
	
	protected boolean initialSetting = false;

	public GammaSlider() {
		this(SwingConstants.HORIZONTAL);
	}

	public GammaSlider(int orientation) {
		super(orientation, -PRECISION, PRECISION, 0);
		// Setting -1 first makes the move to 0 a real change, so a change event is raised even
		// though 0 is already the initial value.
		slider.setValue(-1);
		slider.setValue(0);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == textfield) {
			readTextfieldValue();
		} else {
			super.actionPerformed(e);
		}
	}

	@Override
	protected void readTextfieldValue() {
		try {
			double value = Double.parseDouble(textfield.getText());
			if (value < 0) {
				value = 0;
			} else if (value > 10) {
				value = 10;
			}
			resultingGamma = value;
			// inverse of the power curve used in stateChanged
			slider.setValue((int) Math.pow(Math.pow(2.0 * PRECISION, 1 / gamma) * resultingGamma / 10.0, gamma) - PRECISION);
			// The text is truncated to two decimals, not rounded: 1.239 shows as 1.23.
			textfield.setText(Double.toString((int) (value * 100) / 100.0));
		} catch (Exception ex) {
			textfield.setText(Double.toString((int) (resultingGamma * 100) / 100.0));
		}
	}

	public void stateChanged(ChangeEvent e) {
		if (!initialSetting && (e.getSource() == slider)) {
			// maps the slider range onto gamma values 0..10 along a power curve
			resultingGamma = 10.0 * Math.pow(slider.getValue() + PRECISION, 1 / gamma) / Math.pow(2.0 * PRECISION, 1 / gamma);
			textfield.setText(Double.toString((int) (resultingGamma * 100) / 100.0));
			postActionEvent();
		}
	}

	public void reset() {
		slider.setValue(0);
	}

	public double getGamma() {
		return resultingGamma;
	}

	public void setGamma(double value) {
		if (value < 0) {
			value = 0;
		} else if (value > 10) {
			value = 10;
		}
		resultingGamma = value;
		// The flag keeps stateChanged from overwriting the exact value with one recomputed from
		// the rounded slider position.
		initialSetting = true;
		slider.setValue((int) Math.pow(Math.pow(2.0 * PRECISION, 1 / gamma) * resultingGamma / 10.0, gamma) - PRECISION);
		initialSetting = false;
		textfield.setText(Double.toString((int) (value * 100) / 100.0));
	}

	@Override
	public int getValue() {
		return (int) resultingGamma;
	}

	@Override
	public void setValue(int value) {
		resultingGamma = value;
	}

	public void focusLost(FocusEvent e) {
		if (e.getSource() == textfield) {
			readTextfieldValue();
		}
	}

}
