package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * An etched line along the top edge only, with some space below it.
 */
public class NorthEtchedBorder extends AbstractBorder {

    /**
     * Paints the shadow line and the highlight line below it.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setColor(c.getBackground().darker());
        g.drawLine(x, y, x + width - 1, y);
        g.setColor(c.getBackground().brighter());
        g.drawLine(x, y + 1, x + width - 1, y + 1);
    }

    /**
     * The two lines and 4 pixels below them at the top; nothing at the other edges.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets(6, 0, 0, 0);
    }
}
