package se.dradedex.util;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

/**
 * The countries of the world, for choosing one in a combo box.
 */
public class Countries {
  /**
   * Items of ISO country code and the country's name in the default locale, sorted by name,
   * after a first "-" item (code "") that stands for no choice.
   */
  public static Vector itemVector() {
    Vector items = new Vector();
    String[] codes = Locale.getISOCountries();
    for (int i = 0; i < codes.length; i++) {
      items.add(new Item(codes[i], new Locale("", codes[i]).getDisplayCountry()));
    }
    Collections.sort(items);
    items.add(0, new Item("", "-"));
    return items;
  }
}
