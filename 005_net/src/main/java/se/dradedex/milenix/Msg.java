package se.dradedex.milenix;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg
{
	static final String BUNDLE_NAME = "texts/texts";
	private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Msg()
	{
	}
	
	public static String get(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields the key wrapped in '!' instead of an exception.
			return '!' + key + '!';
		}
	}
	
	protected static Object lastCaller;
	protected static ResourceBundle temporaryBundle;

	// looks the key up in the bundle of the caller's package, falling back to the global bundle
	public static String get(Object caller, String key)
	{
		try
		{
			// Only the last caller instance is cached, so alternating callers reload the bundle
			// each time. Package net.milenix.filters maps to "net/milenix/filters/texts/texts".
			if (caller != lastCaller) {
				temporaryBundle = ResourceBundle.getBundle(caller.getClass().getPackage().getName().replaceAll("\\.", "/") + "/" + BUNDLE_NAME);
				lastCaller = caller;
			}
			return temporaryBundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			// Reached when either the package bundle or the key is missing.
			return get(key);
		}
	}
	
}
