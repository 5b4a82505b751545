package se.dradedex.util;

/**
 * A combo box entry: a value and the text shown for it.
 * An Item equals another Item with an equal value, and any object whose
 * string form is the value's string form, so a saved value selects its item.
 */
public class Item implements Comparable {
  public Object value;

  public Object item;

  public Item(Object value, Object item) {
    this.value = value;
    this.item = item;
  }

  public String toString() {
    return String.valueOf(item);
  }

  public boolean equals(Object o) {
    if (o instanceof Item) {
      Object v = ((Item)o).value;
      return value == null ? v == null : value.equals(v);
    }
    return o != null && value != null && o.toString().equals(value.toString());
  }

  public int hashCode() {
    return value == null ? 0 : value.toString().hashCode();
  }

  /**
   * Items sort by their text, ignoring case.
   */
  public int compareTo(Object o) {
    return toString().compareToIgnoreCase(o.toString());
  }
}
