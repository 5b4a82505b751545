/*
 * Drives the filter manager tester through its window in one test. Before start, a filter list is
 * written with XMLEncoder beside a first JPEG. The test then waits for the window, opens a second
 * image and declines to save the first image's changes. It applies, undoes and redoes filters,
 * switches modes, saves the filter list and saves a copy of the image. Clicks that open modal
 * dialogs are posted with SwingUtilities.invokeLater so the test thread can go on to find and
 * answer the dialog, while other component work goes through Ui.run and Ui.get.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.explorer.Ui.await;
import static se.dradedex.explorer.Ui.get;
import static se.dradedex.explorer.Ui.near;
import static se.dradedex.explorer.Ui.run;

import java.awt.Color;
import java.awt.Frame;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.InvertFilterPlugin;
import net.milenix.filters.SepiaFilterPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.explorer.Ui;

/**
 * The second program, the filter manager tester: keep the saved filters of the first image, open
 * an image, apply filters, undo and redo, switch modes, save the changes and save the image as a
 * JPEG.
 */
public class FilterManagerTesterTest {
    @TempDir
    File tmp;

    @Test
    void testerEditsAndSavesAnImage() throws Exception {
        // Set inside a lambda and read after it, so it must be a holder rather than a local int.
        // It keeps the pixel value shown once both filters are applied.
        AtomicInteger shown = new AtomicInteger();
        // The first image is green and the photo red, which gives the checks known colours:
        // inverting green (0,255,0) gives magenta (255,0,255), and inverting red gives cyan.
        File first = Ui.jpeg(new File(tmp, "first.jpg"), Color.GREEN, Color.WHITE);
        File photo = Ui.jpeg(new File(tmp, "photo.jpg"), Color.RED, Color.WHITE);
        // A filter list saved before is kept and shown at start
        File firstFilters = new File(tmp, "first.jpg.xmlfilters");
        // Holds one Invert filter. It is stored under the image name with ".xmlfilters" added, the
        // same naming the later read of photo.jpg.xmlfilters relies on.
        FilterList before = new FilterList();
        before.setVersionNumber(FilterList.VERSION_NUMBER);
        before.add(new InvertFilterPlugin());
        XMLEncoder encoder = new XMLEncoder(new FileOutputStream(firstFilters));
        encoder.writeObject(before);
        // Closing finishes the XML document before the tester can read it.
        encoder.close();
        SwingUtilities.invokeLater(() -> FilterManagerTester.main(new String[] { first.getPath() }));
        // Polls until a showing tester frame exists; tester returns null until then.
        await(() -> tester() != null);
        FilterManagerTesterUI ui = get(() -> tester());
        // The saved Invert is applied at start, so the green image shows magenta.
        assertTrue(firstFilters.exists() && near(Ui.left(get(() -> ui.imageIcon.getImage())), Color.MAGENTA));
        SwingUtilities.invokeLater(() -> ui.open.doClick());
        JFileChooser open = Ui.inDialog(JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            open.setSelectedFile(photo);
            open.approveSelection();
        });
        // Opening another image asks about the changes to first.jpg. After "Do Not Save" its list
        // file must still exist.
        Ui.answer(Ui.inDialog(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("first.jpg")), "Do Not Save");
        await(() -> photo.equals(ui.currentImageFile));
        assertTrue(firstFilters.exists());
        run(() -> {
            apply(ui, InvertFilterPlugin.class);
            assertTrue(near(Ui.left(ui.imageIcon.getImage()), Color.CYAN));
            ui.undo.doClick();
            assertTrue(near(Ui.left(ui.imageIcon.getImage()), Color.RED));
            ui.redo.doClick();
            assertTrue(near(Ui.left(ui.imageIcon.getImage()), Color.CYAN));
            ui.advancedMode.doClick();
            assertSame(ui.pipelineManager.getPipelineManagerControls(), ui.leftPanel.getComponent(0));
            ui.defaultMode.doClick();
            assertSame(ui.buttons, ui.leftPanel.getComponent(0));
            apply(ui, SepiaFilterPlugin.class);
            // Recorded before saveFilters so the saved copy can be compared with what was on
            // screen with Invert and Sepia applied.
            shown.set(Ui.left(ui.imageIcon.getImage()));
            ui.saveFilters.doClick();
        });
        // The first filter in the saved list is the Invert applied first, read back with a plain
        // XMLDecoder.
        FilterList saved = (FilterList)new XMLDecoder(new FileInputStream(new File(tmp, "photo.jpg.xmlfilters"))).readObject();
        assertTrue(saved.getFilters().get(0) instanceof InvertFilterPlugin);

        // Save image as: the chooser suggests a copy beside the image
        SwingUtilities.invokeLater(() -> ui.saveImage.doClick());
        CheckFileChooser save = Ui.inDialog(CheckFileChooser.class, c -> true);
        // The chooser proposes "CopyOf" plus the image name, in the image's own folder.
        assertEquals(new File(tmp, "CopyOfphoto.jpg"), get(() -> save.getSelectedFile()));
        run(() -> save.approveSelection());
        File copy = new File(tmp, "CopyOfphoto.jpg");
        // The file is written after approveSelection returns, so the test polls until it has
        // content.
        await(() -> copy.length() > 0);
        // With every filter, as shown before the changes were saved
        assertTrue(near(Ui.left(ImageIO.read(copy)), new Color(shown.get())));
        // Disposed so the frame no longer counts as showing for tester.
        run(() -> ui.dispose());
    }

    /**
     * Scans all frames and returns the first showing tester window, or null if there is none.
     */
    static FilterManagerTesterUI tester() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof FilterManagerTesterUI && f.isShowing()) {
                return (FilterManagerTesterUI)f;
            }
        }
        return null;
    }

    /** Adds the filter of the given class with its button and applies it. */
    static void apply(FilterManagerTesterUI ui, Class filter) {
        // Clicks every button mapped to the class, which adds that filter to the manager. The
        // Apply button in the filter manager's controls then applies it.
        for (Map.Entry<JButton, Class> e : ui.filterButtons.entrySet()) {
            if (e.getValue() == filter) {
                e.getKey().doClick();
            }
        }
        Ui.find(ui.filterManager.getFilterManagerControls(), JButton.class, b -> b.getText().equals("Apply")).doClick();
    }
}
