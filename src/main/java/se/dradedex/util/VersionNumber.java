package se.dradedex.util;

import java.util.StringTokenizer;

/**
 * A program version such as "8.0", "8.10" or "8.0a1", ordered as versions are:
 * dotted parts compare as numbers, a missing part counts as 0, and a part with a
 * pre-release suffix ("0a1", "0b2") comes before the plain part ("0").
 */
public class VersionNumber implements Comparable<VersionNumber> {
  private final String version;

  public VersionNumber(String version) {
    this.version = version.trim();
  }

  public int compareTo(VersionNumber other) {
    StringTokenizer a = new StringTokenizer(version, ".");
    StringTokenizer b = new StringTokenizer(other.version, ".");
    while (a.hasMoreTokens() || b.hasMoreTokens()) {
      int c = comparePart(a.hasMoreTokens() ? a.nextToken() : "0", b.hasMoreTokens() ? b.nextToken() : "0");
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  /**
   * Compares the leading numbers, then the suffixes: no suffix is the highest,
   * suffixes compare by their letters and then by their trailing numbers ("a2" &lt; "a10" &lt; "b1").
   */
  private static int comparePart(String a, String b) {
    int na = digits(a, 0);
    int nb = digits(b, 0);
    int c = Long.compare(number(a, 0, na), number(b, 0, nb));
    if (c != 0) {
      return c;
    }
    String sa = a.substring(na);
    String sb = b.substring(nb);
    if (sa.length() == 0 || sb.length() == 0) {
      return sb.length() - sa.length();
    }
    int la = letters(sa);
    int lb = letters(sb);
    c = sa.substring(0, la).compareToIgnoreCase(sb.substring(0, lb));
    if (c != 0) {
      return c;
    }
    return Long.compare(number(sa, la, digits(sa, la)), number(sb, lb, digits(sb, lb)));
  }

  /**
   * The end of the run of digits starting at from.
   */
  private static int digits(String s, int from) {
    int i = from;
    while (i < s.length() && Character.isDigit(s.charAt(i))) {
      i++;
    }
    return i;
  }

  private static int letters(String s) {
    int i = 0;
    while (i < s.length() && !Character.isDigit(s.charAt(i))) {
      i++;
    }
    return i;
  }

  private static long number(String s, int from, int to) {
    return to > from ? Long.parseLong(s.substring(from, to)) : 0;
  }

  public String toString() {
    return version;
  }
}
