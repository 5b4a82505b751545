package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out components in one row or one column, each stretched across the other axis. The
 * constraint of a component sets its length along the axis: none for its preferred length,
 * "NN" for NN pixels, "NN%" for that part of the space and "*" for an equal share of what is
 * left.
 */
public class PercentLayout implements LayoutManager2 {

    /** The axis of components side by side; 1 puts them one below another. */
    private static final int HORIZONTAL = 0;

    private int axis;
    private int gap;
    private Map constraints = new HashMap();

    /**
     * Creates a horizontal layout without gaps.
     */
    public PercentLayout() {
        this(HORIZONTAL, 0);
    }

    /**
     * Creates a layout.
     * @param axis 0 for a row, 1 for a column
     * @param gap the gap between components in pixels
     */
    public PercentLayout(int axis, int gap) {
        this.axis = axis;
        this.gap = gap;
    }

    /**
     * Remembers the constraint of a component: null, "*", "NN%" or "NN".
     */
    public void addLayoutComponent(Component comp, Object constraint) {
        if (constraint == null) constraints.remove(comp);
        else constraints.put(comp, constraint.toString().trim());
    }

    public void addLayoutComponent(String name, Component comp) {
        addLayoutComponent(comp, name);
    }

    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private int along(Dimension d) {
        return axis == HORIZONTAL ? d.width : d.height;
    }

    private int across(Dimension d) {
        return axis == HORIZONTAL ? d.height : d.width;
    }

    private Dimension layoutSize(Container parent, boolean minimum) {
        int length = 0;
        int breadth = 0;
        int visible = 0;
        Component[] comps = parent.getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (!comps[i].isVisible()) continue;
            Dimension d = minimum ? comps[i].getMinimumSize() : comps[i].getPreferredSize();
            String c = (String)constraints.get(comps[i]);
            length += c != null && c.matches("\\d+") ? Integer.parseInt(c) : along(d);
            breadth = Math.max(breadth, across(d));
            visible++;
        }
        if (visible > 1) length += gap * (visible - 1);
        Insets in = parent.getInsets();
        if (axis == HORIZONTAL) {
            return new Dimension(length + in.left + in.right, breadth + in.top + in.bottom);
        }
        return new Dimension(breadth + in.left + in.right, length + in.top + in.bottom);
    }

    /**
     * The preferred lengths plus the gaps along the axis, the widest component across it.
     */
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    public Dimension maximumLayoutSize(Container parent) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Gives each component its length along the axis and the whole breadth across it.
     */
    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        Dimension size = parent.getSize();
        int space = axis == HORIZONTAL ? size.width - in.left - in.right : size.height - in.top - in.bottom;
        int breadth = axis == HORIZONTAL ? size.height - in.top - in.bottom : size.width - in.left - in.right;
        Component[] comps = parent.getComponents();
        int[] lengths = new int[comps.length];
        int visible = 0;
        int stars = 0;
        for (int i = 0; i < comps.length; i++) {
            if (comps[i].isVisible()) visible++;
        }
        if (visible > 1) space -= gap * (visible - 1);
        int left = space;
        for (int i = 0; i < comps.length; i++) {
            if (!comps[i].isVisible()) continue;
            String c = (String)constraints.get(comps[i]);
            if (c == null) lengths[i] = along(comps[i].getPreferredSize());
            else if (c.equals("*")) stars++;
            else if (c.endsWith("%")) lengths[i] = space * Integer.parseInt(c.substring(0, c.length() - 1).trim()) / 100;
            else lengths[i] = Integer.parseInt(c);
            left -= lengths[i];
        }
        int pos = axis == HORIZONTAL ? in.left : in.top;
        for (int i = 0; i < comps.length; i++) {
            if (!comps[i].isVisible()) continue;
            if ("*".equals(constraints.get(comps[i]))) lengths[i] = Math.max(0, left / stars);
            if (axis == HORIZONTAL) comps[i].setBounds(pos, in.top, lengths[i], breadth);
            else comps[i].setBounds(in.left, pos, breadth, lengths[i]);
            pos += lengths[i] + gap;
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }
}
