/*
 * Checks LibraryVersion ordering and equality. Dot-separated parts compare as numbers, so 1.10 is
 * above 1.9, and a longer version sharing a prefix ranks higher. Leading zeros do not count, for
 * equality or for the hash.
 */
package com.oracle.cie.gdr.libraries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LibraryVersionTest {

    @Test
    void partsCompareAsNumbers() {
        assertTrue(new LibraryVersion("1.10").compareTo(new LibraryVersion("1.9")) > 0);
        assertTrue(new LibraryVersion("12.2.1").compareTo(new LibraryVersion("12.2.1.3")) < 0);
        assertEquals(new LibraryVersion("1.01"), new LibraryVersion("1.1"));
        assertEquals(new LibraryVersion("1.01").hashCode(), new LibraryVersion("1.1").hashCode());
    }

    @Test
    void missingVersionIsBelowAnyOther() {
        assertTrue(new LibraryVersion().compareTo(new LibraryVersion("0")) < 0);
        // A missing version and one that is only a blank are expected to be equal.
        assertEquals(new LibraryVersion(), new LibraryVersion(" "));
    }
}
