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
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import net.milenix.filterManager.FilterList;
import net.milenix.filters.InvertFilterPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.explorer.Ui;

/**
 * The second program, the filter manager tester: open an image, apply a filter, undo and redo,
 * switch modes, save the changes and save the image as a JPEG.
 */
public class FilterManagerTesterTest {
    @TempDir
    File tmp;

    @Test
    void testerEditsAndSavesAnImage() throws Exception {
        File first = Ui.jpeg(new File(tmp, "first.jpg"), Color.GREEN, Color.WHITE);
        File photo = Ui.jpeg(new File(tmp, "photo.jpg"), Color.RED, Color.WHITE);
        SwingUtilities.invokeAndWait(() -> FilterManagerTester.main(new String[] { first.getPath() }));
        FilterManagerTesterUI ui = get(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof FilterManagerTesterUI && f.isShowing()) {
                    return (FilterManagerTesterUI)f;
                }
            }
            return null;
        });
        SwingUtilities.invokeLater(() -> ui.open.doClick());
        JFileChooser open = Ui.inDialog(JFileChooser.class, c -> true);
        run(() -> {
            open.setSelectedFile(photo);
            open.approveSelection();
        });
        await(() -> photo.equals(ui.currentImageFile));
        run(() -> {
            for (Map.Entry<JButton, Class> e : ui.filterButtons.entrySet()) {
                if (e.getValue() == InvertFilterPlugin.class) {
                    e.getKey().doClick();
                }
            }
            Ui.find(ui.filterManager.getFilterManagerControls(), JButton.class, b -> b.getText().equals("Apply")).doClick();
            assertTrue(near(Ui.left(ui.imageIcon.getImage()), Color.CYAN));
            ui.undo.doClick();
            assertTrue(near(Ui.left(ui.imageIcon.getImage()), Color.RED));
            ui.redo.doClick();
            assertTrue(near(Ui.left(ui.imageIcon.getImage()), Color.CYAN));
            ui.advancedMode.doClick();
            assertSame(ui.pipelineManager.getPipelineManagerControls(), ui.leftPanel.getComponent(0));
            ui.defaultMode.doClick();
            assertSame(ui.buttons, ui.leftPanel.getComponent(0));
            ui.saveFilters.doClick();
        });
        FilterList saved = (FilterList)new XMLDecoder(new FileInputStream(new File(tmp, "photo.jpg.xmlfilters"))).readObject();
        assertTrue(saved.getFilters().get(0) instanceof InvertFilterPlugin);

        // Save image as: the chooser suggests a copy beside the image
        SwingUtilities.invokeLater(() -> ui.saveImage.doClick());
        CheckFileChooser save = Ui.inDialog(CheckFileChooser.class, c -> true);
        assertEquals(new File(tmp, "CopyOfphoto.jpg"), get(() -> save.getSelectedFile()));
        run(() -> save.approveSelection());
        File copy = new File(tmp, "CopyOfphoto.jpg");
        await(() -> copy.length() > 0);
        assertTrue(near(Ui.left(ImageIO.read(copy)), Color.CYAN));
        run(() -> ui.dispose());
    }
}
