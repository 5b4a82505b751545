package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose preferred size is the size the components take when wrapped at the
 * container's current width, so a scroll pane around the container scrolls vertically.
 */
public class SmartFlowLayout extends FlowLayout {

    /**
     * The horizontal gap, readable by the explorer (FlowLayout keeps its own private).
     */
    int hgap = getHgap();

    @Override
    public void setHgap(int hgap) {
        super.setHgap(hgap);
        this.hgap = hgap;
    }

    /**
     * Returns the container's width and the height of the rows the components wrap into at that
     * width. A container that has no width yet gets the single-row size of FlowLayout.
     */
    @Override
    public Dimension preferredLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            int width = target.getWidth();
            if (width == 0) {
                return super.preferredLayoutSize(target);
            }
            Insets insets = target.getInsets();
            int maxWidth = width - (insets.left + insets.right + hgap * 2);
            int x = 0, rowHeight = 0, height = 0;
            for (int i = 0; i < target.getComponentCount(); i++) {
                Component c = target.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // Wraps as FlowLayout.layoutContainer does
                if (x == 0 || x + d.width <= maxWidth) {
                    if (x > 0) {
                        x += hgap;
                    }
                    x += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                } else {
                    height += rowHeight + getVgap();
                    x = d.width;
                    rowHeight = d.height;
                }
            }
            height += rowHeight;
            return new Dimension(width, insets.top + insets.bottom + getVgap() * 2 + height);
        }
    }
}
