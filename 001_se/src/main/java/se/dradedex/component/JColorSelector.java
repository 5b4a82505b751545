package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.util.Colors;

/**
 * A colored view and color controlled.
 * <br>
 */
public class JColorSelector extends JPanel {
    
    protected String title;
    protected Color color = Color.black;
    Vector listeners;
    
    // swing adjustment
    private final int Y_OFFSET = 1;
    
    /**
     * Color selector for setting html color.
     */
    public JColorSelector() {
        // Uses an empty dialog title.
        this("");
    }
    
    /**
     * Color selector for setting an html color.
     * @param title the title of the color dialog
     */
    public JColorSelector(String title) {
        super();
        this.title = title;
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the title of this color selector
     * @param title the new title of this selector
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Gets the title of this color selector
     * @return the current title of this color selector
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * Gets the current color in  a HTML hex string format.
     * @return the current color in form #RRGGBB
     */
    public String getHTMLColor() {
        // getRGB puts alpha in the top byte; the mask drops it and the added 0x1000000 keeps
        // leading zeros, then substring(1) drops that digit. Example: opaque red gives "1ff0000", then "#ff0000".
        return "#" + Integer.toHexString((color.getRGB() & 0xFFFFFF) | 0x1000000).substring(1);
    }
    
    /**
     * Gets the color associated with this selector's color in HTML format.
     * @return a color in HTML format.
     */
    public String toString() {
        return getHTMLColor();
    }
    
    /**
     * Gets the color of this color selector/
     * @return the color of this selector
     */
    public Color getColor() {
        return color;
    }
    
    /**
     * Sets the color of this color selector.
     * @param htmlColor the color in #xxxxxx format
     */
    public void setColor(String htmlColor) {
        setColor(Colors.getHTMLColor(htmlColor));
    }
    
    /**
     * Sets the color of this color selector.
     * @param color the new color of this selector
     */
    public void setColor(Color color) {
        // Listeners are notified on every call, even when the color is unchanged.
        this.color = color;
        repaint();
        fireActionOccured(new ActionEvent(this, 0, getHTMLColor()));
    }
    
    /**
     * Initializes the component.
     * @throws Exception
     */
    private void jbInit() throws Exception {
        setPreferredSize(new Dimension(20,16));

        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Clicks are ignored while disabled. Cancelling the chooser returns null and
                // leaves the color as it was.
                if (!isEnabled()) return;
                Color newColor = JColorChooser.showDialog(SwingUtilities.getWindowAncestor(JColorSelector.this),
                                                            title,
                                                            color);
                if (newColor != null) {
                    setColor(newColor);
                }
            }
        });

        // Runs during construction, before any listener can be registered, so no event reaches a
        // listener then.
        setColor(color);
    }

    /**
     * Copy-on-write: the vector is replaced, never changed in place, so a fire in progress keeps
     * iterating its own snapshot.
     */
    public synchronized void removeActionListener(ActionListener l) {
        if (listeners == null || !listeners.contains(l)) return;
        Vector v = (Vector)listeners.clone();
        v.removeElement(l);
        listeners = v;
    }

    public synchronized void addActionListener(ActionListener l) {
        // A listener that is already registered is not added twice.
        Vector v = listeners == null ? new Vector(2) : (Vector)listeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            listeners = v;
        }
    }

    protected void fireActionOccured(ActionEvent e) {
        // Reads the field once so a concurrent add or remove cannot change the list mid-loop.
        Vector listeners = this.listeners;
        if (listeners != null) {
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((ActionListener)listeners.elementAt(i)).actionPerformed(e);
        }
    }
    
    /**
     * Three layers: a brighter rounded fill, the base color inset by a pixel, then a darker
     * rounded outline. Y_OFFSET leaves the top row unpainted.
     */
    protected void paintComponent(Graphics g) {
        int w = getWidth(); int h = getHeight();
        
        g.setColor(color.brighter());
        g.fillRoundRect(0,Y_OFFSET,w-1,h-1-Y_OFFSET,5,5);
        
        g.setColor(color);
        g.fillRoundRect(1,2,w-2,h-1-2,0,0);
        
        g.setColor(color.darker());        
        g.drawRoundRect(0,Y_OFFSET,w-1,h-1-Y_OFFSET,5,5);
    }

}
