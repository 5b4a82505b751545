import java.awt.image.BufferedImage;
import java.util.Map;

import se.dradedex.milenix.JAFilter;

/**
 * Turns an image into shades of gray.
 */
public class GrayscaleFilter implements JAFilter {

    /**
     * Returns a gray copy of the image, weighing red, green and blue by 30, 59 and 11 percent.
     */
    public BufferedImage filter(BufferedImage image, Map vars) {
        BufferedImage gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int l = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
                gray.setRGB(x, y, l * 0x10101);
            }
        }
        return gray;
    }
}
