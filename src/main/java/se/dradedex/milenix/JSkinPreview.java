package se.dradedex.milenix;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * Glass pane of the main window that shows the preview image of a skin or style, or a text when
 * there is none, centred over the window.
 */
public class JSkinPreview extends JComponent {
    private Image image;
    private String text;

    /**
     * Creates an empty, transparent preview.
     */
    public JSkinPreview() {
        setOpaque(false);
    }

    /**
     * Shows the given image; if it cannot be read, its file name is shown instead.
     */
    public void setImage(File imageFile) {
        try {
            image = ImageIO.read(imageFile);
            text = image == null ? imageFile.getName() : null;
        } catch (IOException ex) {
            image = null;
            text = imageFile.getName();
        }
        repaint();
    }

    /**
     * Shows the given text instead of an image.
     */
    public void setText(String message) {
        image = null;
        text = message;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        int w, h;
        FontMetrics fm = g.getFontMetrics();
        if (image != null) {
            w = image.getWidth(null);
            h = image.getHeight(null);
        } else if (text != null) {
            w = fm.stringWidth(text) + 24;
            h = fm.getHeight() + 16;
        } else {
            return;
        }
        int x = (getWidth() - w) / 2;
        int y = (getHeight() - h) / 2;
        if (image != null) {
            g.drawImage(image, x, y, null);
            g.setColor(Color.darkGray);
            g.drawRect(x - 1, y - 1, w + 1, h + 1);
        } else {
            g.setColor(new Color(255, 255, 225));
            g.fillRoundRect(x, y, w, h, 12, 12);
            g.setColor(Color.darkGray);
            g.drawRoundRect(x, y, w, h, 12, 12);
            g.drawString(text, x + 12, y + 8 + fm.getAscent());
        }
    }
}
