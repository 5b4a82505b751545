package se.dradedex.milenix;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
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

/**
 * FileCollection is responsible for enumerating files
 * on the album path, restricting them to a specific list
 * of selected files, and sorting them depending on preferences
 * and/or a preference file in the directory.
 */
class FileCollection {
    
    /**
     * Name of the per-folder settings file that both the readers and writeProperties use.
     */
    public static final String META_FILE_NAME = "meta.properties";
    
    public static final String ORDERING_KEY = "ordering";
    public static final String MILENIX_ORDERING = "milenix";
    public static final String CUSTOM_ORDERING = "custom";
    
    /** The directory this collector is working with */
    File baseDir;
    
    /** The albumfiles.txt-file in the directory, even if non-existing */
    File albumfilesFile;
    
    /** The files listed in albumfiles.txt */
    Set included;
    
    /** A list of excluded files */
    Set excluded = new HashSet();
    
    /** The engine */
    AlbumBean engine;
    
    /** Whether the collected files should be sorted */
    boolean doSort = false;
    
    private String ordering;
    private String folderOrdering = "date";
    private boolean foldersFirst;
    private boolean reverseOrdering;
    private boolean reverseFolderOrdering;
    
    /**
     * Constructor for FileCollection
     * 
     * @param engine the engine
     * @param baseDir the directory to collect files from
     */
    public FileCollection(AlbumBean engine, File baseDir) {
        this.engine = engine;
        this.baseDir = baseDir;
        albumfilesFile = new File(baseDir, "albumfiles.txt");
    }
    
    /**
     * Returns the base directory for the collector.
     */
    public File getBaseDir() {
        return baseDir;
    }
    
    /**
     * Reads property file if available
     */
    private void readProperties() {
        // A null ordering doubles as the "not loaded yet" flag, so meta.properties is read at most
        // once per instance; later changes to the file are not seen.
        if (ordering == null) {
            Map props = getFolderProperties();
            ordering = (String)props.get(ORDERING_KEY);
            if (ordering == null) {
                // With no ordering key, the presence of albumfiles.txt selects custom order;
                // otherwise milenix order is used.
                if (albumfilesFile.exists())
                    ordering = CUSTOM_ORDERING;
                else
                    ordering = MILENIX_ORDERING;
            }
            String s = (String)props.get("folderOrdering");
            if (s != null)
                folderOrdering = s;
            foldersFirst = isTrue("foldersFirst", props);
            reverseOrdering = isTrue("reverseOrdering", props);
            reverseFolderOrdering = isTrue("reverseFolderOrdering", props);
        }
    }
    
    /**
     * Writes property file
     *
     */
    private void writeProperties() throws IOException {
        // Starts from the stored map so that keys this class does not manage survive the rewrite.
        Map props = getFolderProperties();
        props.put(ORDERING_KEY, ordering);
        // A false flag is removed instead of stored, because isTrue already reads a missing key as
        // false.
        if (reverseOrdering)
            props.put("reverseOrdering", ""+reverseOrdering);
        else
            props.remove("reverseOrdering");
        // Folder keys are written only while foldersFirst is on; turning it off leaves any stored
        // folderOrdering and reverseFolderOrdering in the file.
        if (foldersFirst) {
            props.put("foldersFirst", ""+foldersFirst);
            props.put("folderOrdering", folderOrdering);
            props.put("reverseFolderOrdering", ""+reverseFolderOrdering);
        } else
            props.remove("foldersFirst");
        setFolderProperties(props);
    }
    
    /**
     * Reads a property and transforms it to a boolean (default false)
     * 
     * @param key The property key 
     * @return true if the value is the string "true" (exact case) or false in all other cases
     */
    private boolean isTrue(String key, Map props) {
        // Only the exact string "true" counts, so "TRUE", "yes" or a missing key all give false.
        return "true".equals((String)props.get(key));
    }
    
    /**
     * Returns the default ordering for the directory,
     * if available
     *
     * @return the default ordering
     */
    public String getOrdering() {
        readProperties();
        return ordering;
    }
    
    /**
     * Sets the default ordering for the directory.
     *
     */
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
     * A read failure yields an empty map, so every setting falls back to its default, and the
     * ordering is then chosen by whether albumfiles.txt exists.
     */
    private Map getFolderProperties() {
        try {
            return AlbumBean.getFolderProperties(baseDir);
        } catch (IOException ex) {
            return new HashMap();
        }
    }
    
    private void setFolderProperties(Map properties) throws IOException {
        IO.writeMapFile(properties, new File(baseDir, META_FILE_NAME));
    }
    
    /**
     * Sets whether the collector should sort files en route.
     *
     * @param doSort true if the collector should sort files en route.
     */
    public void setDoSort(boolean doSort) {
        this.doSort = doSort;
    }
    
    /**
     * Returns a file represented by a line
     * from albumfiles.txt. Lines consist of up
     * to two parts separated by a tab character.
     * The first is the name of a file in the album
     * directory. The second, if present, is the path
     * of the file it links to.
     * @param line the line to interpret
     * @return the file represented by the line
     */
    private File getFile(String line) {
        // Extract the file path relative to the album dir.
        StringTokenizer tokens = new StringTokenizer(line, "\t");
        // listFiles passes only trimmed, non-empty lines, so a first token always exists.
        String fileName = tokens.nextToken();
        if (tokens.hasMoreTokens()) {
            // Link to the target path
            String targetPath = tokens.nextToken();
            // A leading minus on the name is copied onto the target path, so the first lookup in
            // listFiles uses the prefixed path. The exclusion branch then re-parses the line with
            // the minus removed.
            if (fileName.startsWith("-"))
                targetPath = "-" + targetPath; 
            return new LinkFile(baseDir, fileName, new File(targetPath)); // LINK
        } else {
            // If absolute path assume from source, otherwise
            // assume from album directory
            File f = new File(fileName);
            // Relative names resolve to plain files under baseDir. Absolute names become links
            // named after their last path component.
            if (!f.isAbsolute())
                return new File(baseDir, fileName); // REAL
            else
                return new LinkFile(baseDir, f.getName(), f);
        }
    }

    
    /**
     * Returns a list of files in this directory.
     * Excluded files are not included.
     *
     * @return a list of files in this directory
     */
    public File[] listFiles(FileFilter ff) {
        return listFiles(ff, false);
    }
    
    /**
     * Enumerates files in the directory possibly filtered
     * with a file filter.
     *
     * @param ff the file filter
     * @param includeExcluded indicates whether excluded files
     * shall be returned
     * @return the (optionally filtered) array of files as
     * defined previously
     */
    public File[] listFiles(FileFilter ff, boolean includeExcluded) {
        // If there is no albumfiles.txt file
        // everything goes
        if (!albumfilesFile.exists())
            return sort(baseDir.listFiles(ff));
        
        // The excluded set is rebuilt on every listing, so isExcluded reflects the most recent
        // call.
        try {
            excluded = new HashSet();
            LinkedList list = new LinkedList();
            String text = IO.readTextFile(albumfilesFile);
            // Lines are split on \n only; the trim below strips the \r that CRLF files leave
            // behind.
            StringTokenizer lines = new StringTokenizer(text, "\n");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                line = line.trim();
                // Blank lines and lines starting with # are ignored.
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;
                File f = getFile(line);
                // Entries that exist and pass the filter keep their order from the file. A missing
                // entry without a leading minus is dropped.
                if (f.exists() && ff.accept(f))
                    list.addLast(f);
                else if (line.startsWith("-")) {
                    f = getFile(line.substring(1));
                    excluded.add(f);
                    if (includeExcluded && f.exists() && ff.accept(f))
                        list.add(f);
                }
            }
            // Holds the listed files plus, when includeExcluded is set, the listed excluded ones,
            // so neither is appended a second time below.
            included = new HashSet(list);
            
            // Add any non-excluded non-included file
            File[] content = baseDir.listFiles(ff);
            for (int i = 0; i < content.length; i++) {
                File f = content[i];
                // Files on disk but not in albumfiles.txt go after the listed ones. When
                // exclude-by-default is on they are also marked excluded and returned only if
                // includeExcluded is set.
                if (!included.contains(f) && !excluded.contains(f)) {
                    if (includeExcluded || !engine.isExcludeByDefault())
                        list.add(f);
                    if (engine.isExcludeByDefault())
                        excluded.add(f);
                }
            }
            File[] files = (File[])list.toArray(new File[list.size()]);
            return sort(files);
        } catch (IOException ex) {
            ex.printStackTrace(System.err);
            // An I/O failure is logged and rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(ex.toString());
        }
    }
    
    /**
     * Returns a collection of files sorted using the current
     * sorting definition.
     * 
     * @param files The files to sort
     * @return the list of files (same array as previously provided)
     */
    private File[] sort(File[] files) {
        // A null array passes straight through. Otherwise the elements are wrapped in FastFile
        // before comparing.
        if (!doSort || files == null)
            return files;
        
        // Wrap files before sorting
        for (int i = 0; i < files.length; i++)
            files[i] = new FastFile(files[i]);
        
        // Milenix order takes its settings from the engine, not from meta.properties. Custom order
        // leaves the array as listed, which is albumfiles.txt order.
        if (getOrdering().equals(MILENIX_ORDERING)) {
            // Use mileNix ordering system
            String imageOrdering = engine.getImageOrdering();
            boolean reverseOrder = engine.isReverseOrder();
            boolean directoriesFirst = engine.isDirectoriesFirst();
            
            Comparator customImageOrdering = engine.getCustomImageOrdering();
            
            Comparator fileComparator;
            // An engine-supplied comparator overrides both the named image ordering and the
            // reverse flag.
            if (customImageOrdering != null) {
                 fileComparator = customImageOrdering;
            } else {
                fileComparator = getComparator(imageOrdering, reverseOrder); 
            }                    
            // With directories first, folders are always sorted by name ascending, whatever
            // reverseOrder says.
            sort2(files, fileComparator, directoriesFirst ? new FileNameComparator(false) : null);
            
        } else if (!getOrdering().equals(CUSTOM_ORDERING)){
            // Use some locally defined system
            Comparator fileComparator = getComparator(getOrdering(), isReverseOrdering()); 
            Comparator directoryComparator = null;
            if (isFoldersFirst())
                directoryComparator = getComparator(getFolderOrdering(), isReverseFolderOrdering());
            sort2(files, fileComparator, directoryComparator);
        }
        
        // Every element was wrapped above, so the cast holds. The elements are unwrapped in place
        // and the same array is returned.
        for (int i = 0; i < files.length; i++)
            files[i] = ((FastFile)files[i]).unWrap();
        
        return files;
    }
    
    /**
     * Sort that handles the directories first mechanism
     */
    private static File[] sort2(File[] files, Comparator fileComparator, 
            Comparator directoryComparator) {
        if (directoryComparator == null) {
            Arrays.sort(files, fileComparator);
            return files;
        }
        // This pass only partitions the array: a directory compares lower than a file, and two
        // entries of the same kind compare equal, so directories come first.
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                int diff = 0;
                if (((File)o1).isDirectory())
                    diff--;
                if (((File)o2).isDirectory())
                    diff++;
                return diff;
            }
        });
        
        int i;
        // i ends at the number of leading directories. For example, with 3 folders and 5 files, i
        // = 3, giving the ranges [0,3) and [3,8).
        for (i = 0; i < files.length && files[i].isDirectory(); i++);
        Arrays.sort(files, 0, i, directoryComparator);
        Arrays.sort(files, i, files.length, fileComparator);
        return files;
    }
    
    /**
     * Returns a comparator (of files) for a specified key string.
     * 
     * @param key the key string
     * @return the corresponding comparator
     */
    private static Comparator getComparator(String key, boolean reverse) {
        // Both the short keys and the engine-style names are accepted. Any unknown key falls back
        // to SimpleFileNameComparator.
        if (key.equals("date") || key.equals("OrderByDate"))
            return new FileDateComparator(reverse);
        if (key.equals("name") || key.equals("OrderByName"))
            return new FileNameComparator(reverse);
        if (key.equals("cameraDate"))
            return new CameraDateComparator(reverse);
        return new SimpleFileNameComparator(reverse);
    }
    
    
    
    /**
     * Determines whether a specific file should be excluded
     * from the album.
     *
     * @param f the file
     * @return true if the file should be excluded from the album
     */
    public boolean isExcluded(File f) {
        // When albumfiles.txt is absent, listFiles returns early without resetting the set, so it
        // keeps whatever the last listing left, which is initially empty.
        return excluded.contains(f);
    }
    
}
