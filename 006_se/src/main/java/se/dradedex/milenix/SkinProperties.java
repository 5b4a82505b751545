/*
 * Reads a skin's key/value settings from a skin.properties file in the given directory and answers
 * whether custom widgets should be injected automatically.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.IO;

public class SkinProperties {
    // Property keys:
    public static final String AUTHOR = "author";
    public static final String USERNAME = "username";
    public static final String COMPANY = "company";
    public static final String VERSION = "version";
    public static final String CREATION_DATE = "creationDate";
    public static final String LAST_MODIFIED_DATE = "lastModifiedDate";
    public static final String DESCRIPTION = "description";
    public static final String HOME_PAGE = "homePage";
    public static final String REQUIRED_MILENIX_VERSION = "requiredMilenixVersion";
    public static final String AUTO_WIDGET_INJECTION = "autoWidgetInjection";

    /**
     * Starts empty, so a missing or unreadable file still leaves a usable map whose lookups return
     * null.
     */
    private Map<String, String> theMap = new HashMap<String, String>();

    public SkinProperties(File skinDir) {
        File f = new File(skinDir, "skin.properties");
        if (f.exists()) {
            try {
                // Replaces the initial empty map with the one read from the file.
                theMap = IO.readMapFile(f);
            } catch (IOException ex) {
                // Read failures are only logged; construction still succeeds with the empty map.
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Should custom widgets be injected?
     * @return boolean
     */
    public boolean isAutoWidgetInjection() {
        String s = theMap.get(AUTO_WIDGET_INJECTION);
        // Only the exact lowercase "false" disables injection, so an absent key, "FALSE" or "no"
        // all give true.
        if ("false".equals(s)) return false;
        return true;
    }
}
