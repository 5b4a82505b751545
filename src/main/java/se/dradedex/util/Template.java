package se.dradedex.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text with $variables, split up once so that it can be filled in many times.
 * A name is the longest run of letters, digits, '_' and '.' after a '$' (a trailing '.' is
 * not part of it). Filling in replaces the longest start of the name that is a variable with a
 * value that is neither null nor a Map; every other '$' text stays as it is, so a later pass
 * with other variables can fill it in.
 */
public class Template {
  /**
   * The text before each name, and the text after the last one.
   */
  private final List texts = new ArrayList();

  private final List names = new ArrayList();

  public Template(String text) {
    StringBuilder buf = new StringBuilder();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      int end = i + 1;
      if (c == '$') {
        while (end < text.length() && isNameChar(text.charAt(end))) {
          end++;
        }
        while (end > i + 1 && text.charAt(end - 1) == '.') {
          end--;
        }
      }
      if (end > i + 1) {
        texts.add(buf.toString());
        buf.setLength(0);
        names.add(text.substring(i + 1, end));
      } else {
        buf.append(c);
      }
      i = end;
    }
    texts.add(buf.toString());
  }

  private static boolean isNameChar(char c) {
    return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '.';
  }

  /**
   * The text with the variables filled in (looked up with vars.get, so a Scope works).
   */
  public String toString(Map vars) {
    StringBuilder buf = new StringBuilder((String)texts.get(0));
    for (int k = 0; k < names.size(); k++) {
      String name = (String)names.get(k);
      int len = name.length();
      Object value = null;
      for (; len > 0; len--) {
        value = vars.get(name.substring(0, len));
        if (value != null && !(value instanceof Map)) {
          break;
        }
      }
      if (len > 0) {
        buf.append(value).append(name.substring(len));
      } else {
        buf.append('$').append(name);
      }
      buf.append(texts.get(k + 1));
    }
    return buf.toString();
  }
}
