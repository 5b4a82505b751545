package se.dradedex.component;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;

/**
 * A JLabel based component that is formatted and works like a URL hyperlink.
 * <br>
 */
public class JLinkLabel extends JLabel {

    /**
     * Taken at construction and restored when the URL is cleared.
     */
    private Color defaultColor = getForeground();
    private MouseListener mouseListener;
    private transient Vector actionListeners;

    private String url;
    private Exception exception;
    
    /**
     * Creates a hyperlink with no text or URL link.
     */
    public JLinkLabel() {
        this("");
    }

    /**
     * Creates a hyperlink with no URL and the specified text.
     * @param text the hyperlink text
     */
    public JLinkLabel(String text) {
        super();

        setText(text);

        // Created here but only attached by setURL with a non-null URL. Without a URL, hover and
        // clicks do nothing.
        mouseListener = new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
            
            public void mouseClicked(MouseEvent e) {
                doClick();
            }
        };
    }
    
    /**
     * Registered listeners take precedence over opening the URL. A browser failure is stored, not
     * thrown, and replaces any earlier one. Read it with getIOException.
     */
    public void doClick() {
        if (actionListeners != null) {
            fireActionPerformed(new ActionEvent(JLinkLabel.this, 0, null));
        } else try {
            BrowserLauncher.openURL(url);
        } catch (Exception ex) {
            exception = ex;
        }
    }

    /**
     * Constructs a new LinkLabel instance.
     * @param url the url to jump to if the link is clicked
     * @param text the text of the link
     */
    public JLinkLabel(String url, String text) {
        this(text);
        setURL(url);
    }
    
    /**
     * Constructs a new LinkLabel instance with the specified tooltip text.
     * @param url the url to jump to using a web browser 
     * @param text the text the link
     * @param tooltip the text for the tooltip
     */
    public JLinkLabel(String url, String text, String tooltip) {
        this(text);
        setURL(url);
        setToolTipText(tooltip);
    }
    
    /**
     * Draws a line under the link to mimic a web link.
     */
    public void paintComponent(Graphics g) {
        FontMetrics fm = getFontMetrics(getFont());
        // Draws the text itself without calling super, so icon, alignment and background are not
        // painted. The baseline sits at the bottom minus the font descent.
        g.drawString(getText(), 0, getHeight() - fm.getDescent());

        if (url == null) return;
        int x0 = 0;
        int x1 = fm.stringWidth(getText()) - 1;
        // The underline is one pixel below the baseline and spans the text width. It is drawn only
        // while a URL is set.
        int y = 1 + getHeight() - fm.getDescent();
        g.drawLine(x0, y, x1, y);
    }
    
    /**
     * Sets a new link URL.
     * @param newURL the URL for links
     */
    public void setURL(String newURL) {
        url = newURL;

        // checkthe new URL: if null, remove mouseListener and reset color
        if (url != null) {
            setForeground(Color.blue);
            // Removing before adding keeps a single registration when setURL is called repeatedly.
            removeMouseListener(mouseListener);
            addMouseListener(mouseListener);
        } else {
            setForeground(defaultColor);
            removeMouseListener(mouseListener);
        }
    }
    
    /**
     * Gets the current URL of the link.
     * @return a String
     */
    public String getURL() {
        return url;
    }

    /**
     * Gets last encountered Exception if one has occured.
     * @return the IOException if one has occured
     */
    public Exception getIOException() {
        return exception;
    }
    
    /**
     * Clear the last Encountered Exception.
     */
    public void clearIOException() {
        exception = null;
    }
    
    /**
     * Copy-on-write, the same as in add. fireActionPerformed iterates an unchanging snapshot.
     */
    public synchronized void removeActionListener(ActionListener l) {
        if (actionListeners == null || !actionListeners.contains(l)) return;
        Vector v = (Vector)actionListeners.clone(); 
        v.removeElement(l);
        actionListeners = v.isEmpty() ? null : v;
    }
    
    public synchronized void addActionListener(ActionListener l) {
        Vector v = actionListeners == null ? new Vector(2) : (Vector)actionListeners.clone(); 
        if (!v.contains(l)) {
            v.addElement(l);
            actionListeners = v;
        }
    }
    
    protected void fireActionPerformed(ActionEvent e) {
        if (actionListeners != null) {
            // Local copy, so the loop uses one vector even if listeners are changed during the
            // loop.
            Vector listeners = actionListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((ActionListener)listeners.elementAt(i)).actionPerformed(e);
        }
    }
    
}
