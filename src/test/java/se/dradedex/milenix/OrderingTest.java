/*
 * Checks the comparators behind the explorer's ordering menus and the EXIF date parser. sorted
 * turns each sort into a list of names, so every expectation reads as plain names.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.imaging.exif.ImageInfoFormatter;

/**
 * The orders the explorer's ordering menus offer: by name (numbers by value), by date, reversed.
 */
public class OrderingTest {
    @TempDir
    File tmp;

    /**
     * Sorts a copy of the files, leaving the list passed in untouched, and returns only the names
     * in sorted order.
     */
    static List<String> sorted(List<File> files, java.util.Comparator order) {
        File[] array = files.toArray(new File[0]);
        Arrays.sort(array, order);
        String[] names = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            names[i] = array[i].getName();
        }
        return Arrays.asList(names);
    }

    @Test
    void namesSortWithNumbersByValueAndDatesByTime() throws Exception {
        List<File> files = Arrays.asList(new File("img10.jpg"), new File("IMG2.jpg"), new File("img02b.jpg"), new File("a.jpg"));
        // Digit runs compare by value and case is ignored: IMG2 and img02b both hold 2, with the
        // extra b placing img02b second, and 10 comes last; true reverses the whole order.
        assertEquals(Arrays.asList("a.jpg", "IMG2.jpg", "img02b.jpg", "img10.jpg"), sorted(files, new FileNameComparator(false)));
        assertEquals(Arrays.asList("img10.jpg", "img02b.jpg", "IMG2.jpg", "a.jpg"), sorted(files, new FileNameComparator(true)));
        // Digits compare as characters here, so the 1 of img10 sorts before the 2 of IMG2.
        assertEquals(Arrays.asList("a.jpg", "img02b.jpg", "img10.jpg", "IMG2.jpg"), sorted(files, new SimpleFileNameComparator(false)));

        File old = new File(tmp, "z.jpg"), young = new File(tmp, "b.jpg"), same = new File(tmp, "c.jpg");
        for (File f : new File[] { old, young, same }) {
            f.createNewFile();
        }
        // b.jpg and c.jpg share one time, so the date order alone cannot place them.
        old.setLastModified(1000000000000L);
        young.setLastModified(1100000000000L);
        same.setLastModified(1100000000000L);
        // The input puts c before b, yet b comes first, so equal times fall back to name order;
        // reversed, that tie is reversed too.
        assertEquals(Arrays.asList("z.jpg", "b.jpg", "c.jpg"), sorted(Arrays.asList(same, young, old), new FileDateComparator(false)));
        assertEquals(Arrays.asList("c.jpg", "b.jpg", "z.jpg"), sorted(Arrays.asList(old, young, same), new FileDateComparator(true)));
    }

    @Test
    void cameraDatesWithTwoDigitYearsAreReadInTheirCenturyAndWithTheirTime() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A two-digit year 04 is read as 2004, with day before month and the time kept.
        assertEquals(f.parse("2004-08-23 18:25:16"), ImageInfoFormatter.parseExifDate("23-08-04 18:25:16"));
        // The slash form reads month first and takes the AM time.
        assertEquals(f.parse("2004-12-08 09:41:00"), ImageInfoFormatter.parseExifDate("12/08/04 09:41 AM"));
        // Without a time the date falls at midnight.
        assertEquals(f.parse("2004-08-23 00:00:00"), ImageInfoFormatter.parseExifDate("23.08.04"));
        assertEquals(f.parse("2004-08-23 18:25:16"), ImageInfoFormatter.parseExifDate("23-08-2004 18:25:16"));
    }
}
