package se.dradedex.util;

import java.awt.Color;

/**
 * Color helpers.
 */
public class Colors {
  /**
   * Parses an HTML color: "#rrggbb", "rrggbb" or "#rgb".
   * @return the color, or black when the text is no such color
   */
  public static Color getHTMLColor(String html) {
    if (html == null) {
      return Color.black;
    }
    String s = html.trim();
    if (s.startsWith("#")) {
      s = s.substring(1);
    }
    if (s.length() == 3) {
      s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
    }
    if (s.length() != 6) {
      return Color.black;
    }
    try {
      return new Color(Integer.parseInt(s, 16));
    } catch (NumberFormatException e) {
      return Color.black;
    }
  }
}
