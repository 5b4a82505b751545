/*
 * Starts the program: it loads settings into the shared Config, then either runs album generation
 * from the console or opens the main window behind a splash screen. `main` applies settings in a
 * fixed order: first the per-user defaults file, then a default look and feel when none was
 * chosen, then command-line options, which win because they are applied last. Any parsed option
 * makes it a console run unless one of the options is `ui`. The constructor builds, sizes, centres
 * and shows the main frame while holding the lock on `initializedOkMonitor`.
 */
package se.dradedex.milenix;

import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.UIManager;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Timer;

/**
 * The main class for MileNix.
 */
public class MileNix {
    public static Component comp = null;
    public static Object initializedOkMonitor = new Object();
    boolean packFrame = true;

    /**Construct the application*/
    public MileNix(String[] args) throws Exception {
        // The splash stays up while the main frame is built, which can take a while, and is hidden
        // only once the frame is showing.
        final SplashScreen splash = new SplashScreen();
        splash.show();
        File projectFile=null;
        // The first argument, if there is one, is passed to the frame as the project file; with no
        // arguments the frame gets null.
        if (args.length > 0)
            projectFile = new File(args[0]);
        // The frame is created, laid out and shown while this lock is held, so any code that also
        // synchronizes on `initializedOkMonitor` has to wait until this block ends.
        synchronized (initializedOkMonitor) {
            MileNixFrame frame = new MileNixFrame(projectFile);
            //Validate frames that have preset sizes
            //Pack frames that have useful preferred size info, e.g. from their layout
            frame.setResizable(true);
            if (packFrame) {
                frame.pack();
            } else {
                frame.validate();
            }
            //Center the window
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frameSize = frame.getSize();
            // The size is clamped only to work out the position, so the window's top-left corner
            // never goes off screen. For example, on a 1280x800 screen a 1400x600 frame is treated
            // as 1280 wide, giving location (0, 100).
            if (frameSize.height > screenSize.height) {
                frameSize.height = screenSize.height;
            }
            if (frameSize.width > screenSize.width) {
                frameSize.width = screenSize.width;
            }
            frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
            frame.setVisible(true);
            // Hiding the splash after `setVisible(true)` means there is no gap between the splash
            // disappearing and the frame appearing.
            splash.setVisible(false);
        }
    }
    /**Main method*/
    public static void main(String[] args) {
        System.setProperty("com.apple.macos.useScreenMenuBar", "true");
        // The defaults file is looked up in the user's home directory and is optional; when it is
        // missing, the Config values are left unchanged.
        File defaultProjectFile = new File(System.getProperty("user.home"), ".milenix-defaults.jap");
        try {
            boolean macintosh = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
            Config config = Config.getConfig();
            boolean explicitLookAndFeel = false;
            if (defaultProjectFile.exists()) {
                Properties props = IO.readPropertyFile(defaultProjectFile);
                BeanBinder.setProperties(config, props);
                // If the defaults file names a look and feel, that choice is kept and the Alloy
                // default below is not applied.
                if (props.containsKey("newLookAndFeel"))
                    explicitLookAndFeel = true;
            }
            // On Mac OS X the look and feel is not forced, so the one already in Config is used
            // there.
            if (!macintosh && !explicitLookAndFeel)
                config.setNewLookAndFeel("com.incors.plaf.alloy.AlloyLookAndFeel");
            Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
            BeanBinder.setProperties(Config.getConfig(), commandLineProperties);
            // Loading the text bundle here makes a missing resource directory fail early, in the
            // `MissingResourceException` handler below, before any console or window output.
            SmartResourceBundle.getBundle("texts/texts");
            //Start stand alone album generation if any command line options were given that does not have the keyword "ui".
            if (commandLineProperties.size() > 0 && !commandLineProperties.containsKey("ui")) {
                Timer timer = new Timer();
                timer.start();
                new MileNixConsole(commandLineProperties);
                System.out.println("Elapsed time: " + timer);
                // The process exits right after the console run, so nothing else runs after a
                // batch job.
                System.exit(0);
            } else {
                AlloyLookAndFeel.setProperty("alloy.licenseCode", "LICENSE_CODE_PLACEHOLDER");
                // The look and feel is set before any Swing window is built, so the splash and the
                // frame both use it.
                UIManager.setLookAndFeel(config.getNewLookAndFeel());
                MileNix app = new MileNix(args);
            }
        } catch (MissingResourceException ex) {
            System.err.println("MileNix: Cannot locate resources. Either set -programDirectory to MileNix " +
                               "install directory or run MileNix from its install directory.");
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

}
