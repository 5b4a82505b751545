/*
 * Paints a tab-like border in which the left and right top corners can each be cut. When a side is
 * not cut, the rounded outlines are widened by CUT_WIDTH past that edge, so their corner falls
 * outside the painted area and the edge looks straight. Painting runs in layers: clear the top
 * with the window color, draw two gray outlines, shade the top edge between x0 and x1, mark the
 * cuts, then add a light line along the bottom.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.Border;

public class CutCornersBorder implements Border {

    private static final int CUT_WIDTH = 20;
    private static final int RIGHT_CUT = 7;
    private static final int roundness = 10;
    private boolean left;
    private boolean right;

    public CutCornersBorder(boolean left, boolean right){
        this.left = left;
        this.right = right;
    }

    public void paintBorder(Component c, Graphics gg, int x, int y, int w, int h){
        Graphics2D g = (Graphics2D)gg;

        //Clear top from color
        g.setColor(SystemColor.window);
        // Adds 20 for each uncut side; e.g. w=100 with only the left cut gives cw=120, so the
        // right rounded corner lands beyond the component.
        int cw = w + (!left ? CUT_WIDTH : 0) + (!right ? CUT_WIDTH : 0);
        // Arcs from 1 to 9 cover the band between a sharp corner and the rounded outline with the
        // window color.
        for(int i=1; i<10; ++i)
            g.drawRoundRect(x + (left ? 0 : -(CUT_WIDTH + 1)), -1, cw, h, i, i);
        
        //Draw borders
        g.setColor(new Color(0xEE, 0xEE, 0xEE));
        g.drawRoundRect(x + (left ? 1 : -CUT_WIDTH), 1, cw - 2, h - 2, 10, 10);
        g.setColor(new Color(0xC3, 0xC3, 0xC3));
        g.drawRoundRect(x + (left ? 0 : -CUT_WIDTH), 0, cw - 1, h - 1, 10, 10);
        
        // Top shading starts 5 px in on a cut left side and ends RIGHT_CUT (7) px short on a cut
        // right side; e.g. x=0, w=100, both cut gives x0=5, x1=94.
        int x0 = x + (left ? 5 : 0);
        int x1 = x + 1 + w - (right ? RIGHT_CUT : 0);
        g.setColor(new Color(0xFF, 0x00, 0x00, 0xDE));
        drawLine(g, x0 - 1, 0, x1 + 1, 0, new Color(0xAA, 0xAA, 0xAA));
        drawLine(g, x0 + 1, 0, x1 - 1, 0, new Color(0x8C, 0x8C, 0x8C));
        drawLine(g, x0 - 2, 1, x1 + 2, 1, new Color(0xBE, 0xBE, 0xBE));
        drawLine(g, x0 - 2, 2, x1 + 2, 2, new Color(0xEB, 0xEB, 0xEB));
        
        //Draw cuts
        g.setColor(new Color(0, 0, 0, 0x40));
        if(left){
            g.drawLine(x0 - 2, 1, x0 - 4, 3);
        }
        if(right){
            g.drawLine(x1 + 2, 1, x1 + 4, 3);
        }

        //Reflection
        g.setColor(new Color(255, 255, 255, 100));
        g.drawLine(x0 - 1, h - 1, x1 + 1, h - 1);
        
    }

    /**
     * Leaves the graphics set to the given color after drawing.
     */
    private void drawLine(Graphics g, int x0, int y0, int x1, int y1, Color c) {
        g.setColor(c);
        g.drawLine(x0, y0, x1, y1);
    }

    public Insets getBorderInsets(Component c){
        // Adds 4 px of side inset only where a cut is drawn.
        return new Insets(3, left ? 4 : 0, 3, right ? 4 : 0);
    }

    public boolean isBorderOpaque(){
        return true;
    }
}
