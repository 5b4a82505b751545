import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;
import se.dradedex.util.Colors;

/**
 * Tints an image: each pixel's brightness is mapped onto a scale running from a dark color
 * through a medium color to a light color.
 */
public class ColorMapFilter implements JAFilter {
    private Color dark = Color.black;
    private Color medium = Color.gray;
    private Color light = Color.white;

    /**
     * Sets the color of black, as an HTML color such as "#241c0b".
     */
    public void setDarkColor(String htmlColor) {
        dark = Colors.getHTMLColor(htmlColor);
    }

    /**
     * Sets the color of middle gray, as an HTML color.
     */
    public void setMediumColor(String htmlColor) {
        medium = Colors.getHTMLColor(htmlColor);
    }

    /**
     * Sets the color of white, as an HTML color.
     */
    public void setLightColor(String htmlColor) {
        light = Colors.getHTMLColor(htmlColor);
    }

    /**
     * Returns a tinted copy of the image.
     */
    public BufferedImage filter(BufferedImage image, Map vars) {
        int[] map = new int[256];
        for (int l = 0; l < 256; l++) {
            map[l] = l < 128 ? mix(dark, medium, l / 127f) : mix(medium, light, (l - 128) / 127f);
        }
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                out.setRGB(x, y, map[(((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100]);
            }
        }
        return out;
    }

    private static int mix(Color a, Color b, float f) {
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * f),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * f),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * f)).getRGB();
    }
}
