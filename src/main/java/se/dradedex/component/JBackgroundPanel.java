/*
 * Paints an optional background image centred in the panel. When imageBorder is set, the image is
 * first scaled down to fit with a 4-pixel margin, and the border is then painted around it, with
 * its top-left corner stored in bx and by. The panel's own insets shrink the drawn image. The
 * preferred size grows to hold the image plus the border insets.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class JBackgroundPanel extends JPanel {

    /**
     * When this is null, the panel paints and sizes itself like a plain JPanel.
     */
    Image bg;

    Border imageBorder;

    /**
     * Updated only while painting with an imageBorder set, so the getters return the last painted
     * corner, or 0 before the first paint.
     */
    private int bx;
    private int by;

    public int getImageTopCornerXCoordinate() {
        return bx;
    }

    public int getImageTopCornerYCoordinate() {
        return by;
    }

    /**
     * A non-null image makes the panel non-opaque; setting it back to null does not make the panel
     * opaque again.
     */
    public void setBackgroundImage(Image bg) {
        this.bg = bg;
        if (bg != null) setOpaque(false);
    }

    public Image getBackgroundImage() {
        return this.bg;
    }

    /**
     * Example: a 100x80 image with 5-pixel border insets on every side and a superclass preferred
     * size of 50x200 gives max(110,50) by max(90,200), which is 110x200.
     */
    public Dimension getPreferredSize() {
        if (bg == null) return super.getPreferredSize();
        Dimension sp = super.getPreferredSize();
        int width = bg.getWidth(null);
        int height = bg.getHeight(null);
        if (imageBorder != null) {
            Insets insets = imageBorder.getBorderInsets(this);
            width += insets.left + insets.right;
            height += insets.top + insets.bottom;
        }
        return new Dimension(Math.max(width, sp.width),
                             Math.max(height, sp.height));
    }

    /**
     * Returns a copy of the whole panel size, not the size of the scaled image.
     */
    public Dimension getDisplayableImageSize() {
        Dimension size = (Dimension)getSize().clone();
        return size;
    }

    public void setImageBorder(Border border) {
        this.imageBorder = border;
    }

    /**
     * Without an imageBorder, no scaling is done and the image is drawn at its own size, centred.
     * With one, the image is only ever shrunk, never enlarged.
     */
    protected void paintComponent(Graphics g) {
        if (bg != null) {
            int iw = bg.getWidth(null);
            int ih = bg.getHeight(null);

            int cw = getWidth();
            int ch = getHeight();



            if (imageBorder != null) {
                Insets insets = imageBorder.getBorderInsets(this);
                // Adds a 4-pixel margin. Example: a 400x300 image with no insets in a 202x400
                // panel gives tw 404 and scale 0.5, so 200x150. th is then 154, which fits in 400, so
                // height is not scaled again.
                int tw = 4 + iw + insets.left + insets.right;
                int th = 4 + ih + insets.top + insets.bottom;
                double scale;
                if (tw > cw) {
                    scale = (double)cw / tw;
                    iw = (int)Math.floor(scale * iw);
                    ih = (int)Math.floor(scale * ih);
                    th = 4 + ih + insets.top + insets.bottom;
                }
                if (th > ch) {
                    scale = (double)ch / th;
                    iw = (int)Math.floor(scale * iw);
                    ih = (int)Math.floor(scale * ih);
                }
            }

            int ix = (cw - iw) / 2;
            int iy = (ch - ih) / 2;


            // Shrinking both sides and shifting by the left and top insets keeps the image
            // centred. Example: a 200x150 image in a 300x300 panel with 10-pixel insets gives ix
            // 50, then width 180 and ix 60, so it spans 60 to 240.
            Insets border = getInsets();

            iw -= border.left + border.right;
            ih -= border.top + border.bottom;
            ix += border.left;
            iy += border.top;


            g.drawImage(bg, ix, iy, iw, ih, null);

            if (imageBorder != null) {
                Insets insets = imageBorder.getBorderInsets(this);
                // The border frame extends outward from the drawn image by the border's own
                // insets.
                bx = ix - insets.left;
                by = iy - insets.top;
                int bw = iw + insets.left + insets.right;
                int bh = ih + insets.top + insets.bottom;
                imageBorder.paintBorder(this, g, bx, by, bw, bh);
            }
        }
        // This runs after the image is drawn; the panel is non-opaque once an image is set, so the
        // superclass paints no background over it.
        super.paintComponent(g);
    }


}
