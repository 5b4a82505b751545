/*
 * Builds a copy of the installation directory with two compiled plugins, one as class files under
 * plugins/ and one packed into a jar under ext/. It then points milenix.installation.dir at the
 * copy and starts the window once for the whole class. The static frame is shared, so both tests
 * run against that one window and its loaded plugins. The tests check the filter list, the menu
 * items the plugins add during init, the exit vote, and opening a project file dropped on the
 * explorer.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.dradedex.explorer.Ui.await;
import static se.dradedex.explorer.Ui.explorer;
import static se.dradedex.explorer.Ui.get;
import static se.dradedex.explorer.Ui.run;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JMenuItem;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.explorer.Ui;

/**
 * Plugins found in the program directory's plugins/ and ext/ and in the program itself: loaded at
 * start, initialised with the plugin context once the window exists, and asked before exit.
 */
public class PluginTest {
    @TempDir
    static File tmp;
    static MileNixFrame frame;

    /** Compiles a plugin class into a folder. */
    static void compile(File dir, String pkg, String name, String init, boolean exit) throws Exception {
        File src = new File(tmp, "src/" + name + ".java");
        src.getParentFile().mkdirs();
        // An empty package name leaves out the package line, putting the class in the default
        // package.
        Files.write(src.toPath(), (("".equals(pkg) ? "" : "package " + pkg + ";\n")
                + "public class " + name + " implements se.dradedex.milenix.MileNixPlugin {\n"
                + "  public void init(se.dradedex.milenix.PluginContext c) { " + init + " }\n"
                + "  public boolean onExit() { return " + exit + "; }\n}\n").getBytes("UTF-8"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(),
                "-cp", System.getProperty("java.class.path"), src.getPath()));
    }

    @BeforeAll
    static void startWithPlugins() throws Exception {
        // A program directory like the shipped one, with a plugin in plugins/ and one in ext/
        File prog = new File(tmp, "prog");
        // The shipped directory named by the property is copied whole, so the program finds
        // everything it finds there plus the plugins.
        File dist = new File(System.getProperty("milenix.installation.dir"));
        // Files.walk gives each folder before its contents, so folders are made before files are
        // copied into them.
        for (File f : Files.walk(dist.toPath()).map(p -> p.toFile()).toArray(File[]::new)) {
            File to = new File(prog, dist.toPath().relativize(f.toPath()).toString());
            if (f.isDirectory()) {
                to.mkdirs();
            } else {
                Files.copy(f.toPath(), to.toPath());
            }
        }
        // Its onExit returns false.
        compile(new File(prog, "plugins"), "hello", "HelloPlugin", "c.addToolsMenuItem(new javax.swing.JMenuItem(\"Hello\"));", false);
        // ExtPlugin is compiled outside the program folder so it can be reached only through the
        // jar.
        File classes = new File(tmp, "extclasses");
        compile(classes, "", "ExtPlugin", "c.addContextMenuItem(new javax.swing.JMenuItem(\"Ext item\"));", true);
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(prog, "ext/extra.jar")));
        // A root entry, matching the default package the class was compiled in.
        jar.putNextEntry(new JarEntry("ExtPlugin.class"));
        jar.write(Files.readAllBytes(new File(classes, "ExtPlugin.class").toPath()));
        // Closing writes the jar's directory; without it the jar would be unreadable.
        jar.close();
        // Must be set before Ui.start so the plugin search uses the copy.
        System.setProperty("milenix.installation.dir", prog.getPath());
        frame = Ui.start();
    }

    @Test
    void pluginsAreLoadedInitialisedAndAskedBeforeExit() throws Exception {
        List<String> filters = FilterPluginList.getInstance().getFilterClasses();
        // The list is printed on failure to show which filters were found.
        assertEquals(12, filters.size(), filters.toString());
        assertEquals(Arrays.asList("net.milenix.filters.CroppingFilterPlugin", "net.milenix.filters.RedEyeFilterPlugin"), filters.subList(0, 2));
        run(() -> {
            boolean hello = false;
            // The menu at index 4 is expected to hold the items added through addToolsMenuItem.
            for (Component c : frame.getJMenuBar().getMenu(4).getMenuComponents()) {
                hello |= c instanceof JMenuItem && "Hello".equals(((JMenuItem)c).getText());
            }
            assertTrue(hello);
            Component[] items = explorer().getComponentPopupMenu().getComponents();
            // The explorer's popup is expected to show the ext plugin's item at index 5.
            assertEquals("Ext item", ((JMenuItem)items[5]).getText());
        });
        // The plugin in plugins/ keeps the program from exiting
        assertFalse(PluginManager.onExit());
    }

    @Test
    void droppedProjectFileOpensIt() throws Exception {
        // The image is written inside trip, which the project then names.
        File trip = new File(tmp, "trip");
        Ui.jpeg(new File(trip, "only.jpg"), Color.GRAY, Color.WHITE);
        Properties project = new Properties();
        project.setProperty("directory", trip.getPath());
        File jap = new File(tmp, "trip.jap");
        // A project file holding only the folder, in Properties form.
        project.store(new FileOutputStream(jap), null);
        // The file goes through the same path as a drag and drop onto the explorer.
        run(() -> explorer().explorer.handleFileAdd(Collections.singletonList(jap)));
        // Waits until the explorer's root is the project folder and its image is listed.
        await(() -> trip.equals(explorer().getRootFolder().getFile()) && Ui.jao("only.jpg") != null);
        assertTrue(get(() -> frame.getTitle().contains("trip.jap")));
    }
}
