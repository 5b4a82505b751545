/*
 * Drives AlbumBean from parsed command-line properties without a window, and prints progress to
 * the console as its listener. Help options print every settable property with its default and
 * stop. Otherwise an optional project file is merged under the command-line values, and the result
 * is bound onto the engine. Exactly one job then runs: a tool script, a full upload, a smart
 * upload, or, by default, album generation.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import se.dradedex.util.BeanBinder;

// Used to start MileNix in command line mode.
public class MileNixConsole implements AlbumBeanListener, UploadListener {
    /**
     * Registered as listener in the constructor, so the image callbacks below print its progress.
     */
    AlbumBean engine = new AlbumBean();
    /**
     * Receives properties only in the two upload modes, so other runs never touch it.
     */
    UploadBean uploadBean = new UploadBean();

    public MileNixConsole(Properties props) throws Exception {
        engine.addAlbumBeanListener(this);

        System.out.println(MessageFormat.format(Msg
                .getString("console.startupInfo"), "8.0a1"));

        // Lists the engine's properties, then the upload bean's, plus console-only options shown
        // with empty values. class, userVariables and skinVariables are skipped. Each entry prints
        // as "-name value", and the method returns without running anything.
        if (props.containsKey("help") || props.containsKey("?")) {
            // Help arguments
            Properties defs = BeanBinder.getProperties(engine, true);
            BeanBinder.getProperties(uploadBean, defs);
            defs.setProperty("projectFile", "");
            defs.setProperty("programDirectory", Config.getConfig().progDir.toString());
            defs.setProperty("skinsDirectory", Config.getConfig().skinsDir.toString());
            defs.setProperty("runTool", "");
            defs.setProperty("uploadAll", "");
            defs.setProperty("smartUpload", "");

            System.out.println("\n" + Msg.getString("console.helpInfo"));
            for (Iterator it = defs.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (!e.getKey().equals("class") && !e.getKey().equals("userVariables")
                        && !e.getKey().equals("skinVariables")) {
                    System.out.println("-" + e.getKey() + " " + e.getValue());
                }
            }
            System.out.println(Msg.getString("console.userVariableInfo"));
            System.out.println(Msg.getString("console.requiredArgumentsInfo"));
            return;
        }

        // Project entries are loaded first and command-line entries are laid over them. For
        // example, outputDirectory=a in the file and -outputDirectory b on the command line yield
        // b.
        if (props.containsKey("projectFile")) {
            // Load the project file
            Properties fileProps = new Properties();
            FileInputStream fis = new FileInputStream(props
                    .getProperty("projectFile"));
            try {
                fileProps.load(fis);
            } finally {
                fis.close();
            }
            // Mix between command line arguments and project file.
            fileProps.putAll(props);
            // let arguments on the command line override the attributes in the
            // project file
            props = fileProps;
        }

        // All values starting with minus are expected to be set using setters
        // on AlbumBean.
        BeanBinder.setProperties(engine, props);
        // These always has to be handled in a special way.
        engine.setSkinVariables(AlbumUtils.getSkinVariables(props));
        engine.setUserVariables(AlbumUtils.getUserVariables(props));

        // MileNix is set up. What shall we do?
        String toolName;
        // The checks run in a fixed order. For example, -runTool together with -uploadAll runs
        // only the tool, and smartUpload is used only when neither of the first two is present.
        if ((toolName = props.getProperty("runTool")) != null) {
            // Run a tool.
            engine.init();
            engine.processBeanShellFile(new File(toolName));
        } else if (props.containsKey("uploadAll")) {
            // Upload Album (full upload).
            BeanBinder.setProperties(uploadBean, props);
            uploadAlbum(true);
        } else if (props.containsKey("smartUpload")) {
            // Upload Album (smart upload).
            BeanBinder.setProperties(uploadBean, props);
            uploadAlbum(false);
        } else {
            // Run Album generation by default.
            engine.makeAlbum();
            System.out.println(Msg.getString("console.albumCreationInfo") + " "
                    + engine.getOutputDirectory());
        }
    }

    public static void main(String[] args) throws Exception {
        Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
        new MileNixConsole(commandLineProperties);
    }

    /**
     * true comes from uploadAll and false from smartUpload. The connection is opened before the
     * engine is handed over for upload.
     */
    private void uploadAlbum(boolean fullUpdate) throws Exception {
        uploadBean.addUploadListener(this);
        uploadBean.connect();
        uploadBean.uploadAlbum(engine, fullUpdate);
    }

    public void imageProcessingStarted(AlbumBeanEvent e) {
        // An imageNum of 0 marks a new directory and prints a header. Later images print on one
        // line with a counter such as "(3/10)", and imageProcessingFinished ends that line.
        if (e.imageNum == 0) {
            System.out.println("\n"
                    + MessageFormat.format(Msg.getString("console.processingInfo"),
                            e.directory, engine.getOutputDirectory()));
            System.out.println(e.msg);
        } else {
            System.out.print(Msg.getString("console.FileInfo") + " " + e.msg + " ("
                    + e.processedFiles + "/" + e.totalFiles + ") ");
        }
    }

    public void imageProcessingFinished(AlbumBeanEvent e) {
        System.out.println(Msg.getString("console.processingDoneInfo"));
    }

    public void errorOccured(Throwable t, File f) {
        System.err.println(MessageFormat.format(Msg
                .getString("console.errorProcessingInfo"), f, t.toString()));
    }

    /**
     * Prints one dot per callback whatever the byte count.
     */
    public void bytesTransferred(long count) {
        System.out.print(".");
    }
}
