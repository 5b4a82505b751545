package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * This is the main applications entry point. The point of this small class is
 * to find out which jar files are available and turn these into a classpath.
 * This classpath, together with the plugins directory, is then used as parameter
 * when instantiating a new java.net.URLClassLoader, which loads the MileNix class
 * and invokes its main method.
 */
public final class Main {
    
    private final static MiniConfig config = MiniConfig.getMiniConfig();

    /**
     * Main method. This is were it all starts. 
     */
    public static void main(String[] args) throws ClassNotFoundException {
        // Get System libraries
        File libDir = new File(config.progDir, "lib");
        // Classpath order is lib jars (alphabetical), then ext jars, then the plugins directory.
        // The loader searches in that order, so a class in lib takes precedence over the same
        // class in ext.
        URL[] libUrls = buildURLList(libDir);
        // Add external libs if they exists.
        File extLibDir = new File(config.progDir, "ext");
        URL[] extLibUrls = buildURLList(extLibDir);

        LinkedList<URL> all = new LinkedList<URL>();
        all.addAll(Arrays.asList(libUrls));
        all.addAll(Arrays.asList(extLibUrls));
        try {
            all.add(config.pluginsDir.toURI().toURL());
            URL[] allURLs = (URL[]) all.toArray(new URL[] {});
            URLClassLoader classLoader = new URLClassLoader(allURLs);
            // MileNix is loaded through this loader so its dependencies resolve from these jars.
            // The context loader is set so later code that uses it, such as PluginManager, sees
            // the same classpath.
            Class clazz = classLoader.loadClass("se.dradedex.milenix.MileNix");
            Thread.currentThread().setContextClassLoader(classLoader);

            // Looks up the static main(String[]) and calls it with a null receiver.
            Method m = clazz.getMethod("main", new Class[] { args.getClass()});
            m.invoke(null, new Object[] { args});

        }
        catch(Throwable t) {
            // Any failure, including an exception thrown from MileNix.main, is only printed, and
            // the program returns.
            System.err.println("Error: " + t.getMessage());
            t.printStackTrace();
        }

    }

    /**
     * This method will return all jar/zip files found in the given directory,
     * ordered alphabetically.
     * @param dir    the directory where to look
     * @return  a File array
     */
    public static final File[] buildFileList(File dir) {
        File[] f = dir.listFiles(new FileFilter() {

            public boolean accept(File f) {
                String s = f.getName().toLowerCase();
                if(!(s.endsWith(".jar") || s.endsWith(".zip")))
                    return false;
                return true;
            }
        });
        // listFiles returns null for a missing or unreadable directory. An empty array lets a
        // missing lib or ext directory contribute nothing.
        if(f == null) f = new File[0];
        Arrays.sort(f);
        return f;
    }

    /**
     * Builds a URL array from jar/zip files found in the given directory.
     */
    private final static URL[] buildURLList(File dir) {
        File[] f = buildFileList(dir);
        URL[] u = new URL[f.length];
        try {
            for(int i = 0; i < f.length; i++)
                u[i] = f[i].toURI().toURL();
        }
        catch(MalformedURLException ex) {
            // A File URI always forms a valid URL, so this is treated as unexpected.
            throw new RuntimeException(ex);
        }
        return u;
    }
}
