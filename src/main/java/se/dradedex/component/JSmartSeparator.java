package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * A horizontal etched line across the full width, after an optional bold caption.
 */
public class JSmartSeparator extends JComponent {

    private String text;

    /**
     * Creates a separator with the given caption.
     * @param text the caption, null or empty for a bare line
     */
    public JSmartSeparator(String text) {
        setFont(UIManager.getFont("Label.font").deriveFont(Font.BOLD));
        setForeground(UIManager.getColor("Label.foreground"));
        setText(text);
    }

    /**
     * Sets the caption shown before the line.
     * @param text the caption, null or empty for a bare line
     */
    public void setText(String text) {
        this.text = text;
        revalidate();
        repaint();
    }

    private boolean hasText() {
        return text != null && text.length() > 0;
    }

    /**
     * The caption's width and the font's height, or 8 pixels high without a caption.
     */
    public Dimension getPreferredSize() {
        if (!hasText()) return new Dimension(8, 8);
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(fm.stringWidth(text) + 8, fm.getHeight());
    }

    protected void paintComponent(Graphics g) {
        int x = 0;
        int y = getHeight() / 2;
        if (hasText()) {
            FontMetrics fm = g.getFontMetrics(getFont());
            g.setFont(getFont());
            g.setColor(getForeground());
            g.drawString(text, 0, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
            x = fm.stringWidth(text) + 6;
        }
        g.setColor(getBackground().darker());
        g.drawLine(x, y, getWidth() - 1, y);
        g.setColor(getBackground().brighter());
        g.drawLine(x, y + 1, getWidth() - 1, y + 1);
    }
}
