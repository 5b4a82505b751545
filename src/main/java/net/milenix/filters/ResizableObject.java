package net.milenix.filters;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;

/**
 * This is just a rectangle that can be modified through mouse event to fit a user decided location and size.
 */
public class ResizableObject implements MouseMotionListener, MouseListener, KeyListener, Serializable
{
   /**
    * Coordinates in this class are fractions where 0 is the first pixel column or row and 1 is the
    * last, so pixel p maps to p / (width - 1). With a width of 101, pixel 50 becomes 0.5, and 0.5
    * draws back at pixel 50.
    */
   private static final long serialVersionUID = 5798630994588019554L;

   // These variables will hold the absolute location of the rectangle.
   // They can be placed outside the boundary of the buffered image
   // Their values are represented as a fraction of the displayed image
   protected double x1, y1, x2, y2;

   // These variables represent the location of the rectangle, ordered and clamped to the range 0..1,
   // so it is limited to the displayed image space.
   protected double outX1, outX2, outY1, outY2;

   //This stores the relative increment of the movement of the object.
   protected double offsetX, offsetY;

   //This stores the dimensions of the image.
   protected int width, height;

   // The state this object is in.  This determines how the mouse events will influence the object
   protected int state;

   // The state this object is in visually.  The cursor will change to show how the mouse-dragged event will be used
   // Listed below are possible states of this object
   protected int position;

   // This indicates whether this is the first state of this object.
   protected boolean initial = true;

   // Should the panel repaint the image as the cursor is moving?
   protected boolean repaintOnCursorChange = true;

   //  The name of this object
   protected String name = "Resizable Object";

   //  The color of the rectangle being drawn
   protected Color color = new Color(255, 255, 255, 127);

   //  The panel that the object should repaint when it is modified
   protected ResizableObjectPanel parentPanel;

   // The size of the handles
   protected int handlesize = 6;

   //  Constants values representing various states.  Not all these may have handles displayed but still exist
   //  The make state represents the state of when the object should be drawn from scratch
   public static final int MAKE = 0;
   //  The move state represents the state of when the mouse event should move the object
   public static final int MOVE = 1;
   //  The resize northwest state represents the state of when the mouse event should resize the object by changing the left side and top
   public static final int RESIZE_NW = 2;
   //  The resize northeast state represents the state of when the mouse event should resize the object by changing the right side and top
   public static final int RESIZE_NE = 3;
   //  The resize southeast state represents the state of when the mouse event should resize the object by changing the right side and bottom
   public static final int RESIZE_SE = 4;
   //  The resize southwest state represents the state of when the mouse event should resize the object by changing the left side and bottom
   public static final int RESIZE_SW = 5;
   //  The resize north state represents the state of when the mouse event should resize the object by changing the top side
   public static final int RESIZE_N = 6;
   //  The resize east state represents the state of when the mouse event should resize the object by changing the right side
   public static final int RESIZE_E = 7;
   //  The resize south state represents the state of when the mouse event should resize the object by changing the bottom side
   public static final int RESIZE_S = 8;
   //  The resize west state represents the state of when the mouse event should resize the object by changing the left side
   public static final int RESIZE_W = 9;
   //  The do nothing state represents the state of when the mouse event should not do anything
   public static final int NOTHING = 10;

   public ResizableObject()
   {
      // The 100 by 100 size only stands until the owning panel passes the real image size through
      // setWidth and setHeight.
      this(100, 100);
   }

   public ResizableObject(int width, int height)
   {
      this.width = width;
      this.height = height;
   }

   public ResizableObject(int width, int height, ResizableObjectPanel parentPanel)
   {
      this(width, height);
      this.parentPanel = parentPanel;
   }

    public void setParentPanel(ResizableObjectPanel parentPanel)
    {
        this.parentPanel = parentPanel;
    }

    /**
    * This paints the rectangle onto the image
    */
   public void paint(Graphics g)
   {
      // Nothing is drawn before the first press or an explicit setInitial(false), so a fresh
      // object shows no zero-size rectangle at the origin.
      if (!initial)
      {
         // Refreshes the ordered, clamped copy without touching x1..y2, so a rectangle being
         // dragged inside out still paints correctly.
         checkDimensions(false);
         g.setColor(color);
         g.drawRect((int) (outX1 * (width - 1)), (int) (outY1 * (height - 1)), (int) ((outX2 - outX1) * (width - 1)), (int) ((outY2 - outY1) * (height - 1)));
         paintHandles(g);
      }
   }

   /**
    * If the requirements are met, this method can paint handles for the rectangle object onto the image
    *
    * @param g The graphics object associated with the image being rendered
    */
   protected void paintHandles(Graphics g)
   {
      // Handles show only while the cursor sits over the rectangle or one of its handles; MAKE and
      // NOTHING draw the outline alone.
      if (position == MOVE || position == RESIZE_NW || position == RESIZE_NE || position == RESIZE_SE || position == RESIZE_SW || position == RESIZE_N || position == RESIZE_E || position == RESIZE_S || position == RESIZE_W)
      {
         int intX1 = (int) (outX1 * (width - 1));
         int intX2 = (int) (outX2 * (width - 1));
         int intY1 = (int) (outY1 * (height - 1));
         int intY2 = (int) (outY2 * (height - 1));

         g.setColor(Color.WHITE);
         // Each handle is a handlesize square centred on a corner. With the default 6, a corner at
         // (40, 20) gives a square starting at (37, 17).
         g.fillRect(intX1 - handlesize / 2, intY1 - handlesize / 2, handlesize, handlesize);
         g.fillRect(intX1 - handlesize / 2, intY2 - handlesize / 2, handlesize, handlesize);
         g.fillRect(intX2 - handlesize / 2, intY1 - handlesize / 2, handlesize, handlesize);
         g.fillRect(intX2 - handlesize / 2, intY2 - handlesize / 2, handlesize, handlesize);

         // The black border goes over the white fill so each handle stays visible on both light
         // and dark images.
         g.setColor(Color.BLACK);
         g.drawRect(intX1 - handlesize / 2, intY1 - handlesize / 2, handlesize, handlesize);
         g.drawRect(intX1 - handlesize / 2, intY2 - handlesize / 2, handlesize, handlesize);
         g.drawRect(intX2 - handlesize / 2, intY1 - handlesize / 2, handlesize, handlesize);
         g.drawRect(intX2 - handlesize / 2, intY2 - handlesize / 2, handlesize, handlesize);
      }
   }

   /**
    * Checks to see which handle the x y coordinate corresponds to
    *
    * @param x The x coordinate of the image
    * @param y The y coordinate of the image
    * @return The position of the state
    */
   protected int checkState(int x, int y)
   {
      int intX1 = (int) (outX1 * (width - 1));
      int intX2 = (int) (outX2 * (width - 1));
      int intY1 = (int) (outY1 * (height - 1));
      int intY2 = (int) (outY2 * (height - 1));
      // Each handle zone reaches 4 pixels either side of a corner or edge, since the comparisons
      // are strict, which makes it 9 pixels across. Corners are tested before edges, so where
      // zones overlap on a small rectangle the corner wins.
      if (x > intX1 - 5 && x < intX1 + 5 && y > intY1 - 5 && y < intY1 + 5)
         return RESIZE_NW;
      else if (x > intX2 - 5 && x < intX2 + 5 && y > intY1 - 5 && y < intY1 + 5)
         return RESIZE_NE;
      else if (x > intX2 - 5 && x < intX2 + 5 && y > intY2 - 5 && y < intY2 + 5)
         return RESIZE_SE;
      else if (x > intX1 - 5 && x < intX1 + 5 && y > intY2 - 5 && y < intY2 + 5)
         return RESIZE_SW;
      else if (x > intX1 && x < intX2 && y > intY1 - 5 && y < intY1 + 5)
         return RESIZE_N;
      else if (x > intX2 - 5 && x < intX2 + 5 && y > intY1 && y < intY2)
         return RESIZE_E;
      else if (x > intX1 && x < intX2 && y > intY2 - 5 && y < intY2 + 5)
         return RESIZE_S;
      else if (x > intX1 - 5 && x < intX1 + 5 && y > intY1 && y < intY2)
         return RESIZE_W;
      else if (x > intX1 && x < intX2 && y > intY1 && y < intY2)
      {
         // Before the first press the rectangle has no real position, so a point inside it starts
         // a new rectangle instead of moving one.
         if (initial)
            return MAKE;
         else
            return MOVE;
      }
      else
      {
         // Outside the rectangle, a point left or right of the image or above or below it does
         // nothing; any other point starts a new rectangle.
         if (x < 0 || x > width - 1 || y < 0 || y > height - 1)
            return NOTHING;
         else
            return MAKE;
      }
   }

   /**
    * Checks the dimensions to ensure that rectangle is a valid shape.
    *
    * @param changeOriginal if the ordered and clamped locations should be written back to the original positions
    */
   protected void checkDimensions(boolean changeOriginal)
   {
      // Ordering into the out fields keeps outX1 <= outX2 and outY1 <= outY2 even while x1..y2 are
      // crossed during a drag. For x1 = 0.8 and x2 = -0.2 this gives outX1 = 0 after clamping and
      // outX2 = 0.8.
      if (x1 > x2)
      {
         outX2 = x1;
         outX1 = x2;
      }
      else
      {
         outX1 = x1;
         outX2 = x2;
      }
      if (y1 > y2)
      {
         outY2 = y1;
         outY1 = y2;
      }
      else
      {
         outY1 = y1;
         outY2 = y2;
      }
      // Clamping comes after ordering, so an edge dragged past the image border stops at 0 or 1
      // while the other edge is left as it is.
      if (outX1 < 0)
         outX1 = 0;
      if (outX1 > 1)
         outX1 = 1;
      if (outX2 < 0)
         outX2 = 0;
      if (outX2 > 1)
         outX2 = 1;
      if (outY1 < 0)
         outY1 = 0;
      if (outY2 < 0)
         outY2 = 0;
      if (outY1 > 1)
         outY1 = 1;
      if (outY2 > 1)
         outY2 = 1;

      // Writing back makes x1 <= x2 and y1 <= y2 hold again and cuts any off-image part to the
      // border. The resize branches and the arrow-key guards rely on this order.
      if (changeOriginal)
      {
         x1 = outX1;
         x2 = outX2;
         y1 = outY1;
         y2 = outY2;
      }
   }

   /**
    * This changes the shape of the rectangle according to how the mouse event modified it.
    *
    * @param mouseEvent the mouse event that modifies the object
    */
   protected void changeMousePosition(MouseEvent mouseEvent)
   {
      int inputX = mouseEvent.getX();
      int inputY = mouseEvent.getY();
      if (state == MOVE)
      {
         // A move adds the cursor's change since the last event, not its absolute position,
         // because offset holds the previous cursor fraction. With width 101, going from pixel 20
         // to 30 shifts both x values by 0.1. Moves are not clamped here, so the rectangle may lie
         // partly outside until checkDimensions runs.
         x1 = x1 - offsetX + (double) inputX / (width-1);
         x2 = x2 - offsetX + (double) inputX / (width-1);
         offsetX = ((double) inputX / (width-1));
         y1 = y1 - offsetY + (double) inputY / (height-1);
         y2 = y2 - offsetY + (double) inputY / (height-1);
         offsetY = ((double) inputY / (height-1));
      }
      else if (state == MAKE)
      {
         // The corner set at the press stays fixed. Only the opposite corner follows the cursor,
         // and it may cross to any side.
         x2 = ((double) inputX / (width-1));
         y2 = ((double) inputY / (height-1));
      }
      else if (state == RESIZE_NW)
      {
         // These resize branches take x1 as the left and y1 as the top edge, which holds because
         // the press wrote back ordered values.
         x1 = ((double) inputX / (width-1));
         y1 = ((double) inputY / (height-1));
      }
      else if (state == RESIZE_NE)
      {
         x2 = ((double) inputX / (width-1));
         y1 = ((double) inputY / (height-1));
      }
      else if (state == RESIZE_SE)
      {
         x2 = ((double) inputX / (width-1));
         y2 = ((double) inputY / (height-1));
      }
      else if (state == RESIZE_SW)
      {
         x1 = ((double) inputX / (width-1));
         y2 = ((double) inputY / (height-1));
      }
      else if (state == RESIZE_N)
         y1 = ((double) inputY / (height-1));
      else if (state == RESIZE_E)
         x2 = ((double) inputX / (width-1));
      else if (state == RESIZE_S)
         y2 = ((double) inputY / (height-1));
      else if (state == RESIZE_W)
         x1 = ((double) inputX / (width-1));
   }

   /**
    * Sets the cursor to a different position
    *
    * @param mouseEvent the event that could change the cursor
    */
   protected void setMouseCursor(MouseEvent mouseEvent)
   {
      // Unlike state, position follows the hovering cursor, and it is what paintHandles checks.
      position = checkState(mouseEvent.getX(), mouseEvent.getY());
      Cursor old = parentPanel.getCursor();
      if (position == MAKE)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
      else if (position == MOVE)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
      else if (position == RESIZE_NW)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
      else if (position == RESIZE_NE)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
      else if (position == RESIZE_SE)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
      else if (position == RESIZE_SW)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
      else if (position == RESIZE_N)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
      else if (position == RESIZE_E)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      else if (position == RESIZE_S)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
      else if (position == RESIZE_W)
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
      else
         parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      // Repaints only when the cursor changes, that is when the pointer entered another zone, so
      // handles appear or disappear without a repaint on every move.
      if ( old != parentPanel.getCursor() )
         parentPanel.renderPreview();
   }

   /**
    * Updates the ResizableObjectControl associated with this panel
    */
   public void updateParent()
   {
      // The controller receives the ordered, clamped copy, never the raw and possibly crossed
      // corners.
      parentPanel.updateController(outX1, outY1, outX2, outY2);
   }

   /**
    * Updates the size of the rectangle based on new variables.  Normally would be used by the controller to change the size
    *
    * @param x1 the location of the new rectangle's absolute x1 position
    * @param y1 the location of the new rectangle's absolute y1 position
    * @param x2 the location of the new rectangle's absolute x2 position
    * @param y2 the location of the new rectangle's absolute y2 position
    */
   public void update(double x1, double y1, double x2, double y2)
   {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
      // Values typed into the controller may be unordered or outside 0..1. They are normalized and
      // written back at once.
      checkDimensions(true);
   }

   // Overriding mouse methods according to the interface

   /**
    * Sets the mouse variables
    *
    * @param mouseEvent the event causing the mouse pressed
    */
   public void mousePressed(MouseEvent mouseEvent)
   {
      int inputX = mouseEvent.getX();
      int inputY = mouseEvent.getY();

      // The state is taken before initial is cleared, so the very first press always makes a new
      // rectangle.
      state = checkState(inputX, inputY);
      if (state == MOVE)
      {
         // Starting the offset at the press point makes the following changeMousePosition call a
         // zero shift.
         offsetX = ((double) inputX / (width-1));
         offsetY = ((double) inputY / (height-1));
      }
      else if (state == MAKE)
      {
         // A new rectangle starts with zero size at the press point and grows as the cursor drags.
         x1 = ((double) inputX / (width-1));
         y1 = ((double) inputY / (height-1));
         x2 = ((double) inputX / (width-1));
         y2 = ((double) inputY / (height-1));
      }
      initial = false;
      // For a resize this snaps the grabbed corner or edge to the exact press point.
      changeMousePosition(mouseEvent);
      checkDimensions(true);
      updateParent();
   }

   /**
    * Modifies the shape of this object by dragging it
    *
    * @param mouseEvent the mouse event that is causing this drag
    */
   public void mouseDragged(MouseEvent mouseEvent)
   {
      changeMousePosition(mouseEvent);
      // The raw corners stay unordered during a drag, so an edge can be pulled past the opposite
      // one and keep following the cursor.
      checkDimensions(false);
      updateParent();
   }

   /**
    * Modifies the shape of this object by releasing the mouse.
    * This changes the state of the object until the mouse is pressed and modified again.
    *
    * @param mouseEvent the mouse event that is causing this drag
    */
   public void mouseReleased(MouseEvent mouseEvent)
   {
      changeMousePosition(mouseEvent);
      checkDimensions(true);
      // NOTHING makes any later changeMousePosition do nothing until the next press picks a new
      // state.
      state = NOTHING;
      updateParent();
   }

   /**
    * This may need to modify the cursor based on position of mouse pointer
    *
    * @param mouseEvent the mouse event that is causing this move
    */
   public void mouseMoved(MouseEvent mouseEvent)
   {
      setMouseCursor(mouseEvent);
   }

   /**
    * This may need to modify the cursor based on position of mouse pointer
    *
    * @param mouseEvent the mouse event that is causing this move
    */
   public void mouseEntered(MouseEvent mouseEvent)
   {
      setMouseCursor(mouseEvent);
   }

   /**
    * Does nothing
    *
    * @param mouseEvent the mouse event that is causing this click
    */
   public void mouseClicked(MouseEvent mouseEvent)
   {}

   /**
    * Resets the cursor to the default cursor
    *
    * @param mouseEvent the mouse event that is causing this move
    */
   public void mouseExited(MouseEvent mouseEvent)
   {
      // Only the cursor is reset. Position keeps its last value, so handles stay painted until the
      // next move or enter event.
      parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }

   /**
    * @return the width of this object
    */
   public double getObjectWidth()
   {
      // The size is a fraction of the image, not pixels: 0.25 means a quarter of the displayed
      // width.
      return outX2 - outX1;
   }

   /**
    * @return the height of this object
    */
   public double getObjectHeight()
   {
      return outY2 - outY1;
   }

   /**
    * Moves this object by one pixel with the arrow keys and updates the parent
    */
   public void keyPressed(KeyEvent keyEvent)
   {
      // One step is one pixel, 1 / (width - 1); with width 101 that is 0.01. The guards read x1
      // and x2 as left and right, which the last write-back ensures. A step ending past the border
      // is clamped by checkDimensions, which narrows the rectangle by the overshoot: x1 = 0.005
      // stepping left ends at 0 while x2 moves the full 0.01.
      if ((keyEvent.getKeyCode() == KeyEvent.VK_KP_LEFT || keyEvent.getKeyCode() == KeyEvent.VK_LEFT) && x1 > 0)
      {
         x1 -= 1.0 / (width - 1);
         x2 -= 1.0 / (width - 1);
      }
      if ((keyEvent.getKeyCode() == KeyEvent.VK_KP_UP || keyEvent.getKeyCode() == KeyEvent.VK_UP) && y1 > 0)
      {
         y1 -= 1.0 / (height - 1);
         y2 -= 1.0 / (height - 1);
      }
      if ((keyEvent.getKeyCode() == KeyEvent.VK_KP_RIGHT || keyEvent.getKeyCode() == KeyEvent.VK_RIGHT) && x2 < 1)
      {
         x1 += 1.0 / (width - 1);
         x2 += 1.0 / (width - 1);
      }
      if ((keyEvent.getKeyCode() == KeyEvent.VK_KP_DOWN || keyEvent.getKeyCode() == KeyEvent.VK_DOWN) && y2 < 1)
      {
         y1 += 1.0 / (height - 1);
         y2 += 1.0 / (height - 1);
      }
      checkDimensions(true);
      updateParent();
   }

   /**
    * Does nothing
    */
   public void keyReleased(KeyEvent keyEvent)
   {
   }

   /**
    * Does nothing
    */
   public void keyTyped(KeyEvent keyEvent)
   {
   }

   // Accessors and Mutators

   public double getX1()
   {
      return x1;
   }

   public void setX1(double x1)
   {
      // The coordinate setters do not reorder or clamp. The out values catch up at the next
      // checkDimensions, such as the next paint.
      this.x1 = x1;
   }

   public double getY1()
   {
      return y1;
   }

   public void setY1(double y1)
   {
      this.y1 = y1;
   }

   public double getX2()
   {
      return x2;
   }

   public void setX2(double x2)
   {
      this.x2 = x2;
   }

   public double getY2()
   {
      return y2;
   }

   public void setY2(double y2)
   {
      this.y2 = y2;
   }

    public void setWidth(int width)
    {
        // Changing width or height keeps the fractions, so the rectangle scales with a resized
        // image instead of keeping its pixel size.
        this.width = width;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setInitial(boolean initial)
    {
        // Clearing initial makes the rectangle paint and lets a press inside it move the rectangle
        // rather than replace it.
        this.initial = initial;
    }

    public boolean isInitial()
    {
        return initial;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public double getOutX1()
    {
        return outX1;
    }

    public double getOutX2()
    {
        return outX2;
    }

    public double getOutY1()
    {
        return outY1;
    }

    public double getOutY2()
    {
        return outY2;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
        // Position is set as well so the painted handles match the forced state.
        position = state;
    }

    public double getOffsetX()
    {
        return offsetX;
    }

    public void setOffsetX(double offsetX)
    {
        this.offsetX = offsetX;
    }

    public double getOffsetY()
    {
        return offsetY;
    }

    public void setOffsetY(double offsetY)
    {
        this.offsetY = offsetY;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public boolean isRepaintOnCursorChange()
    {
        return repaintOnCursorChange;
    }

    public void setRepaintOnCursorChange(boolean repaintOnCursorChange)
    {
        this.repaintOnCursorChange = repaintOnCursorChange;
    }

    public int getHandlesize()
    {
        return handlesize;
    }

    public void setHandlesize(int handlesize)
    {
        this.handlesize = handlesize;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public ResizableObjectPanel getParentPanel()
    {
        return parentPanel;
    }

   public void setOutX1(double outX1)
   {
      // Out values are overwritten by the next checkDimensions, which every paint runs.
      this.outX1 = outX1;
   }

   public void setOutX2(double outX2)
   {
      this.outX2 = outX2;
   }

   public void setOutY1(double outY1)
   {
      this.outY1 = outY1;
   }

   public void setOutY2(double outY2)
   {
      this.outY2 = outY2;
   }
}
