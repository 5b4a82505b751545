package se.dradedex.milenix;

import java.awt.Color;
import java.awt.SystemColor;

/**
 * Colours of the program's own components.
 */
public class MileNixColor {

    /** Fill of the selection rectangle drawn with the mouse. */
    public static final Color rubberBand = new Color(SystemColor.textHighlight.getRed(),
            SystemColor.textHighlight.getGreen(), SystemColor.textHighlight.getBlue(), 60);

    /** Background of the buttons shown on album objects. */
    public static final Color albumButtonsBackground = new Color(0xeeeeee);

    /**
     * Returns the colour with each red, green and blue part lowered by the given amount, not
     * below 0.
     */
    public static Color darken(Color c, int amount) {
        return new Color(Math.max(c.getRed() - amount, 0), Math.max(c.getGreen() - amount, 0),
                Math.max(c.getBlue() - amount, 0));
    }
}
