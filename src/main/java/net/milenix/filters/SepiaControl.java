/*
 * Builds the sepia filter's panel, a label above a strength slider, and forwards every slider
 * event to the SepiaFilterPlugin given at construction, which then re-renders.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import net.milenix.filters.components.ExtendedSlider;

import se.dradedex.milenix.Msg;

/**
 * 
 * This class features all necessary controls, such as buttons and textfields.
 * 
 */
@SuppressWarnings("ucd")
public class SepiaControl extends FilterControl {

	private static final long serialVersionUID = -7969686269619548580L;

	protected SepiaFilterPlugin sepiaFilterPlugin;
	protected ExtendedSlider strengthSlider;
	protected JLabel textStrength;

	public SepiaControl() {
	};

	public SepiaControl(SepiaFilterPlugin sepiaFilterPlugin) {
		init(sepiaFilterPlugin);
		addBlurControls();
	}

	protected void addBlurControls() {
		textStrength = new JLabel(Msg.get(this, "filters.sepia.strength"));
		strengthSlider = new ExtendedSlider(0, 0, 100, 100);
		strengthSlider.getSlider().setMinorTickSpacing(5);
		strengthSlider.getSlider().setPaintLabels(false);
		strengthSlider.setSliderWidth(132);
		strengthSlider.removeResetButton();
		// This panel is the slider's listener; actionPerformed tells its events apart by comparing
		// the source with the strengthSlider field.
		strengthSlider.addActionListener(this);

		add(textStrength);
		add("br", strengthSlider);
	}

	protected void init(SepiaFilterPlugin sepiaFilterPlugin) {
		this.sepiaFilterPlugin = sepiaFilterPlugin;
		super.init(sepiaFilterPlugin);
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		if (e.getSource() == strengthSlider) {
			sepiaFilterPlugin.setStrength(strengthSlider.getValue());
			// Each slider event sets the strength and renders again right away.
			sepiaFilterPlugin.renderImage();
		}
	}

	public SepiaFilterPlugin getSepiaPanel() {
		return sepiaFilterPlugin;
	}

	public void setSepiaPanel(SepiaFilterPlugin sepiaPanel) {
		this.sepiaFilterPlugin = sepiaPanel;
	}

	public ExtendedSlider getStrengthSlider() {
		return strengthSlider;
	}

	/**
	 * Only replaces the reference: the new slider is not added to the panel or listened to, while
	 * actionPerformed matches event sources against this field.
	 */
	public void setStrengthSlider(ExtendedSlider strengthSlider) {
		this.strengthSlider = strengthSlider;
	}

	public JLabel getTextStrength() {
		return textStrength;
	}

	public void setTextStrength(JLabel textStrength) {
		this.textStrength = textStrength;
	}
}
