package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import se.dradedex.io.FastFile;
import se.dradedex.io.LinkFile;
import se.dradedex.util.IO;
import se.dradedex.util.Platform;

/**
 * A FileCollection represents a collection of files for a given directory,
 * either using a directory or an albumfiles.txt file. If doSort = true the
 * file collection can get sorted using a method defined in AlbumBean.
 * 
 */
class FileCollection implements Serializable {
    
    /**
     * File containing properties of this file collection.
     */
    public static final String META_FILE_NAME = "meta.properties";

    /**
     * The property used to set the ordering for the file collection.
     */
    public static final String ORDERING_KEY = "ordering";

    // The two available ordering values
    public static final String MILENIX_ORDERING = "milenix";
    public static final String CUSTOM_ORDERING = "custom";

    File baseDir;
    File albumfilesFile;
    Set<String> included;
    Set<String> excluded = new HashSet<String>();
    AlbumBean engine;
    boolean doSort = false;

    private String ordering;
    private String folderOrdering = "date";
    private boolean foldersFirst;
    private boolean reverseOrdering;
    private boolean reverseFolderOrdering;

    public FileCollection(AlbumBean engine, File baseDir) {
        this.engine = engine;
        this.baseDir = baseDir;
        this.albumfilesFile = new File(baseDir, "albumfiles.txt");
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Loads settings from meta.properties once. A null ordering marks the not-yet-loaded state, so
     * after the first read or any setter the file is not read again.
     */
    private void readProperties() {
        if (ordering == null) {
            Map props = getFolderProperties();
            ordering = (String) props.get(ORDERING_KEY);
            if (ordering == null) {
                /* An existing albumfiles.txt means custom ordering. */
                if (albumfilesFile.exists()) {
                    ordering = CUSTOM_ORDERING;
                }
                else {
                    ordering = MILENIX_ORDERING;
                }
            }
            String s = (String) props.get("folderOrdering");
            if (s != null) {
                folderOrdering = s;
            }
            // Only the exact string "true" counts; a missing key reads as false.
            foldersFirst = isTrue("foldersFirst", props);
            reverseOrdering = isTrue("reverseOrdering", props);
            reverseFolderOrdering = isTrue("reverseFolderOrdering", props);
        }
    }

    /**
     * Starts from the stored map so unrelated keys survive. False flags are removed rather than
     * written. With foldersFirst off, folderOrdering and reverseFolderOrdering keep whatever was
     * stored before.
     */
    private void writeProperties() throws IOException {
        Map props = getFolderProperties();

        // Always write ordering
        props.put(ORDERING_KEY, ordering);

        if (reverseOrdering) {
            props.put("reverseOrdering", "" + reverseOrdering);
        }
        else {
            props.remove("reverseOrdering");
        }

        if (foldersFirst) {
            props.put("foldersFirst", "" + foldersFirst);

            // Write folder ordering only if folders before images is used
            props.put("folderOrdering", folderOrdering);
            props.put("reverseFolderOrdering", "" + reverseFolderOrdering);

        }
        else {
            props.remove("foldersFirst");
        }
        setFolderProperties(props);
    }

    private boolean isTrue(String key, Map props) {
        return "true".equals((String) props.get(key));
    }

    public String getOrdering() {
        readProperties();
        return ordering;
    }

    public void setOrdering(String ordering) throws IOException {
        readProperties();
        this.ordering = ordering;
        writeProperties();
    }

    public String getFolderOrdering() {
        readProperties();
        return folderOrdering;
    }

    public void setFolderOrdering(String folderOrdering) throws IOException {
        readProperties();
        this.folderOrdering = folderOrdering;
        writeProperties();
    }

    public boolean isFoldersFirst() {
        readProperties();
        return foldersFirst;
    }

    public void setFoldersFirst(boolean foldersFirst) throws IOException {
        readProperties();
        this.foldersFirst = foldersFirst;
        writeProperties();
    }

    public boolean isReverseOrdering() {
        readProperties();
        return reverseOrdering;
    }

    public void setReverseOrdering(boolean reverseOrdering) throws IOException {
        readProperties();
        this.reverseOrdering = reverseOrdering;
        writeProperties();
    }

    public boolean isReverseFolderOrdering() {
        readProperties();
        return reverseFolderOrdering;
    }

    public void setReverseFolderOrdering(boolean reverseFolderOrdering) throws IOException {
        readProperties();
        this.reverseFolderOrdering = reverseFolderOrdering;
        writeProperties();
    }

    /**
     * A failed read yields an empty map, so reading falls back to the defaults.
     */
    private Map getFolderProperties() {
        try {
            return AlbumBean.getFolderProperties(baseDir);
        }
        catch (IOException ex) {
            return new HashMap();
        }
    }

    private void setFolderProperties(Map properties) throws IOException {
        IO.writeMapFile(properties, new File(baseDir, META_FILE_NAME));
    }

    public void setDoSort(boolean doSort) {
        this.doSort = doSort;
    }

    /**
     * Entry forms: "name<TAB>target" gives a LinkFile called name that points at target. A single
     * absolute path gives a LinkFile named after its last element, and a relative name resolves
     * against baseDir.
     */
    private File getFile(String line) {
        StringTokenizer tokens = new StringTokenizer(line, "\t");
        String fileName = tokens.nextToken();
        if (tokens.hasMoreTokens()) {
            String targetPath = tokens.nextToken();
            if (fileName.startsWith("-")) {
                targetPath = "-" + targetPath; // Keep the minus that is the exclusion sign
            }
            // For example, "sub/a.jpg" becomes "sub\a.jpg" on Windows, and "sub\a.jpg" becomes
            // "sub/a.jpg" elsewhere.
            if (Platform.isWindows() && targetPath.indexOf('/') != -1) {
                // Convert forward slashes to the platform separator
                targetPath = targetPath.replace('/', File.separatorChar);
            }
            else if (targetPath.indexOf('\\') != -1) {
                targetPath = targetPath.replace('\\', File.separatorChar);
            }
            return new LinkFile(baseDir, fileName, new File(targetPath));
        }
        else {
            File f = new File(fileName);
            if (!f.isAbsolute()) {
                return new File(baseDir, fileName);
            }
            else {
                return new LinkFile(baseDir, f.getName(), f);
            }
        }
    }

    public File[] listFiles(FileFilter ff) {
        return listFiles(ff, false);
    }
    
    /**
     * @param includeExcluded
     *            If true, all excludeded files that are not explicitly
     *            specified in albumfiles.txt will still be read from the
     *            directory. This is done to be able to show them in the user
     *            interface
     */
    public File[] listFiles(FileFilter ff, boolean includeExcluded) {
        return listFiles(ff, includeExcluded, false);
    }
    
    /**
     * @param includeExcluded
     *            If true, all excludeded files that are not explicitly
     *            specified in albumfiles.txt will still be read from the
     *            directory. This is done to be able to show them in the user
     *            interface
     * @param includeMissing
     *            If true, symbolic links that point to a non-existing file
     *            or directory will be included in addition to all regular
     *            files, otherwise they won't be included.
     * 
     * If albumfiles.txt does not exist, all files of the directory
     * accepted by the filter are returned.
     */
    public File[] listFiles(FileFilter ff, boolean includeExcluded, boolean includeMissing) {
        // Without albumfiles.txt the directory listing is returned, sorted if doSort is set; a
        // null listing stays null.
        if (!albumfilesFile.exists()) {
            return sort(baseDir.listFiles(ff));
        }
        try {
            // Rebuilt on each read so that isExcluded reflects this listing. The early return
            // above leaves excluded and included as the previous call left them.
            excluded = new HashSet<String>();
            LinkedList<File> list = new LinkedList<File>();
            String text = IO.readTextFile(albumfilesFile);
            StringTokenizer lines = new StringTokenizer(text, "\n");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                // Trimming also strips a trailing carriage return, and it ensures any line kept
                // has at least one token for getFile.
                line = line.trim(); //Trim extra whitespace entered by mistake

                // Ignore empty lines, comments and randomly generated languages template entries
                if (line.length() != 0 && line.charAt(0) != '#' && !line.equals("and the path to the right is the target path.")) {
                    File f = getFile(line);
                    // A leading minus marks an exclusion. The name is recorded even when the file
                    // is missing or fails the filter, so it also keeps the directory entry out
                    // below.
                    if (line.startsWith("-")) {
                        f = getFile(line.substring(1)); // Remove minus sign
                        excluded.add(f.getName());
                        if (includeExcluded && (
                                (includeMissing && f instanceof LinkFile) ||
                                f.exists()) &&
                                ff.accept(f)) {
                            list.add(f);
                        }
                    }
                    else if (((includeMissing && f instanceof LinkFile) ||
                          f.exists()) &&
                          ff.accept(f)) {
                        list.addLast(f);
                    }
                }
            }

            // Add all other files
            included = new HashSet<String>();
            // Holds the names of every entry kept so far, including excluded ones that are shown.
            // Matching is by name only, so a link entry hides a directory file of the same name.
            for (File f : list) {
                included.add(f.getName());
            }
            File[] content = baseDir.listFiles(ff);
            for (File f : content) {
                // Directory entries that albumfiles.txt names neither way are appended after the
                // listed ones. With exclude-by-default they count as excluded and are kept only
                // when includeExcluded is set.
                if (!included.contains(f.getName()) && !excluded.contains(f.getName())) {
                    if (includeExcluded || !engine.isExcludeByDefault()) {
                        list.add(f);
                    }
                    if (engine.isExcludeByDefault()) {
                        excluded.add(f.getName());
                    }
                }
            }

            File[] files = (File[]) list.toArray(new File[list.size()]);
            return sort(files);
        }
        catch (IOException ex) {
            // Rethrown unchecked, so listFiles declares no exception.
            ex.printStackTrace(System.err);
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Sorts in place and returns the same array. Entries are wrapped in FastFile only while
     * sorting and unwrapped before return, so callers never receive FastFile objects.
     */
    private File[] sort(File[] files) {
        if (doSort && files != null) {
            // Wrap the files in a FastFile object
            for (int i = 0; i < files.length; i++) {
                files[i] = new FastFile(files[i]);
            }

            Comparator fileComparator = null;
            Comparator directoryComparator = null;
            // For milenix ordering the image order comes from the engine, and a custom comparator
            // from the engine overrides the named ordering. With directories first, folders are
            // always ordered by name, ascending.
            if (getOrdering().equals(MILENIX_ORDERING)) {
                String imageOrdering = engine.getImageOrdering();
                boolean reverseOrder = engine.isReverseOrder();
                boolean directoriesFirst = engine.isDirectoriesFirst();

                Comparator customImageOrdering = engine.getCustomImageOrdering();
                if (customImageOrdering != null) {
                    // Use custom ordering
                    fileComparator = customImageOrdering;
                }
                else {
                    fileComparator = getComparator(imageOrdering, reverseOrder);
                }

                /* If images are before or after folders is only set in
                 * the engine and not per file collection.
                 * For this it reverse order is set to false.
                */
                if (directoriesFirst) {
                    directoryComparator = new FileNameComparator(false);
                }

            }
            else if (!getOrdering().equals(CUSTOM_ORDERING)) {
                fileComparator = getComparator(getOrdering(), isReverseOrdering());
                if (isFoldersFirst()) {
                    directoryComparator = getComparator(getFolderOrdering(), isReverseFolderOrdering());
                }
            }

            // Custom ordering keeps the order as listed
            if (fileComparator != null) {
                sort2(files, fileComparator, directoryComparator);
            }

            // Unwrap the files from the FastFile object again
            for (int i = 0; i < files.length; i++) {
                files[i] = ((FastFile) files[i]).unWrap();
            }

            return files;

        } else {
            return files;
        }
    }
    
    /**
     * If given file comparator, the files will be sorted in that order.
     * If a folder comparator is given, the folders will be first sorted
     * using it and placed first, followed by the other files using
     * the file comparator.
     * 
     * @param files
     *           Files that will be changed in order
     * @param fileComparator
     *           The Comparator used for ordering the files
     * @param directoryComparator
     *           The Comparator used for ordering the direcotries
     *           If null, the directories will be placed in the same
     *           ordering as all other files.
     * @return the sorted files
     */
    private static File[] sort2(
            File[] files,
            Comparator fileComparator,
            Comparator directoryComparator) {
        if (directoryComparator == null) {
            Arrays.sort(files, fileComparator);
            return files;
        }
        
        //Move all directories in front
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                int diff = 0;
                if (((File)o1).isDirectory()) {
                    diff -= 1;
                }
                if (((File)o2).isDirectory()) {
                    diff += 1;
                }
                return diff;
            }
        });
        
        // Sort all directories
        int i = 0;
        // i stops at the first non-directory, so [0, i) holds the directories; in the example
        // above, i = 2.
        while (i < files.length && files[i].isDirectory()) {
            ++i;
        }
        Arrays.sort(files, 0, i, directoryComparator);
        
        // Sort all the other files
        Arrays.sort(files, i, files.length, fileComparator);
        
        return files;
    }

    // New-style ordering. Enum: OrderByDate / OrderByName
    private static Comparator getComparator(String key, boolean reverse) {
        if (key.equals("date") || key.equals("OrderByDate")) {
            return new FileDateComparator(reverse);
        }
        else if (key.equals("name") || key.equals("OrderByName")) {
            return new FileNameComparator(reverse);
        }
        else if (key.equals("cameraDate")) {
            return new CameraDateComparator(reverse);
        }
        else if (key.equals("rating")) {
            return new RatingComparator(reverse);
        }
        else {
            return new SimpleFileNameComparator(reverse);
        }
    }

    /**
     * Matches by name only, against the set built by the last listFiles call that read
     * albumfiles.txt.
     */
    public boolean isExcluded(File f) {
        return excluded.contains(f.getName());
    }
}
