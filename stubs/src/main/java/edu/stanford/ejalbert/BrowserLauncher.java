// Stand-in for edu.stanford.ejalbert.BrowserLauncher: the one on Maven Central (BrowserLauncher2)
// has no openLocal(File) and throws other exceptions. Hands on to java.awt.Desktop, or else to
// the platform's opener command.
package edu.stanford.ejalbert;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens web pages in the user's browser and local files or folders in the program the desktop
 * uses for them.
 */
public class BrowserLauncher {

    /**
     * Opens the URL in the browser; a mailto: URL opens the mail program.
     *
     * @throws IOException when the URL is malformed or nothing could open it
     */
    public static void openURL(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException(e.getMessage());
        }
        boolean mail = url.startsWith("mailto:");
        if (!supports(mail ? Desktop.Action.MAIL : Desktop.Action.BROWSE)) {
            launch(url);
        } else if (mail) {
            Desktop.getDesktop().mail(uri);
        } else {
            Desktop.getDesktop().browse(uri);
        }
    }

    /**
     * Opens the file or folder, a folder in the file manager.
     *
     * @throws IOException when it does not exist or nothing could open it
     */
    public static void openLocal(File f) throws IOException {
        if (!f.exists()) {
            throw new FileNotFoundException(f.getPath());
        }
        if (supports(Desktop.Action.OPEN)) {
            try {
                Desktop.getDesktop().open(f);
                return;
            } catch (IOException e) {
                // The desktop has no program for it; the opener command may have one.
            }
        }
        launch(f.getAbsolutePath());
    }

    private static boolean supports(Desktop.Action action) {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }

    private static void launch(String target) throws IOException {
        String os = System.getProperty("os.name", "");
        if (os.startsWith("Windows")) {
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", target).start();
        } else if (os.startsWith("Mac")) {
            new ProcessBuilder("open", target).start();
        } else {
            new ProcessBuilder("xdg-open", target).start();
        }
    }
}
