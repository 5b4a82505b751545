package se.dradedex.util;

/**
 * Tells which operating system the program runs on.
 */
public class Platform {
  private static final String OS = System.getProperty("os.name", "");

  public static boolean isMac() {
    return OS.startsWith("Mac");
  }

  public static boolean isWindows() {
    return OS.startsWith("Windows");
  }
}
