/*
 * Checks two ways the program starts. The help option is run through ConsoleAlbumTest.run and its
 * output must name three options. Main.main with no arguments must open the main window, which is
 * read back through the static MileNix.mainFrame. The window's text is read on the Swing event
 * thread.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two ways the program starts: console help and the main window (ConsoleAlbumTest makes albums).
 */
public class StartTest {
    @TempDir
    File tmp;

    /**
     * Paints a w by h RGB image solid orange and writes it to f as a JPEG through ImageIO.
     */
    static void writeJpeg(File f, int w, int h) throws Exception {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(im, "jpg", f);
    }

    @Test
    public void helpListsTheOptions() throws Exception {
        String out = ConsoleAlbumTest.run(tmp, "-help");
        assertTrue(out.contains("-directory"), out);
        assertTrue(out.contains("-projectFile"), out);
        assertTrue(out.contains("-uploadAll"), out);
    }

    @Test
    public void windowOpens() throws Exception {
        // The later isShowing check requires that main has made the window visible by the time it
        // returns.
        Main.main(new String[0]);
        final MileNixFrame frame = MileNix.mainFrame;
        assertTrue(frame != null && frame.isShowing());
        final String[] console = new String[1];
        // The console text is read on the event thread and passed out through a one-element array,
        // since the anonymous class can only capture a final local.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                console[0] = frame.console.output.getText();
            }
        });
        assertTrue(SwingUtilities.isDescendingFrom(frame.albumExplorer, frame));
        assertTrue(console[0].contains("system console"), console[0]);
        // Any exception text in the console fails the test, including text from a startup step
        // that caught and logged its error.
        assertFalse(console[0].contains("Exception"), console[0]);
        frame.dispose();
    }
}
