package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

import se.dradedex.milenix.MileNix;

public class CurvedLineBorder implements Border {

    private int roundness;
    private Color lineColor;

    /**
     * On Mac the radius is larger and the line lighter than elsewhere.
     */
    public CurvedLineBorder(){
        if(MileNix.isMac()){
            roundness = 11;
            lineColor = new Color(0, 0, 0, 25);
        }else{
            roundness = 8;
            lineColor = new Color(0, 0, 0, 60);
        }
    }

    public CurvedLineBorder(Color lineColor){
        // this() runs first, so a given color replaces only the platform line color and keeps the
        // platform roundness.
        this();
        this.lineColor = lineColor;
    }

    /**
     * Paints the border for the specified component
     * with the specified position and size.
     * @param c the component for which this border is being painted
     * @param gg the paint graphics
     * @param x the x position of the painted border
     * @param y the y position of the painted border
     * @param w the width of the painted border
     * @param h the height of the painted border
     */
    public void paintBorder(Component c, Graphics gg, int x, int y, int w, int h){
        Graphics2D g = (Graphics2D)gg;
        if(MileNix.isMac()){
            g.setColor(new Color(0, 0, 0, 7));
            // Sizes are reduced by 1 because drawRoundRect covers width + 1 pixels. This keeps the
            // shape inside the component bounds.
            g.fillRoundRect(x, y, w - 1, h - 1, roundness, roundness);
            g.setColor(new Color(0, 0, 0, 9));
            g.drawRoundRect(x, y + 1, w - 1, h - 2, roundness - 1, roundness - 1);
            // Translucent strokes stack, so repeating a stroke darkens that edge of the soft inner
            // shadow.
            g.drawRoundRect(x, y + 1, w - 1, h - 2, roundness - 1, roundness - 1);
            g.drawRoundRect(x, y + 2, w - 1, h - 3, roundness - 1, roundness - 1);
            g.drawRoundRect(x + 1, y + 1, w - 3, h - 3, roundness - 1, roundness - 1);
            g.setColor(new Color(0, 0, 0, 25));
            // A fractional shift places the highlight lines between pixels. It is undone
            // afterwards so the outline below is not offset.
            g.translate(0.625, 0);
            g.drawLine(x + 6, y, w - 7, y);
            g.drawLine(x + 4, y, w - 3, y);
            g.translate(-0.625, 0);
        }
        g.setColor(lineColor);
        g.drawRoundRect(x, y, w - 1, h - 1, roundness, roundness);
    }

    /**
     * Returns the insets of the border.
     * @param c the component for which this border insets value applies
     */
    public Insets getBorderInsets(Component c){
        // The taller Mac insets must stay in step with the Mac-only shadow drawing above.
        return MileNix.isMac() ? new Insets(6, 1, 6, 1) : new Insets(1, 1, 1, 1);
    }

    /**
     * Returns whether or not the border is opaque.  If the border
     * is opaque, it will be responsible for filling in it's own
     * background when painting.
     */
    public boolean isBorderOpaque(){ return false; }

}
