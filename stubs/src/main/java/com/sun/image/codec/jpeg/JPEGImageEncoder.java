// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, which was removed from the JDK; it
// writes through javax.imageio's JPEG writer at that writer's default quality.
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes images as JPEG to one stream.
 */
public class JPEGImageEncoder {
    private final OutputStream out;

    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the image as a JPEG to the stream, which stays open. JPEG holds no transparency, so
     * an image with alpha is first drawn onto an opaque one.
     */
    public void encode(BufferedImage bi) throws IOException {
        if (bi.getColorModel().hasAlpha()) {
            BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.drawImage(bi, 0, 0, null);
            g.dispose();
            bi = rgb;
        }
        if (!ImageIO.write(bi, "jpg", out)) {
            throw new IOException("No JPEG writer takes this image");
        }
    }
}
