/*
 * Checks that VersionNumber compares both ways as version order.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionNumberTest {

  @Test
  void ordersAsVersions() {
    // Alpha comes before beta, and beta comes before the plain release. Number parts compare as
    // numbers, so 8.10 follows 8.1 and 10.0 follows 8.10.
    String[] ordered = {"8.0a1", "8.0a2", "8.0b1", "8.0", "8.1", "8.10", "10.0"};
    for (int i = 0; i + 1 < ordered.length; i++) {
      assertTrue(new VersionNumber(ordered[i]).compareTo(new VersionNumber(ordered[i + 1])) < 0, ordered[i]);
      assertTrue(new VersionNumber(ordered[i + 1]).compareTo(new VersionNumber(ordered[i])) > 0, ordered[i]);
    }
    // A missing trailing part counts as zero.
    assertEquals(0, new VersionNumber("8").compareTo(new VersionNumber("8.0")));
  }
}
