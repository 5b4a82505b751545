/*
 * Drives the explorer of a running main window through eleven ordered tests over one project
 * folder, trip, which holds four images and a sub folder with a fifth. Setup writes the project
 * file naming the folder, drops the folder so it opens as the project, and waits for five
 * thumbnails to finish rendering. The tests then act through actions, presses, key events, the
 * clipboard and a Robot. They check the screen, the files and the folder's albumfiles.txt. Order
 * matters because state carries over: e.jpg is renamed r.jpg, x.jpg and other files are added,
 * a.jpg is dragged before c.jpg, and the ordering, drag and slide show tests build on these.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.explorer.Ui.await;
import static se.dradedex.explorer.Ui.explorer;
import static se.dradedex.explorer.Ui.get;
import static se.dradedex.explorer.Ui.jao;
import static se.dradedex.explorer.Ui.jpeg;
import static se.dradedex.explorer.Ui.near;
import static se.dradedex.explorer.Ui.press;
import static se.dradedex.explorer.Ui.run;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;
import se.dradedex.util.RotationSupport;

/**
 * The explorer of the main window, driven as a user does: a project opened by dropping its
 * folder, selection, renaming, including, rotating, adding, ordering, dragging, the filter bar and
 * the slide show.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ExplorerTest {
    /**
     * Made once for the class and shared by all the ordered tests.
     */
    @TempDir
    static File tmp;
    static File trip;
    static MileNixFrame frame;

    @BeforeAll
    static void openProject() throws Exception {
        trip = new File(tmp, "trip");
        jpeg(new File(trip, "a.jpg"), Color.RED, Color.WHITE);
        // b.jpg gets EXIF orientation 1, the upright value, which reads back as normal after the
        // two turns in the rotation test.
        RotationSupport.setOrientation(1, jpeg(new File(trip, "b.jpg"), Color.GREEN, Color.WHITE));
        jpeg(new File(trip, "c.jpg"), Color.BLUE, Color.WHITE);
        jpeg(new File(trip, "e.jpg"), Color.BLACK, Color.WHITE);
        // d.jpg lies in sub, so the root shows sub as a folder and does not show d.jpg.
        jpeg(new File(trip, "sub/d.jpg"), Color.YELLOW, Color.WHITE);
        Properties project = new Properties();
        project.setProperty("directory", trip.getPath());
        // The directory property points the project at trip itself.
        project.store(new FileOutputStream(new File(trip, MileNixFrame.PROJECT_FILE_NAME)), null);
        frame = Ui.start();
        // With no project loaded, a dropped folder holding its settings file opens as the project
        run(() -> explorer().explorer.handleFileAdd(Collections.singletonList(trip), DnDConstants.ACTION_MOVE));
        // Five components: a, b, c, e and the sub folder.
        await(() -> explorer().explorer.getComponentCount() == 5 && trip.equals(explorer().getRootFolder().getFile()));
        // Waiting for every thumbnail to finish rendering keeps the colour checks from reading an
        // unfinished icon.
        await(() -> Arrays.stream(explorer().explorer.getComponents()).allMatch(c -> ((MileNixObject)c).isRenderingDone()));
    }

    /**
     * Names of the selected objects, in the order the selection model returns them.
     */
    static List<String> selected() {
        List<String> names = new ArrayList<String>();
        for (MileNixObject jao : explorer().explorer.selectionModel.getSelectedObjects()) {
            names.add(jao.ao.getName());
        }
        return names;
    }

    /**
     * The icon of the first label that shows an ImageIcon, which is the thumbnail.
     */
    static ImageIcon thumbnail(MileNixObject jao) {
        return (ImageIcon)Ui.find(jao, JLabel.class, l -> l.getIcon() instanceof ImageIcon).getIcon();
    }

    /**
     * The folder's albumfiles.txt as one string. Its lines end in \r\n, excluded names start with
     * -, and links add a tab and the target path, as the tests below rely on.
     */
    static String albumFiles(File folder) throws Exception {
        return new String(Files.readAllBytes(new File(folder, "albumfiles.txt").toPath()), "UTF-8");
    }

    @Test
    @Order(1)
    void thumbnailsAreShownAndSelected() throws Exception {
        run(() -> {
            // The thumbnail keeps the image's red left side.
            assertTrue(near(Ui.left(thumbnail(jao("a.jpg")).getImage()), Color.RED));
            MileNixExplorer x = explorer();
            x.selectAllAction.actionPerformed(null);
            assertEquals(5, selected().size());
            x.invertSelectionAction.actionPerformed(null);
            // Inverting a full selection leaves nothing selected.
            assertEquals(0, selected().size());
            press(jao("a.jpg"), 1, 0, 5);
            // Shift extends the selection from a to c, taking in b between them.
            press(jao("c.jpg"), 1, InputEvent.SHIFT_DOWN_MASK, 5);
            assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg"), selected());
            press(jao("b.jpg"), 1, InputEvent.CTRL_DOWN_MASK, 5);
            // Ctrl toggles b out of the selection.
            assertEquals(Arrays.asList("a.jpg", "c.jpg"), selected());
            // A rubber band from an empty spot selects what it covers
            JExplorerPanel panel = x.explorer;
            Point p = jao("a.jpg").getLocation();
            // The band runs from 4 pixels above and left of a to 9 pixels inside it. A plain press
            // on an empty spot also drops the earlier selection, leaving only a.
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, p.x - 4, p.y - 4, 1, false, MouseEvent.BUTTON1));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, p.x + 9, p.y + 9, 0, false, MouseEvent.BUTTON1));
            panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, p.x + 9, p.y + 9, 1, false, MouseEvent.BUTTON1));
            assertEquals(Arrays.asList("a.jpg"), selected());
        });
    }

    @Test
    @Order(2)
    void renameInPlace() throws Exception {
        MileNixObject e = jao("e.jpg");
        run(() -> {
            press(e, 1, 0, 5);
            // The panel's rename action opens an editing field for the selected object's name.
            explorer().explorer.getActionMap().get("rename").actionPerformed(null);
            JTextField field = Ui.find(e, JTextField.class, f -> true);
            field.setText("zz.jpg");
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            // Escape cancels, so the name stays e.jpg.
            assertFalse(e.isEditing());
            assertEquals("e.jpg", e.ao.getName());
            // A second press on the name of the selected object starts editing after a pause
            press(e, 1, 0, e.labelPanel.getY() + 2);
        });
        // Editing starts after a delay, so the test waits for it.
        await(() -> e.isEditing());
        run(() -> {
            JTextField field = Ui.find(e, JTextField.class, f -> true);
            field.setText("r");
            // Entering r renames the file to r.jpg, keeping the extension.
            field.postActionEvent();
        });
        assertEquals("r.jpg", e.ao.getName());
        assertTrue(new File(trip, "r.jpg").exists() && !new File(trip, "e.jpg").exists());
        // The new name is also written to the album file list.
        assertTrue(albumFiles(trip).contains("r.jpg\r\n"));

        // A name in use is refused: both photos stay
        run(() -> jao("c.jpg").setLabel("a.jpg"));
        // c.jpg still exists and a.jpg is still the red image, not overwritten by the blue c.
        assertTrue(new File(trip, "c.jpg").exists() && near(Ui.left(ImageIO.read(new File(trip, "a.jpg"))), Color.RED));
        // Splitting on a.jpg gives one part more than there are occurrences: one line yields two
        // parts, so 1.
        assertEquals(1, albumFiles(trip).split("a.jpg").length - 1);
    }

    @Test
    @Order(3)
    void excludedObjectsAreMarkedAndHidden() throws Exception {
        MileNixExplorer x = explorer();
        run(() -> {
            press(jao("a.jpg"), 1, 0, 5);
            x.excludeSelectedAction.actionPerformed(null);
        });
        // Excluding writes a - before the name in albumfiles.txt.
        assertTrue(albumFiles(trip).contains("-a.jpg"));
        run(() -> {
            // The menu item's state is set first and the action run afterwards, as a click on the
            // item would do both.
            x.hideExcludedMenuItem.setSelected(true);
            x.hideExcludedAction.actionPerformed(null);
            assertFalse(jao("a.jpg").isVisible());
            x.hideExcludedMenuItem.setSelected(false);
            x.hideExcludedAction.actionPerformed(null);
            press(jao("a.jpg"), 1, 0, 5);
            x.includeSelectedAction.actionPerformed(null);
        });
        // Including removes the - mark again.
        assertFalse(albumFiles(trip).contains("-a.jpg"));
    }

    @Test
    @Order(4)
    void rotatingTurnsTheFileAndItsThumbnail() throws Exception {
        File b = new File(trip, "b.jpg");
        run(() -> {
            press(jao("b.jpg"), 1, 0, 5);
            // As kept after Apply in edit mode
            jao("b.jpg").ao.setRepresentingIcon(ImageIO.read(b), false);
            explorer().rotateRightAction.actionPerformed(null);
            ImageIcon thumb = thumbnail(jao("b.jpg"));
            // A right turn makes the landscape thumbnail taller than it is wide.
            assertTrue(thumb.getIconHeight() > thumb.getIconWidth());
        });
        // The file's orientation tag reads rotate90, and a left turn brings it back to normal.
        assertEquals("rotate90", RotationSupport.getOrientationAsString(b));
        run(() -> explorer().rotateLeftAction.actionPerformed(null));
        assertEquals("normal", RotationSupport.getOrientationAsString(b));
        // The JDK's reader takes the rewritten file with its metadata
        ImageReader reader = ImageIO.getImageReadersBySuffix("jpg").next();
        reader.setInput(ImageIO.createImageInputStream(b));
        // readAll throws on a file it cannot parse, so getting past it is the check.
        reader.readAll(0, null);
        reader.dispose();
    }

    @Test
    @Order(5)
    void newFolderParentRefreshAndPaste() throws Exception {
        MileNixExplorer x = explorer();
        run(() -> {
            x.newFolderAction.actionPerformed(null);
            MileNixObject folder = jao(Msg.get("ui.newFolder"));
            // The new folder exists on disk at once under its default name and is opened for
            // naming.
            assertTrue(folder.isEditing() && folder.ao.getFile().isDirectory());
            JTextField field = Ui.find(folder, JTextField.class, f -> true);
            field.setText("later");
            field.postActionEvent();
            // A double press on sub enters it. The parent action returns to trip and selects the
            // folder it came from.
            press(jao("sub"), 2, 0, 5);
            assertEquals("sub", x.currentFolder.getName());
            x.parentFolderAction.actionPerformed(null);
            assertEquals(trip, x.currentFolder.getFile());
            assertEquals(Arrays.asList("sub"), selected());
        });
        assertTrue(new File(trip, "later").isDirectory());
        jpeg(new File(trip, "fresh.jpg"), Color.GRAY, Color.WHITE);
        // fresh.jpg is written straight to disk, and refresh picks it up.
        run(() -> x.refreshAction.actionPerformed(null));
        assertTrue(get(() -> jao("fresh.jpg") != null));

        // A copied thumbnail hands its file over as a file list
        File pasted = jpeg(new File(tmp, "out/x.jpg"), Color.GRAY, Color.WHITE);
        MileNixObject copied = get(() -> new MileNixObject(x.rootFolder.getFactory().createInstance(pasted), x.explorer));
        // The transferable goes on the system clipboard, and paste copies its file into the
        // current folder.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new MileNixTransferable(copied), null);
        // Paste runs later on the event thread, and the test waits for x.jpg to appear.
        javax.swing.SwingUtilities.invokeLater(() -> x.pasteAction.actionPerformed(null));
        await(() -> jao("x.jpg") != null);
        assertTrue(new File(trip, "x.jpg").exists() && get(() -> jao("x.jpg") != null));
    }

    @Test
    @Order(6)
    void addedFilesAreLinkedOrCopiedAndSkinsGoToTheSkinManager() throws Exception {
        File y = jpeg(new File(tmp, "out/y.jpg"), Color.GRAY, Color.WHITE);
        File w = jpeg(new File(tmp, "out/w.jpg"), Color.GRAY, Color.WHITE);
        JExplorerPanel panel = explorer().explorer;
        run(() -> {
            // A link leaves the file where it is and records its path, while a copy puts a new
            // file in trip.
            panel.handleFileAdd(Collections.singletonList(y), DnDConstants.ACTION_LINK);
            panel.handleFileAdd(Collections.singletonList(w), DnDConstants.ACTION_COPY);
            assertTrue(jao("y.jpg").ao.isLink() && !jao("w.jpg").ao.isLink());
        });
        assertFalse(new File(trip, "y.jpg").exists());
        assertTrue(new File(trip, "w.jpg").exists() && y.exists() && w.exists());
        // A link's line holds the name, a tab and the absolute target path.
        assertTrue(albumFiles(trip).contains("y.jpg\t" + y.getAbsolutePath()));

        File skin = new File(tmp, "Tiny.jaskin");
        // A skin archive holding Tiny/index.htt. The name Tiny is what the dialog offers.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(skin));
        zip.putNextEntry(new ZipEntry("Tiny/index.htt"));
        zip.write("<html></html>".getBytes("UTF-8"));
        zip.close();
        int count = get(() -> panel.getComponentCount());
        // The add runs through invokeLater because the skin dialog is modal, and the test must
        // answer it from its own thread.
        javax.swing.SwingUtilities.invokeLater(() -> panel.handleFileAdd(Collections.singletonList(skin)));
        JCheckBox offered = Ui.inDialog(JCheckBox.class, c -> true);
        assertEquals("Tiny", offered.getText());
        Ui.answer(offered, JOptionPane.CANCEL_OPTION);
        // Cancel installs nothing and adds no thumbnail.
        assertEquals(count, (int)get(() -> panel.getComponentCount()));
    }

    @Test
    @Order(7)
    void thumbnailsComeLargeOrSmall() throws Exception {
        MileNixExplorer x = explorer();
        for (boolean large : new boolean[] { true, false }) {
            run(() -> {
                // As above, the menu item's state is set before the action runs.
                x.largeThumbnailsMenuItem.setSelected(large);
                x.largeThumbnailsAction.actionPerformed(null);
                int size = large ? JExplorerPanel.LARGE_OBJECT_SIZE : JExplorerPanel.SMALL_OBJECT_SIZE;
                // The thumbnail label's preferred width equals the size constant for the chosen
                // mode.
                assertEquals(size, Ui.find(jao("a.jpg"), JLabel.class, l -> true).getPreferredSize().width);
            });
        }
    }

    @Test
    @Order(8)
    void orderingMenusOrderTheFolder() throws Exception {
        run(() -> {
            // Menu 2 of the bar is the one holding the ordering items.
            JMenu view = frame.getJMenuBar().getMenu(2);
            menuItem(view, Msg.get("ui.nameOrdering")).doClick();
            menuItem(view, Msg.get("ui.reverseOrder")).doClick();
        });
        // The current folder's ordering is stored as name.
        assertEquals("name", get(() -> explorer().currentFolder.getOrdering()));
        List<String> names = get(() -> {
            List<String> shown = new ArrayList<String>();
            for (Component c : explorer().explorer.getComponents()) {
                shown.add(((MileNixObject)c).ao.getName());
            }
            return shown;
        });
        // Only three files are compared, so where folders and other files land does not matter.
        // Reverse name order puts x before b and b before a.
        int x = names.indexOf("x.jpg"), b = names.indexOf("b.jpg"), a = names.indexOf("a.jpg");
        assertTrue(x < b && b < a, names.toString());
    }

    /** The item of a menu or its sub-menus with the given text or accelerator. */
    static JMenuItem menuItem(JMenu menu, Object key) {
        // A String key matches an item's text and a KeyStroke its accelerator, since equals
        // between the two types is false. Sub-menus are searched depth first.
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu && menuItem((JMenu)c, key) != null) {
                return menuItem((JMenu)c, key);
            }
            if (c instanceof JMenuItem && (key.equals(((JMenuItem)c).getText()) || key.equals(((JMenuItem)c).getAccelerator()))) {
                return (JMenuItem)c;
            }
        }
        // Null when no item in the menu tree matches.
        return null;
    }

    @Test
    @Order(9)
    void draggingReordersAndMovesIntoAFolder() throws Exception {
        Ui.closeDialogs();
        Thread.sleep(1000);
        // Dropping at 0.2 of c's width, on its left part, places a just before c.
        drag(jao("a.jpg"), jao("c.jpg"), 0.2);
        // A drag reorder switches the folder to custom ordering.
        await(() -> "custom".equals(explorer().currentFolder.getOrdering()));
        List<String> shown = get(() -> {
            List<String> names = new ArrayList<String>();
            for (Component c : explorer().explorer.getComponents()) {
                names.add(((MileNixObject)c).ao.getName());
            }
            return names;
        });
        assertEquals(shown.indexOf("a.jpg") + 1, shown.indexOf("c.jpg"), shown.toString());
        List<String> saved = new ArrayList<String>();
        // The saved order skips blank and # lines and cuts off a leading - and any tab with its
        // link path, leaving the names in the order shown.
        for (String line : albumFiles(trip).split("\r\n")) {
            if (line.length() > 0 && !line.startsWith("#")) {
                saved.add(line.replaceFirst("^-", "").replaceFirst("\t.*", ""));
            }
        }
        assertEquals(shown, saved);
        assertTrue(get(() -> explorer().customOrderingAction.isSelected()));

        // A drop in the middle of the sub folder moves r.jpg into it instead of reordering.
        drag(jao("r.jpg"), jao("sub"), 0.5);
        await(() -> new File(trip, "sub/r.jpg").exists() && jao("r.jpg") == null);
        // sub's own albumfiles.txt now lists r.jpg.
        assertTrue(albumFiles(new File(trip, "sub")).contains("r.jpg"));
    }

    static void drag(MileNixObject from, MileNixObject to, double xPart) throws Exception {
        // Both objects are scrolled into view first, since the Robot works in screen coordinates.
        run(() -> explorer().explorer.scrollRectToVisible(from.getBounds().union(to.getBounds())));
        Point a = get(() -> from.getLocationOnScreen());
        Point b = get(() -> to.getLocationOnScreen());
        // The target point lies xPart of the way across the target, at half its height. With 0.5
        // it is the centre.
        int bx = b.x + (int)(to.getWidth() * xPart), by = b.y + to.getHeight() / 2;
        Robot robot = new Robot();
        // Each Robot event is followed by a 30 ms pause.
        robot.setAutoDelay(30);
        robot.mouseMove(a.x + 20, a.y + 20);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // Twenty steps lead from 20,20 inside the source to the target, so at i = 10 the mouse is
        // halfway. Motion in steps gives a drag gesture a run of moves instead of one jump.
        for (int i = 1; i <= 20; i++) {
            robot.mouseMove(a.x + 20 + (bx - a.x - 20) * i / 20, a.y + 20 + (by - a.y - 20) * i / 20);
        }
        robot.delay(300);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // waitForIdle lets the drop's events be handled before the caller checks the result.
        robot.waitForIdle();
    }

    @Test
    @Order(10)
    void filterBarShowsTheRatedAndFlagged() throws Exception {
        AlbumObject a = jao("a.jpg").ao;
        // a.jpg gets rating 3, and b.jpg gets the Review flag in its XMP, for the filter bar to
        // act on.
        a.getProperties().put("rating", 3);
        a.getProperties().save();
        XmpManager xmp = jao("b.jpg").ao.getXmpManager();
        xmp.setFlag(Flag.Review);
        xmp.save();
        MileNixExplorer x = explorer();
        run(() -> {
            // SELECTED_KEY is set before the action runs, as a click on the toggle would do.
            x.filterBarAction.putValue(Action.SELECTED_KEY, true);
            x.filterBarAction.actionPerformed(null);
            JFilterBar bar = Ui.find(x, JFilterBar.class, c -> true);
            List<JToggleButton> toggles = new ArrayList<JToggleButton>();
            for (Component c : bar.getComponents()) {
                if (c instanceof JToggleButton) {
                    toggles.add((JToggleButton)c);
                }
            }
            // The fourth toggle keeps a.jpg, rated 3, and hides b and c.
            toggles.get(3).doClick();
            assertTrue(jao("a.jpg").isVisible());
            assertFalse(jao("b.jpg").isVisible() || jao("c.jpg").isVisible());
            // The flag toggles start at index 6, in Flag order. Adding Review shows b as well,
            // while c stays hidden.
            toggles.get(6 + Flag.Review.ordinal()).doClick();
            assertTrue(jao("b.jpg").isVisible() && !jao("c.jpg").isVisible());
            int shown = 0;
            for (Component c : x.explorer.getComponents()) {
                shown += c.isVisible() ? 1 : 0;
            }
            // The status bar reports the visible count against all objects.
            assertEquals(Msg.get("ui.objectsShown", shown, x.explorer.getComponentCount()), frame.statusBar.getText());
            x.filterBarAction.putValue(Action.SELECTED_KEY, false);
            x.filterBarAction.actionPerformed(null);
            // Closing the bar shows c again.
            assertTrue(jao("c.jpg").isVisible());
        });
    }

    @Test
    @Order(11)
    void slideShowRunsOverTheVisibleImagesFromTheSelectedOne() throws Exception {
        MileNixExplorer x = explorer();
        run(() -> {
            press(jao("b.jpg"), 1, 0, 5);
            // b.jpg is excluded and hidden before the show starts from a.jpg.
            x.excludeSelectedAction.actionPerformed(null);
            x.hideExcludedMenuItem.setSelected(true);
            x.hideExcludedAction.actionPerformed(null);
            press(jao("a.jpg"), 1, 0, 5);
            // The item of menu 4 with the F11 accelerator starts the slide show from the selected
            // image.
            menuItem(frame.getJMenuBar().getMenu(4), KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0)).doClick();
        });
        // The show is the undecorated frame on screen.
        Frame show = get(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.isUndecorated()) {
                    return f;
                }
            }
            return null;
        });
        // In the order of the drag: a, c, then the hidden b
        assertTrue(near(shown(show), Color.RED));
        key(show, KeyEvent.VK_RIGHT);
        // After the reverse name order and the drag, a and c come last among the visible images.
        // So the right arrow goes to the blue c, and End stays on it.
        assertTrue(near(shown(show), Color.BLUE));
        key(show, KeyEvent.VK_LEFT);
        assertTrue(near(shown(show), Color.RED));
        key(show, KeyEvent.VK_END);
        assertTrue(near(shown(show), Color.BLUE));
        key(show, KeyEvent.VK_SPACE);
        // One space leaves the label with no icon, and a second closes the show.
        assertNull(get(() -> Ui.find(show, JLabel.class, l -> true).getIcon()));
        key(show, KeyEvent.VK_SPACE);
        assertFalse(get(() -> show.isShowing()));
    }

    static int shown(Frame show) throws Exception {
        // The colour at the left of the image on the show's label.
        return get(() -> Ui.left(((ImageIcon)Ui.find(show, JLabel.class, l -> true).getIcon()).getImage()));
    }

    static void key(Component c, int code) throws Exception {
        // Only a KEY_PRESSED event is sent, with no typed character.
        run(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
    }
}
