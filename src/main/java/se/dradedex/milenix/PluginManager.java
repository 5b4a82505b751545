package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.util.IO;

class PluginManager {
    private static final String PLUGIN_POSTFIX = "Plugin.class";

    private static List<MileNixPlugin> plugins = new ArrayList<MileNixPlugin>();


    /**
     * The plugins directory tree loads first, then the program's own jar or class folder,
     * then the jars in ext in name order. The filter list
     * is sorted once, after everything is loaded.
     */
    static void loadPlugins() {
        // Load the plugins from the plugins directory
        loadPlugins(Config.getConfig().pluginsDir, "");
        
        // Load the plugins built into the program, from its jar or class folder
        try {
            File codeSource = new File(PluginManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (codeSource.isDirectory()) {
                loadPlugins(codeSource, "");
            } else {
                loadPlugins(codeSource);
            }
        } catch (URISyntaxException ex) {
            ex.printStackTrace(System.err);
        }

        // Load external plugins
        File extDir = new File(Config.getConfig().progDir, "ext");
        File[] jars = buildFileList(extDir);
        for (File jar : jars) {
            loadPlugins(jar);
        }

        FilterPluginList.getInstance().sort();
    }


    /**
     * Returns an empty array when the directory cannot be listed. Sorting makes the jar load order
     * independent of the listing order.
     */
    private static final File[] buildFileList(File dir) {
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                String name = file.getName().toLowerCase();
                return name.endsWith(".jar") || name.endsWith(".zip");
            }
        });
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        return files;
    }
    
    
    /**
     * Class names come from entry paths, e.g. "com/x/FooPlugin.class" minus ".class" (6 chars)
     * becomes "com.x.FooPlugin". Loading goes through the context class loader, not this jar file,
     * so that loader must already reach the class. Unreadable or invalid archives are skipped
     * without a message.
     */
    private static void loadPlugins(File jarFile) {
        try {
            ZipFile zipFile = new ZipFile(jarFile);
            try {
                Enumeration entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (entry.getName().endsWith(PLUGIN_POSTFIX)) {
                        String name = entry.getName();
                        String className = name.substring(0, name.length() - 6).replace('/', '.');
                        createPlugin(className);
                    }
                }
            } finally {
                zipFile.close();
            }

        } catch (ZipException ex) {

        } catch (IOException ex) {
        }
    }


    /**
     * The package name is built from the directory names below the root, e.g. a/b/FooPlugin.class
     * gives "a.b.FooPlugin".
     */
    private static void loadPlugins(File dir, String javaPackage) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                loadPlugins(file, (javaPackage.length() == 0) ? file.getName() : javaPackage + "." + file.getName());
            } else if (file.getName().endsWith(PLUGIN_POSTFIX)) {
                String className = (javaPackage.length() == 0) ? IO.baseName(file) : javaPackage + "." + IO.baseName(file);
                createPlugin(className);
            }
        }
    }


    /**
     * One class may be both a plugin and an image filter. The plugin is created through its no-arg
     * constructor, while the filter is registered only by class name. Failures are printed so that
     * the remaining classes still load.
     */
    private static void createPlugin(String className) {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            Class clazz = classLoader.loadClass(className);
            if (isPlugin(clazz)) {
                Object plugin = clazz.newInstance();
                plugins.add((MileNixPlugin) plugin);
            }
            if (isImageFilter(clazz)) {
                FilterPluginList.getInstance().addFilterClass(className);
            }
        } catch (ClassNotFoundException ex) {                  
            ex.printStackTrace(System.err);
            
        } catch (Throwable t) {
            /*
             * Catching Throwable here rather than some more specific exception
             * that a ClassLoader can throw
             */
            t.printStackTrace(System.err);
            
        }
    }
    
    
    /**
     * Only interfaces listed directly on the class or on one of its superclasses count, because
     * getInterfaces does not return superinterfaces. An interface that itself extends MileNixPlugin
     * is not matched.
     */
    private static boolean isPlugin(Class clazz) {
        while (clazz != null) {
            for (Class iface : clazz.getInterfaces()) {
                if (iface.equals(MileNixPlugin.class)) {
                    return true;
                }
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }
    
    
    private static boolean isImageFilter(Class clazz) {
        while (clazz != null) {
            for (Class iface : clazz.getInterfaces()) {
                if (iface.equals(MileNixImageFilter.class)) {
                    return true;
                }
            }
            clazz = clazz.getSuperclass();
        }
        return false;
    }
    

    /**
     * Plugins are initialised in load order, and one that throws does not stop the others.
     */
    public static void initPlugins() {
        for (MileNixPlugin plugin : plugins) {
            try {
                plugin.init(MileNixContext.getInstance().getPluginContext());
            } catch (Throwable t) {
                /*
                 * Catching Throwable here means that we will not let one plugin take
                 * down the entire application.
                 */
                t.printStackTrace(System.err);
            }
        }
    }
    
    
    /**
     * Every plugin is asked even after one refuses, and one that throws does not block exit.
     */
    public static boolean onExit() {
        boolean okToExit = true;
        for (MileNixPlugin plugin : plugins) {
            try {
                boolean ok = plugin.onExit();
                if (! ok) {
                    okToExit = false;
                }
            } catch (Throwable t) {
                /*
                 * Catching Throwable here means that we will not let one plugin take
                 * down the entire application.
                 */
                t.printStackTrace(System.err);
            }
        }
        return okToExit;
    }

}
