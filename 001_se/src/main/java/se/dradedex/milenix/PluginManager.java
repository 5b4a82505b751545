/*
 * Finds plugin classes at startup by name, first in the plugins directory tree and then in each
 * jar or zip file under the program's ext directory, and hands each class name ending in "Plugin"
 * to initPlugin. Classes are loaded through the current thread's context class loader, so the
 * archives are read only for their entry names. After both scans the shared FilterPluginList is
 * sorted once.
 */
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

class PluginManager {
    /**
     * Files and entries must end with this suffix to be considered; its six-character ".class"
     * part is stripped to form the class name.
     */
    private static final String PLUGIN_POSTFIX = "Plugin.class";

    static void loadPlugins() {
        loadPlugins(Config.getConfig().pluginsDir, "");
        File extDir = new File(Config.getConfig().progDir, "ext");
        // Archives are sorted so they are scanned in name order; a missing ext directory gives an
        // empty list.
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
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        return files;
    }

    private static void loadPlugins(File jarFile) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(jarFile);
            Enumeration files = zf.entries();
            while (files.hasMoreElements()) {
                ZipEntry e = (ZipEntry) files.nextElement();
                if (e.getName().endsWith(PLUGIN_POSTFIX)) {
                    String s = e.getName();
                    // Drops ".class" and turns path separators into dots, so
                    // "com/x/FooPlugin.class" becomes "com.x.FooPlugin".
                    String className = s.substring(0, s.length() - 6).replace('/', '.');
                    initPlugin(className); 
                }
            }
        } catch (ZipException ex) {
            // ignore bad zip files
        } catch (IOException ex) {
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException ex) {
                }
            }
        }
    }
    
    private static void loadPlugins(File dir, String javaPackage) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                // Each subdirectory name extends the package, so a file under pluginsDir/com/x is
                // treated as being in package com.x; files at the top level get no package.
                loadPlugins(f, javaPackage.length() == 0 ? f.getName() : javaPackage + "." + f.getName());
            } else if (f.getName().endsWith(PLUGIN_POSTFIX)) {

                String className = javaPackage.length() == 0 ? IO.baseName(f) : javaPackage + "."
                        + IO.baseName(f);
                initPlugin(className);
            }
        }
    }

    /**
     * MileNixPlugin classes are instantiated and their no-argument init() called. Image filters are
     * registered by name independently, so one class can be both. Any failure is printed and the
     * next class continues.
     */
    private static void initPlugin(String className) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Class c = cl.loadClass(className);
            if (isPlugin(c)) {
                Object o = c.newInstance();
                // init must be public and take no arguments; otherwise getMethod throws and the
                // class is only reported.
                Method method = c.getMethod("init");
                method.invoke(o);
            }
            // Filter registration happens even when the class is not a MileNixPlugin, and is
            // skipped only if an exception was thrown above.
            if (isImageFilter(c))
                FilterPluginList.getInstance().addFilterClass(className);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace(System.err);
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

    }
    
    private static boolean isPlugin(Class c) {
        // Walks up the superclass chain and checks only the interfaces each class declares
        // directly, so an interface that merely extends MileNixPlugin does not match.
        while (c != null) {
            for (Class in : c.getInterfaces()) {
                if (in.equals(MileNixPlugin.class))
                    return true;
            }
            c = c.getSuperclass();
        }
        return false;
    }

    private static boolean isImageFilter(Class c) {
        while (c != null) {
            for (Class in : c.getInterfaces()) {
                if (in.equals(MileNixImageFilterInterface.class))
                    return true;
            }
            c = c.getSuperclass();
        }
        return false;
    }
}
