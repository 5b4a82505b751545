package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.util.IO;

public class SkinProperties {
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

	private Map<String, String> theMap;
	
	public SkinProperties(File skinDir) {
		// Starts as an empty map, so lookups return null rather than failing when skin.properties
		// is missing. A read error is only logged and leaves every property unset.
		theMap = new HashMap<String, String>();
		File f = new File(skinDir, "skin.properties");
		if(f.exists()) {
			try {
				theMap = IO.readMapFile(f);
			} catch (IOException ex) {
				ex.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * Retrieve the value of a property.
	 * 
	 * @param key
	 * @return the value, or null if not found
	 */
	public String getProperty(String key) {
		return theMap.get(key);
	}
	
	/**
	 * Indicates whether mileNix should automatically inject its widgets into the skin.
	 * 
	 * @return Returns the value of “autoWidgetInjection” property, or true if not specified.
	 */
	public boolean isAutoWidgetInjection() {
		String s = theMap.get(AUTO_WIDGET_INJECTION);
		// Only the exact lowercase string "false" disables injection; "False", "no" or an empty
		// value keep it on.
		if("false".equals(s)) {
			return false;
		}
		return true;
	}
}
