package se.dradedex.component;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A square busy indicator: twelve spokes whose shading turns round while spinning. It shows
 * nothing while stopped.
 */
public class JProgressSpinner extends JComponent {

    private static final int SPOKES = 12;

    private int size;
    private int step;
    private int work;
    private Timer timer = new Timer(90, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            step = (step + 1) % SPOKES;
            repaint();
        }
    });

    /**
     * Creates a stopped spinner.
     * @param size the width and height in pixels
     */
    public JProgressSpinner(int size) {
        this(size, false);
    }

    /**
     * Creates a spinner.
     * @param size the width and height in pixels
     * @param spinning true to start spinning at once
     */
    public JProgressSpinner(int size, boolean spinning) {
        this.size = size;
        setPreferredSize(new Dimension(size, size));
        setSpinning(spinning);
    }

    /**
     * Starts or stops the spinning.
     * @param spinning true to spin
     */
    public void setSpinning(boolean spinning) {
        if (spinning) timer.start();
        else timer.stop();
        repaint();
    }

    /**
     * Marks the start of a piece of background work: spins until every started piece is done.
     */
    public synchronized void workStarted() {
        if (work++ == 0) setSpinning(true);
    }

    /**
     * Marks the end of a piece of background work started with workStarted.
     */
    public synchronized void workDone() {
        if (work > 0 && --work == 0) setSpinning(false);
    }

    protected void paintComponent(Graphics g) {
        if (!timer.isRunning()) return;
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.translate(getWidth() / 2.0, getHeight() / 2.0);
        g2.setStroke(new BasicStroke(Math.max(1f, size / 8f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Color c = getForeground() == null ? Color.black : getForeground();
        for (int i = 0; i < SPOKES; i++) {
            // The spoke at the current step is darkest; those behind it fade out.
            int age = (step - i + SPOKES) % SPOKES;
            g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 - age * 200 / SPOKES));
            g2.drawLine(0, -size / 4, 0, -size / 2 + 1);
            g2.rotate(2 * Math.PI / SPOKES);
        }
        g2.dispose();
    }
}
