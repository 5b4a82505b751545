/*
 * Finds plugin classes by name and turns them into live plugins. loadPlugins first scans the
 * plugins directory tree, then each jar or zip in the ext folder of the program directory, for
 * names ending in Plugin.class. Each derived class name goes to createPlugin, which loads it
 * through this class's own loader. MileNixPlugin implementations are instantiated into a static
 * list that initPlugins and onExit walk later, and image filter classes are registered by name
 * with FilterPluginList, which is sorted after both sources are scanned.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import net.milenix.filterManager.MileNixImageFilter;

import se.dradedex.util.IO;

/**
 * Loads and initializes plugins
 */
class PluginManager {
    private static final String PLUGIN_POSTFIX = "Plugin.class";

    private static List<MileNixPlugin> plugins = new ArrayList<MileNixPlugin>();

    static void loadPlugins() {
        loadPlugins(Config.getConfig().pluginsDir, "");

        File extDir = new File(Config.getConfig().progDir, "ext");
        File[] jars = buildFileList(extDir);
        for (File jar : jars)
            loadPlugins(jar);

        FilterPluginList.getInstance().sort();
    }

    private static final File[] buildFileList(File dir) {
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                String s = f.getName().toLowerCase();
                return s.endsWith(".jar") || s.endsWith(".zip");
            }
        });
        // listFiles returns null when the folder is missing or unreadable; an empty array lets the
        // caller's loop simply do nothing.
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        return files;
    }

    private static void loadPlugins(File jarFile) {
        try (ZipFile zf = new ZipFile(jarFile)) {
            Enumeration files = zf.entries();
            while (files.hasMoreElements()) {
                ZipEntry e = (ZipEntry)files.nextElement();
                // For example, the entry a/b/FooPlugin.class yields the class name a.b.FooPlugin;
                // entries that don't end in Plugin.class are ignored.
                if (e.getName().endsWith(PLUGIN_POSTFIX)) {
                    String s = e.getName();
                    // Strip ".class" and turn the entry path into a class name
                    String className = s.substring(0, s.length()-6).replace('/', '.');
                    createPlugin(className);
                }
            }
        } catch(ZipException ex) {
        } catch(IOException ex) {
        }
    }

    private static void loadPlugins(File dir, String javaPackage) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                // Each subdirectory extends the package name, so folders a then b give package
                // a.b, and files at the top level get no package prefix.
                loadPlugins(f, javaPackage.length()==0 ? f.getName() : javaPackage+"."+f.getName());
            } else {
                if (f.getName().endsWith(PLUGIN_POSTFIX)) {
                    String className = javaPackage.length()==0 ? IO.baseName(f) : javaPackage+"."+IO.baseName(f);
                    createPlugin(className);
                }
            }
        }
    }

    private static void createPlugin(String className) {
        // The scan only yields names, so the class must be reachable through this loader; if it is
        // not, ClassNotFoundException is printed and the class is skipped.
        ClassLoader cl = PluginManager.class.getClassLoader();
        try {
            Class c = cl.loadClass(className);
            if (isPlugin(c)) {
                // newInstance needs an accessible no-argument constructor, and any failure skips
                // the class entirely, including its image filter registration below.
                Object o = c.newInstance();
                plugins.add((MileNixPlugin)o);
            }
            // Checked separately from isPlugin, so one class can be both a plugin and a filter.
            if (isImageFilter(c))
                FilterPluginList.getInstance().addFilterClass(className);
        } catch(ClassNotFoundException ex) {
            ex.printStackTrace(System.err);
        } catch(Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    /**
     * Only interfaces declared directly on the class or one of its superclasses count. An
     * interface that merely extends MileNixPlugin is not detected.
     */
    private static boolean isPlugin(Class c) {
        for (; c!=null; c = c.getSuperclass()) {
            for (Class in : c.getInterfaces()) {
                if (in.equals(MileNixPlugin.class))
                    return true;
            }
        }
        return false;
    }

    private static boolean isImageFilter(Class c) {
        for (; c!=null; c = c.getSuperclass()) {
            for (Class in : c.getInterfaces()) {
                if (in.equals(MileNixImageFilter.class))
                    return true;
            }
        }
        return false;
    }

    public static void initPlugins() {
        for (MileNixPlugin plugin : plugins) {
            try {
                // Call only after loadPlugins has filled the list; a plugin that throws is logged
                // and the rest still run.
                plugin.init(MileNixContext.getInstance().getPluginContext());
            } catch(Throwable t) {
                t.printStackTrace(System.err);
            }
        }
    }

    public static boolean onExit() {
        boolean okToExit = true;
        // Every plugin is asked, even after one refuses, and a plugin that throws counts as
        // agreeing, so the result is false only when some onExit returned false.
        for (MileNixPlugin plugin : plugins) {
            try {
                boolean ok = plugin.onExit();
                if (!ok)
                    okToExit = false;
            } catch(Throwable t) {
                t.printStackTrace(System.err);
            }
        }
        return okToExit;
    }
}
