package se.dradedex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Vector;

/**
 * Same as java's ResourceBundle but includes both default text entries and locale text
 * entries in one bundle class. Used locale is set on a per bundle basis.
 * @see java.util.ResourceBundle
 */
public class SmartResourceBundle implements Serializable {

  /**
   * Default resource directory under which text files are kept.
   * (No distinction between localized and default text files here)
   */
  private static File defaultDir = new File("");

  /**
   * The number of locales to search to find resources.
   * That is, the default locale and maximum three specified locales.
   */
  private static final int MAX_BUNDLES_SEARCHED = 3;

  /**
   * The map that holds all the resources for this bundle.
   */
  protected Map resources = new HashMap();

  /**
   * This bundle's parent that is looked into if something is not found in this bundle.
   */
  protected SmartResourceBundle parent = null;

  /**
   * The locale of this bundle.
   */
  private Locale locale = null;

  /**
   * Used by bundle factory method.
   * @see getBundle( File,String )
   */
  protected SmartResourceBundle() { ; }

  /**
   * Static and shared; affects only later getBundle(String) calls.
   */
  public static void setDefaultDir(File dir) {
    defaultDir = dir;
  }

  /**
   * Get a string resource.
   * @param key The key of the resource
   * @return The string resource represented by key
   */
  public final String getString(String key) {
    return (String)getObject(key);
  }

  /**
   * Get a string array resource.
   * @param key The key of the resource
   * @return The string array resource represented by key
   */
  public final String[] getStringArray(String key) {
    return (String[])getObject(key);
  }

  /**
   * Get a resource object.
   * @param key The key of the resource
   * @return The Object identified by key
   * @throws MissingResourceException
   */
  public final Object getObject(String key) {
    // A null value counts as missing. Lookup walks the parent chain and throws only if no bundle
    // holds the key.
    Object obj = resources.get(key);
    if (obj == null) {
      if (parent != null) {
        obj = parent.getObject(key);
      }
      if (obj == null) {
        throw new MissingResourceException(
          "Can't find resource for bundle "
          +getClass().getName()
          +", key "
          +key, getClass().getName(), key);
      }
    }
    return obj;
  }

  public Locale getLocale() {
    return locale;
  }

  /**
   * Sets this bundles parent.
   * Everything not found in this bundle is looked for in its parent.
   */
  protected void setParent(SmartResourceBundle parent) {
    this.parent = parent;
  }

  /**
   * Find a resource bundle based on the given base bundle name
   * and the system's current locale. Note that these uses
   * the same mechanism as java's ResourceBundle but without
   * using the class name of the resource bundle. Instead it
   * has to be specified upfront as baseName.

   * @param baseName The name (without locale extensions)
   * of the text file to look for
   * @param dir The directory under which all text files are
   * @return The most suitable resource bundle or a MissingResourceException
   * is thrown if no suitable resource can be found.

   * @throws java.util.MissingResourceException
   */
  public final static SmartResourceBundle getBundle(File dir,String baseName) {
    return getBundle(dir,baseName,Locale.getDefault());
  }

  public final static SmartResourceBundle getBundle(String baseName) {
    return getBundle(defaultDir,baseName,Locale.getDefault());
  }

  /**
   * Find a resource bundle based on the given base bundle name
   * and a specified locale. Note that these uses
   * the same mechanism as java's ResourceBundle but without
   * using the class name of the resource bundle. Instead it
   * has to be specified upfront as baseName.

   * @param dir The directory under which all text files are
   * @param baseName The name (without locale extensions)
   * of the text file to look for
   * @param locale The specified locale
   * @return The most suitable resource bundle or a MissingResourceException
   * is thrown if no suitable resource can be found.

   * @throws java.util.MissingResourceException
   */
  public final static SmartResourceBundle getBundle(File dir,String baseName,Locale locale) {
    // Candidate names run from least to most specific.
    Vector names = calculateBundleNames(baseName,locale);
    SmartResourceBundle bundle = null;
    SmartResourceBundle last = null; // Keep track of last bundle created
    try {
      // Load every existing bundle file, from the root towards the most specific locale,
      // each one chained to the previous as its parent
      for (int i = 0; i < names.size(); i++) {
        // Missing files are skipped. The chain may therefore have gaps, e.g. texts and texts_sv_SE
        // loaded without texts_sv.
        File file = new File(dir,names.get(i)+".properties");
        if (file.exists()) {
          bundle = new SmartResourceBundle();
          bundle.resources = IO.readMapFile(file);
          // The root file keeps a null locale. If that file is absent, the first bundle loaded
          // carries the locale instead.
          if (i > 0) {
            // Not the root bundle, will custom create this locale
            bundle.locale = locale;
          }
          bundle.setParent(last);
          // This is the product so far
          last = bundle;
        }
      }
    } catch (IOException ex) {
      throw new MissingResourceException(
        "Cannot read bundle file: "+ex
        ,baseName,null);
    }
    // No file existed for any candidate name.
    if (bundle == null) {
      throw new MissingResourceException(
        "Resource file: "
        +new File(dir,names.get(0)+".properties").getAbsolutePath()
        ,null
        ,null);
    }
    // The bottom bundle
    return bundle;
  }

  public static final SmartResourceBundle getBundle(Class caller,String baseName) {
    return getBundle(caller,baseName, Locale.getDefault());
  }

  public static final SmartResourceBundle getBundle(Class callerClass, String baseName, Locale locale) {
    Vector names = calculateBundleNames(baseName, locale);
    SmartResourceBundle bundle = null;
    SmartResourceBundle last = null;

    // Directory of the caller's package on disk (jar marker stripped), checked before the class loader
    File base = null;
    // Null inside a jar without directory entries: then only the class loader is asked.
    URL packageUrl = callerClass.getResource("");
    if (packageUrl != null) {
      try {
        // replaceFirst drops a leading "file:" scheme, present only for a jar. replaceAll takes a regex,
        // so the '.' matches any character. For ".../app.jar!/se/x/" this yields
        // ".../app/se/x/", a directory beside the jar. decode turns escapes such as %20
        // back into spaces. UTF-8 is always supported, so the catch is not expected to
        // run.
        base = new File(URLDecoder.decode(packageUrl.getPath().replaceFirst("^file:","").replaceAll(".jar!",""),"UTF-8"));
      } catch (UnsupportedEncodingException ex) {
        throw new RuntimeException(ex);
      }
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
        if (base != null && f.exists()) {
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

  /**
   * For base "texts" and locale sv_SE: texts, texts_sv, texts_sv_SE. A locale whose parts are all
   * empty yields only the base name.
   */
  private static Vector calculateBundleNames(String baseName,Locale locale) {
    Vector result = new Vector(MAX_BUNDLES_SEARCHED);
    String language = locale.getLanguage();
    int languageLength = language.length();
    String country = locale.getCountry();
    int countryLength = country.length();
    String variant = locale.getVariant();
    int variantLength = variant.length();

    // If all the locale strings are empty, we don't need the "lc" name.
    if (languageLength + countryLength + variantLength == 0) {
      result.addElement(baseName);
      return result;
    }

    // Build a candidate resource name from the params.
    StringBuffer temp = new StringBuffer(baseName);
    result.addElement(temp.toString()); // 0
    // The separator is appended even when the language is empty. A country-only locale SE
    // therefore gives texts__SE.
    temp.append('_');
    temp.append(language);
    if (languageLength > 0) {
      result.addElement(temp.toString()); // 1
    }

    if (countryLength + variantLength == 0) {
      return result;
    }
    temp.append('_');
    temp.append(country);
    if (countryLength > 0) {
      result.addElement(temp.toString()); // 2
    }

    // A variant with an empty country gives e.g. texts_sv__V.
    if (variantLength == 0) {
      return result;
    }
    temp.append('_');
    temp.append(variant);
    result.addElement(temp.toString()); // 3
    return result;
  }

  /**
   * Get the keys of this bundle's resources.
   * @return Set of strings
   */
  public Set getKeys() {
    // With a parent this returns a merged copy; otherwise it returns the live key set.
    if (parent != null) {
      Set allKeys = new HashSet(parent.getKeys());
      allKeys.addAll(resources.keySet());
      return allKeys;
    } else {
      return resources.keySet();
    }
  }

  public static void main(String[] args) {
    // Uses the default directory and locale, and throws MissingResourceException if either key is
    // absent.
    SmartResourceBundle b = SmartResourceBundle.getBundle("texts");
    System.out.println("image=" + b.getString("image"));
    System.out.println("button=" + b.getString("button"));
  }

}
