/*
 * Maps icon keys to images through an icons.properties file in the selected pack, read from the
 * classpath under /icons/<pack>/ and cached until the pack changes. getIcon looks up the key's
 * relative path in that file and loads the image from the same pack folder.
 */
package se.dradedex.milenix;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.ImageIcon;

public class IconRepository {

    private static final String ICON_PROPERTIES_FILE = "icons.properties";

    private static String iconPackName = "standard";

    private static Properties properties;

    public static ImageIcon getIcon(String key) {
        String path = getProperties().getProperty(key);
        if (path == null) {
            // A key missing from the pack's file is an error, not a fallback to another pack.
            throw new RuntimeException("No icon set in properties file for key="
                    + key);
        }
        path = "/icons/" + iconPackName + "/" + path;
        try {
            return new ImageIcon(IconRepository.class.getResource(path));
        } catch (NullPointerException e) {
            throw new RuntimeException("Icon not found for path=" + path, e);
        }
    }

    public static Image getImage(String key) {
        return getIcon(key).getImage();
    }

    public static void setIconPack(String name) {
        try {
            // The name is set and the cache cleared before the reload, so if loading fails the new
            // name stays and the next lookup retries that pack.
            iconPackName = name;
            properties = null;
            getProperties();
        } catch (Exception e) {
            throw new RuntimeException("Failed to set iconpack=" + name, e);
        }
    }

    private static Properties getProperties() {
        if (properties == null) {
            try {
                Properties loaded = new Properties();
                String fileName = "/icons/" + iconPackName + "/"
                        + ICON_PROPERTIES_FILE;
                try (InputStream in = IconRepository.class
                        .getResourceAsStream(fileName)) {
                    loaded.load(in);
                }
                properties = loaded;
            } catch (IOException e) {
                throw new RuntimeException("Property file for icons not found",
                        e);
            }
        }
        return properties;
    }
}
