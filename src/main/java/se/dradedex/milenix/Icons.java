/*
 * Loads icons as classpath resources under /icons/<pack>/, mapping keys to file names through that
 * pack's icons.properties. The properties are loaded on first use and cached in a static field;
 * setIconPack clears the cache and reloads it at once. A missing key or image raises a
 * RuntimeException naming the key or path.
 */
package se.dradedex.milenix;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Class that access icons from an iconpack
 * 
 */
public class Icons {
    private static final String ICON_PROPERTIES_FILE = "icons.properties";
    private static String iconPackName = "standard";
    private static Properties properties;

    public static ImageIcon getIcon(String key) {
        String path = getProperties().getProperty(key);
        if (path == null) {
            throw new RuntimeException("No icon set in properties file for key=" + key);
        }
        path = "/icons/" + iconPackName + "/" + path;
        try {
            // A missing resource yields a null URL, which ImageIcon rejects with a
            // NullPointerException; the catch turns it into a message carrying the full path.
            return new ImageIcon(Icons.class.getResource(path));
        }
        catch (NullPointerException e) {
            throw new RuntimeException("Icon not found for path=" + path, e);
        }
    }

    public static Image getImage(String key) {
        return getIcon(key).getImage();
    }

    public static void setIconPack(String name) {
        try {
            iconPackName = name;
            properties = null;
            // Load the properties of the new pack right away so errors surface here
            getProperties();
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to set iconpack=" + name, e);
        }
    }

    private static Properties getProperties() {
        if (properties == null) {
            try {
                Properties loaded = new Properties();
                String fileName = "/icons/" + iconPackName + "/" + ICON_PROPERTIES_FILE;
                try (InputStream in = Icons.class.getResourceAsStream(fileName)) {
                    loaded.load(in);
                }
                // Assigned only after a successful load, so a failed load leaves the cache empty
                // and the next call tries again.
                properties = loaded;
            }
            catch (IOException e) {
                throw new RuntimeException("Property file for icons not found", e);
            }
        }
        return properties;
    }

}
