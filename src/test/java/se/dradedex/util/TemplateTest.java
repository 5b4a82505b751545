/*
 * Tests Template, which fills $names from a map, and Replacer, which swaps many strings in one
 * scan.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateTest {

  @Test
  void templateFillsLongestKnownNameAndLeavesTheRest() {
    Map vars = new HashMap();
    vars.put("skin", "Chameleon");
    vars.put("skinDirectory", "skins/Chameleon");
    vars.put("text.next", "Next");
    vars.put("text", new HashMap());
    // At each $ the longest known name wins: $skinDirectory over $skin, and $skinX becomes skin
    // plus "X". The dotted key text.next is found. $text.prev, $title, ${x} and a lone $ are left
    // as they are, although text itself is set.
    Template t = new Template("$skinDirectory/$skin, $skinX $text.next. $text.prev $title ${x} $ $");
    assertEquals("skins/Chameleon/Chameleon, ChameleonX Next. $text.prev $title ${x} $ $", t.toString(vars));

    // A later pass fills what the first one left.
    Scope page = new Scope(vars);
    page.put("title", "Trip");
    // The first pass keeps $title unknown, and the second pass, over a Scope that adds title,
    // fills it.
    assertEquals("Trip", new Template(new Template("$title").toString(vars)).toString(page));
  }

  @Test
  void replacerPrefersLongestMatchInOnePass() {
    Replacer r = new Replacer();
    r.add("$skin", "A");
    r.add("$skinDirectory", "B");
    r.add("%", "%25");
    r.add(" ", "%20");
    // At each position the longest key is used, and replacements are not scanned again, so "%20"
    // is not turned into "%2520".
    assertEquals("B%20A%20$other%2050%25%20off", r.replace("$skinDirectory $skin $other 50% off"));
  }
}
