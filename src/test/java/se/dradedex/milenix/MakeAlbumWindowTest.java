/*
 * Drives the main window's album actions against a generated photo folder and a project file, then
 * checks the pages and thumbnails they write. Each action is fired on the event thread by start.
 * awaitBuild blocks on a semaphore that the frame's album-creation-finished listener releases,
 * then joins the thread that sent that event. answer polls the open windows for a dialog with a
 * given title, gathers its texts and clicks a named button, which serves the prompts and summaries
 * the builds raise. The steps of the first test share one frame and one album and compare against
 * earlier timestamps, so their order matters; the second test runs Preview in a child JVM with a
 * recording xdg-open.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static se.dradedex.milenix.ConsoleAlbumTest.read;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.InvertFilterPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.milenix.event.MileNixEvent;

/**
 * Album > Make All, Make Changes and Preview in the main window: the progress dialog, the prompt
 * on a size change, the abort on a second request and the summary of file errors.
 */
public class MakeAlbumWindowTest {
    /**
     * JUnit gives each test a fresh directory; both tests build their photo folder and project
     * file inside it.
     */
    @TempDir
    File tmp;

    /**
     * Counts finished builds: the finish listener adds one permit per event and each awaitBuild
     * takes one, so a call waits for the next build it has not yet consumed.
     */
    private final Semaphore finished = new Semaphore(0);
    /**
     * Written by the listener on the thread that delivers the finish event and read on the test
     * thread, hence volatile.
     */
    private volatile Thread builder;

    /**
     * Queues the action without waiting, so the test thread stays free to watch for dialogs or the
     * semaphore while the action runs; the event passed is null.
     */
    private static void start(final Action action) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                action.actionPerformed(null);
            }
        });
    }

    /** Waits until the build thread has ended, the window brought up to date after it. */
    private void awaitBuild() throws Exception {
        // Fails if no build finishes within 60 seconds; the permit taken here is not returned, so
        // the next call needs a new finish event.
        assertTrue(finished.tryAcquire(60, TimeUnit.SECONDS));
        // Lets whatever the sending thread does after the event end before files or the status bar
        // are checked; the join gives up after 60 seconds without failing.
        builder.join(60000);
    }

    /** Waits for the dialog with this title, presses the button with this text and returns the dialog's texts. */
    private static String answer(String title, String button) throws Exception {
        // Up to 300 polls 100 ms apart, about 30 seconds, because the dialog appears only after
        // the action has got that far.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                // Only showing JDialogs match, so a closed dialog with the same title from an
                // earlier step is passed over.
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    final List<Component> all = new ArrayList<Component>();
                    // Flattens the whole component tree so labels and text areas nested inside
                    // panels are reached.
                    collect((Container) w, all);
                    StringBuilder text = new StringBuilder();
                    for (Component c : all) {
                        if (c instanceof JLabel)
                            text.append(((JLabel) c).getText());
                        if (c instanceof JTextComponent)
                            text.append(((JTextComponent) c).getText());
                        // The click is only queued on the event thread, because this runs on the
                        // test thread, so the texts can still be read in this same pass.
                        if (c instanceof AbstractButton && button.equals(((AbstractButton) c).getText())) {
                            final AbstractButton b = (AbstractButton) c;
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    b.doClick();
                                }
                            });
                        }
                    }
                    // Texts of all labels and text components joined without separators; returned
                    // even when no button carried the given text.
                    return text.toString();
                }
            }
            Thread.sleep(100);
        }
        // Reached only after every poll missed; fail throws, so the null return exists only for
        // the compiler.
        fail("No dialog " + title);
        return null;
    }

    /**
     * Depth-first with each parent before its children; every Swing component is a Container, so
     * all descendants are visited.
     */
    private static void collect(Container c, List<Component> all) {
        for (Component child : c.getComponents()) {
            all.add(child);
            if (child instanceof Container)
                collect((Container) child, all);
        }
    }

    @Test
    public void makeAllMakeChangesAbortAndErrors() throws Exception {
        File images = ConsoleAlbumTest.photos(new File(tmp, "trip"));
        // The project names the photo folder; the album is written into its album subfolder, as
        // the paths checked below show.
        final File jap = new File(tmp, "trip.jap");
        // A strong zoom on the thumbnails: added once more by each build, it would shrink them.
        Files.write(jap.toPath(), ("directory=" + images.getPath() + "\nskin.zoomThumbs=true\nskin.zoomPercent=400\n")
                .getBytes("ISO-8859-1"));
        // MileNix.mainFrame is read right after, so the window must exist once main returns.
        Main.main(new String[] { jap.getPath() });
        final MileNixFrame frame = MileNix.mainFrame;
        // Registered before any build starts so that no finish event is missed.
        frame.addMileNixListener(new MileNixAdapter() {
            public void albumCreationFinished(MileNixEvent e) {
                builder = Thread.currentThread();
                finished.release();
            }
        });
        frame.preferencesWindow.closeProgressDialog.setSelected(true);

        // The title typed on the General tab is the pages' title.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JGeneralSettingsPanel general = frame.settingsWindow.generalSettings;
                general.albumTitle.setText("Summer trip");
                // Setting the text alone is not relied on; each focus listener is sent a
                // focus-lost event as if the user had left the field.
                for (FocusListener l : general.albumTitle.getFocusListeners())
                    l.focusLost(new FocusEvent(general.albumTitle, FocusEvent.FOCUS_LOST));
            }
        });
        start(frame.actions.makeAllAction);
        awaitBuild();
        assertTrue(read(new File(images, "album/index.html")).contains("<title>Summer trip</title>"));
        File thumbA = new File(images, "album/thumbs/a.jpg");
        File thumbC = new File(images, "album/thumbs/c.jpg");
        // The same width is expected again after the later Make Changes build, which shows the
        // zoom was not applied a second time.
        assertEquals(124, ImageIO.read(thumbA).getWidth());
        // Subfolders get their own pages in the same build.
        assertTrue(new File(images, "album/sub/index.html").exists());

        // The skin tab that onload.bsh builds is saved with the project.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Saving runs on the event thread; the file is read only after invokeAndWait
                // returns.
                frame.saveProject(jap);
            }
        });
        // The test never set this key, so finding it shows the skin tab's values go into the saved
        // project.
        assertTrue(new String(Files.readAllBytes(jap.toPath()), "ISO-8859-1").contains("skin.grayscaleThumbs=false"));

        // Make Changes redoes the changed image only.
        long aTime = thumbA.lastModified();
        // c.jpg is rewritten as a black picture, and its time is set 5 seconds ahead so it is
        // surely newer than the thumbnail made just before.
        ConsoleAlbumTest.jpeg(new File(images, "c.jpg"), 800, 600, Color.BLACK, 1, "2007:05:03 10:00:00");
        new File(images, "c.jpg").setLastModified(System.currentTimeMillis() + 5000);
        start(frame.actions.makeChangesAction);
        awaitBuild();
        assertEquals(aTime, thumbA.lastModified());
        assertEquals(124, ImageIO.read(thumbC).getWidth());
        // Masking each channel with 0xf0 allows JPEG noise: the pixel passes when red, green and
        // blue are all below 16, so the new black image was used.
        assertEquals(0, ImageIO.read(thumbC).getRGB(100, 80) & 0xf0f0f0);

        // So is an image edited in edit mode, whose .info alone changed.
        AlbumObjectProperties props = new AlbumObjectProperties(new File(images, "a.jpg"));
        FilterList edits = new FilterList();
        edits.setVersionNumber(FilterList.VERSION_NUMBER);
        edits.add(new InvertFilterPlugin());
        props.putHidden("filterList", edits);
        props.save();
        // Only the properties file is pushed ahead; a.jpg itself is unchanged, so the rebuild
        // checked next must come from the edit list.
        AlbumObjectProperties.getPropertyFile(new File(images, "a.jpg")).setLastModified(System.currentTimeMillis() + 5000);
        start(frame.actions.makeChangesAction);
        awaitBuild();
        assertTrue(thumbA.lastModified() > aTime);

        // A new thumbnail size asks first; Rebuild all makes every thumbnail again.
        frame.settingsWindow.setThumbsSize("60x60");
        start(frame.actions.makeChangesAction);
        // Called while the action runs: the size change raises this warning, and Rebuild all is
        // chosen so every thumbnail is made at 60 pixels.
        answer(Msg.getString("ui.newSizeWarningLabel"), Msg.getString("ui.rebuildAll"));
        awaitBuild();
        assertEquals(60, ImageIO.read(thumbA).getWidth());

        // A second request while the build runs aborts it.
        final int[] done = new int[1];
        frame.engine.addAlbumBeanListener(new AlbumBeanListener() {
            public void imageProcessingStarted(AlbumBeanEvent e) {
            }

            public void imageProcessingFinished(AlbumBeanEvent e) {
                // Only the first finished image fires the second request; later ones just raise
                // the count.
                if (done[0]++ == 0) {
                    try {
                        // Blocks the build thread until Make All has run on the event thread, so
                        // the second request arrives while this build is still going.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                frame.actions.makeAllAction.actionPerformed(null);
                            }
                        });
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }

            public void errorOccured(Throwable t, File f) {
            }
        });
        start(frame.actions.makeAllAction);
        // The aborted build still reports finished, which gives the permit awaited here.
        awaitBuild();
        final String[] status = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The status bar is read on the event thread and passed out through the array.
                status[0] = frame.statusBar.getText();
            }
        });
        assertEquals(Msg.getString("ui.operationAborted"), status[0]);
        // Fewer than four finished images shows the build stopped early and did not run through.
        assertTrue(done[0] < 4, "files done: " + done[0]);

        // Files that cannot be read are listed when the build ends.
        Files.write(new File(images, "bad.jpg").toPath(), "not a picture".getBytes("UTF-8"));
        start(frame.actions.makeAllAction);
        // The summary is answered with OK before awaitBuild; its collected texts are kept for the
        // check below.
        String errors = answer(Msg.getString("ui.errorsDuringAlbumGeneration"), "OK");
        awaitBuild();
        assertTrue(errors.contains("bad.jpg"), errors);
        frame.dispose();
    }

    /** Album > Preview hands the album's index page to the desktop; here a recorder stands as the browser. */
    @Test
    public void previewOpensTheIndexPage() throws Exception {
        File images = ConsoleAlbumTest.photos(new File(tmp, "trip"));
        // The album is first made by the console run, so index.html exists before Preview asks for
        // it.
        ConsoleAlbumTest.run(tmp, "-directory", images.getPath(), "-subdirs", "false");
        File jap = new File(tmp, "trip.jap");
        Files.write(jap.toPath(), ("directory=" + images.getPath() + "\n").getBytes("ISO-8859-1"));

        // The recorder script writes here; the test and Preview both watch for this file.
        File opened = new File(tmp, "opened.txt");
        File bin = new File(tmp, "bin");
        // Private XDG data and config folders, so the desktop lookup sees only the entries written
        // below.
        new File(tmp, "data/applications").mkdirs();
        new File(tmp, "config").mkdirs();
        bin.mkdirs();
        File recorder = new File(bin, "xdg-open");
        // The arguments go to a .part file that is then renamed, so no watcher ever reads a
        // half-written file.
        Files.write(recorder.toPath(), ("#!/bin/sh\necho \"$@\" > " + opened + ".part && mv " + opened + ".part " + opened + "\n").getBytes("UTF-8"));
        recorder.setExecutable(true);
        // A desktop entry for the recorder, made the default for text/html by mimeapps.list.
        Files.write(new File(tmp, "data/applications/recorder.desktop").toPath(), ("[Desktop Entry]\nType=Application\n"
                + "Name=Recorder\nExec=" + recorder + " %u\nMimeType=text/html;\n").getBytes("UTF-8"));
        Files.write(new File(tmp, "config/mimeapps.list").toPath(),
                "[Default Applications]\ntext/html=recorder.desktop\n".getBytes("UTF-8"));

        // A child JVM is needed because PATH and the XDG variables can be set only for a new
        // process; it gets the same class path, installation dir and home.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dmilenix.installation.dir=" + System.getProperty("milenix.installation.dir"),
                "-Duser.home=" + System.getProperty("user.home"), Preview.class.getName(), jap.getPath(), opened.getPath());
        // bin comes first on PATH so this xdg-open is found before any other.
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("XDG_DATA_HOME", new File(tmp, "data").getPath());
        pb.environment().put("XDG_CONFIG_HOME", new File(tmp, "config").getPath());
        Process p = pb.inheritIO().start();
        // Preview exits on its own once the file appears or its wait runs out; 120 seconds covers
        // startup too.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        assertTrue(new String(Files.readAllBytes(opened.toPath()), "UTF-8")
                .contains(new File(images, "album/index.html").getPath()));
    }

    /** Opens the window on a project, chooses Album > Preview and waits for the page to be handed on. */
    public static class Preview {
        /**
         * args[0] is the project file, args[1] the file the recorder writes.
         */
        public static void main(String[] args) throws Exception {
            Main.main(new String[] { args[0] });
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    MileNix.mainFrame.actions.viewAlbumAction.actionPerformed(null);
                }
            });
            // Up to 200 polls of 100 ms, about 20 seconds.
            for (int i = 0; i < 200 && !new File(args[1]).exists(); i++)
                Thread.sleep(100);
            // Exits explicitly since the open window would otherwise keep the JVM alive.
            System.exit(0);
        }
    }
}
