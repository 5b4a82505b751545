/*
 * Checks five Swing pieces outside any window: RiverLayout's tab columns and fills, how JMapTable
 * reads its rows into a map, JStackLabel's pushed texts, DimensionFormatter's size strings and
 * PercentLayout's widths. Each test builds its own components and lays them out or calls them
 * directly, so the tests share no state.
 */
package se.dradedex.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.dradedex.component.buttonbar.PercentLayout;

/**
 * The layout, table, status line and parsing rules the settings windows rest on.
 */
class ComponentRulesTest {

    /**
     * A panel with a fixed preferred size, so laid-out positions and widths can be worked out by
     * hand.
     */
    private static JPanel box(int w, int h) {
        JPanel p = new JPanel();
        p.setPreferredSize(new Dimension(w, h));
        return p;
    }

    @Test
    void riverLayoutLinesUpTabsStartsRowsAndFills() {
        RiverLayout layout = new RiverLayout(10, 5);
        // Zero extra insets put the first column at x 0, so the positions below are plain sums of
        // widths and gaps.
        layout.setExtraInsets(new Insets(0, 0, 0, 0));
        JPanel panel = new JPanel(layout);
        Component shortLabel = box(30, 20), field1 = box(50, 20);
        Component longLabel = box(80, 20), field2 = box(50, 20);
        Component filler = box(10, 20), field3 = box(50, 20);
        panel.add("", shortLabel);
        panel.add("tab", field1);
        panel.add("br", longLabel);
        panel.add("tab hfill", field2);
        panel.add("br hfill", filler);
        panel.add("tab", field3);
        panel.setSize(400, 100);
        panel.doLayout();

        // The tab column sits at 90: the widest label ahead of a tab, 80, plus 10. All three rows
        // line up on it.
        assertEquals(90, field1.getX());
        assertEquals(90, field2.getX());
        assertEquals(90, field3.getX());
        assertTrue(longLabel.getY() > shortLabel.getY());
        // hfill on field2 stretches it to the panel's right edge at 400.
        assertEquals(400, field2.getX() + field2.getWidth());
        // The stretched filler ends where the tab column's gap begins: 90 less the 10 gap leaves
        // 80.
        assertEquals(80, filler.getWidth());
        // Preferred size: 80 + 10 + 50 = 140 wide, and three rows of 20 with two gaps of 5 give 70
        // high.
        assertEquals(new Dimension(140, 70), layout.preferredLayoutSize(panel));
    }

    @Test
    void mapTableGetMapStopsTheEditAndSkipsEmptyKeys() {
        JMapTable table = new JMapTable();
        Map vars = new LinkedHashMap();
        vars.put("title", "Trip");
        table.putAll(vars);
        // Row 1 is the blank row after the one entry. The key is typed into it but its edit is
        // never stopped.
        table.editCellAt(1, 0);
        ((JTextField)table.getEditorComponent()).setText("place");

        Map map = table.getMap();

        // getMap stops the open edit, so place is kept with an empty value.
        assertEquals("{title=Trip, place=}", map.toString());
        // Two filled rows and one blank row remain after the read.
        assertEquals(3, table.getRowCount());
    }

    @Test
    void stackLabelPopsTheLastPushAndFallsBackToTheBaseText() throws Exception {
        final JStackLabel label = new JStackLabel();
        final String[] shown = new String[3];
        // The label is built and changed on the event thread. The texts are copied into the array
        // so the asserts can run on the test thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                label.setText("ready");
                label.pushText("checking");
                label.pushText("saving");
                // Popping checking, which is not on top, removes it and leaves saving shown.
                label.popText("checking");
                shown[0] = label.getText();
                label.pushText("checking");
                label.popText("checking");
                shown[1] = label.getText();
                label.popText("saving");
                shown[2] = label.getText();
            }
        });
        assertEquals("saving", shown[0]);
        assertEquals("saving", shown[1]);
        // Once every pushed text is popped, the text given to setText comes back.
        assertEquals("ready", shown[2]);
    }

    @Test
    void dimensionFormatterNormalisesSizesAndRejectsOthers() throws Exception {
        DimensionFormatter f = new DimensionFormatter();
        // Spaces around and between the numbers are dropped and a capital X is accepted.
        assertEquals("800x600", f.stringToValue(" 800 X 600 "));
        // A star also works as separator, and the result uses a lower-case x.
        assertEquals("640x480", f.valueToString("640*480"));
        // Null turns into an empty string.
        assertEquals("", f.valueToString(null));
        // A missing height or a zero width fails with ParseException.
        assertThrows(ParseException.class, () -> f.stringToValue("800x"));
        assertThrows(ParseException.class, () -> f.stringToValue("0x600"));
    }

    @Test
    void percentLayoutGivesPercentagesAndSharesTheRest() {
        JPanel panel = new JPanel(new PercentLayout());
        Component fixed = box(10, 20), percent = box(10, 20), button = box(30, 20);
        Component glue = Box.createGlue();
        panel.add(fixed, "50");
        panel.add(glue, "*");
        panel.add(percent, "25%");
        panel.add(button);
        panel.setSize(200, 40);
        panel.doLayout();

        // In a 200 wide panel the fixed part gets 50, 25% of 200 gives 50, the button keeps its
        // preferred 30, and the star glue takes the rest: 200 - 50 - 50 - 30 = 70. Placed in
        // order, the button starts at 50 + 70 + 50 = 170.
        assertEquals(50, fixed.getWidth());
        assertEquals(70, glue.getWidth());
        assertEquals(50, percent.getWidth());
        assertEquals(170, button.getX());
        // The button gets the panel's full height, 40.
        assertEquals(40, button.getHeight());
    }
}
