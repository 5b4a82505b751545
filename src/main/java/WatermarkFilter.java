import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;
import se.dradedex.util.Colors;

/**
 * Writes a text over an image, aligned to one of its sides or its middle.
 */
public class WatermarkFilter implements JAFilter {
    private String text = "";
    private String face = "Arial";
    private int style = Font.PLAIN;
    private int size = 36;
    private Color color = Color.white;
    private String align = "right";
    private String valign = "bottom";
    private int margin = 20;
    private boolean antialias;
    private float strength = 0.1f;

    /**
     * Sets the text to write.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets the font name.
     */
    public void setFace(String face) {
        this.face = face;
    }

    /**
     * Sets the font style: "normal", "italic", "bold" or "bolditalic".
     */
    public void setStyle(String style) {
        this.style = (style.indexOf("bold") != -1 ? Font.BOLD : 0) | (style.indexOf("italic") != -1 ? Font.ITALIC : 0);
    }

    /**
     * Sets the font size in pixels.
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Sets the text color, as an HTML color such as "#ffffff".
     */
    public void setColor(String htmlColor) {
        color = Colors.getHTMLColor(htmlColor);
    }

    /**
     * Sets the horizontal position: "left", "center" or "right".
     */
    public void setAlign(String align) {
        this.align = align;
    }

    /**
     * Sets the vertical position: "top", "center" or "bottom".
     */
    public void setValign(String valign) {
        this.valign = valign;
    }

    /**
     * Sets the distance in pixels from the sides the text is aligned to.
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Sets whether the text is drawn with smoothed edges.
     */
    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    /**
     * Sets the opacity of the text in percent.
     */
    public void setStrengthPercent(int percent) {
        strength = Math.max(0, Math.min(100, percent)) / 100f;
    }

    /**
     * Draws the text on the image and returns it.
     */
    public BufferedImage filter(BufferedImage image, Map vars) {
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(face, style, size));
        g.setColor(color);
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, strength));
        if (antialias)
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        int x = LogoFilter.position(align, margin, image.getWidth(), fm.stringWidth(text));
        int y = LogoFilter.position(valign, margin, image.getHeight(), fm.getAscent() + fm.getDescent());
        g.drawString(text, x, y + fm.getAscent());
        g.dispose();
        return image;
    }
}
