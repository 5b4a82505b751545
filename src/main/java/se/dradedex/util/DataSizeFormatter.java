/*
 * Divides a byte count by 1024 per unit step until it is below 1024 or reaches TB, then prints it
 * with at most one decimal.
 */
package se.dradedex.util;

import java.text.DecimalFormat;

/**
 * Formats byte counts for people: "512 B", "1.5 KB", "23.4 MB".
 */
public class DataSizeFormatter {
  private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

  public static String format(long bytes) {
    double size = bytes;
    int unit = 0;
    while (size >= 1024 && unit < UNITS.length - 1) {
      size /= 1024;
      unit++;
    }
    if (unit == 0) {
      return bytes + " " + UNITS[0];
    }
    // For example, 1536 bytes becomes 1.5 at unit 1 and prints "1.5 KB"; 1024 prints "1 KB".
    return new DecimalFormat("0.#").format(size) + " " + UNITS[unit];
  }
}
