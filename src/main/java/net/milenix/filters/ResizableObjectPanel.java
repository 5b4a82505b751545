package net.milenix.filters;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.Transient;

/**
 * This is just the same as our BasicFilter, but it is modded to have a resizable object attached to change our parameters using the mouse instead of
 * typing in values.
 */
public class ResizableObjectPanel extends BasicFilter
{
    private static final long serialVersionUID = -2109546799471864726L;

    // This is where we will store our object
    protected ResizableObject resizableObject;

    // The control panel for our resize object so that we can make adjustments by typing in values
    protected ResizableObjectControl resizableObjectControl;

    // These are the x and y location of the object
   protected double x1, y1, x2, y2;

    // This determines whether the outline of the object is painted over the image
    protected boolean showOutline = true;

    public ResizableObjectPanel()
    {
        name = "ResizableObjectPanel";
        author = "Alex Sample";
        version = "1.0";
        description = "This is just for inheriting for other filters. This is not applicable.";
        help = "";
        other = "";
        prescale = false;
        postscale = false;

        // Creates the controller
        resizableObjectControl = new ResizableObjectControl(this);

        // The object sets cursors, repaints and reports changes through this panel, so it needs
        // its parent before any mouse event arrives.
        resizableObject = new ResizableObject();
        resizableObject.setParentPanel( this );
    }

    /**
    * This overrides the <code>BasicFilter</code> setImage to set the width and height related values.
    *
    * @param bi the buffered image to set to the filter
    */
    @Override
    public void setImage(BufferedImage bi)
    {
        // The object maps its fractions to pixels with this size, and the controller gets the same
        // size.
        width = bi.getWidth();
        height = bi.getHeight();
        resizableObject.setWidth(width);
        resizableObject.setHeight(height);
        resizableObjectControl.setObjectWidth(width);
        resizableObjectControl.setObjectHeight(height);
        super.setImage(bi);
    }

    /**
    * This paints the filtered image and, if enabled, the outline of our object.
    * @param g the Graphics object that can be used to render the image on.
    */
    @Override
    public void paint(Graphics g)
    {
        // The outline is drawn after the image so it lies on top.
        g.drawImage(outputImage, 0, 0, null);

        if (showOutline)
        {
            resizableObject.paint(g);
        }
    }

    public void setCursor( Cursor cursor )
    {
        // The object sets its cursors through these, so they land on the filter manager rather
        // than this panel.
        filterManager.setCursor( cursor );
    }

    @Transient
    public Cursor getCursor()
    {
        return filterManager.getCursor();
    }

    public void updateController( double x1, double y1, double x2, double y2 )
    {
        // Called by the object after mouse or key changes, with its clamped values. It refreshes
        // the controller and rerenders but never calls back into the object, so no update loop
        // arises.
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        resizableObjectControl.update( x1, y1, x2, y2 );
        renderPreview();
    }

    public void updateObject( double x1, double y1, double x2, double y2 )
    {
        // The reverse path, for values typed into the controller; it does not call the controller
        // back. Clearing initial makes typed coordinates visible and lets a press inside the
        // rectangle move it.
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        resizableObject.update( x1, y1, x2, y2 );
        resizableObject.setInitial(false);
        renderPreview();
    }

    /**
    * This provides methods the capability to control how the object can be moved using the keyboard
    * @param keyEvent the key event that can be handled.
    */
    @Override
    public void keyPressed(KeyEvent keyEvent)
    {
        resizableObject.keyPressed( keyEvent );
    }

    /**
    * Passes the event on to the resizable object
    * @param keyEvent the key event that can be handled.
    */
    @Override
    public void keyReleased(KeyEvent keyEvent)
    {
        resizableObject.keyReleased( keyEvent );
    }

    /**
    * Passes the event on to the resizable object
    * @param keyEvent the key event that can be handled.
    */
    @Override
    public void keyTyped(KeyEvent keyEvent)
    {
        resizableObject.keyTyped( keyEvent );
    }

    // The mouse events are translated into image coordinates before they are passed on to the resizable object.
    /**
     * @param mouseEvent the mouse event to be handled by our panel, in panel coordinates
     */
    @Override
    public void mouseClicked(MouseEvent mouseEvent)
    {
        // The object divides event coordinates by the image size, so panel coordinates are turned
        // into image pixels first. The copy keeps the source, id, time, modifiers, click count and
        // button; every mouse handler below does the same.
        Point point = filterManager.getImageCoordinates( mouseEvent );
        MouseEvent event = new MouseEvent((Component) mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), (int) point.getX(), (int) point.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
        resizableObject.mouseClicked(event);
    }

    /**
     * @param mouseEvent the mouse event to be handled by our panel, in panel coordinates
     */
    @Override
    public void mouseMoved(MouseEvent mouseEvent)
    {
        Point point = filterManager.getImageCoordinates( mouseEvent );
        MouseEvent event = new MouseEvent((Component) mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), (int) point.getX(), (int) point.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
        resizableObject.mouseMoved(event);
    }

    /**
     * @param mouseEvent the mouse event to be handled by our panel, in panel coordinates
     */
    @Override
    public void mouseDragged(MouseEvent mouseEvent)
    {
        Point point = filterManager.getImageCoordinates( mouseEvent );
        MouseEvent event = new MouseEvent((Component) mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), (int) point.getX(), (int) point.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
        resizableObject.mouseDragged(event);
    }

    /**
     * @param mouseEvent the mouse event to be handled by our panel, in panel coordinates
     */
    @Override
    public void mouseEntered(MouseEvent mouseEvent)
    {
        Point point = filterManager.getImageCoordinates( mouseEvent );
        MouseEvent event = new MouseEvent((Component) mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), (int) point.getX(), (int) point.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
        resizableObject.mouseEntered(event);
    }

    /**
     * @param mouseEvent the mouse event to be handled by our panel, in panel coordinates
     */
    @Override
    public void mouseExited(MouseEvent mouseEvent)
    {
        Point point = filterManager.getImageCoordinates( mouseEvent );
        MouseEvent event = new MouseEvent((Component) mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), (int) point.getX(), (int) point.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
        resizableObject.mouseExited(event);
    }

    /**
     * @param mouseEvent the mouse event to be handled by our panel, in panel coordinates
     */
    @Override
    public void mousePressed(MouseEvent mouseEvent)
    {
        Point point = filterManager.getImageCoordinates( mouseEvent );
        MouseEvent event = new MouseEvent((Component) mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), (int) point.getX(), (int) point.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
        resizableObject.mousePressed(event);
    }

    /**
     * @param mouseEvent the mouse event to be handled by our panel, in panel coordinates
     */
    @Override
    public void mouseReleased(MouseEvent mouseEvent)
    {
        Point point = filterManager.getImageCoordinates( mouseEvent );
        MouseEvent event = new MouseEvent((Component) mouseEvent.getSource(), mouseEvent.getID(), mouseEvent.getWhen(), mouseEvent.getModifiers(), (int) point.getX(), (int) point.getY(), mouseEvent.getClickCount(), mouseEvent.isPopupTrigger(), mouseEvent.getButton());
        resizableObject.mouseReleased(event);
    }

   public boolean isShowOutline()
   {
      return showOutline;
   }

   public void setShowOutline(boolean showOutline)
   {
      this.showOutline = showOutline;
   }

    public double getX1()
    {
        return x1;
    }

    public void setX1(double x1)
    {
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

    // Override methods
    /**
    * Disposes the filter and releases the resizable object
    */
    @Override
    public void dispose()
    {
        super.dispose();
        resizableObject = null;
    }

    /**
    * Initializes the filter and passes the stored location to the object and the controller
    */
    @Override
    public void init()
    {
        super.init();
        // Pushes the stored location, for example one set through setX1..setY2, to both sides. The
        // object orders and clamps its copy, while the controller gets the values as stored.
        resizableObject.update( x1, y1, x2, y2 );
        resizableObjectControl.update( x1, y1, x2, y2 );
    }

    public ResizableObject getResizableObject()
    {
        return resizableObject;
    }
}
