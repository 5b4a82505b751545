/*
 * Provides the Swing panel for the blur filter: a labelled strength slider whose action events are
 * passed to the owning BlurFilterPlugin, which clamps the value and re-renders the image.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import net.milenix.filters.components.ExtendedSlider;

import se.dradedex.milenix.Msg;

public class BlurControl extends FilterControl {
  private static final long serialVersionUID = -7969686269619548580L;
  protected BlurFilterPlugin blurFilterPlugin;
  protected ExtendedSlider strengthSlider;
  protected JLabel textStrength;

  public BlurControl() {
    super();
  }

  /**
   * The plugin must be stored by init before addBlurControls registers the slider listener,
   * because every slider event reads blurFilterPlugin.
   */
  public BlurControl(BlurFilterPlugin blurFilterPlugin) {
    super();
    init(blurFilterPlugin);
    addBlurControls();
  }

  protected void addBlurControls() {
    // Slider
    textStrength = new JLabel(Msg.get(this, "filters.blur.strength"));
    strengthSlider = new ExtendedSlider(0, 0, 5, 1);
    strengthSlider.getSlider().setSnapToTicks(true);
    strengthSlider.getSlider().setPaintLabels(false);
    strengthSlider.setSliderWidth(132);
    strengthSlider.removeResetButton();
    strengthSlider.addActionListener(this);
    add(textStrength);
    add("br", strengthSlider);
  }

  protected void init(BlurFilterPlugin blurFilterPlugin) {
    this.blurFilterPlugin = blurFilterPlugin;
    super.init(blurFilterPlugin);
  }

  // Listeners
  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);

    // Check if the event was from a slider
    if (e.getSource() == strengthSlider) {

      // Forwards only a value the plugin does not already hold, so an event that follows syncing
      // the slider to the plugin's current strength triggers no extra render.
      if (strengthSlider.getValue() != blurFilterPlugin.getStrength()) {
        blurFilterPlugin.adjustStrength(strengthSlider.getValue());
      }
    }

  }
  
  public ExtendedSlider getStrengthSlider() {
    return strengthSlider;
  }


}
