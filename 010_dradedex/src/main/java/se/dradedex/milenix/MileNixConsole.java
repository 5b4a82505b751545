/*
 * Runs album work without a window, taking its options from a Properties map and printing progress
 * as it listens to both the AlbumBean and the upload bean. With `help` or `?`, it only prints the
 * options it accepts and does nothing else. Otherwise it merges the options over an optional
 * project file, binds them onto the engine and runs exactly one action. That action is `runTool`
 * if given, else `uploadAll`, else `smartUpload`, else a normal album build. The listener
 * callbacks print progress while the engine works.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import se.dradedex.util.BeanBinder;

public class MileNixConsole implements AlbumBeanListener, UploadListener {

    AlbumBean engine = new AlbumBean();

    public MileNixConsole(Properties props) throws Exception {
        // The listener is registered before any work starts, so every event from `makeAlbum` or
        // the upload reaches the callbacks below.
        engine.addAlbumBeanListener(this);
        // Announce console
        System.out.println(MessageFormat.format(Msg.getString("console.startupInfo"),"6.5.3"));
        // Check if help options were given and output available command line options if so
        if (props.containsKey("help") || props.containsKey("?")) {
            // The help list starts from the engine's own bean properties, so each settable engine
            // property shows up as an option next to its current value.
            Properties defs = BeanBinder.getProperties(engine, true);
            // These options are read by the console or by `main`, not by the engine, so they are
            // added by hand, with empty values, so that the help lists them too.
            defs.setProperty("projectFile", "");
            defs.setProperty("programDirectory", Config.getConfig().progDir.toString());
            defs.setProperty("skinsDirectory", Config.getConfig().skinsDir.toString());
            defs.setProperty("runTool", "");
            defs.setProperty("uploadAll", "");
            defs.setProperty("smartUpload", "");
            System.out.println("\n" + Msg.getString("console.helpInfo"));
            for (Iterator it = defs.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry)it.next();
                // These entries are left out because they are not plain options: `class` comes
                // from the bean itself, and the two variable maps are built from other keys
                // through AlbumUtils.
                if (!e.getKey().equals("class") && !e.getKey().equals("userVariables") && !e.getKey().equals("skinVariables"))
                    System.out.println("-" + e.getKey() + " " + e.getValue());
            }
            System.out.println(Msg.getString("console.userVariableInfo"));
            System.out.println(Msg.getString("console.requiredArgumentsInfo"));
        } else {
            // If a project file was given, read values from that first
            // project settings are overridden by command line settings
            if (props.containsKey("projectFile")) {
                Properties fileProps = new Properties();
                FileInputStream fis = new FileInputStream(props.getProperty("projectFile"));
                try {
                    fileProps.load(fis);
                } finally {
                    fis.close();
                }
                // Command-line values overwrite project-file values with the same key. For
                // example, `outputDirectory=a` in the file and `-outputDirectory b` on the command
                // line give `b`.
                fileProps.putAll(props);
                props = fileProps;
            }
            BeanBinder.setProperties(engine, props);
            // Skin and user variables are taken from the merged properties, so they come from the
            // file and from the command line alike.
            engine.setSkinVariables(AlbumUtils.getSkinVariables(props));
            engine.setUserVariables(AlbumUtils.getUserVariables(props));
            String toolName = props.getProperty("runTool");
            if (toolName != null) {
                // `init` is called before running the script, so the script sees an engine already
                // set up from the bound properties.
                engine.init();
                engine.processBeanShellFile(new File(toolName));
            } else if (props.containsKey("uploadAll"))
                uploadAlbum(true);
            else if (props.containsKey("smartUpload"))
                uploadAlbum(false);
            else {
                engine.makeAlbum();
                System.out.println(Msg.getString("console.albumCreationInfo") + " " + engine.getOutputDirectory());
            }
        }
    }

    /**
     * Prints one dot per callback, whatever `count` is, as a simple sign of progress.
     */
    public void bytesTransferred(long count) {
        System.out.print(".");
    }

    public void errorOccured(Throwable t, File f) {
        System.err.println(MessageFormat.format(Msg.getString("console.errorProcessingInfo"), f, t.toString()));
    }

    public void imageProcessingFinished(AlbumBeanEvent e) {
        System.out.println(Msg.getString("console.processingDoneInfo"));
    }

    public void imageProcessingStarted(AlbumBeanEvent e) {
        // `imageNum` 0 starts a new directory: a header with the source and output paths is
        // printed. Every later image gets a line such as `file.jpg (3/10)`, printed without a
        // newline, so the next message carries on that line.
        if (e.imageNum == 0) {
            System.out.println("\n" + MessageFormat.format(Msg.getString("console.processingInfo"),e.dir.getAbsolutePath(),engine.getOutputDirectory()));
            System.out.println(e.msg);
        } else {
            System.out.print(Msg.getString("console.FileInfo") + " " + e.msg + " (" + e.processedFiles + "/" + e.totalFiles + ") ");
        }
    }

    /**
     * A separate entry point that skips the defaults file, look-and-feel setup and resource check
     * done by MileNix.main, and passes the parsed options straight to the console.
     */
    public static void main(String[] args) throws Exception {
        Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
        new MileNixConsole(commandLineProperties);
    }

    /**
     * `true` uploads everything, for `uploadAll`; `false` is the smart upload. Upload progress
     * reaches `bytesTransferred` through this console.
     */
    private void uploadAlbum(boolean fullUpdate) throws Exception {
        UploadBean uploadBean = new UploadBean();
        uploadBean.addUploadListener(this);
        uploadBean.uploadAlbum(engine, fullUpdate);
    }

}
