/*
 * Draws and edits a circular region controller: an outer circle, an optional inner circle and a
 * cross at the center, with the center and radii stored as fractions of the panel's width minus
 * one and height minus one. Pointer moves go through setMouseCursor, which uses checkState to sort
 * the pointer into a state code. changeMousePosition then turns a drag in that state into a new
 * outer or inner radius, or hands other states to the base class. Input edits the raw fields x1,
 * y1, Radius and Radius2. checkDimensions derives the clamped outX1, outY1, RadiusOut and
 * Radius2Out that painting, hit testing and updateParent read, so it runs before each of them.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Controller with two nested circles and a cross in the middle.
 * 
 *
 */
public class ResizableCircle extends ResizableObject {

  private static final long serialVersionUID = 4723593839833176721L;
  
  /**
   * Radii are fractions of width - 1 on both axes, so the circle stays round in pixels even when
   * the panel is not square; changeMousePosition rescales the y distance to match.
   */
  protected double Radius = 0.1; // Radius of the outer circle
  
  /**
   * checkDimensions keeps the drawn value of this radius one pixel below Radius, so with these
   * defaults and width 101, Radius2Out becomes 0.1 - 0.01 = 0.09.
   */
  protected double Radius2 = 0.2; // Radius of the inner circle
  /**
   * These are clamped copies read by painting and hit testing. They start equal to the raw
   * defaults because field initializers run in textual order, and checkDimensions refreshes them.
   */
  protected double RadiusOut = Radius; // Radius of the outer circle
  protected double Radius2Out = Radius2; // Radius of the inner circle
  /**
   * The same flag also gates hit testing of the inner ring in checkState.
   */
  protected boolean showRadius2 = false; // flag if the inner circle should be shown
  // position of the handles of the inner circle
  protected static final int RESIZE_NW_2 = 11;
  /**
   * The inner-ring codes run from 11 to 18, past the codes 0 to 10 that checkState returns for the
   * initial state, the center, the outer handles and the outside.
   */
  protected static final int RESIZE_NE_2 = 12;
  protected static final int RESIZE_SE_2 = 13;
  protected static final int RESIZE_SW_2 = 14;
  protected static final int RESIZE_N_2 = 15;
  protected static final int RESIZE_E_2 = 16;
  protected static final int RESIZE_S_2 = 17;
  protected static final int RESIZE_W_2 = 18;
  
  // size of the cross in the circles
  protected int crossSize = 20;
  
  
  /**
   * Creates a new resizable circle.
   */
  public ResizableCircle() {
    // noop
  }

  /**
   * Creates a new resizable circle with the specified width and height.
   * 
   * @param width
   *          the width of the controller
   * @param height
   *          the height of the controller
   * @see ResizableObject#ResizableObject(int, int)
   */
  public ResizableCircle(int width, int height) {
    // Only this constructor, and the one that delegates to it, places the center in the middle of
    // the panel.
    super(width, height);
    x1 =  0.5;
    y1 =  0.5;
  }
  
  /**
   * Creates a new resizable circle.
   * 
   * @param width
   *          the width of the controller
   * @param height
   *          the height of the controller
   * @param parentPanel
   *          the parent resizable object panel
   */
  public ResizableCircle(int width, int height, ResizableObjectPanel parentPanel) {
    this(width, height);
    setParentPanel(parentPanel);
  }
  
  @Override
  public void paint(Graphics g) {
    // Nothing is drawn while initial is set. checkDimensions(false) first refreshes the out values
    // from the raw ones without changing the raw ones.
    if (!initial) {
      checkDimensions(false);
      g.setColor(color);
      
      // center of the circle
      int intX1 = (int) (outX1 * (width - 1));
      int intY1 = (int) (outY1 * (height - 1));
      
      // Both radii scale by width - 1, matching how changeMousePosition measures them.
      int intRadius = (int) (RadiusOut * (width - 1));
      int intRadius2 = (int) (Radius2Out * (width - 1));
      
      g.drawOval(intX1 - intRadius, intY1 - intRadius,
          2 * intRadius, 2 * intRadius);
      if (showRadius2) {
        g.drawOval(intX1 - intRadius2, intY1 - intRadius2,
            2 * intRadius2, 2 * intRadius2);
      }
      
      // Each cross line is crossSize pixels long, half on each side of the clamped center.
      g.drawLine(intX1, intY1 - (crossSize / 2), intX1, intY1 + (crossSize / 2));
      g.drawLine(intX1 - (crossSize / 2), intY1, intX1 + (crossSize / 2), intY1);
      
      // center (1) or one of the outer circle handles (2 - 9)
      if ((position == 1) || (position == 2) || (position == 3)
          || (position == 4) || (position == 5) || (position == 6)
          || (position == 7) || (position == 8) || (position == 9)) {
        // Outer handles show while the pointer is on the center or an outer handle, and inner
        // handles while it is on the center or an inner handle, so hovering one ring hides the
        // other ring's handles.
        paintHandles(g);
      }
      if (showRadius2) {
        if ((position == 1) || (position == RESIZE_NW_2)
          || (position == RESIZE_NE_2) || (position == RESIZE_SE_2)
          || (position == RESIZE_SW_2) || (position == RESIZE_N_2)
          || (position == RESIZE_E_2) || (position == RESIZE_S_2)
          || (position == RESIZE_W_2)) {
          paintHandles2(g);
        }
      }
    }
  }
  
  @Override
  protected void paintHandles(Graphics g) {
    if ((position == 1) || (position == 2) || (position == 3)
        || (position == 4) || (position == 5) || (position == 6)
        || (position == 7) || (position == 8) || (position == 9)) {
      
      int intX1 = (int) (outX1 * (width - 1));
      int intY1 = (int) (outY1 * (height - 1));
      int intRadius = (int) (RadiusOut * (width - 1));
      
      // Four handles sit at the east, west, south and north points of the outer circle, each
      // filled white and then outlined black.
      g.setColor(Color.WHITE);
      g.fillRect(intX1 + intRadius - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.fillRect(intX1 - intRadius - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.fillRect(intX1 - (handlesize / 2),
          intY1 + intRadius - (handlesize / 2), handlesize, handlesize);
      g.fillRect(intX1 - (handlesize / 2),
          intY1 - intRadius - (handlesize / 2), handlesize, handlesize);
      g.setColor(Color.BLACK);
      g.drawRect(intX1 + intRadius - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.drawRect(intX1 - intRadius - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.drawRect(intX1 - (handlesize / 2),
          intY1 + intRadius - (handlesize / 2), handlesize, handlesize);
      g.drawRect(intX1 - (handlesize / 2),
          intY1 - intRadius - (handlesize / 2), handlesize, handlesize);
    }
  }
  
  /**
   * Paints the resize handles for the inner circle.
   * 
   * @param g graphics that is used to paint
   */
  protected void paintHandles2(Graphics g) {
    // This repeats the guard from paint, so a direct call draws nothing while the inner circle is
    // hidden or the other ring is hovered.
    if ((showRadius2) && ((position == 1) || (position == RESIZE_NW_2)
        || (position == RESIZE_NE_2) || (position == RESIZE_SE_2)
        || (position == RESIZE_SW_2) || (position == RESIZE_N_2)
        || (position == RESIZE_E_2) || (position == RESIZE_S_2)
        || (position == RESIZE_W_2))) {
      int intX1 = (int) (outX1 * (width - 1));
      int intY1 = (int) (outY1 * (height - 1));
      
      int intRadius2 = (int) (Radius2Out * (width - 1));
      
      g.setColor(Color.WHITE);
      g.fillRect(intX1 + intRadius2 - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.fillRect(intX1 - intRadius2 - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.fillRect(intX1 - (handlesize / 2),
          intY1 + intRadius2 - (handlesize / 2), handlesize, handlesize);
      g.fillRect(intX1 - (handlesize / 2),
          intY1 - intRadius2 - (handlesize / 2), handlesize, handlesize);
      g.setColor(Color.BLACK);
      g.drawRect(intX1 + intRadius2 - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.drawRect(intX1 - intRadius2 - (handlesize / 2),
          intY1 - (handlesize / 2), handlesize, handlesize);
      g.drawRect(intX1 - (handlesize / 2),
          intY1 + intRadius2 - (handlesize / 2), handlesize, handlesize);
      g.drawRect(intX1 - (handlesize / 2),
          intY1 - intRadius2 - (handlesize / 2), handlesize, handlesize);
    }
  }

  @Override
  protected int checkState(int xIn, int yIn) {
    // Refreshing the out values first makes hit testing match what paint drew.
    checkDimensions(false);
    int intX1 = (int) (outX1 * (width - 1));
    int intY1 = (int) (outY1 * (height - 1));
    int intRadius = (int) (RadiusOut * (width - 1));
    int intRadius2 = (int) (Radius2Out * (width - 1));
    
    // This is the squared pixel distance from the center, so the ring bounds below are compared
    // squared and no square root is needed.
    double dist = (xIn - intX1) * (xIn - intX1) + (yIn - intY1) * (yIn - intY1);
    
    if (initial) {
      return 0;
    } else if (dist < (intRadius + 5) * (intRadius + 5)
        && dist > (intRadius - 5) * (intRadius - 5)) {
      // The outer ring is a band 5 pixels either side of the radius, and it is tested before the
      // inner ring, so the outer ring wins where the two overlap. Inside the band, a point within
      // 10 pixels of a cardinal extreme and within half a radius across picks a side handle; any
      // other point picks a corner by quadrant. Example: width and height 101, center 0.5 gives
      // pixel 50 and RadiusOut 0.1 gives 10. Pointer (40, 50) has dist 100, between 25 and 225,
      // with 30 < 40 < 50 and 45 < 50 < 55, so it returns 9, West.
      if ((xIn < (intX1 - intRadius) + 10) && (xIn > (intX1 - intRadius) - 10)
          && (yIn < intY1 + (intRadius / 2)) && (yIn > intY1 - (intRadius / 2))) {
        // West
        return 9;
      } else if ((xIn < (intX1 + intRadius) + 10)
          && (xIn > (intX1 + intRadius) - 10)
          && (yIn < intY1 + (intRadius / 2)) && (yIn > intY1 - (intRadius / 2))) {
        // East
        return 7;
      } else if ((yIn < (intY1 - intRadius) + 10)
          && (yIn > (intY1 - intRadius) - 10)
          && (xIn < intX1 + (intRadius / 2)) && (xIn > intX1 - (intRadius / 2))) {
        // North
        return 6;
      } else if ((yIn < (intY1 + intRadius) + 10)
          && (yIn > (intY1 + intRadius) - 10)
          && (xIn < intX1 + (intRadius / 2)) && (xIn > intX1 - (intRadius / 2))) {
        // South
        return 8;
      } else if ((xIn < intX1) && (yIn < intY1)) {
        // NW
        return 2;
      } else if ((xIn >= intX1) && (yIn < intY1)) {
        // NE
        return 3;
      } else if ((xIn < intX1) && (yIn >= intY1)) {
        // SW
        return 5;
      } else {
        // SE
        return 4;
      }
    } else if (dist < (intRadius2 + 5) * (intRadius2 + 5)
        && dist > (intRadius2 - 5) * (intRadius2 - 5) && showRadius2) {
      // The inner ring is split the same way, only while showRadius2 is set, and maps to the codes
      // 11 to 18.
      if ((xIn < (intX1 - intRadius2) + 10) && (xIn > (intX1 - intRadius2) - 10)
          && (yIn < intY1 + (intRadius2 / 2))
          && (yIn > intY1 - (intRadius2 / 2))) {
        // West
        return RESIZE_W_2;
      } else if ((xIn < (intX1 + intRadius2) + 10)
          && (xIn > (intX1 + intRadius2) - 10)
          && (yIn < intY1 + (intRadius2 / 2))
          && (yIn > intY1 - (intRadius2 / 2))) {
        // East
        return RESIZE_E_2;
      } else if ((yIn < (intY1 - intRadius2) + 10)
          && (yIn > (intY1 - intRadius2) - 10)
          && (xIn < intX1 + (intRadius2 / 2))
          && (xIn > intX1 - (intRadius2 / 2))) {
        // North
        return RESIZE_N_2;
      } else if ((yIn < (intY1 + intRadius2) + 10)
          && (yIn > (intY1 + intRadius2) - 10)
          && (xIn < intX1 + (intRadius2 / 2))
          && (xIn > intX1 - (intRadius2 / 2))) {
        // South
        return RESIZE_S_2;
      } else if ((xIn < intX1) && (yIn < intY1)) {
        // NW
        return RESIZE_NW_2;
      } else if ((xIn >= intX1) && (yIn < intY1)) {
        // NE
        return RESIZE_NE_2;
      } else if ((xIn < intX1) && (yIn >= intY1)) {
        // SW
        return RESIZE_SW_2;
      } else {
        // SE
        return RESIZE_SE_2;
      }
    } else if (dist < (intRadius - 5) * (intRadius - 5)) {
      // Any point strictly inside the outer band, including the inner circle's interior away from
      // its ring, maps to 1, which changeMousePosition passes to the base class.
      return 1;
    } else {
      // Points outside the outer band map to 10, which setMouseCursor shows with the default
      // cursor.
      return 10;
    }
  }
  
  /**
   * Checks and corrects the position and dimension of the controller.
   * 
   * @param changeOriginal flag that decides if the original dimension
   * will be changed too.
   * 
   */
  @Override
  public void checkDimensions(boolean changeOriginal) {
    
    // The center coordinates are clamped to [0, 1] into the out fields.
    double xTemp = x1;
    if (x1 > 1) {
      xTemp = 1;
    } else if (x1 < 0) {
      xTemp = 0;
    }
    outX1 = xTemp;
    
    double yTemp = y1;
    if (y1 > 1) {
      yTemp = 1;
    } else if (y1 < 0) {
      yTemp = 0;
    }
    outY1 = yTemp;
    
    double radiusTemp = Radius;
    // The outer radius is capped only when it exceeds both 1 and height / (width - 1), and then
    // drops to the larger of the two. Example: width 101 and height 51 give 0.51, so a radius of
    // 1.2 becomes 1 while 0.8 stays unchanged.
    if ((radiusTemp > 1) && (radiusTemp > ((double)height/(width - 1)))) {
      radiusTemp = Math.max(1, ((double)height/(width - 1)));
    }
    RadiusOut = radiusTemp;
    
    double radius2Temp = Radius2;
    // The inner radius is kept at least one pixel, 1 / (width - 1), below the raw outer radius,
    // not below the clamped one.
    if (radius2Temp >=  Radius) {
      radius2Temp = Radius - 1.00 / (width - 1);
    }
    Radius2Out = radius2Temp;
    
    // With changeOriginal set, the clamped values replace the raw ones, so later edits start from
    // them; otherwise only the out values change.
    if (changeOriginal) {
      x1 = xTemp;
      y1 = yTemp;
      Radius = radiusTemp;
      Radius2 = radius2Temp;
    }
    
  }

  @Override
  protected void changeMousePosition(MouseEvent e) {
    // The pointer position is converted to fractions of width - 1 and height - 1.
    double inputX = (double) e.getX() / (width - 1);
    double inputY = (double) e.getY() / (height - 1);
    if ((state == 2) || (state == 5)
        || (state == 3) || (state == 4)
        || (state == 6) || (state == 8)
        || (state == 7) || (state == 9)) {
      // The y offset is rescaled into width units so the radius equals the pixel distance to the
      // raw center. Example: width 101, height 51, center 0.5, 0.5 and pointer (60, 30) give
      // inputs 0.6 and 0.6. Then dy = 0.1 * 50 / 100 = 0.05 and Radius = sqrt(0.01 + 0.0025) ≈
      // 0.1118, the 11.18 pixels from (50, 25).
      double dy = (inputY - y1) * (height - 1) / (width - 1);
      Radius = Math.sqrt((inputX - x1) * (inputX - x1) + dy * dy);
    } else if (state == RESIZE_NW_2 || state == RESIZE_SW_2
        || state == RESIZE_NE_2 || state == RESIZE_SE_2
        || state == RESIZE_N_2 || state == RESIZE_S_2
        || state == RESIZE_E_2 || state == RESIZE_W_2) {
      double dy = (inputY - y1) * (height - 1) / (width - 1);
      // Every inner handle sets Radius2 by the same formula; which corner or side is dragged only
      // chooses the cursor.
      Radius2 = Math.sqrt((inputX - x1) * (inputX - x1) + dy * dy);
    } else {
      // All other states, such as the center state 1, go to the base class.
      super.changeMousePosition(e);
    }
  }
  
  @Override
  protected void setMouseCursor(MouseEvent e) {
    // Storing the state in position also controls which handles paint draws.
    position = checkState(e.getX(), e.getY());
    Cursor oldCursor = parentPanel.getCursor();
    // Inner-ring states share cursors with their outer-ring counterparts.
    if (position == 0) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    } else if (position == 1) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    } else if (position == 2 || position == RESIZE_NW_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
    } else if (position == 3 || position == RESIZE_NE_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
    } else if (position == 4 || position == RESIZE_SE_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
    } else if (position == 5  || position == RESIZE_SW_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
    } else if (position == 6  || position == RESIZE_N_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
    } else if (position == 7  || position == RESIZE_E_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
    } else if (position == 8  || position == RESIZE_S_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
    } else if (position == 9  || position == RESIZE_W_2) {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
    } else {
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    // This compares references. Cursor.getPredefinedCursor returns one shared instance per type,
    // so the preview is redrawn only when the cursor type changes.
    if (oldCursor != parentPanel.getCursor()) {
      parentPanel.renderPreview();
    }
  }
  
  @Override
  public void updateParent() {
    // Refreshes the clamped out values and passes them, not the raw ones.
    checkDimensions(false);
    // The parent panel must already be set, for example through the three-argument constructor, or
    // this call fails.
    parentPanel.updateController(outX1, outY1, RadiusOut, Radius2Out);
  }
  
  /**
   * Updates the region values of the controller.
   * 
   * @param x the x value of the center of the controller [0,1]
   * @param y the y value of the center of the controller [0,1]
   * @param radius radius of the outer circle
   * @param radius2 radius of the inner circle
   */
  @Override
  public void update(double x, double y, double radius,
      double radius2) {
    // The new raw values are clamped in place by checkDimensions(true), so the raw and out fields
    // agree afterwards.
    x1 = x;
    y1 = y;
    Radius = radius;
    Radius2 = radius2;
    checkDimensions(true);
  }
  
  @Override
  public void keyPressed(KeyEvent e) {

    // Plus and minus change the outer radius by one pixel, 1 / (width - 1), and push the result to
    // the parent; other keys go to the base class.
    if (e.getKeyCode() == KeyEvent.VK_PLUS) {
      Radius += (double) 1 / (width - 1);
      updateParent();
    } else if (e.getKeyCode() == KeyEvent.VK_MINUS) {
      Radius -= (double) 1 / (width - 1);
      updateParent();
    } else {
      super.keyPressed(e);
    }
  }
  
  /**
   * Returns the radius of the outer circle.
   * 
   * @return radius of the outer circle
   */
  public double getRadius() {
    return Radius;
  }


  /**
   * This sets the raw outer radius without clamping; the out value changes at the next
   * checkDimensions call, for example from paint.
   */
  public void setRadius(double radius) {
    Radius = radius;
  }


  /**
   * Returns the radius of the inner circle.
   * 
   * @return radius of the inner circle
   */
  public double getRadius2() {
    return Radius2;
  }


  public void setRadius2(double radius2) {
    Radius2 = radius2;
  }


  public double getRadiusOut() {
    return RadiusOut;
  }


  /**
   * The next checkDimensions call overwrites this value, and paint, checkState and updateParent
   * all make that call.
   */
  public void setRadiusOut(double radiusOut) {
    RadiusOut = radiusOut;
  }


  public double getRadius2Out() {
    return Radius2Out;
  }


  public void setRadius2Out(double radius2Out) {
    Radius2Out = radius2Out;
  }


  public boolean isShowRadius2() {
    return showRadius2;
  }


  /**
   * The flag also turns on hit testing of the inner ring.
   */
  public void setShowRadius2(boolean showRadius2) {
    this.showRadius2 = showRadius2;
  }
  
  @Override
  public double getObjectWidth() {
    // This returns the diameter as a fraction of width - 1.
    return RadiusOut * 2;
  }
  
  @Override
  public double getObjectHeight() {
    // This returns the diameter converted to a fraction of height - 1. Example: RadiusOut 0.1,
    // width 101 and height 51 give 0.2 * 100 / 50 = 0.4.
    return RadiusOut * 2 * (width - 1) / (height - 1);
  }

  public int getCrossSize() {
    return crossSize;
  }

  /**
   * The value sets the total pixel length of each cross line that paint draws.
   */
  public void setCrossSize(int crossSize) {
    this.crossSize = crossSize;
  }
}
