package se.dradedex.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HashMap whose toString does not descend into the maps and collections it holds,
 * so maps that hold themselves or each other (template scopes) print safely.
 */
public class PrintSafeHashMap extends HashMap {

  public PrintSafeHashMap() {
  }

  public PrintSafeHashMap(Map map) {
    super(map);
  }

  /**
   * Prints the entries, with a nested map or collection given as its class name and size.
   */
  public String toString() {
    StringBuilder buf = new StringBuilder("{");
    for (Iterator it = entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry)it.next();
      buf.append(e.getKey()).append('=');
      Object value = e.getValue();
      if (value instanceof Map) {
        buf.append(value.getClass().getName()).append("[size=").append(((Map)value).size()).append(']');
      } else if (value instanceof Collection) {
        buf.append(value.getClass().getName()).append("[size=").append(((Collection)value).size()).append(']');
      } else {
        try {
          buf.append(value);
        } catch (RuntimeException ex) {
          buf.append(ex);
        }
      }
      if (it.hasNext()) {
        buf.append(", ");
      }
    }
    return buf.append('}').toString();
  }
}
