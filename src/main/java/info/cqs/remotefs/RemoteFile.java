package info.cqs.remotefs;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A file or directory entry on a server. Entries are equal, and sort, by their full path.
 */
public abstract class RemoteFile implements Comparable<RemoteFile> {
    private static final String[] DATE_FORMATS = { "MMM d HH:mm", "MMM d yyyy", "d MMM HH:mm", "d MMM yyyy" };
    private static final long DAY = 24L * 60 * 60 * 1000;

    protected String name;
    protected long size;
    protected Date creationDate;
    protected Date modificationDate;

    /**
     * @return the name of the entry, without a path
     */
    public String getName() {
        return name;
    }

    /**
     * @return the path of the entry below the directory it was listed from; the name for an
     *         entry of a single directory listing
     */
    public String getFullPath() {
        return getName();
    }

    /**
     * @return the size in bytes
     */
    public long size() {
        return size;
    }

    /**
     * @return true unless the entry is a directory
     */
    public boolean isFile() {
        return !isDirectory();
    }

    /**
     * @return true for a directory; false here
     */
    public boolean isDirectory() {
        return false;
    }

    /**
     * @return true for a symbolic link; false here
     */
    public boolean isLink() {
        return false;
    }

    /**
     * @return when the entry was made, as far as the server tells
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return when the entry was last changed
     */
    public Date getModificationDate() {
        return modificationDate;
    }

    /**
     * Orders entries by full path.
     */
    public int compareTo(RemoteFile rf) {
        return getFullPath().compareTo(rf.getFullPath());
    }

    /**
     * @return true for a RemoteFile with the same full path
     */
    public boolean equals(Object o) {
        return o instanceof RemoteFile && getFullPath().equals(((RemoteFile) o).getFullPath());
    }

    public int hashCode() {
        return getFullPath().hashCode();
    }

    /**
     * Reads the date of an ls -l style listing, in English month names: "Dec 17 06:18" or
     * "Dec 17 2008", or with the day first, "17 Dec 06:18". A date without a year is taken as the
     * latest such date that is not more than a day ahead of now (a server may be in another time
     * zone).
     * @return the date, or null if the text has none of these forms
     */
    protected static Date parseDate(String date) {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            boolean noYear = DATE_FORMATS[i].indexOf('y') < 0;
            SimpleDateFormat format = new SimpleDateFormat((noYear ? "yyyy " : "") + DATE_FORMATS[i], Locale.ENGLISH);
            String text = (noYear ? year + " " : "") + date;
            ParsePosition pos = new ParsePosition(0);
            Date d = format.parse(text, pos);
            if (d != null && pos.getIndex() == text.length()) {
                if (noYear && d.getTime() > System.currentTimeMillis() + DAY) {
                    d = format.parse((year - 1) + " " + date, new ParsePosition(0));
                }
                return d;
            }
        }
        return null;
    }
}
