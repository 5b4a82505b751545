import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import se.dradedex.milenix.JAFilter;

/**
 * Draws a logo image over an image, aligned to one of its sides or its middle.
 */
public class LogoFilter implements JAFilter {
    private BufferedImage logo;
    private String align = "right";
    private String valign = "bottom";
    private int margin = 20;

    /**
     * Reads the logo from a URL such as "file:///path/logo.png".
     */
    public void setSrc(String url) throws IOException {
        logo = ImageIO.read(new URL(url));
        if (logo == null)
            throw new IOException("Unsupported image format: " + url);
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
     * Sets the distance in pixels from the sides the logo is aligned to.
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Draws the logo on the image and returns it; without a logo the image is returned as it is.
     */
    public BufferedImage filter(BufferedImage image, Map vars) {
        if (logo != null) {
            Graphics2D g = image.createGraphics();
            g.drawImage(logo, position(align, margin, image.getWidth(), logo.getWidth()),
                    position(valign, margin, image.getHeight(), logo.getHeight()), null);
            g.dispose();
        }
        return image;
    }

    /**
     * Returns where an object of the given length starts along a side of the given length.
     */
    static int position(String align, int margin, int length, int objectLength) {
        if ("center".equals(align))
            return (length - objectLength) / 2;
        else if ("right".equals(align) || "bottom".equals(align))
            return length - objectLength - margin;
        else
            return margin;
    }
}
