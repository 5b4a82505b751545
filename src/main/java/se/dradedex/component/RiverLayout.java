package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays out components left to right in rows, the way text flows. Each component is added with
 * <code>container.add("words", component)</code>, where the words are:
 * <ul>
 * <li>br: start a new row; p: start a new row after an extra gap (a paragraph),</li>
 * <li>tab: start at the next tab stop. Tab stops are shared by all rows, so labels and fields
 * line up,</li>
 * <li>hfill: stretch to the free width, up to the next tab stop of the row or the right edge,</li>
 * <li>vfill: the row takes the free height and the component fills the row,</li>
 * <li>left, center, right: alignment of a row without tabs or hfill,</li>
 * <li>vtop: top of the row instead of centred.</li>
 * </ul>
 * Invisible components take no space, but still start their row or tab segment.
 */
public class RiverLayout extends FlowLayout {

    private static final int PARAGRAPH_GAP = 10;

    /** The words of each component added with a constraint string. */
    private Map constraints = new HashMap();

    private Insets extraInsets = new Insets(5, 5, 5, 5);

    /**
     * One row: its tab segments (lists of visible components) and its settings.
     */
    private static class Row {
        List segments = new ArrayList();
        boolean paragraph;
        boolean visible;
        boolean vfill;
        boolean hfill;
        String align = "left";
        int height;
    }

    /**
     * Creates a river layout with a horizontal gap of 10 and a vertical gap of 5 pixels.
     */
    public RiverLayout() {
        this(10, 5);
    }

    /**
     * Creates a river layout with the given gaps between components and between rows.
     * @param hgap the horizontal gap
     * @param vgap the vertical gap
     */
    public RiverLayout(int hgap, int vgap) {
        super(LEFT, hgap, vgap);
    }

    /**
     * Sets the margin added inside the container's own insets.
     * @param insets the margin
     */
    public void setExtraInsets(Insets insets) {
        extraInsets = insets;
    }

    /**
     * Remembers the constraint words of a component.
     */
    public void addLayoutComponent(String name, Component comp) {
        String s = name == null ? "" : name.trim().toLowerCase();
        constraints.put(comp, new HashSet(Arrays.asList(s.split("\\s+"))));
    }

    /**
     * Forgets the constraint words of a removed component.
     */
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    private boolean has(Component c, String word) {
        Set words = (Set)constraints.get(c);
        return words != null && words.contains(word);
    }

    private Dimension size(Component c, boolean minimum) {
        return minimum ? c.getMinimumSize() : c.getPreferredSize();
    }

    /**
     * Splits the components into rows and tab segments and measures the row heights.
     */
    private List rows(Container target, boolean minimum) {
        List rows = new ArrayList();
        Row row = null;
        Component[] comps = target.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component c = comps[i];
            if (row == null || has(c, "br") || has(c, "p")) {
                row = new Row();
                row.paragraph = has(c, "p");
                row.segments.add(new ArrayList());
                rows.add(row);
            }
            if (has(c, "tab")) row.segments.add(new ArrayList());
            if (!c.isVisible()) continue;
            ((List)row.segments.get(row.segments.size() - 1)).add(c);
            row.visible = true;
            row.vfill |= has(c, "vfill");
            row.hfill |= has(c, "hfill");
            if (has(c, "center")) row.align = "center";
            if (has(c, "right")) row.align = "right";
            row.height = Math.max(row.height, size(c, minimum).height);
        }
        return rows;
    }

    private int segmentWidth(List segment, boolean minimum) {
        int w = 0;
        for (int i = 0; i < segment.size(); i++) {
            if (i > 0) w += getHgap();
            w += size((Component)segment.get(i), minimum).width;
        }
        return w;
    }

    /**
     * The tab stops, relative to the left margin: stop k is the widest end, plus the gap, that
     * any row reaches before its k-th tab.
     */
    private int[] tabStops(List rows, boolean minimum) {
        int n = 0;
        for (int r = 0; r < rows.size(); r++) n = Math.max(n, ((Row)rows.get(r)).segments.size());
        int[] stops = new int[n];
        for (int k = 1; k < n; k++) {
            for (int r = 0; r < rows.size(); r++) {
                Row row = (Row)rows.get(r);
                if (row.segments.size() <= k) continue;
                List previous = (List)row.segments.get(k - 1);
                int end = stops[k - 1] + segmentWidth(previous, minimum);
                if (!previous.isEmpty()) end += getHgap();
                stops[k] = Math.max(stops[k], end);
            }
        }
        return stops;
    }

    private Dimension layoutSize(Container target, boolean minimum) {
        synchronized (target.getTreeLock()) {
            List rows = rows(target, minimum);
            int[] stops = tabStops(rows, minimum);
            int width = 0;
            int height = 0;
            boolean first = true;
            for (int r = 0; r < rows.size(); r++) {
                Row row = (Row)rows.get(r);
                if (!row.visible) continue;
                int last = row.segments.size() - 1;
                width = Math.max(width, stops[last] + segmentWidth((List)row.segments.get(last), minimum));
                if (!first) height += getVgap() + (row.paragraph ? PARAGRAPH_GAP : 0);
                height += row.height;
                first = false;
            }
            Insets in = target.getInsets();
            return new Dimension(width + in.left + in.right + extraInsets.left + extraInsets.right,
                                 height + in.top + in.bottom + extraInsets.top + extraInsets.bottom);
        }
    }

    /**
     * The size that shows every component at its preferred size.
     */
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, false);
    }

    /**
     * The size that shows every component at its minimum size.
     */
    public Dimension minimumLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    /**
     * Places the components in rows, at their tab stops, stretching the hfill and vfill ones.
     */
    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            List rows = rows(target, false);
            int[] stops = tabStops(rows, false);
            Insets in = target.getInsets();
            int left = in.left + extraInsets.left;
            int width = target.getWidth() - left - in.right - extraInsets.right;
            int freeHeight = target.getHeight() - preferredLayoutSize(target).height;
            int vfillRows = 0;
            for (int r = 0; r < rows.size(); r++) {
                Row row = (Row)rows.get(r);
                if (row.visible && row.vfill) vfillRows++;
            }
            int y = in.top + extraInsets.top;
            boolean first = true;
            for (int r = 0; r < rows.size(); r++) {
                Row row = (Row)rows.get(r);
                if (!row.visible) continue;
                if (!first) y += getVgap() + (row.paragraph ? PARAGRAPH_GAP : 0);
                first = false;
                int rowHeight = row.height;
                if (row.vfill && freeHeight > 0) rowHeight += freeHeight / vfillRows;
                int offset = 0;
                if (row.segments.size() == 1 && !row.hfill) {
                    int free = width - segmentWidth((List)row.segments.get(0), false);
                    if (row.align.equals("right")) offset = Math.max(0, free);
                    if (row.align.equals("center")) offset = Math.max(0, free / 2);
                }
                for (int k = 0; k < row.segments.size(); k++) {
                    List segment = (List)row.segments.get(k);
                    int x = left + offset + stops[k];
                    int end = k < row.segments.size() - 1 ? left + stops[k + 1] - getHgap() : left + width;
                    int extra = end - x - segmentWidth(segment, false);
                    int fills = 0;
                    for (int i = 0; i < segment.size(); i++) {
                        if (has((Component)segment.get(i), "hfill")) fills++;
                    }
                    for (int i = 0; i < segment.size(); i++) {
                        Component c = (Component)segment.get(i);
                        Dimension d = c.getPreferredSize();
                        int w = d.width;
                        if (has(c, "hfill")) {
                            w = Math.max(0, w + extra / fills);
                        }
                        int h = has(c, "vfill") ? rowHeight : Math.min(d.height, rowHeight);
                        int top = has(c, "vtop") ? y : y + (rowHeight - h) / 2;
                        c.setBounds(x, top, w, h);
                        x += w + getHgap();
                    }
                }
                y += rowHeight;
            }
        }
    }
}
