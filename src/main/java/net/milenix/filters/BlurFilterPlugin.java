/*
 * Blurs an image by replacing each pixel with the plain average of a square window around it, of
 * side 2 * strength + 1. renderImage runs a ConvolveOp over the interior and then recomputes the
 * border rows and columns with blurPixel, which shrinks the window to fit inside the image.
 * Strength changes arrive from BlurControl through adjustStrength, which clamps them and
 * re-renders, while init pushes the current strength back into the control's slider.
 */
package net.milenix.filters;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import net.milenix.filterManager.FilterManager;

import se.dradedex.milenix.Msg;

public class BlurFilterPlugin extends BasicFilter {

  private static final long serialVersionUID = -2608721221010747854L;

  protected BlurControl blurControl;

  protected int strength = 1;

  protected int maxStrength = 5;


  public BlurFilterPlugin() {
    super();

    // Standard stuff
    name = Msg.get(this, "filters.blur.name");
    shortName = Msg.get(this, "filters.blur.shortName");
    icon = new ImageIcon(getClass().getResource("res/blur.png"));
    author = "Alex Sample";
    version = "1.0";
    description = Msg.get(this, "filters.blur.description");
    help = "";
    other = "";

    prescale = false;
    postscale = true;

    // Create control
    blurControl = new BlurControl(this);

  }

  protected BufferedImage cloneBufferedImage(BufferedImage bi) {

    // Return the same image instead of a copy; renderImage makes its own
    // copy through the superclass implementation.

    return bi;
  }

  public BufferedImage renderImage(BufferedImage bi) {

    // Create a copy the image
    BufferedImage out = super.cloneBufferedImage(bi);

    // The blur kernel is (2 * kernelSize + 1) x (2 * kernelSize + 1)

    int kernelSize = strength;
    int w = bi.getWidth();
    int h = bi.getHeight();

    // Blur kernel
    int size = (kernelSize * 2 + 1) * (kernelSize * 2 + 1);
    float[] kernelcore = new float[size];
    // Every cell gets the same weight so the weights sum to 1; at strength 2 the 5x5 kernel has 25
    // cells of 1/25 each.
    float cellValue = (1.0f / (size));
    for (int i = 0; i <= size - 1; i++)
      kernelcore[i] = cellValue;

    Kernel kernel = new Kernel(kernelSize * 2 + 1, kernelSize * 2 + 1,
        kernelcore);
    // EDGE_NO_OP copies the outer strength-wide band of pixels unchanged from the source, which is
    // why the loops below overwrite that band.
    BufferedImageOp op = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);

    out = op.filter(out, null);

    // We have to filter the edges separatly.
    for (int x = 0; x < w; x++) {
      for (int y = 0; y < kernelSize; y++) {
        out.setRGB(x, y, blurPixel(x, y, w, h, bi));
      }
      // Starts at h - strength, so with h = 10 and strength 2 rows 8 and 9 are redone; with
      // strength 0 both edge ranges are empty.
      for (int y = h - 1 - (kernelSize - 1); y < h; y++) {
        out.setRGB(x, y, blurPixel(x, y, w, h, bi));
      }
    }
    // Skips the rows already handled by the top and bottom loops, so each corner pixel is computed
    // only once.
    for (int y = kernelSize; y < h - kernelSize; y++) {
      for (int x = 0; x < kernelSize; x++) {
        out.setRGB(x, y, blurPixel(x, y, w, h, bi));
      }
      for (int x = w - 1 - (kernelSize - 1); x < w; x++) {
        out.setRGB(x, y, blurPixel(x, y, w, h, bi));
      }
    }

    return out;
  }

  private int blurPixel(int x, int y, int w, int h, BufferedImage bi) {
    int outX1 = x - strength;
    int outX2 = x + strength;
    int outY1 = y - strength;
    int outY2 = y + strength;

    if (outX1 < 0)
      outX1 = 0;
    if (outX2 > w - 1)
      outX2 = w - 1;
    if (outY1 < 0)
      outY1 = 0;
    if (outY2 > h - 1)
      outY2 = h - 1;

    int rgb = 0;

    // Counts the pixels in the clipped window: at corner (0,0) with strength 2 the window is 3x3,
    // so each channel sum is divided by 9 instead of 25.
    int counter = (outX2 - outX1 + 1) * (outY2 - outY1 + 1);
    int red = 0;
    int green = 0;
    int blue = 0;
    int alpha = 0;

    for (int posY = outY1; posY <= outY2; posY++) {
      for (int posX = outX1; posX <= outX2; posX++) {

        rgb = bi.getRGB(posX, posY);

        // The long mask keeps the alpha byte unsigned, so the shift yields 0 to 255 instead of a
        // negative value.
        alpha += (int) ((rgb & 0xff000000L) >> 24);
        red += (rgb & 0xff0000) >> 16;
        green += (rgb & 0xff00) >> 8;
        blue += rgb & 0xff;

      }
    }

    alpha /= counter;
    red /= counter;
    green /= counter;
    blue /= counter;

    // Combine to rgb again
    return (((alpha & 0xff) << 24) | ((red & 0xff) << 16) |
        ((green & 0xff) << 8) | (blue & 0xff));

  }

  public JPanel getControls() {
    return blurControl;
  }

  public void setFilterManager(FilterManager filterManager) {
    this.filterManager = filterManager;
  }

  public int getStrength() {
    return strength;
  }

  public void setStrength(int strength) {
    this.strength = strength;
  }

  /**
   * Clamps to 0..maxStrength before storing, so 7 becomes 5 with the default maximum and -1
   * becomes 0.
   */
  public void adjustStrength(int strength) {
    // Handle minimum und maximum
    if (strength > maxStrength)
      strength = maxStrength;
    else if (strength < 0)
      strength = 0;

    // Now set strength
    this.strength = strength;

    // And determine how to handle the image
    renderImage();
  }

  public void init() {
    super.init();
    // Sync Controlls
    blurControl.getStrengthSlider().setValue(strength);
  }

  public int getMaxStrength() {
    return maxStrength;
  }

  public void setMaxStrength(int maxStrength) {
    this.maxStrength = maxStrength;
  }
}
