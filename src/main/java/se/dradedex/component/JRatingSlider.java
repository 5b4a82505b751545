package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A row of stars for a rating from 0 to max; the first value stars are filled. Clicking a star
 * sets that rating, and clicking the star of the current rating clears it to 0.
 */
public class JRatingSlider extends JComponent {

    private static final int STAR = 14;

    private static final Color FILL = new Color(0xF0, 0xB0, 0x10);

    private int max;
    private int value;

    /**
     * Creates a rating of 0 out of the given number of stars.
     * @param max the number of stars
     */
    public JRatingSlider(int max) {
        this.max = max;
        setPreferredSize(new Dimension(max * STAR + 2, STAR + 2));
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!isEnabled()) return;
                int star = Math.min(max, e.getX() / STAR + 1);
                setValue(star == value ? 0 : star);
            }
        });
    }

    /**
     * Gets the rating.
     * @return the number of filled stars
     */
    public int getValue() {
        return value;
    }

    /**
     * Sets the rating and tells the change listeners if it changed.
     * @param value the number of filled stars
     */
    public void setValue(int value) {
        if (value == this.value) return;
        this.value = value;
        repaint();
        ChangeEvent e = new ChangeEvent(this);
        ChangeListener[] listeners = (ChangeListener[])listenerList.getListeners(ChangeListener.class);
        for (int i = 0; i < listeners.length; i++) listeners[i].stateChanged(e);
    }

    /**
     * Adds a listener told of every change of the rating.
     * @param l the listener
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int y = (getHeight() - STAR) / 2;
        for (int i = 0; i < max; i++) {
            Polygon star = star(i * STAR + STAR / 2.0, y + STAR / 2.0, STAR / 2.0 - 1);
            if (i < value) {
                g2.setColor(isEnabled() ? FILL : Color.lightGray);
                g2.fillPolygon(star);
            }
            g2.setColor(Color.gray);
            g2.drawPolygon(star);
        }
        g2.dispose();
    }

    /**
     * A five-pointed star around the given centre.
     */
    private static Polygon star(double cx, double cy, double r) {
        Polygon p = new Polygon();
        for (int i = 0; i < 10; i++) {
            double radius = i % 2 == 0 ? r : r * 0.4;
            double angle = Math.PI * i / 5 - Math.PI / 2;
            p.addPoint((int)Math.round(cx + radius * Math.cos(angle)), (int)Math.round(cy + radius * Math.sin(angle)));
        }
        return p;
    }
}
