package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

public class SmartResourceBundle implements Serializable {

	/**
	 * Only the initial capacity of the name list; a locale with language, country and variant
	 * yields four names, and the Vector grows to hold them.
	 */
	private static final int MAX_BUNDLES_SEARCHED = 3;

	/** Key/value pairs read from this bundle's property file. */
	protected Map         resources = new HashMap();
	protected SmartResourceBundle        parent    = null;
    private Locale        locale    = null;

	/** Sole constructor.  (For invocation by subclass constructors, typically
	 * implicit.)
	 */
	protected SmartResourceBundle() {
	}

	/** Gets a String for the given key from this resource bundle or its parents.
	 *  Throws MissingResourceException if the key is not found.
	 */
	public final String getString(String key) {
		// Throws ClassCastException if the stored value is not a String.
		return (String)getObject(key);
	}

	public final String[] getStringArray(String key) {
		// Throws ClassCastException if the stored value is not a String array.
		return (String[])(String[])getObject(key);
	}

	/** Gets an object for the given key from this resource bundle or its parents.
	 * Throws MissingResourceException if the key is not found.
	 */
	public final Object getObject(String key) {
		Object obj = resources.get(key);
		// A key present in this bundle hides the same key in every parent.
		if (obj == null) {
			if (parent != null) {
					// Recurses toward the least specific bundle. A parent never returns null; it
					// throws, so a missing key is reported by the root bundle.
					obj = parent.getObject(key);
			}
			if (obj == null) {
				throw new MissingResourceException ("Can't find resource for bundle " +
				this.getClass().getName() +
				", key " + key,
				this.getClass().getName(),
				key);
			}
		}
		return obj;
	}

    public Locale getLocale() {
		return locale;
	}

	protected void setParent(SmartResourceBundle parent) {
		this.parent = parent;
	}

	//=====================================================================================
	// Property load
	//=====================================================================================

	/** Gets a resource bundle using the specified base name and the default locale. */
	public static final SmartResourceBundle getBundle(File dir,String baseName) {
		return getBundle(dir,baseName, Locale.getDefault());
	}

	/** Gets a resource bundle using the specified base name and locale. */
	public static final SmartResourceBundle getBundle(File dir, String baseName,  Locale locale) {
		// Names run from least to most specific, for example "msg", "msg_en", "msg_en_US" for base
		// name "msg" and locale en_US.
		Vector names = calculateBundleNames(baseName, locale);
		SmartResourceBundle bundle = null;
		SmartResourceBundle last = null;
		try {
			for (int i = 0; i < names.size(); i++) {
				File bundleFile = new File(dir,names.get(i) + ".properties");
				if (bundleFile.exists()){
					bundle = new SmartResourceBundle();
					bundle.resources = IO.readMapFile(bundleFile);
					// Only the base-name bundle (index 0) keeps a null locale.
					if (i > 0) {
						bundle.locale = locale;
					}
					// Each loaded file becomes the child of the previously loaded one. Missing
					// files are skipped, so the returned bundle is the most specific existing
					// file, and lookups fall back toward the base name.
					bundle.setParent(last);
					last = bundle;
				}

			}
			if (bundle == null) {
				throw new MissingResourceException(
					"Resource file: " + new File(dir,names.get(0) + ".properties").getAbsolutePath(),
					null, null);
			}
			return bundle;

		} catch (IOException ex) {
			// A read failure on any file aborts the whole lookup, even if other files loaded.
			throw new MissingResourceException(
				"Cannot read bundle file: " + ex,
				baseName, null);
		}
	}

  public static final SmartResourceBundle getBundle(Class caller,String baseName) {
    return getBundle(caller,baseName, Locale.getDefault());
  }


    public static final SmartResourceBundle getBundle(Class callerClass, String baseName, Locale locale) {
            Vector names = calculateBundleNames(baseName, locale);
            SmartResourceBundle bundle = null;
            SmartResourceBundle last = null;

            // Directory of the caller's package on disk (jar marker stripped), checked before the class loader
            File base;
            try {
                // replaceFirst drops a leading "file:" scheme, present only for a jar. replaceAll takes a regex,
                // so the '.' matches any character. For ".../app.jar!/se/x/" this yields
                // ".../app/se/x/", a directory beside the jar. decode turns escapes such as %20
                // back into spaces. UTF-8 is always supported, so the catch is not expected to
                // run.
                base = new File(URLDecoder.decode(callerClass.getResource("").getPath().replaceFirst("^file:","").replaceAll(".jar!",""),"UTF-8"));
            } catch (UnsupportedEncodingException ex) {
              throw new RuntimeException(ex);
            }

            ClassLoader callerClassLoader = callerClass.getClassLoader();
            String packageName = callerClass.getPackage().getName();
            String packagePath = packageName.replace('.','/');

            try {
                    for (int i = 0; i < names.size(); i++) {
                            File f = new File(base,names.get(i) + ".properties");
                            InputStream is ;
                            // A file on disk overrides the class loader resource of the same name.
                            // A name found in neither place is skipped.
                            if (f.exists()) {
                              is = new FileInputStream(f);
                            } else {
                              is = callerClassLoader.getResourceAsStream(packagePath+'/'+names.get(i) + ".properties");
                              if (is == null) {
                                continue;
                              }
                            }
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[65536];
                            while (true) {
                              int bytesRead = is.read(buffer);
                              if (bytesRead == -1){
                                break;
                              }
                              bos.write(buffer,0,bytesRead);
                            }
                            is.close();
                            bundle = new SmartResourceBundle();
                            // The whole stream is buffered first, so IO.readMap receives the
                            // complete file contents.
                            bundle.resources = IO.readMap(bos.toByteArray());
                            if (i > 0) {
                                    bundle.locale = locale;
                            }
                            bundle.setParent(last);
                            last = bundle;
                    }
                    if (bundle == null) {
                            throw new MissingResourceException(
                                    "Resource: " + callerClass.getName()+": " +  baseName + ".properties",
                                    null, null);
                    }
                    return bundle;

            } catch (IOException ex) {
                    throw new MissingResourceException(
                            "Cannot read bundle: " + ex,
                            baseName, null);
            }
    }

    private static Vector calculateBundleNames(String baseName, Locale locale) {
            // Prepare the list of bundle names to try
            Vector result = new Vector(MAX_BUNDLES_SEARCHED);
            String language = locale.getLanguage();
            int languageLength = language.length();
            String country = locale.getCountry();
            int countryLength = country.length();
            String variant = locale.getVariant();
            int variantLength = variant.length();

            // An empty locale yields only the base name
            if ((languageLength + countryLength + variantLength) == 0) {
                    result.addElement(baseName);
                    return result;
            }
            StringBuffer temp = new StringBuffer(baseName);

            // Note that we have to go from least-specific to most-specific in order
            // to have the proper fallbacks
            result.addElement(temp.toString());
            // With an empty language the name still gets "_", so country-only en locale "US" gives
            // "msg__US".
            temp.append('_');
            temp.append(language);

            // if just language is specified...
            if (languageLength > 0) {
                    result.addElement(temp.toString());
            }

            // If no country,
            if (countryLength + variantLength == 0) {
                    return result;
            }
            temp.append('_');
            temp.append(country);

            // Add the intermediate element, too
            if (countryLength > 0) {
                    result.addElement(temp.toString());
            }

            // If no variant, return
            if (variantLength == 0) {
                    return result;
            }

            temp.append('_');
            temp.append(variant);
            result.addElement(temp.toString());

            return result;
    }

	/** Returns an Set of all keys contained in this ResourceBundle and its parent bundles.
	 * @return an Set of all keys contained in this ResourceBundle and its parent bundles.
	 */
	public Set getKeys() {
		if (parent != null) {
			// With a parent, this returns a new set merging all ancestor keys, with duplicates
			// collapsed.
			Set allKeys = new HashSet(parent.getKeys());
			allKeys.addAll(resources.keySet());
			return allKeys;
		} else {
			// Without a parent, this returns the map's own key view, not a copy.
			return resources.keySet();
		}
	}



	//=====================================================================================
	// Test
	//=====================================================================================

	public static void main(String[] args) {

	}
}
