package se.dradedex.milenix;

import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.jdic.init.JdicManager;

import se.dradedex.explorer.MileNixExplorer;
import se.dradedex.milenix.event.MileNixAdapter;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Stopwatch;
import se.dradedex.util.Timer;

/**
 * Entry point. main chooses among console mode, skin installation and the main window.
 */
public class MileNix {
    static public MileNixFrame mainFrame = null;

    // Held while the main window is being set up
    static public final Object initializedOkMonitor = new Object();
    /**
     * Set only inside initializedOkMonitor at the end of construction. Code that waits on the
     * monitor sees true once the frame is visible.
     */
    static boolean initialized = false;

    @SuppressWarnings("unused")
    private MileNixAdapter dummyAdapter;
    @SuppressWarnings("unused")
    private Timer dummyTimer;

    public MileNix(String[] args) throws Exception {
        SplashScreen splash = new SplashScreen();
        splash.setVisible(true);

        synchronized (initializedOkMonitor) {
            try {
                // Native JDIC support is optional. Any failure, even an Error, is ignored and
                // startup continues.
                JdicManager jm = JdicManager.getManager();
                jm.initShareNative();
            } catch (Throwable e) {
            }

            File projectFile = null;
            // A first argument is taken as the project file to open; after options such as -ui
            // the projectFile option names it.
            String projectName = BeanBinder.parseArgsOptions(args).getProperty("projectFile");
            if (args.length > 0 && !args[0].startsWith("-")) {
                projectName = args[0];
            }
            if (projectName != null) {
                projectFile = new File(projectName);
            }

            // Load plugins before loading anything else
            PluginManager.loadPlugins();

            mainFrame = new MileNixFrame(projectFile);
            PluginManager.initPlugins();
            mainFrame.setResizable(true);
            mainFrame.packThis();
            mainFrame.validate();
            mainFrame.setVisible(true);

            splash.setVisible(false);

            initialized = true;
        }
    }

    /**
     * Opens a file handed over by the system, once the main window is up: a skin is installed, a
     * project loaded, a folder made the project, and any other file added to the album.
     */
    public static void waitOnArg(String fileName) {
        final File file = new File(fileName);
        synchronized (initializedOkMonitor) {
            while (!initialized) {
                try {
                    initializedOkMonitor.wait(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (file.getName().endsWith(".jaskin")) {
                    new SkinManager().installSkin(file);
                } else if (file.getName().endsWith(MileNixFrame.PROJECT_EXTENSION)) {
                    mainFrame.loadProject(file);
                } else if (file.isDirectory()) {
                    mainFrame.initProject(file);
                } else {
                    mainFrame.albumExplorer.explorer.handleFileAdd(Collections.singletonList(file));
                }
            }
        });
    }

    /**
     * The presence of the mrj.version system property marks a Mac runtime.
     */
    public static boolean isMac() {
        if (System.getProperty("mrj.version") != null) { // Mac detection
            return true;
        }
        return false;
    }

    /**
     * Answers whether the Alloy Look And Feel is currently in use by the
     * application.
     * 
     * @return <code>true</code> if the alloy look and feel is in use. The
     *         method answers <code>false</code> for any other look and feel,
     *         for example Windows, Mac or Metal.
     */
    public static boolean isUsingAlloyLAF() {
        // Matches any look-and-feel class whose name contains "Alloy".
        if (UIManager.getLookAndFeel().getClass().getName().indexOf("Alloy") >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Answers whether the System Look And Feel is currently in use by the
     * application.
     * 
     * @return <code>true</code> if the system look and feel is in use (the
     *         one reported by <code>UIManager.getSystemLookAndFeelClassName()</code>).
     *         The method answers <code>false</code> for any other look and
     *         feel, for example java.
     */
    public static boolean isUsingSystemLAF() {
        return UIManager.getLookAndFeel().getClass().getName().equals(
                UIManager.getSystemLookAndFeelClassName());
    }

    public static void main(String[] args) {
        // Load defaults for this instance of MileNix.
        File defaultProjectFile = new File(System.getProperty("user.home"),
                ".milenix-defaults.jap");

        try {
            boolean explicitLookAndFeel = false;
            Config config = Config.getConfig();
            // The defaults file's values are bound onto Config. A lookAndFeel key there stops
            // Alloy from being forced below.
            if (defaultProjectFile.exists()) {
                Properties props = IO.readPropertyFile(defaultProjectFile);
                BeanBinder.setProperties(config, props);
                if (props.containsKey("lookAndFeel")) {
                    explicitLookAndFeel = true;
                }
            }

            // Loaded by name, so the Mac handler class is needed only when running on a Mac.
            if (isMac()) {
                try {
                    // Load the Mac-specific handler by class name.
                    Beans
                            .instantiate(MileNix.class.getClassLoader(),
                                    "se.dradedex.milenix.SpecialMacHandler");
                } catch (ClassNotFoundException e) {
                    System.err
                            .println("Error: Failed to load extended Mac support...");
                    e.printStackTrace(System.err);
                }
            }

            // Select alloy look and feel if not running under mac and if no
            // look and feel is explicitly set.
            if (!isMac() && !explicitLookAndFeel) {
                config
                        .setLookAndFeel("com.incors.plaf.alloy.AlloyLookAndFeel");
            }

            // If current look and feel is alloy, set the expansion/contraction
            // icons for the tree widget to a prettier version.
            if (config.getLookAndFeel().equals("com.incors.plaf.alloy.AlloyLookAndFeel")) {
                ImageIcon expandedIcon = new ImageIcon(MileNixExplorer.class
                        .getResource("images/tree_expanded.png"));
                ImageIcon collapsedIcon = new ImageIcon(MileNixExplorer.class
                        .getResource("images/tree_collapsed.png"));
                UIManager.getDefaults().put("Tree.expandedIcon", expandedIcon);
                UIManager.getDefaults().put("Tree.collapsedIcon", collapsedIcon);
            }

            // Applied after the defaults file, so command-line options win.
            Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
            BeanBinder.setProperties(Config.getConfig(), commandLineProperties);

            // Force load of resource bundle as soon as possible
            SmartResourceBundle.getBundle("texts/texts");

            // Any option other than ui means console mode, and the JVM then exits. For example,
            // "-projectFile a.jap" runs in the console, while no options or "-ui" opens the
            // window.
            if (commandLineProperties.size() > 0
                    && !commandLineProperties.containsKey("ui")) {
                // Console mode.
                Stopwatch timer = new Stopwatch();
                timer.start();
                new MileNixConsole(commandLineProperties);
                System.out.println("Elapsed time: " + timer);
                System.exit(0);
            } else {
                AlloyLookAndFeel.setProperty("alloy.licenseCode",
                        "ALLOY_LICENSE_CODE_PLACEHOLDER");
                // Set before any application window is created.
                UIManager.setLookAndFeel(config.getLookAndFeel());

                // UI mode.
                if (args.length > 0 && args[0].endsWith(".jaskin")) {
                    // Install Skin.
                    SkinManager sm = new SkinManager();
                    // A .jaskin first argument installs that skin into the chained skins directory
                    // and opens no main window.
                    sm.installSkin(new File(args[0]), config.chainedSkinsDir
                            .getDirectory());
                } else {
                    // Create a regular MileNix.
                    new MileNix(args);
                }
            }
        } catch (MissingResourceException ex) {
            // Raised when the texts bundle cannot be found.
            System.err
                    .println("MileNix: Cannot locate resources. Either set -programDirectory to MileNix install directory or run MileNix from its install directory.");
        } catch (ParameterException e) {
            // A console run with a missing or wrong option shows the engine's message alone.
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }
}
