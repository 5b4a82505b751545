package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * <p>
 * A resizable box for usage in resizable object panels.
 * </p>
 * 
 */

public class ResizableBox extends ResizableObject {

  private static final long serialVersionUID = 7200291618612187396L;

  /**
   * The flag to decide if the dimension of the controller should always be kept.
   */
  protected boolean keepDimension = false;

  /** The flag to decide if the width/height ratio should always be kept. */
  protected boolean keepRatio = false;

  /** The flag to decide if the ratio is kept at the moment. */
  protected boolean keepRatioKey = false;

  /**
   * The flag to decide if the ratio should be locked to one because the ctrl key
   * is pressed.
   */
  protected boolean keepSquare = false;

  /** The ratio that's used to lock the width/height ratio. */
  protected double ratio;

  /**
   * Creates a new resizable box.
   */
  public ResizableBox() {
    // noop
  }

  /**
   * Creates a new resizable box with the specified width and height.
   * 
   * @param width
   *          the width of the controller
   * @param height
   *          the height of the controller
   * @see ResizableObject#ResizableObject(int, int)
   */
  public ResizableBox(int width, int height) {
    super(width, height);
  }

  /**
   * Creates a new resizable box.
   * 
   * @param width
   *          the width of the controller
   * @param height
   *          the height of the controller
   * @param parentPanel
   *          the parent resizable object panel
   */
  public ResizableBox(int width, int height, ResizableObjectPanel parentPanel) {
    this(width, height);
    setParentPanel(parentPanel);
  }

  /**
   * Corner handles come from the superclass and are hidden while the dimension is kept. The four
   * edge midpoint handles are added here only when no keep flag is set, because checkState turns
   * edge drags into moves under any flag.
   */
  @Override
  protected void paintHandles(Graphics g) {
    // center (1) or one of the resize handles (2 - 9)
    if ((position == 1) || (position == 2) || (position == 3)
        || (position == 4) || (position == 5) || (position == 6)
        || (position == 7) || (position == 8) || (position == 9)) {
      if (!keepDimension) {
        super.paintHandles(g);
      }
      // Fractions map onto pixels 0..width-1. For example, width 101 and outX1 0.25 give pixel 25.
      int intX1 = (int) (outX1 * (width - 1));
      int intX2 = (int) (outX2 * (width - 1));
      int intY1 = (int) (outY1 * (height - 1));
      int intY2 = (int) (outY2 * (height - 1));
      if (!(keepDimension || keepRatio || keepRatioKey)) {
        // Top and bottom midpoint handles appear only when the box is wider than three handle
        // sizes, left and right ones only when it is taller. With handlesize 6, the box must
        // exceed 18 pixels.
        if (Math.abs(intX2 - intX1) > (handlesize * 3)) {
          g.setColor(Color.WHITE);
          g.fillRect(intX1 - (handlesize / 2) + ((intX2 - intX1) / 2),
              intY1 - (handlesize / 2), handlesize, handlesize);
          g.fillRect(intX1 - (handlesize / 2) + ((intX2 - intX1) / 2),
              intY2 - (handlesize / 2), handlesize, handlesize);
          g.setColor(Color.BLACK);
          g.drawRect(intX1 - (handlesize / 2) + ((intX2 - intX1) / 2),
              intY1 - (handlesize / 2), handlesize, handlesize);
          g.drawRect(intX1 - (handlesize / 2) + ((intX2 - intX1) / 2),
              intY2 - (handlesize / 2), handlesize, handlesize);
        }
        if (Math.abs(intY2 - intY1) > (handlesize * 3)) {
          g.setColor(Color.WHITE);
          g.fillRect(intX1 - (handlesize / 2), intY1 - (handlesize / 2)
              + ((intY2 - intY1) / 2), handlesize, handlesize);
          g.fillRect(intX2 - (handlesize / 2), intY1 - (handlesize / 2)
              + ((intY2 - intY1) / 2), handlesize, handlesize);
          g.setColor(Color.BLACK);
          g.drawRect(intX1 - (handlesize / 2), intY1 - (handlesize / 2)
              + ((intY2 - intY1) / 2), handlesize, handlesize);
          g.drawRect(intX2 - (handlesize / 2), intY1 - (handlesize / 2)
              + ((intY2 - intY1) / 2), handlesize, handlesize);
        }
      }
    }
  }

  /**
   * Check mouse position for resize event.
   * 
   * @param x
   *          The x position of the mouse event.
   * @param y
   *          The y position of the mouse event.
   * @return the state for the mouse position, restricted by the keep flags
   */
  @Override
  protected int checkState(int x, int y) {
    // Handle hits that the keep flags forbid become moves. Corners (2-5) are blocked only by
    // keepDimension. Edges (6-9) are blocked by any flag, since dragging one edge alone changes
    // the size and the ratio. A hit outside the box (0) becomes 10 under any flag, so no new box
    // can be started.
    int superState = super.checkState(x, y);
    if (((superState == 2) || (superState == 3)
        || (superState == 4) || (superState == 5))
        && keepDimension) {
      return 1;
    } else if (((superState == 6) || (superState == 7)
        || (superState == 8) || (superState == 9))
        && (keepDimension || keepRatio || keepRatioKey)) {
      return 1;
    } else if (superState == 0 && (keepDimension || keepRatio || keepRatioKey)) {
      return 10;
    }
    return superState;
  }

  /**
   * Corrects mouse position for the resize event.
   * 
   * @param e
   *          The mouse event that changes the position.
   */
  @Override
  protected void changeMousePosition(MouseEvent e) {
    
    int inputX = e.getX();
    int inputY = e.getY();
    // offsetX and offsetY hold the mouse position of the last accepted move as a fraction, so the
    // box shifts by the mouse delta since then.
    if (state == 1) { // center pointer pressed
      // without keep flags the controller moves freely, otherwise only inside the bounds
      if (!((x1 - offsetX + (double) inputX / (width - 1)) < 0.00)
          && !((x2 - offsetX + (double) inputX / (width - 1)) > 1.00)
          && (keepDimension || keepRatio || keepRatioKey)
          || !(keepDimension || keepRatio || keepRatioKey)) {
        
        x1 = x1 - offsetX + (double) inputX / (width - 1);
        x2 = x2 - offsetX + (double) inputX / (width - 1);
        offsetX = (double) inputX / (width - 1);
        
        
      } else { // correct position
        
        // A blocked move snaps the box to the border and keeps its width. offsetX is left
        // unchanged, so the box stays pinned until the mouse comes back. For example, x1 0.1, x2
        // 0.4 and a delta of -0.2 give x1 0 and x2 0.3.
        double correctionX = 0.00;
        
        if (x1 - offsetX + (double) inputX / (width - 1) < 0.00) {
          correctionX = x1;
          x1 = 0.00;
          x2 = x2 - correctionX;
        } else if (x2 - offsetX + (double) inputX / (width - 1) > 1.00) {
          correctionX = 1 - x2;
          x2 = 1.00;
          x1 = x1 + correctionX;
        }
        
      }
      
      if (!((y1 - offsetY + (double) inputY / (height - 1)) < 0.00)
          && !((y2 - offsetY + (double) inputY / (height - 1)) > 1.00)
          && (keepDimension || keepRatio || keepRatioKey)
          || !(keepDimension || keepRatio || keepRatioKey)) {
        
        y1 = y1 - offsetY + (double) inputY / (height - 1);
        y2 = y2 - offsetY + (double) inputY / (height - 1);
        offsetY = (double) inputY / (height - 1);
        
      } else {
        
        double correctionY = 0.00;
        
        if (y1 - offsetY + (double) inputY / (height - 1) < 0.00) {
          correctionY = y1;
          y1 = 0;
          y2 = y2 - correctionY;
        } else if (y2 - offsetY + (double) inputY / (height - 1) > 1.00) {
          correctionY = 1 - y2;
          y2 = 1.00;
          y1 = y1 + correctionY;
        }
        
      }
    } else if (state == 0) {
      
      // State 0 draws a new box anchored at x1/y1, and the opposite corner follows the mouse.
      double[] result = calculateResize(x1, y1, inputX, inputY);
      x2 = result[0];
      y2 = result[1];
      
    } else if (state == 2) { // NW pointer pressed
      
      // Each corner drag keeps the diagonally opposite corner fixed as the anchor.
      double[] result = calculateResize(x2, y2, inputX, inputY);
      x1 = result[0];
      y1 = result[1];
      
    } else if (state == 3) { // NE pointer pressed
      
      double[] result = calculateResize(x1, y2, inputX, inputY);
      x2 = result[0];
      y1 = result[1];

    } else if (state == 4) { // SE pointer pressed
      
      double[] result = calculateResize(x1, y1, inputX, inputY);
      x2 = result[0];
      y2 = result[1];
      
    } else if (state == 5) { // SW pointer pressed
      
      double[] result = calculateResize(x2, y1, inputX, inputY);
      x1 = result[0];
      y2 = result[1];
      
    } else if (state == 6) {
      // Edge drags move one edge straight to the mouse without clamping. They are reached only
      // when no keep flag is set.
      y1 = (double) inputY / (height - 1);
    } else if (state == 7) {
      x2 = (double) inputX / (width - 1);
    } else if (state == 8) {
      y2 = (double) inputY / (height - 1);
    } else if (state == 9) {
      x1 = (double) inputX / (width - 1);
    }
    
  }

  /**
   * Returns the new position of the dragged corner as fractions. Without keepRatio or
   * keepRatioKey, this is the raw mouse position, possibly outside [0,1]. With a lock, the axis on
   * which the mouse is relatively further out follows the mouse, clamped to [0,1]. The other axis
   * is derived from ratio on the mouse's side of the anchor; if it leaves [0,1], it is clamped and
   * the first axis is recomputed. Example: ratio 2, anchor (0.2, 0.2), mouse (0.8, 0.4). Since 0.6
   * / 0.2 = 3 > 2, x becomes 0.8 and y becomes 0.2 + 0.6 / 2 = 0.5.
   */
  private double[] calculateResize(double fixedX, double fixedY, int inputX, int inputY) {
    if (!(keepRatio || keepRatioKey)) {
      return new double[] { (double) inputX / (width - 1),
          (double) inputY / (height - 1) };
    }
    double tempX;
    double tempY;
    if (ratio < Math.abs(fixedX - ((double) inputX / (width - 1)))
        / Math.abs(fixedY - ((double) inputY / (height - 1)))) {
      tempX = (double) inputX / (width - 1);
      if (tempX > 1) {
        tempX = 1;
      } else if (tempX < 0) {
        tempX = 0;
      }
      // The signed difference divided by its absolute value is +1 or -1 and places y on the
      // mouse's side of fixedY.
      tempY = Math.abs((fixedX - tempX)) / ratio
          * ((double) inputY / (height - 1) - fixedY)
          / Math.abs(((double) inputY / (height - 1) - fixedY))
          + fixedY;
      if (tempY < 0) {
        tempY = 0;
        tempX = Math.abs((fixedY - tempY)) * ratio
            * (tempX - fixedX) / Math.abs((tempX - fixedX)) + fixedX;
      } else if (tempY > 1) {
        tempY = 1;
        tempX = Math.abs((fixedY - tempY)) * ratio
            * (tempX - fixedX) / Math.abs((tempX - fixedX)) + fixedX;
      }
    } else {
      tempY = (double) inputY / (height - 1);
      if (tempY > 1) {
        tempY = 1;
      } else if (tempY < 0) {
        tempY = 0;
      }
      tempX = Math.abs((fixedY - tempY)) * ratio
          * ((double) inputX / (width - 1) - fixedX)
          / Math.abs(((double) inputX / (width - 1) - fixedX))
          + fixedX;
      if (tempX < 0) {
        tempX = 0;
        tempY = Math.abs((fixedX - tempX)) / ratio
            * (tempY - fixedY) / Math.abs((tempY - fixedY)) + fixedY;
      } else if (tempX > 1) {
        tempX = 1;
        tempY = Math.abs((fixedX - tempX)) / ratio
            * (tempY - fixedY) / Math.abs((tempY - fixedY)) + fixedY;
      }
    }
    return new double[] { tempX, tempY };
  }

  /**
   * Perform the key event.
   * 
   * @param e
   *          The key event.
   */
  @Override
  public void keyPressed(KeyEvent e) {

    if (e.getKeyCode() == KeyEvent.VK_ALT) {
      if (!keepRatioKey) {
        // The ratio is captured only on the first alt press; later press events keep it while the
        // lock is on. One pixel step is added to both sides so that a box of zero height still
        // gives a finite ratio. For example, a width of 0.5, a height of 0.25 and height 101 give
        // 0.51 / 0.26, about 1.96.
        ratio = ((x2 - x1) + (double) 1 / (height - 1))
            / ((y2 - y1) + (double) 1 / (height - 1));
      }
      keepRatioKey = true;
    } else if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
      // Ctrl does not replace a ratio already locked by keepRatio or alt.
      if (!keepRatio && !keepRatioKey) {
        keepSquare = true;
        ratio = 1;
      }
    } else {
      super.keyPressed(e);
    }
    updateParent();
  }

  @Override
  public void keyReleased(KeyEvent e) {
    // Releasing alt drops the lock but leaves ratio unchanged. The next alt press captures it
    // again.
    if (e.getKeyCode() == KeyEvent.VK_ALT) {
      keepRatioKey = false;
    }
    if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
      keepSquare = false;
    }
    updateParent();
  }
  
  /**
   * Sets the flag to decide if the dimension of the controller
   * should always be kept.
   * @param keepDimension the flag if the dimension should be kept
   */
  public void setKeepDimension(boolean keepDimension) {
    this.keepDimension = keepDimension;
  }
  
  /**
   * Sets the flag to decide if the ratio of the controller
   * should always be kept.
   * @param keepRatio the flag if the ratio should be kept
   */
  public void adjustKeepRatio(boolean keepRatio) {
    this.keepRatio = keepRatio;
    // Only enabling the flag captures the current ratio, computed as for alt. Disabling it keeps
    // the last value.
    if (keepRatio) {
      ratio = ((x2 - x1) + (double) 1 / (height - 1))
          / ((y2 - y1) + (double) 1 / (height - 1));
    }
  }

  /**
   * Returns if the ratio is locked by pressing alt.
   * 
   * @see #keepRatioKey
   * @return <code>true</code> if the ratio is locked,
   * otherwise <code>false</code>
   */
  public boolean isKeepRatioKey() {
    return keepRatioKey;
  }

  /**
   * Sets if the ratio is locked by pressing alt.
   * 
   * @see #keepRatioKey
   */
  public void setKeepRatioKey(boolean keepRatioKey) {
    this.keepRatioKey = keepRatioKey;
  }

  /**
   * Returns if the ratio is locked by pressing ctrl.
   * 
   * @see #keepSquare
   * @return <code>true</code> if the ratio is locked,
   * otherwise <code>false</code>
   */
  public boolean isKeepSquare() {
    return keepSquare;
  }

  /**
   * Sets if the ratio is locked by pressing ctrl.
   * 
   * @see #keepSquare
   */
  public void setKeepSquare(boolean keepSquare) {
    this.keepSquare = keepSquare;
  }

  /**
   * Returns the width/height ratio.
   * 
   * @see #ratio
   * @return the width/height ratio
   */
  public double getRatio() {
    return ratio;
  }

  /**
   * Sets the width/height ratio.
   * 
   * @see #ratio
   * @param ratio
   *          the width/height ratio.
   */
  public void setRatio(double ratio) {
    this.ratio = ratio;
  }

  /**
   * Returns the flag to decide if the dimension of the controller should always
   * be kept.
   * 
   * @see #keepDimension
   * @return <code>true</code> if the dimension will be kept,
   *         <code>false</code> if not
   */
  public boolean isKeepDimension() {
    return keepDimension;
  }
  
  /**
   * Returns the flag to decide if the ratio of the controller should always
   * be kept.
   * 
   * @see #keepRatio
   * @return <code>true</code> if the ratio will be kept,
   *         <code>false</code> if not
   */
  public boolean isKeepRatio() {
    return keepRatio;
  }
  
}
