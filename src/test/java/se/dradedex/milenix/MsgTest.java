/*
 * Checks that Msg looks a key up in the bundle of the given object's package, and that a package
 * without one gets the marked key rather than the previous call's bundle.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.milenix.filters.InvertFilterPlugin;

import org.junit.jupiter.api.Test;

/**
 * Texts looked up in the bundle of the caller's package.
 */
class MsgTest {

    @Test
    void aPackageWithoutBundleNeverReadsTheLastPackagesBundle() {
        Object filter = new InvertFilterPlugin();
        assertEquals("Blur", Msg.getString(filter, "filters.blur.name"));
        assertEquals("!filters.blur.name!", Msg.getString(this, "filters.blur.name"));
        // Asked twice, so a second lookup after the first miss must miss the same way.
        assertEquals("!filters.blur.name!", Msg.getString(this, "filters.blur.name"));
        // Keys this package does not have still give the same text as the plain lookup.
        assertEquals(Msg.get("ui.fileMenu"), Msg.get(this, "ui.fileMenu"));
        assertEquals("Blur", Msg.getString(filter, "filters.blur.name"));
    }
}
