package se.dradedex.milenix;

import java.awt.Color;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import se.dradedex.component.CurvedLineBorder;
import se.dradedex.component.JSmartSeparator;

/**
 * Borders and separators of the program's own look.
 */
public class MileNixBorders {

    /**
     * Border of a thumbnail: a thin grey line around a white margin.
     */
    public static Border createImageBorder() {
        return createCompoundBorder(new Border[] {
                BorderFactory.createEmptyBorder(1, 1, 1, 1),
                BorderFactory.createLineBorder(Color.white, 3),
                BorderFactory.createLineBorder(new Color(0xc0c0c0)) });
    }

    /**
     * Border of a selected thumbnail: as the image border, in the selection colour.
     */
    public static Border createSelectedImageBorder() {
        return createCompoundBorder(new Border[] {
                BorderFactory.createLineBorder(SystemColor.textHighlight),
                BorderFactory.createLineBorder(Color.white, 3),
                BorderFactory.createLineBorder(SystemColor.textHighlight) });
    }

    /**
     * Nests the borders: b[0] is innermost and each later one wraps the previous.
     */
    public static Border createCompoundBorder(Border[] b) {
        Border border = b[0];
        for (int i = 1; i < b.length; i++)
            border = BorderFactory.createCompoundBorder(b[i], border);
        return border;
    }

    /**
     * A titled border over a rounded line.
     * @param useExtraSpace adds an empty margin inside the line
     */
    public static Border createTitledCurveBorder(String title, boolean useExtraSpace) {
        Border border = new TitledBorder(new CurvedLineBorder(), title);
        if (useExtraSpace)
            border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(4, 6, 6, 6));
        return border;
    }

    /**
     * A separator line whose caption is set later.
     */
    public static JSmartSeparator createSeparator() {
        return new JSmartSeparator(null);
    }
}
