package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.milenix.filterManager.MileNixImageFilterInterface;

import se.dradedex.util.IO;

/**
 * Finds classes whose file name ends in "Plugin.class" in the plugins directory and in ext jars.
 * It loads them through the context class loader, calls init() on MileNixPlugin implementations,
 * and registers image filters.
 */
class PluginManager {

    private static final String PLUGIN_POSTFIX = "Plugin.class";

    static void loadPlugins() {
        // Load plugin classes from "plugins" dir.
    	loadPlugins(Config.getConfig().pluginsDir, "");

        // Get external plugins
        File extDir = new File(Config.getConfig().progDir, "ext");
        // Same jar list, in the same alphabetical order, that Main puts on the classpath, so every
        // class found here can be loaded.
        File[] jars = buildFileList(extDir);

        for(File jar : jars) {
            System.out.println("Inspecting " + jar);
            loadPlugins(jar);
        }

        // Alphabetically sort filter names.
        FilterList.getInstance().sort();
    }

    private final static File[] buildFileList(File dir) {
        File[] f = dir.listFiles(new FileFilter() {

            public boolean accept(File f) {
                String s = f.getName().toLowerCase();
                if(!(s.endsWith(".jar") || s.endsWith(".zip")))
                    return false;
                return true;
            }
        });
        if(f == null) f = new File[0];
        Arrays.sort(f);
        return f;
    }

    private static void loadPlugins(File jarFile) {
        Enumeration files;
        try {
            ZipFile zf = new ZipFile(jarFile);
            try {
            for(files = zf.entries(); files.hasMoreElements();) {
                ZipEntry e = (ZipEntry)files.nextElement();
                if(e.getName().endsWith(PLUGIN_POSTFIX)) {
                    String s = e.getName();
                    // Drops ".class" (6 chars) and turns the entry path into a class name. For
                    // example, "a/b/FooPlugin.class" becomes "a.b.FooPlugin".
                    String className = s.substring(0, s.length() - 6).replace('/','.');
                    initPlugin(className);
                }

            }
            } finally {
                zf.close();
            }
        } catch (ZipException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * Each subdirectory adds a package segment. For example, directory a/b gives the prefix "a.b".
     */
    private static void loadPlugins(File dir, String javaPackage) {
        File[] files = dir.listFiles();
        if(files == null) return;
        for(File f : files) {
            if(f.isDirectory()) loadPlugins(f,
                    (javaPackage.length() == 0?f.getName(): javaPackage + "." + f.getName()));
            else if(f.getName().endsWith(PLUGIN_POSTFIX)) {
                String className = (javaPackage.length() == 0? IO.baseName(f): javaPackage + "." +
                        IO.baseName(f));
                initPlugin(className);
            }
        }
    }


    /**
     * Instantiates the plugin class, executes init method
     * @param className    name of the plugin class
     */
    private static void initPlugin(String className) {
        // The context loader is the URLClassLoader set up by Main, which covers the plugins
        // directory and the ext jars.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            System.out.println("Loading " + className);
            Class c = cl.loadClass(className);
                    
            if(isPlugin(c)) {
            	System.out.println("Class is a MileNix plugin. Instantiate it");

                // Requires an accessible no-argument constructor and a public no-argument init().
                // If either fails, the catch below also skips filter registration.
                Object o = c.newInstance();

                System.out.println("Call init()");

                Method m = c.getMethod("init");
                m.invoke(o);
            }

            // A class can be both a plugin and a filter. Filters are registered by class name
            // only.
            if(isImageFilter(c)) {
                FilterList.getInstance().addFilterClass(className);
            }
        } catch(ClassNotFoundException ex) {
            ex.printStackTrace(System.err);
        } catch(Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Checks if the class is a plugin, i.e. implements the interface
     * se.dradedex.milenix.MileNixPlugin
     * @param c    the class to test.
     * @return boolean    true if it is a plugin otherwise false.
     */
    private static boolean isPlugin(Class c) {
        // getInterfaces lists only interfaces named directly by each class. A class that reaches
        // MileNixPlugin only through a sub-interface is not matched.
        while(c != null) {
            Class[] interfaces = c.getInterfaces();
            for(Class in : interfaces)
                if(in.equals(MileNixPlugin.class)) return true;
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * Checks if the class is a filter plugin, i.e. it implements the interface
     * net.milenix.filterManager.MileNixImageFilterInterface
     * @param c    the class to test.
     * @return boolean    true if it is a filter plugin otherwise false.
     */
    private static boolean isImageFilter(Class c) {
        // Same superclass walk as isPlugin, so the same direct-interface limit applies.
        while(c != null) {
            Class[] interfaces = c.getInterfaces();
            for(Class in : interfaces)
                if(in.equals(MileNixImageFilterInterface.class)) return true;
            c = c.getSuperclass();
        }
        return false;
    }
}
