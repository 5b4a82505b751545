/*
 * Sorts files oldest first, or newest first when reverse is set.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by modification date, then by name.
 */
class FileDateComparator implements Comparator {
    boolean reverse;

    FileDateComparator(boolean reverse) {
        this.reverse = reverse;
    }

    public int compare(Object o1, Object o2) {
        long t1 = ((File)o1).lastModified();
        long t2 = ((File)o2).lastModified();
        // Equal times fall back to case-insensitive names; reverse negates the whole result,
        // including that name tie-break.
        int diff = t1 < t2 ? -1 : t1 > t2 ? 1 : ((File)o1).getName().compareToIgnoreCase(((File)o2).getName());
        return reverse ? -diff : diff;
    }
}
