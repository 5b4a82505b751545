/*
 * Provides the Swing panel for color adjustment: sliders for brightness, contrast and saturation,
 * a checkbox for absolute brightness, and a reset button. Slider events reach
 * ColorAdjustmentFilterPlugin only when their value differs from what the plugin holds. The
 * checkbox stores its state in the plugin and re-applies the current brightness. The setter
 * methods only move the widgets and never call the plugin directly.
 */
package net.milenix.filters;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import net.milenix.filters.components.ExtendedSlider;

import se.dradedex.milenix.Msg;

public class ColorAdjustmentControl extends FilterControl {
  private static final long serialVersionUID = 2472355637938881568L;

  protected ColorAdjustmentFilterPlugin colorAdjustmentFilterPlugin;

  protected ExtendedSlider sliderBrightness;
  protected ExtendedSlider sliderContrast;
  protected ExtendedSlider sliderSaturation;
  protected JCheckBox absoluteBrightness;
  
  
  protected JButton resetAll;

  public ColorAdjustmentControl() {
    super();
  }

  public ColorAdjustmentControl(
      ColorAdjustmentFilterPlugin colorAdjustmentFilterPlugin) {
    // init must run before the widgets are built and wired, because every listener reads
    // colorAdjustmentFilterPlugin.
    super();
    init(colorAdjustmentFilterPlugin);
    addColorAdjustmentControls();
  }

  protected void addColorAdjustmentControls() {
    // Slider
    sliderBrightness = new ExtendedSlider(-100, 100, 0);
    sliderBrightness.getSlider().setPaintLabels(false);
    sliderBrightness.setSliderWidth(132);
    sliderBrightness.removeResetButton();
    sliderBrightness.addActionListener(this);

    absoluteBrightness = new JCheckBox();
    absoluteBrightness.addActionListener(this);
    
    sliderContrast = new ExtendedSlider(-100, 100, 0);
    sliderContrast.getSlider().setPaintLabels(false);
    sliderContrast.setSliderWidth(132);
    sliderContrast.removeResetButton();
    sliderContrast.addActionListener(this);
    
    sliderSaturation = new ExtendedSlider(-100, 100, 0);
    sliderSaturation.getSlider().setPaintLabels(false);
    sliderSaturation.setSliderWidth(132);
    sliderSaturation.removeResetButton();
    sliderSaturation.addActionListener(this);

    // Button
    resetAll = new JButton(Msg.get(this, "filters.colorAdjustment.resetAll"));
    resetAll.addActionListener(this);
    
    add(new JLabel(Msg.get(this, "filters.colorAdjustment.brightness")));
    add("br", sliderBrightness);
    add(absoluteBrightness);
    add("p", new JLabel(Msg.get(this, "filters.colorAdjustment.contrast")));
    add("br", sliderContrast);
    add("p", new JLabel(Msg.get(this, "filters.colorAdjustment.saturation")));
    add("br", sliderSaturation);
    add("br", resetAll);
  }

  protected void init(ColorAdjustmentFilterPlugin colorAdjustmentFilterPlugin) {
    this.colorAdjustmentFilterPlugin = colorAdjustmentFilterPlugin;
    super.init(colorAdjustmentFilterPlugin);
  }

  // Listeners
  public void actionPerformed(ActionEvent e) {
    super.actionPerformed(e);

    // Check if the event was from a slider
    if (e.getSource() == sliderContrast) {

      // The equality guard stops an event whose value already matches the plugin, such as one
      // following setContrast with the plugin's own value, from re-adjusting it.
      if (sliderContrast.getValue() != colorAdjustmentFilterPlugin
          .getContrast()) {
        colorAdjustmentFilterPlugin.adjustContrast(sliderContrast.getValue());
      }
    } else if (e.getSource() == sliderSaturation) {

      if (sliderSaturation.getValue() != colorAdjustmentFilterPlugin
          .getSaturation()) {
        colorAdjustmentFilterPlugin
            .adjustSaturation(sliderSaturation.getValue());
      }
    } else if (e.getSource() == sliderBrightness) {

      if (sliderBrightness.getValue() != colorAdjustmentFilterPlugin
          .getBrightness()) {
        colorAdjustmentFilterPlugin.adjustBrightness(sliderBrightness.getValue());
      }      
    } else if (e.getSource() == absoluteBrightness) {
      
      // Apply the absolute brightness setting to the image right away
      colorAdjustmentFilterPlugin.setAbsoluteBrightness(absoluteBrightness.isSelected());
      // Brightness is re-applied without the equality guard, because switching the mode changes
      // the result even though the slider value stays the same.
      colorAdjustmentFilterPlugin.adjustBrightness(sliderBrightness.getValue());
      
    } else if (e.getSource() == resetAll) {
      
      // Resets only the three sliders; the absolute brightness checkbox keeps its state, and the
      // plugin learns of the new values only through whatever events the sliders raise.
      sliderContrast.reset();
      sliderSaturation.reset();
      sliderBrightness.reset();

    }

  }

  /**
   * Moves the slider only; the plugin is not called here.
   */
  public void setContrast(int contrast) {
    sliderContrast.setValue(contrast);
  }

  public void setBrightness(int brightness) {
    sliderBrightness.setValue(brightness);
  }

  public void setSaturation(int saturation) {
    sliderSaturation.setValue(saturation);
  }

  /**
   * JCheckBox.setSelected fires no ActionEvent, so this updates the checkbox without touching the
   * plugin's absolute brightness flag.
   */
  public void setAbsoluteBrightness(boolean absoluteBrightness) {
    this.absoluteBrightness.setSelected(absoluteBrightness);
  }



}
