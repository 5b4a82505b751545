package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three ways the program starts: console help, console album, main window.
 */
public class StartTest {
    @TempDir
    File tmp;

    /** Runs the program's entry point in its own JVM, as a user does, and returns its output. */
    private String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Dmilenix.installation.dir=" + System.getProperty("milenix.installation.dir"),
                "-Duser.home=" + System.getProperty("user.home"), "se.dradedex.milenix.Main"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue(), out.toString());
        return out.toString();
    }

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
        String out = run("-help");
        assertTrue(out.contains("-directory"), out);
        assertTrue(out.contains("-projectFile"), out);
        assertTrue(out.contains("-uploadAll"), out);
    }

    @Test
    public void consoleMakesAnAlbumWithTheDefaultSkin() throws Exception {
        File images = new File(tmp, "trip");
        new File(images, "sub").mkdirs();
        writeJpeg(new File(images, "a.jpg"), 640, 480);
        writeJpeg(new File(images, "b.jpg"), 480, 640);
        writeJpeg(new File(images, "sub/c.jpg"), 300, 200);

        run("-directory", images.getPath());

        File album = new File(images, "album");
        String index = new String(Files.readAllBytes(new File(album, "index.html").toPath()), "UTF-8");
        assertTrue(index.contains("slides/a.html") && index.contains("thumbs/b.jpg") && index.contains("sub/index.html"), index);
        assertFalse(index.contains("<ja:") || index.contains("<%"), index);
        assertTrue(new File(album, "slides/a.html").exists());
        assertTrue(new File(album, "sub/index.html").exists());
        assertTrue(new File(album, "sub/slides/c.html").exists());
        BufferedImage thumb = ImageIO.read(new File(album, "thumbs/a.jpg"));
        assertTrue(thumb.getWidth() <= 124 && thumb.getHeight() <= 124);
        assertEquals(640, ImageIO.read(new File(album, "slides/a.jpg")).getWidth());
    }

    @Test
    public void windowOpens() throws Exception {
        Main.main(new String[0]);
        final MileNixFrame frame = MileNix.mainFrame;
        assertTrue(frame != null && frame.isShowing());
        final String[] console = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                console[0] = frame.console.output.getText();
            }
        });
        assertTrue(SwingUtilities.isDescendingFrom(frame.albumExplorer, frame));
        assertTrue(console[0].contains("system console"), console[0]);
        assertFalse(console[0].contains("Exception"), console[0]);
        frame.dispose();
    }
}
