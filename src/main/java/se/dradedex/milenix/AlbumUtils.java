package se.dradedex.milenix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Reads the user and skin variables out of project file properties.
 */
public class AlbumUtils {

    /**
     * Returns the "user.*" properties with the prefix removed.
     */
    public static Map getUserVariables(Properties props) {
        return getPrefixed(props, "user.");
    }

    /**
     * Returns the "skin.*" properties with the prefix removed.
     */
    public static Map getSkinVariables(Properties props) {
        return getPrefixed(props, "skin.");
    }

    private static Map getPrefixed(Properties props, String prefix) {
        Map vars = new HashMap();
        Iterator it = props.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (key.startsWith(prefix))
                vars.put(key.substring(prefix.length()), props.getProperty(key));
        }
        return vars;
    }
}
