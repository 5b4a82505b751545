package se.dradedex.milenix.scaling;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scales images with one of the engine's scaling methods: "ScaleFast" (one bilinear step),
 * "ScaleMedium" (bilinear halving steps) and "ScaleSmooth" (bicubic halving steps).
 */
public abstract class ImageScaler {
    private static final String[] NAMES = { "ScaleFast", "ScaleMedium", "ScaleSmooth" };

    /**
     * Returns the names of the scaling methods, fastest first.
     */
    public static String[] getScalerNames() {
        return (String[])NAMES.clone();
    }

    /**
     * Returns the scaler of the given name; an unknown name gives the medium one.
     */
    public static ImageScaler getScaler(String name) {
        if (NAMES[0].equals(name)) {
            return new ImageScaler() {
                public BufferedImage scale(Image src, int w, int h) {
                    return draw(src, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                }
            };
        }
        final Object hint = NAMES[2].equals(name) ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
                : RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        return new ImageScaler() {
            public BufferedImage scale(Image src, int w, int h) {
                int iw = src.getWidth(null);
                int ih = src.getHeight(null);
                Image im = src;
                while (iw / 2 >= w && ih / 2 >= h) {
                    iw /= 2;
                    ih /= 2;
                    im = draw(im, iw, ih, hint);
                }
                return draw(im, w, h, hint);
            }
        };
    }

    /**
     * Returns the image scaled to w x h as an RGB image.
     */
    public abstract BufferedImage scale(Image src, int w, int h);

    static BufferedImage draw(Image src, int w, int h, Object hint) {
        BufferedImage bi = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        g.drawImage(src, 0, 0, bi.getWidth(), bi.getHeight(), null);
        g.dispose();
        return bi;
    }
}
