/*
 * Starts the real main window once, the way a user does, and then drives its menus, dialogs and
 * settings from the test thread. The @BeforeAll step builds a private program folder, home folder,
 * photo folder and project file, and compiles a plugin whose exit hook vetoes exit. It then points
 * the installation and home properties at them and calls Main.main. All tests share the one static
 * frame, so a test that changes a setting such as cols puts it back before it ends. The helpers
 * edt, waitFor and answer move work onto the event thread, poll for results and answer option
 * panes.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.PropertyBinder;

/**
 * The jobs of the main window, run in the real frame started as a user starts it, with a program
 * folder, home folder and project the test writes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class MainWindowTest {
    /**
     * JUnit creates this static folder before start runs and shares it with every test in the
     * class.
     */
    @TempDir
    static File tmp;
    static File prog, photos, project;
    /**
     * Every test uses this single frame, so state left by one test is seen by the next.
     */
    static MileNixFrame frame;

    @BeforeAll
    @Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void start() throws Exception {
        prog = new File(tmp, "prog");
        Path dist = new File(System.getProperty("milenix.installation.dir")).toPath();
        // Files.walk yields the root before its children, so each directory is created before
        // anything inside it is copied; the root relativizes to an empty path, which makes the
        // first copy create prog itself.
        try (Stream<Path> files = Files.walk(dist)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, prog.toPath().resolve(dist.relativize(p).toString()));
            }
        }
        // Holds only the file menu text, so the language test can see "Arkiv" appear when Swedish
        // is chosen.
        write(new File(prog, "texts/texts_sv.properties"), "ui.fileMenu=Arkiv\n");
        // The update check test expects this version to show up in its question.
        write(new File(prog, "system/pad.xml"), "<XML_DIZ_INFO><Program_Version>8.0</Program_Version></XML_DIZ_INFO>");
        // The dots in the name are kept on purpose; running the script creates tool.ran, which
        // externalToolKeepsTheDotsInItsName waits for.
        write(new File(prog, "tools/My.Tool.bsh"), "new File(\"" + new File(tmp, "tool.ran").getPath() + "\").createNewFile();");
        // init leaves a system property that the first test checks; onExit returns false, so exit
        // is refused and the exit test still finds the frame showing.
        File plugin = write(new File(tmp, "VetoPlugin.java"), "public class VetoPlugin implements se.dradedex.milenix.MileNixPlugin {"
                + " public void init(se.dradedex.milenix.PluginContext c) { System.setProperty(\"vetoPlugin\", \"initialised\"); }"
                + " public boolean onExit() { return false; } }");
        // The null streams mean the compiler uses System in, out and err; a result of 0 means it
        // compiled, and the class lands in the copy's plugins folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", new File(prog, "plugins").getPath(), plugin.getPath()));
        File home = new File(tmp, "home");
        // Turns the update check off at start; cleanOutputFiles=true is asserted by the first test
        // and is saved back into the defaults later.
        write(new File(home, ".milenix-defaults.jap"), "checkForUpdates=false\ncleanOutputFiles=true\n");
        photos = new File(tmp, "photos");
        photos.mkdirs();
        StartTest.writeJpeg(new File(photos, "a.jpg"), 320, 240);
        // The project names the photo folder, sets cols to 5 and adds a user variable; these are
        // the values the first test checks.
        project = write(new File(tmp, "trip.jap"), "directory=" + photos.getPath() + "\ncols=5\nuser.greeting=hello\n");
        System.setProperty("milenix.installation.dir", prog.getPath());
        System.setProperty("user.home", home.getPath());

        // Main.main returns before the skin's settings UI exists, so the frame is only used once
        // skinUI has been set.
        Main.main(new String[] {"-ui", "-projectFile", project.getPath()});
        frame = MileNix.mainFrame;
        waitFor(() -> frame.settingsWindow.skinUI != null);
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * invokeAndWait rethrows what r throws wrapped in an InvocationTargetException, so a failed
     * assertion inside r still fails the test.
     */
    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Polls every 50 ms for up to 20 s, checking the condition before each sleep; on timeout the
     * assertTrue fails with "timed out". The condition runs on the test thread, not the event
     * thread.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /**
     * Runs the action on the event thread, gives each option pane it shows the next answer and waits for
     * the action to end; returns the panes' messages.
     */
    static List<String> answer(final Runnable action, Object... answers) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final boolean[] done = new boolean[1];
        // invokeLater and not invokeAndWait: the action blocks inside each modal pane, so waiting
        // for it here would stop the test thread from answering.
        SwingUtilities.invokeLater(() -> {
            action.run();
            done[0] = true;
        });
        List<String> messages = new ArrayList<String>();
        // Identity-based, so a pane that is already answered but still showing is not taken again;
        // seen.add returns false for it.
        Set<JOptionPane> seen = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
        // Answers are used in order, one per pane. If fewer panes appear than answers, waitFor
        // times out after 20 s.
        for (final Object a : answers) {
            final JOptionPane[] pane = new JOptionPane[1];
            waitFor(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane
                            && seen.add((JOptionPane) ((JDialog) w).getContentPane().getComponent(0))) {
                        pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    }
                }
                return pane[0] != null;
            });
            messages.add(String.valueOf(pane[0].getMessage()));
            // Setting the value on the event thread closes that pane and returns the value to the
            // code that showed it.
            SwingUtilities.invokeLater(() -> pane[0].setValue(a));
        }
        // Waits for the action to finish, so the caller sees all of its effects.
        waitFor(() -> done[0]);
        return messages;
    }

    /**
     * entries alternate path and content, each stored under a folder named after the skin, e.g.
     * jaskin("Argskin", "index.htt", "<html></html>") gives entry Argskin/index.htt. ISO-8859-1
     * maps each char to one byte, so binary content read with the same charset comes back byte for
     * byte.
     */
    static File jaskin(String name, String... entries) throws Exception {
        File f = new File(tmp, name + ".jaskin");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(name + "/" + entries[i]));
                zip.write(entries[i + 1].getBytes("ISO-8859-1"));
            }
        }
        return f;
    }

    @Test
    @Order(1)
    void startOpensTheProjectNamedAfterUiWithPluginsDefaultsAndLookAndFeel() {
        assertTrue(frame.isShowing());
        assertEquals(photos.getPath(), frame.engine.getDirectory());
        assertEquals("5", frame.settingsWindow.cols.getText());
        assertEquals(project, frame.projectChooser.getSelectedFile());
        assertEquals("initialised", System.getProperty("vetoPlugin"));
        assertTrue(Config.getConfig().isCleanOutputFiles());
        assertTrue(UIManager.getLookAndFeel().getClass().getName().endsWith("AlloyLookAndFeel"));
    }

    @Test
    void skinArgumentInstallsTheSkinAndOpensNoWindow() throws Exception {
        final File skin = jaskin("Argskin", "index.htt", "<html></html>", "styles/Plain.css", "body {}");
        // Main.main runs on its own thread started from the event thread, so the action returns at
        // once while main shows the two panes answered below.
        List<String> messages = answer(() -> new Thread(() -> {
            try {
                Main.main(new String[] {skin.getPath()});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start(),
                JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
        // The second pane reports the install, and the skin's files are unpacked into the
        // program's skins folder.
        assertEquals(Msg.getString("sm.skinInstalledInfo"), messages.get(1));
        assertTrue(new File(prog, "skins/Argskin/styles/Plain.css").exists());
        // Counts main frames to show that a skin argument opens no second window and leaves
        // MileNix.mainFrame as it was.
        int frames = 0;
        for (Frame f : Frame.getFrames()) {
            frames += f instanceof MileNixFrame ? 1 : 0;
        }
        assertEquals(1, frames);
        assertTrue(MileNix.mainFrame == frame);
    }

    @Test
    void savedProjectReopensFromTheRecentListWithEveryKindOfSetting() throws Exception {
        final File saved = new File(tmp, "saved.jap");
        // An earlier test may have reloaded the skin, so its settings UI must exist before it is
        // edited.
        waitFor(() -> frame.settingsWindow.skinUI != null);
        edt(() -> {
            JSettingsWindow s = frame.settingsWindow;
            s.cols.setText("4");
            s.imageSize.setSelectedItem("640x640");
            s.imageOrdering.setSelectedIndex(1);
            s.slides.setSelected(false);
            s.qualityPercent.setValue(90);
            s.linkOriginals.setSelected(true);
            s.userVariablesTable.putAll(Collections.singletonMap("place", "Oslo"));
            PropertyBinder.syncUI(Collections.singletonMap("markOfTheWeb", "false"), s.skinUI);
            assertTrue(frame.saveProject(saved));
        });
        Properties file = IO.readPropertyFile(saved);
        // Compares eight saved values in one string. Index 1 of the ordering is stored as
        // OrderByName, the originals checkbox as imageLinking=LinkOriginals, user variables under
        // "user." and skin settings under "skin.".
        assertEquals("4 640x640 OrderByName false 90 LinkOriginals Oslo false", file.getProperty("cols") + " " + file.getProperty("imageSize")
                + " " + file.getProperty("imageOrdering") + " " + file.getProperty("slides") + " " + file.getProperty("qualityPercent")
                + " " + file.getProperty("imageLinking") + " " + file.getProperty("user.place") + " " + file.getProperty("skin.markOfTheWeb"));

        // Closing the project clears the folder field, so the values checked later can only come
        // from reopening the file.
        edt(() -> frame.frameMenus.fileMenuCloseItem.doClick());
        assertEquals("", frame.settingsWindow.directory.getText());
        edt(() -> {
            // The recent list puts the newest file first: the saved project at 0, the starting
            // project at 1.
            assertEquals(saved.getPath(), frame.frameMenus.fileMenuRecentFilesMenu.getItem(0).getText());
            assertEquals(project.getPath(), frame.frameMenus.fileMenuRecentFilesMenu.getItem(1).getText());
            frame.frameMenus.fileMenuRecentFilesMenu.getItem(0).doClick();
        });
        // Reopening builds the skin UI again, which has to finish before it is read.
        waitFor(() -> frame.settingsWindow.skinUI != null);
        edt(() -> {
            JSettingsWindow s = frame.settingsWindow;
            assertEquals(4, frame.engine.getCols());
            // The same values read back from the UI, with the stored LinkOriginals showing as a
            // ticked checkbox.
            assertEquals("4 640x640 OrderByName false 90 true Oslo", s.cols.getText() + " " + s.getImageSize() + " "
                    + ((Item) s.imageOrdering.getSelectedItem()).value + " " + s.slides.isSelected() + " " + s.qualityPercent.getValue()
                    + " " + s.linkOriginals.isSelected() + " " + s.userVariablesTable.getMap().get("place"));
            assertEquals("false", PropertyBinder.getProperties(s.skinUI).getProperty("markOfTheWeb"));
            assertEquals(photos, frame.settingsWindow.generalSettings.getAlbumObject().getFile());
        });
    }

    @Test
    void settingsWindowShowsEveryTabWithTheRootFolderAndHidesOnOk() throws Exception {
        final String cols = frame.settingsWindow.cols.getText();
        edt(() -> frame.actions.showAlbumSettingsWindow.actionPerformed(null));
        edt(() -> {
            JSettingsWindow s = frame.settingsWindow;
            assertTrue(s.isShowing());
            assertEquals(5, s.buttonBarPane.getTabCount());
            // The fifth tab is titled after the current skin.
            assertEquals("Chameleon", s.buttonBarPane.getTitleAt(4));
            assertEquals(photos, s.generalSettings.getAlbumObject().getFile());
            s.cols.setText("7");
            // The default button applies the edited value to the engine and hides the window.
            s.getRootPane().getDefaultButton().doClick();
            assertFalse(s.isShowing());
            assertEquals(7, frame.engine.getCols());
            // Puts cols back in the UI and pushes it to the engine for the tests that follow.
            s.cols.setText(cols);
            frame.ui2Engine();
        });
    }

    @Test
    void droppedSkinInstallsAndChoosingItAppliesItsHintsAndPreview() throws Exception {
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 40, 30);
        File preview = new File(tmp, "preview.jpg");
        javax.imageio.ImageIO.write(red, "jpg", preview);
        // The preview JPEG goes into the skin as bytes, using the ISO-8859-1 round trip that
        // jaskin relies on.
        final File skin = jaskin("Hintskin", "hints.jap", "cols=3\nuser.hinted=yes\n", "styles/Plain.css", "body {}",
                "preview.jpg", new String(Files.readAllBytes(preview.toPath()), "ISO-8859-1"));
        // Adding a .jaskin file in the explorer installs it, which shows two panes.
        answer(() -> frame.albumExplorer.explorer.handleFileAdd(Collections.singletonList(skin)), JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
        // Waits until the preview has been written in full, by comparing file lengths.
        waitFor(() -> new File(prog, "skins/Hintskin/preview.jpg").length() == preview.length());

        final JComboBox skins = frame.mainSettingsPanel.skin;
        final String cols = frame.settingsWindow.cols.getText();
        edt(() -> {
            skins.getComponent(0).dispatchEvent(new MouseEvent(skins.getComponent(0), MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
            // Choosing the skin applies its hints.jap: cols becomes 3, user.hinted becomes user
            // variable hinted, and the style comes from its styles folder.
            skins.setSelectedItem("Hintskin");
            assertEquals("Plain.css", frame.mainSettingsPanel.getSelectedStyle());
            assertEquals("3", frame.settingsWindow.cols.getText());
            assertEquals("yes", frame.settingsWindow.userVariablesTable.getMap().get("hinted"));
            // Paints the preview into an image the size of the frame and checks the centre pixel.
            // JPEG is lossy, so the colour is checked against ranges and not for exact equality.
            BufferedImage shown = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            frame.skinPreview.setSize(frame.getSize());
            frame.skinPreview.paint(shown.getGraphics());
            Color c = new Color(shown.getRGB(frame.getWidth() / 2, frame.getHeight() / 2));
            assertTrue(c.getRed() > 200 && c.getGreen() < 60, c.toString());
            // Switching back to Chameleon brings back the cols value from before the hint.
            skins.setSelectedItem("Chameleon");
            assertEquals(cols, frame.settingsWindow.cols.getText());
        });
        waitFor(() -> frame.settingsWindow.skinUI != null);
    }

    @Test
    void preferencesAreSavedReadBackAndALanguageChangeReloadsTheTexts() throws Exception {
        final JPreferencesWindow prefs = frame.preferencesWindow;
        edt(() -> {
            frame.actions.showPreferencesWindowAction.actionPerformed(null);
            prefs.closeProgressDialog.setSelected(true);
            // The language change takes effect at once: the file menu text now comes from
            // texts_sv.properties.
            selectValue(prefs.language, "sv");
            assertEquals("Arkiv", frame.frameMenus.fileMenu.getText());
            prefs.getRootPane().getDefaultButton().doClick();
            assertFalse(prefs.isShowing());
            // Save as default writes the current settings to MileNixFrame.defaultProjectFile.
            frame.frameMenus.fileMenuSaveAsDefaultItem.doClick();
        });
        Properties defaults = IO.readPropertyFile(MileNixFrame.defaultProjectFile);
        // cleanOutputFiles comes from the home defaults and cols from the open project; the album
        // folder is not written into the defaults.
        assertEquals("sv true true 5", defaults.getProperty("language") + " " + defaults.getProperty("closeProgressDialog") + " "
                + defaults.getProperty("cleanOutputFiles") + " " + defaults.getProperty("cols"));
        assertNull(defaults.getProperty("directory"));
        edt(() -> {
            // A new window reads its values from the saved preferences, which shows that they were
            // stored.
            JPreferencesWindow next = new JPreferencesWindow(frame);
            assertTrue(next.closeProgressDialog.isSelected());
            assertEquals("sv", ((Item) next.language.getSelectedItem()).value);
            // Puts the default language back and saves it, then checks that the menu text really
            // changed away from "Arkiv".
            selectValue(prefs.language, "default");
            assertEquals(Msg.getString("ui.fileMenu"), frame.frameMenus.fileMenu.getText());
            assertFalse("Arkiv".equals(Msg.getString("ui.fileMenu")));
            prefs.savePreferences();
        });
    }

    @Test
    void preferencesTabsShowTheirTitles() throws Exception {
        edt(() -> {
            JPreferencesWindow prefs = new JPreferencesWindow(frame);
            assertEquals(Msg.get("ui.mainPanel") + " " + Msg.get("ui.albumMenu") + " " + Msg.get("ui.publishingTitle"),
                    prefs.tabs.getTitleAt(0) + " " + prefs.tabs.getTitleAt(1) + " " + prefs.tabs.getTitleAt(2));
        });
    }

    /**
     * Selects by the Item's value and not its label; if nothing matches, the selection stays as it
     * is, and if several match, the last one wins.
     */
    static void selectValue(JComboBox combo, String value) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (((Item) combo.getItemAt(i)).value.equals(value)) {
                combo.setSelectedIndex(i);
            }
        }
    }

    @Test
    void consoleEvaluatesWithTheEngineAndThePluginClasses() throws Exception {
        edt(() -> frame.actions.showConsoleWindowAction.actionPerformed(null));
        assertTrue(frame.console.isShowing());
        // Each case gives the input and the expected output line. The last case shows that the
        // console can load classes from the plugins folder.
        String[][] cases = {{"1+2", "==> 3"}, {"engine.getDirectory()", "==> " + photos.getPath()}, {"new VetoPlugin().onExit()", "==> false"}};
        for (final String[] c : cases) {
            SwingUtilities.invokeLater(() -> {
                frame.console.setText(c[0]);
                // The menu shortcut mask is Ctrl or Cmd, depending on the platform.
                KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, frame.getToolkit().getMenuShortcutKeyMask());
                frame.console.console.getActionForKeyStroke(ctrlE).actionPerformed(new ActionEvent(frame.console.console, 0, null));
            });
            // The output is polled rather than read at once, since evaluation may finish after the
            // key action returns.
            waitFor(() -> frame.console.output.getText().contains(c[1]));
        }
        edt(() -> frame.console.setVisible(false));
    }

    @Test
    void externalToolKeepsTheDotsInItsName() throws Exception {
        edt(() -> {
            // Only the extension is dropped from the script's file name, so the menu shows
            // "My.Tool".
            assertEquals("My.Tool", frame.frameMenus.toolsMenuExternalToolsSubMenu.getItem(0).getText());
            frame.frameMenus.toolsMenuExternalToolsSubMenu.getItem(0).doClick();
        });
        waitFor(() -> new File(tmp, "tool.ran").exists());
    }

    @Test
    void updateCheckComparesVersionNumbersAndRestoresTheStatusBar() throws Exception {
        final String before = frame.statusBar.getText();
        // The check compares against the 8.0 in pad.xml and asks whether to update; the answer is
        // no.
        List<String> messages = answer(() -> frame.frameMenus.helpMenuCheckForUpdates.doClick(), JOptionPane.NO_OPTION);
        assertEquals(java.text.MessageFormat.format(Msg.getString("ui.newUpdateAvailable"), "8.0"), messages.get(0));
        // The status bar returns to its old text once the check is done.
        waitFor(() -> frame.statusBar.getText().equals(before));
    }

    @Test
    void viewAlbumErrorPrintsTheException() throws Exception {
        edt(() -> frame.actions.viewAlbumAction.actionPerformed(new ActionEvent(frame, 0, "view")));
        // The failure is expected to show in the console as a FileNotFoundException naming the
        // photo folder.
        waitFor(() -> frame.console.output.getText().contains("java.io.FileNotFoundException: " + photos.getPath()));
    }

    @Test
    void exitAndWindowCloseAskToSaveThenAskThePlugins() throws Exception {
        final String cols = frame.settingsWindow.cols.getText();
        // Changing cols gives the project unsaved changes, so exit and window close each ask about
        // saving.
        edt(() -> frame.settingsWindow.cols.setText("8"));
        List<String> asked = answer(() -> frame.frameMenus.fileMenuExitItem.doClick(), JOptionPane.NO_OPTION);
        asked.addAll(answer(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)), JOptionPane.NO_OPTION));
        // Each answer of no lets exit go on to the plugins, and the plugin's onExit vetoes it, so
        // the frame stays open.
        assertEquals(Collections.nCopies(2, Msg.getString("ui.saveChangesToProjectQuestion")), asked);
        edt(() -> {
            assertTrue(frame.isShowing());
            frame.settingsWindow.cols.setText(cols);
        });
    }

    @Test
    void progressDialogFinishesAOneImageAlbum() throws Exception {
        final JProgressDialog dialog = frame.progressDialog;
        // Clears any abort left behind by the other progress test.
        edt(() -> dialog.abort = false);
        dialog.imageProcessingStarted(new AlbumBeanEvent(this, "photos", "a.jpg", 1, 1, 0, 1));
        dialog.imageProcessingFinished(new AlbumBeanEvent(this, "photos", "a.jpg", 1, 1, 1, 1));
        // Once the single image is finished, the dialog offers a Close button.
        waitFor(() -> hasButton(dialog, Msg.getString("close")));
        edt(() -> dialog.setVisible(false));
    }

    @Test
    void closingThePausedProgressDialogLetsTheBuildGoOnToItsAbort() throws Exception {
        final JProgressDialog dialog = frame.progressDialog;
        // invokeLater, because making the dialog visible may block the event thread.
        SwingUtilities.invokeLater(() -> dialog.updateStateAndSetVisible(true));
        waitFor(() -> dialog.isShowing());
        // After pause, a builder thread calling imageProcessingStarted blocks until the dialog
        // lets it go on.
        edt(() -> button(dialog, Msg.getString("progress.pause")).doClick());
        final AlbumBeanEvent next = new AlbumBeanEvent(this, "photos", "a.jpg", 1, 1, 0, 1);
        Thread builder = new Thread(() -> dialog.imageProcessingStarted(next));
        builder.start();
        // WAITING shows that the builder is held by the pause.
        waitFor(() -> builder.getState() == Thread.State.WAITING);
        // Closing the paused dialog releases the builder, and the event it was holding is marked
        // as aborted.
        edt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        builder.join(5000);
        assertTrue(next.isAborted());
    }

    /**
     * Depth-first search that returns the first button whose text matches exactly, or null if
     * there is none.
     */
    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            AbstractButton found = child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                    ? (AbstractButton) child : child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The same depth-first search as button, returning only whether such a button exists.
     */
    static boolean hasButton(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                    || child instanceof Container && hasButton((Container) child, text)) {
                return true;
            }
        }
        return false;
    }
}
