package se.dradedex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces many strings in one left-to-right pass. Where several strings match at a
 * position the longest one wins, and replaced text is not searched again.
 */
public class Replacer {
  private final Map replacements = new HashMap();

  /**
   * The strings to look for, by their first character, longest first.
   */
  private final Map byFirstChar = new HashMap();

  public void add(String from, String to) {
    if (from.length() == 0) {
      return;
    }
    if (replacements.put(from, to) != null) {
      return;
    }
    Character first = Character.valueOf(from.charAt(0));
    List list = (List)byFirstChar.get(first);
    if (list == null) {
      list = new ArrayList();
      byFirstChar.put(first, list);
    }
    int i = 0;
    while (i < list.size() && ((String)list.get(i)).length() >= from.length()) {
      i++;
    }
    list.add(i, from);
  }

  public String replace(String text) {
    StringBuilder buf = new StringBuilder(text.length());
    int i = 0;
    while (i < text.length()) {
      String match = null;
      List list = (List)byFirstChar.get(Character.valueOf(text.charAt(i)));
      if (list != null) {
        for (int k = 0; k < list.size() && match == null; k++) {
          if (text.startsWith((String)list.get(k), i)) {
            match = (String)list.get(k);
          }
        }
      }
      if (match == null) {
        buf.append(text.charAt(i++));
      } else {
        buf.append(replacements.get(match));
        i += match.length();
      }
    }
    return buf.toString();
  }
}
