/*
 * Gives a natural file order by walking both lowercased names in step, comparing runs of digits as
 * numbers and other characters one by one.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name ignoring case, with runs of digits compared by value, so that "IMG2"
 * comes before "IMG10".
 */
class FileNameComparator implements Comparator {
    boolean reverse;

    FileNameComparator(boolean reverse) {
        this.reverse = reverse;
    }

    public int compare(Object o1, Object o2) {
        String a = ((File)o1).getName().toLowerCase();
        String b = ((File)o2).getName().toLowerCase();
        int i = 0, j = 0, diff = 0;
        while (diff == 0 && i < a.length() && j < b.length()) {
            if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
                int si = i, sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i)))
                    i++;
                while (j < b.length() && Character.isDigit(b.charAt(j)))
                    j++;
                // Leading zeros are dropped but one digit is kept, so "007" becomes "7" and "000"
                // becomes "0". A longer number is larger, so "7" comes before "10"; numbers of
                // equal length are compared digit by digit.
                String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
                String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
                diff = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
            } else {
                diff = a.charAt(i++) - b.charAt(j++);
            }
        }
        if (diff == 0)
            diff = (a.length() - i) - (b.length() - j);
        // Names equal apart from leading zeros, such as "img007" and "img7", fall back to plain
        // comparison, which puts "img007" first.
        if (diff == 0)
            diff = a.compareTo(b);
        return reverse ? -diff : diff;
    }
}
