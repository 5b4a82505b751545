/*
 * Drives the edit mode of a running main window over one folder of three JPEG images, each with a
 * different colour on its left, then reads the results back from the files. The setup drops the
 * folder as a move so it becomes the project. Each test then opens an image with edit, changes
 * fields, filters or XMP values, moves to another image, which saves, closes the editor with
 * cancel, and checks new album objects made by fresh. All tests share the frame and the three
 * files, so edits to a.jpg, b.jpg and c.jpg carry over into later tests. Two tests instead build
 * albums from folders of their own through ConsoleAlbumTest.
 */
package se.dradedex.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.explorer.Ui.all;
import static se.dradedex.explorer.Ui.await;
import static se.dradedex.explorer.Ui.explorer;
import static se.dradedex.explorer.Ui.find;
import static se.dradedex.explorer.Ui.get;
import static se.dradedex.explorer.Ui.jao;
import static se.dradedex.explorer.Ui.jpeg;
import static se.dradedex.explorer.Ui.near;
import static se.dradedex.explorer.Ui.press;
import static se.dradedex.explorer.Ui.run;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import java.awt.dnd.DnDConstants;

import net.milenix.filterManager.FilterList;
import net.milenix.filterManager.MileNixImageFilter;
import net.milenix.filters.CroppingFilterPlugin;
import net.milenix.filters.InvertFilterPlugin;
import net.milenix.filters.RotationFilterPlugin;
import net.milenix.filters.SepiaFilterPlugin;
import net.milenix.xmpeditor.JXmpPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.component.JMapTable;
import se.dradedex.component.JRatingSlider;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFactory;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.ConsoleAlbumTest;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.MileNixContext;
import se.dradedex.milenix.MileNixFrame;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.XmpManager;

/**
 * Edit mode of the main window: browsing, the property and comment panels, the image filters with
 * their undo history, and the XMP editor tab.
 */
public class EditPanelTest {
    /**
     * A static TempDir is made once for the class, so every test and the shared frame use the same
     * folder.
     */
    @TempDir
    static File tmp;
    static File pics;
    static MileNixFrame frame;

    @BeforeAll
    static void openFolder() throws Exception {
        pics = new File(tmp, "pics");
        jpeg(new File(pics, "a.jpg"), Color.RED, Color.WHITE);
        jpeg(new File(pics, "b.jpg"), Color.GREEN, Color.WHITE);
        jpeg(new File(pics, "c.jpg"), Color.BLUE, Color.WHITE);
        frame = Ui.start();
        // With no project loaded, a folder dropped as a move becomes the project
        run(() -> explorer().explorer.handleFileAdd(Collections.singletonList(pics), DnDConstants.ACTION_MOVE));
        // Three components, one per image, appear once the folder is loaded. The await covers a
        // load that finishes after the drop returns.
        await(() -> explorer().getRootFolder() != null && pics.equals(explorer().getRootFolder().getFile())
                && explorer().explorer.getComponentCount() == 3);
    }

    /**
     * Opens edit mode with a double press on the image's thumbnail. It then waits until the editor
     * shows and holds that image, since a test may arrive from another image.
     */
    static JEditPanel edit(String name) throws Exception {
        run(() -> press(jao(name), 2, 0, 5));
        JEditPanel editor = explorer().editor;
        await(() -> editor.isShowing() && editor.ao.getName().equals(name));
        return editor;
    }

    /**
     * An album object made by the factory for the file. It is used to read back what was saved,
     * not what the editor holds.
     */
    static AlbumObject fresh(String name) {
        return MileNixContext.getInstance().getAlbumObjectfactory().createInstance(new File(pics, name));
    }

    /** The creator in an image's XMP; null while the file cannot be read, as while it is written. */
    static String creator(String name) throws Exception {
        // A missing XMP manager is passed on as null instead of being dereferenced, so the awaits
        // that use this simply try again.
        XmpManager xmp = fresh(name).getXmpManager();
        return xmp != null ? xmp.getCreator() : null;
    }

    /**
     * The colour two pixels in from the left edge, at half height, of the image the editor shows.
     * The test images carry their first colour on the left, so this shows whether a filter has
     * been applied.
     */
    static int shownLeft(JEditPanel editor) throws Exception {
        return get(() -> {
            BufferedImage shown = (BufferedImage)editor.imagePanel.getBackgroundImage();
            return shown.getRGB(2, shown.getHeight() / 2);
        });
    }

    static JButton button(JEditPanel editor, String text) {
        // Only buttons on screen match, so a button with the same text on a hidden panel is passed
        // over.
        return find(editor, JButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }

    @Test
    void editModeBrowsesAndSavesCommentAndProperties() throws Exception {
        JEditPanel editor = edit("a.jpg");
        // Short formats drop seconds, so the time entered must be a whole minute to survive the
        // round trip through the fields.
        DateFormat day = DateFormat.getDateInstance(DateFormat.SHORT), time = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Formatting and parsing the epoch's day gives local midnight of that day. Adding 3 hours
        // 4 minutes yields a time the short day and time fields can hold exactly.
        long when = day.parse(day.format(new java.util.Date(0))).getTime() + 3 * 3600000L + 4 * 60000L;
        run(() -> {
            assertEquals(Msg.get("ui.editModeStatusText", new File(pics, "a.jpg").getAbsolutePath()), frame.statusBar.getText());
            // Buttons are counted by their simple class name, which leaves out the panel's other
            // buttons. The panel holds 12 filter buttons.
            assertEquals(12, all(editor.filtersPanel, JButton.class).stream().filter(b -> b.getClass().getSimpleName().equals("FilterButton")).count());
            JTabbedPane tabs = find(editor.propertyPanel, JTabbedPane.class, t -> true);
            // The XMP tab exists and is not the first tab.
            assertTrue(tabs.indexOfTab(Msg.get("edit.xmpPanelTitle")) > 0);
            find(editor.commentPanel, JTextArea.class, t -> true).setText("A fine day");
            // The second field holds the title, and the third and fourth the date and time, as the
            // reads after saving show.
            List<JTextField> fields = all(editor.propertyPanel, JTextField.class);
            fields.get(1).setText("Harbour");
            fields.get(2).setText(day.format(new java.util.Date(when)));
            fields.get(3).setText(time.format(new java.util.Date(when)));
            find(editor.propertyPanel, JRatingSlider.class, r -> true).setValue(4);
            // Moving to the next image stores the edits. Going back shows them again from the
            // saved values.
            editor.nextImageAction.actionPerformed(null);
            assertEquals("b.jpg", editor.ao.getName());
            editor.previousImageAction.actionPerformed(null);
            assertEquals("Harbour", all(editor.propertyPanel, JTextField.class).get(1).getText());
            editor.cancelAction.actionPerformed(null);
            // Cancel closes the editor, and the explorer keeps the edited image selected.
            assertFalse(editor.isShowing());
            assertTrue(jao("a.jpg").isSelected());
        });
        AlbumObject a = fresh("a.jpg");
        assertEquals("A fine day", a.getComment());
        assertEquals("Harbour", a.getProperties().get("title"));
        assertEquals(4, a.getRating());
        // The date and time fields set the file's modification time, so it must equal when to the
        // millisecond.
        assertEquals(when, a.getFile().lastModified());
    }

    @Test
    void aUserVariableStillBeingTypedIsSavedOnTheNextImage() throws Exception {
        JEditPanel editor = edit("b.jpg");
        run(() -> {
            JMapTable table = editor.propertyPanel.userVariablesTable;
            // The key is committed with stopCellEditing, but the value's edit is still open when
            // the editor moves on.
            table.editCellAt(0, 0);
            ((JTextField)table.getEditorComponent()).setText("place");
            table.getCellEditor().stopCellEditing();
            table.editCellAt(0, 1);
            ((JTextField)table.getEditorComponent()).setText("Harbour");
            editor.nextImageAction.actionPerformed(null);
            editor.cancelAction.actionPerformed(null);
        });
        // The value from the open edit still reaches the saved userVariables map.
        assertEquals(Collections.singletonMap("place", "Harbour"), fresh("b.jpg").getProperties().get("userVariables"));
    }

    @Test
    void filtersAreAppliedUndoneSavedAndRestored() throws Exception {
        JEditPanel editor = edit("a.jpg");
        String invert = new InvertFilterPlugin().getShortName();
        run(() -> {
            // The invert button adds the filter, and the info button then opens a window titled
            // with the filter's name.
            button(editor, invert).doClick();
            button(editor, Msg.get("filters.filterManager.info")).doClick();
        });
        // The info window is found by its title and hidden again, which ends the wait.
        await(() -> {
            for (Frame f : Frame.getFrames()) {
                if (f.isShowing() && f.getTitle().startsWith(new InvertFilterPlugin().getName())) {
                    f.setVisible(false);
                    return true;
                }
            }
            return false;
        });
        run(() -> button(editor, Msg.get("filters.filterManager.apply")).doClick());
        // Inverting red gives cyan on the left of the shown image.
        assertTrue(near(shownLeft(editor), Color.CYAN));
        FilterList saved = (FilterList)fresh("a.jpg").getProperties().get("filterList");
        // Apply saves the list at once, with its position after the one filter at 1.
        assertEquals(1, saved.getPosition());
        run(() -> {
            // The thumbnail is made again from the filtered image
            ImageIcon thumb = (ImageIcon)find(jao("a.jpg"), JLabel.class, l -> l.getIcon() instanceof ImageIcon).getIcon();
            assertTrue(near(Ui.left(thumb.getImage()), Color.CYAN));
            button(editor, Msg.get("edit.undo")).doClick();
        });
        // Undo shows red again and saves position 0, so redo can bring the filter back.
        assertTrue(near(shownLeft(editor), Color.RED));
        assertEquals(0, ((FilterList)fresh("a.jpg").getProperties().get("filterList")).getPosition());
        run(() -> {
            button(editor, Msg.get("edit.redo")).doClick();
            // Sepia is added but not applied. Cancel drops it, leaving only the invert filter in
            // the list.
            button(editor, new SepiaFilterPlugin().getShortName()).doClick();
            button(editor, Msg.get("filters.filterManager.cancel")).doClick();
            assertEquals(1, editor.filterManager.getFilterList().getFilters().size());
            // Leaving the image and coming back rebuilds the view from the saved list, which still
            // shows cyan.
            editor.nextImageAction.actionPerformed(null);
            editor.previousImageAction.actionPerformed(null);
        });
        assertTrue(near(shownLeft(editor), Color.CYAN));

        // A list saved by the older filter list is brought up to date when it is shown
        FilterList old = new FilterList();
        old.getFilters().add(new InvertFilterPlugin());
        // Position 1 counts the one filter as applied, as after Apply above.
        old.setPosition(1);
        old.setVersionNumber(1);
        AlbumObject c = get(() -> jao("c.jpg").ao);
        // The list is stored as a hidden property of c.jpg and saved, the way the editor keeps it.
        c.getProperties().putHidden("filterList", old);
        c.getProperties().save();
        // The editor is closed so that edit can open c.jpg from the explorer.
        run(() -> editor.cancelAction.actionPerformed(null));
        edit("c.jpg");
        // Inverted blue gives yellow, so the old list is applied.
        assertTrue(near(shownLeft(editor), Color.YELLOW));
        run(() -> editor.cancelAction.actionPerformed(null));
    }

    @Test
    void savedFiltersReachTheAlbumAndTheThumbnailAfterARestart() throws Exception {
        File dir = new File(tmp, "saved");
        CroppingFilterPlugin crop = new CroppingFilterPlugin();
        // The crop keeps x from 0.5 to 1, the white right half, down to y 0.5.
        crop.setX1(0.5);
        crop.setX2(1);
        crop.setY2(0.5);
        RotationFilterPlugin rotation = new RotationFilterPlugin();
        // A 24 degree turn with the enlarge option on a 320 by 240 image needs 320 sin 24 + 240
        // cos 24, about 350, in height, hence the check against 240 below.
        rotation.setAngle(24);
        rotation.setResizeOption(RotationFilterPlugin.RESIZE_ENLARGE);
        // Each filter goes on its own red and white image, named after the filter's class so its
        // slide and thumbnail can be found.
        for (MileNixImageFilter filter : new MileNixImageFilter[] { crop, new InvertFilterPlugin(), rotation }) {
            // Kept as the edit panel keeps them
            FilterList list = new FilterList();
            list.setVersionNumber(FilterList.VERSION_NUMBER);
            list.add(filter);
            AlbumObjectProperties props = new AlbumObjectProperties(jpeg(new File(dir, filter.getClass().getSimpleName() + ".jpg"), Color.RED, Color.WHITE));
            props.putHidden("filterList", list);
            props.save();
        }
        // The album is built under dir/album from the saved lists, as the paths read below show.
        ConsoleAlbumTest.run(tmp, "-directory", dir.getPath());
        File album = new File(dir, "album");
        BufferedImage slide = ImageIO.read(new File(album, "slides/CroppingFilterPlugin.jpg"));
        // Half of the 320 wide image comes to under 170, and its left side is white.
        assertTrue(slide.getWidth() < 170 && near(Ui.left(slide), Color.WHITE), slide.getWidth() + "x" + slide.getHeight());
        String page = new String(Files.readAllBytes(new File(album, "slides/CroppingFilterPlugin.html").toPath()), "UTF-8");
        // The slide page's width and height attributes match the cropped slide.
        assertTrue(page.contains("width=\"" + slide.getWidth() + "\" height=\"" + slide.getHeight() + "\""), page);
        assertTrue(near(Ui.left(ImageIO.read(new File(album, "thumbs/CroppingFilterPlugin.jpg"))), Color.WHITE));
        slide = ImageIO.read(new File(album, "slides/RotationFilterPlugin.jpg"));
        page = new String(Files.readAllBytes(new File(album, "slides/RotationFilterPlugin.html").toPath()), "UTF-8");
        assertTrue(slide.getHeight() > 240 && page.contains("width=\"" + slide.getWidth() + "\" height=\"" + slide.getHeight() + "\""), page);
        assertTrue(near(Ui.left(ImageIO.read(new File(album, "slides/InvertFilterPlugin.jpg"))), Color.CYAN));
        assertTrue(near(Ui.left(ImageIO.read(new File(album, "thumbs/InvertFilterPlugin.jpg"))), Color.CYAN));

        // A new start of the program shows the explorer's thumbnail with its filters
        AlbumObject inverted = new AlbumObjectFactory(new AlbumBean()).createInstance(new File(dir, "InvertFilterPlugin.jpg"));
        // A new factory on a new AlbumBean reads the saved list, and its 80 by 60 icon shows cyan.
        assertTrue(near(Ui.left(inverted.getRepresentingIcon(new Dimension(80, 60), false).getImage()), Color.CYAN));
    }

    @Test
    void anEmptyInfoFileLeavesTheImageInTheAlbum() throws Exception {
        File dir = new File(tmp, "emptyinfo");
        // An empty info file sits beside d.jpg.
        new File(jpeg(new File(dir, "d.jpg"), Color.RED, Color.WHITE).getPath() + AlbumObjectProperties.FILE_EXTENSION).createNewFile();
        ConsoleAlbumTest.run(tmp, "-directory", dir.getPath());
        // The slide is still made, from the unfiltered red image.
        assertTrue(near(Ui.left(ImageIO.read(new File(dir, "album/slides/d.jpg"))), Color.RED));
    }

    @Test
    void cropBoxFollowsTheMouseOnTheImage() throws Exception {
        JEditPanel editor = edit("b.jpg");
        run(() -> button(editor, new CroppingFilterPlugin().getShortName()).doClick());
        // Waits until the image is placed in the panel with a left margin, so its corner can be
        // used.
        await(() -> editor.imagePanel.getImageTopCornerXCoordinate() > 0);
        run(() -> {
            // The 320 x 240 image is shown unscaled; drag over its white right half
            int x = editor.imagePanel.getImageTopCornerXCoordinate() + 1, y = editor.imagePanel.getImageTopCornerYCoordinate() + 1;
            // Pressing at 200,20 and releasing at 300,200 from the corner marks a 100 by 180 box
            // inside the white half, which starts at x 160.
            int[][] path = { { MouseEvent.MOUSE_PRESSED, x + 200, y + 20 }, { MouseEvent.MOUSE_DRAGGED, x + 300, y + 200 },
                    { MouseEvent.MOUSE_RELEASED, x + 300, y + 200 } };
            for (int[] p : path) {
                editor.imagePanel.dispatchEvent(new MouseEvent(editor.imagePanel, p[0], 0, InputEvent.BUTTON1_DOWN_MASK, p[1], p[2], 1, false, MouseEvent.BUTTON1));
            }
            button(editor, Msg.get("filters.filterManager.apply")).doClick();
            BufferedImage shown = (BufferedImage)editor.imagePanel.getBackgroundImage();
            // The cropped image must be 100 by 180, within 3 pixels.
            assertTrue(Math.abs(shown.getWidth() - 100) < 4 && Math.abs(shown.getHeight() - 180) < 4, shown.getWidth() + "x" + shown.getHeight());
            assertTrue(near(Ui.left(shown), Color.WHITE));
            // Undo removes the crop again, so b.jpg keeps its full image.
            button(editor, Msg.get("edit.undo")).doClick();
            editor.cancelAction.actionPerformed(null);
        });
    }

    @Test
    void xmpTabWritesAndReadsTheImagesXmp() throws Exception {
        JEditPanel editor = edit("b.jpg");
        run(() -> {
            // The first four fields are creator, keywords, rights and rights URL, as the reads
            // from the file below confirm.
            List<JTextField> fields = all(find(editor, JXmpPanel.class, p -> true), JTextField.class);
            fields.get(0).setText("Ann");
            fields.get(1).setText("sea, sun");
            fields.get(2).setText("(c) Ann");
            fields.get(3).setText("http://example.org/rights");
            // Switching images saves the XMP fields, and coming back reloads them.
            editor.nextImageAction.actionPerformed(null);
            editor.previousImageAction.actionPerformed(null);
            assertEquals("Ann", all(find(editor, JXmpPanel.class, p -> true), JTextField.class).get(0).getText());
        });
        XmpManager xmp = fresh("b.jpg").getXmpManager();
        assertEquals("Ann", xmp.getCreator());
        assertEquals("sea, sun", xmp.getKeywords());
        assertEquals("(c) Ann", xmp.getRights());
        assertEquals("http://example.org/rights", xmp.getRightsURL());

        // Apply to all writes the creator into every image of the folder
        JTextField creator = get(() -> all(find(editor, JXmpPanel.class, p -> true), JTextField.class).get(0));
        // The first item of the field's popup menu is clicked through invokeLater, because the
        // confirmation it opens is modal and holds the event thread until answered. The test
        // answers it from its own thread.
        SwingUtilities.invokeLater(() -> ((JMenuItem)((se.dradedex.component.JSmartTextField)creator).getPopupMenu().getComponent(0)).doClick());
        // The dialog is matched by a message that names the creator, and Yes confirms it.
        Ui.answer(Ui.inDialog(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("Ann")), JOptionPane.YES_OPTION);
        // creator returns null while a file is being written, so the wait retries until both other
        // images hold Ann.
        await(() -> "Ann".equals(creator("a.jpg")) && "Ann".equals(creator("c.jpg")));

        await(() -> "Ann".equals(creator("b.jpg")));

        // Flags are kept as the XMP label
        File flagged = jpeg(new File(tmp, "flagged.jpg"), Color.GRAY, Color.WHITE);
        xmp = MileNixContext.getInstance().getAlbumObjectfactory().createInstance(flagged).getXmpManager();
        xmp.setFlag(Flag.Approved);
        xmp.save();
        // ISO-8859-1 maps each byte to one character, so the raw file can be searched as text.
        String bytes = new String(Files.readAllBytes(flagged.toPath()), "ISO-8859-1");
        // (?s) lets .* cross line breaks. The label may be written as an element, >Approved, or as
        // an attribute, ="Approved.
        assertTrue(bytes.contains(XmpManager.xap_NS) && bytes.matches("(?s).*Label(>|=\")Approved.*"));
        // Reading the file again gives the flag back.
        assertEquals(Flag.Approved, MileNixContext.getInstance().getAlbumObjectfactory().createInstance(flagged).getFlag());
        run(() -> editor.cancelAction.actionPerformed(null));
    }
}
