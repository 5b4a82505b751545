/*
 * Gamma panel with one master slider and three per-channel sliders, where the per-channel sliders
 * apply only while the individual-settings box is ticked. actionPerformed copies slider values
 * into the gammaValue fields, pushes them to GammaFilterPlugin and re-renders. While the
 * individual sliders are off, the master value is copied into red, green and blue. The setGamma
 * methods move the sliders from outside and switch the individual mode on or off to match.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.milenix.filters.components.GammaSlider;

import se.dradedex.milenix.Msg;

public class GammaControl extends FilterControl {

	private static final long serialVersionUID = 2472355637938881568L;

	protected GammaFilterPlugin gammaFilterPlugin;

	protected GammaSlider sliderAll;

	protected GammaSlider sliderRed;

	protected GammaSlider sliderGreen;

	protected GammaSlider sliderBlue;

	protected JLabel labelRed;

	protected JLabel labelGreen;

	protected JLabel labelBlue;

	protected JButton resetAll;

	protected JCheckBox individualSettings;

	/**
	 * Last values sent to the plugin; 1.0 is the starting value of each slider state.
	 */
	protected double gammaValueAll = 1.0;

	protected double gammaValueRed = 1.0;

	protected double gammaValueGreen = 1.0;

	protected double gammaValueBlue = 1.0;

	public GammaControl() {
	};

	public GammaControl(GammaFilterPlugin gammaFilterPlugin) {
		init(gammaFilterPlugin);
		addGammaControls();
	};

	protected void addGammaControls() {
		sliderAll = new GammaSlider(0);
		sliderAll.getSlider().setPaintLabels(false);
		sliderAll.setSliderWidth(132);
		sliderAll.removeResetButton();
		sliderAll.addActionListener(this);

		// The per-channel sliders and their labels start disabled until the individual-settings
		// box is ticked.
		sliderRed = new GammaSlider(0);
		sliderRed.getSlider().setPaintLabels(false);
		sliderRed.setSliderWidth(132);
		sliderRed.removeResetButton();
		sliderRed.setEnabled(false);
		sliderRed.addActionListener(this);

		sliderGreen = new GammaSlider(0);
		sliderGreen.getSlider().setPaintLabels(false);
		sliderGreen.setSliderWidth(132);
		sliderGreen.removeResetButton();
		sliderGreen.setEnabled(false);
		sliderGreen.addActionListener(this);

		sliderBlue = new GammaSlider(0);
		sliderBlue.getSlider().setPaintLabels(false);
		sliderBlue.setSliderWidth(132);
		sliderBlue.removeResetButton();
		sliderBlue.setEnabled(false);
		sliderBlue.addActionListener(this);

		labelRed = new JLabel(Msg.get(this, "filters.gamma.gammaRed")); //$NON-NLS-1$
		labelRed.setEnabled(false);
		labelGreen = new JLabel(Msg.get(this, "filters.gamma.gammaGreen")); //$NON-NLS-1$
		labelGreen.setEnabled(false);
		labelBlue = new JLabel(Msg.get(this, "filters.gamma.gammaBlue")); //$NON-NLS-1$
		labelBlue.setEnabled(false);
		individualSettings = new JCheckBox();
		individualSettings.addActionListener(this);

		resetAll = new JButton(Msg.get(this, "filters.colorAdjustment.resetAll")); //$NON-NLS-1$
		resetAll.addActionListener(this);

		add(new JLabel(Msg.get(this, "filters.gamma.gammaAll"))); //$NON-NLS-1$
		add("br", sliderAll); //$NON-NLS-1$
		add("br", individualSettings); //$NON-NLS-1$
		add(new JLabel(Msg.get(this, "filters.gamma.enable"))); //$NON-NLS-1$
		add("br", labelRed); //$NON-NLS-1$
		add("br", sliderRed); //$NON-NLS-1$
		add("br", labelGreen); //$NON-NLS-1$
		add("br", sliderGreen); //$NON-NLS-1$
		add("br", labelBlue); //$NON-NLS-1$
		add("br", sliderBlue); //$NON-NLS-1$
		add("br", resetAll); //$NON-NLS-1$
	}

	protected void init(GammaFilterPlugin gammaFilterPlugin) {
		this.gammaFilterPlugin = gammaFilterPlugin;
		super.init(gammaFilterPlugin);
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		// The master value always goes to setGammaAlpha, and it reaches the colour channels only
		// in shared mode.
		if (e.getSource() == sliderAll) {
			gammaValueAll = sliderAll.getGamma();
			gammaFilterPlugin.setGammaAlpha(gammaValueAll);
			if (!individualSettings.isSelected()) {
				gammaValueRed = gammaValueAll;
				gammaFilterPlugin.setGammaR(gammaValueRed);
				gammaValueGreen = gammaValueAll;
				gammaFilterPlugin.setGammaG(gammaValueGreen);
				gammaValueBlue = gammaValueAll;
				gammaFilterPlugin.setGammaB(gammaValueBlue);
			}
			gammaFilterPlugin.renderImage();
		} else if (e.getSource() == sliderRed) {
			gammaValueRed = sliderRed.getGamma();
			gammaFilterPlugin.setGammaR(gammaValueRed);
			gammaFilterPlugin.renderImage();
		} else if (e.getSource() == sliderGreen) {
			gammaValueGreen = sliderGreen.getGamma();
			gammaFilterPlugin.setGammaG(gammaValueGreen);
			gammaFilterPlugin.renderImage();
		} else if (e.getSource() == sliderBlue) {
			gammaValueBlue = sliderBlue.getGamma();
			gammaFilterPlugin.setGammaB(gammaValueBlue);
			gammaFilterPlugin.renderImage();
		}
		else if (e.getSource() == individualSettings) {
			// Switching modes pushes all three channels again, so the plugin matches the mode just
			// chosen.
			setIndividualSlidersEnabled(individualSettings.isSelected());
			// Leaving individual mode drops the per-channel values in favour of the master.
			// Entering it takes whatever the per-channel sliders hold, which keeps values set
			// earlier.
			if (!individualSettings.isSelected()) {
				gammaValueRed = gammaValueAll;
				gammaValueGreen = gammaValueAll;
				gammaValueBlue = gammaValueAll;
			} else {
				// we come from one slider and switch to individual ==> don't reset values
				gammaValueRed = sliderRed.getGamma();
				gammaValueGreen = sliderGreen.getGamma();
				gammaValueBlue = sliderBlue.getGamma();
			}
			gammaFilterPlugin.setGammaR(gammaValueRed);
			gammaFilterPlugin.setGammaG(gammaValueGreen);
			gammaFilterPlugin.setGammaB(gammaValueBlue);
			gammaFilterPlugin.renderImage();
		} else if (e.getSource() == resetAll) {
			// Only the sliders are reset here; what reaches the plugin depends on the events
			// GammaSlider.reset fires.
			sliderAll.reset();
			sliderRed.reset();
			sliderGreen.reset();
			sliderBlue.reset();
			setIndividualSlidersEnabled(false);
		}
	}

	/**
	 * Setting the master value from outside also switches individual mode off.
	 */
	public void setGammaAll(double gamma) {
		sliderAll.setGamma(gamma);
		setIndividualSlidersEnabled(false);
	}

	/**
	 * Setting any single channel switches individual mode on so the value takes effect.
	 */
	public void setGammaR(double gamma) {
		sliderRed.setGamma(gamma);
		setIndividualSlidersEnabled(true);
	}

	public void setGammaG(double gamma) {
		sliderGreen.setGamma(gamma);
		setIndividualSlidersEnabled(true);
	}

	public void setGammaB(double gamma) {
		sliderBlue.setGamma(gamma);
		setIndividualSlidersEnabled(true);
	}

	protected void setIndividualSlidersEnabled(boolean enabled) {
		sliderRed.setEnabled(enabled);
		sliderGreen.setEnabled(enabled);
		sliderBlue.setEnabled(enabled);
		labelRed.setEnabled(enabled);
		labelGreen.setEnabled(enabled);
		labelBlue.setEnabled(enabled);
		// This keeps the checkbox in step with the sliders. JCheckBox.setSelected fires no
		// ActionEvent, so this does not re-enter the individualSettings branch.
		individualSettings.setSelected(enabled);
	}

}
