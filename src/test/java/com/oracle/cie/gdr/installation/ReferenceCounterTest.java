/*
 * Checks, in a temporary home, that ReferenceCounter keys its counts by kind, name, version and
 * qualifier. Counts reach a later lookup only once the counter holding them is released, and they
 * never drop below zero. Each lookup is paired with a release. The second test reads the
 * properties file under inventory/refcounts to see which entries are stored.
 */
package com.oracle.cie.gdr.installation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.oracle.cie.gdr.installation.ReferenceCounter.RefType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How many installed items use a feature set, a component or a component target of a home. */
class ReferenceCounterTest
{
    @TempDir
    Path home;

    /**
     * Pairs the lookup with a release so no counter stays held between assertions; the count is
     * read after the release.
     */
    private int count(RefType type, String name, String version, String qualifier) throws Exception
    {
        ReferenceCounter counter = ReferenceCounter.getReferenceCounter(home, type, name, version, qualifier);
        ReferenceCounter.releaseReferenceCounter(counter);
        return counter.getRefCount();
    }

    @Test
    void aCountIsKeptPerKindItemAndTargetOnlyOnceReleased() throws Exception
    {
        ReferenceCounter counter = ReferenceCounter.getReferenceCounter(home, RefType.components, "c", "1.0");
        counter.increment();
        counter.increment();
        // While the first counter is still held, a second lookup does not see its two increments
        // and reads 0.
        assertEquals(0, count(RefType.components, "c", "1.0", null));
        ReferenceCounter.releaseReferenceCounter(counter);

        // After the release the same kind, name and version read 2. Changing the kind or the
        // version, or adding a qualifier, gives a separate key that reads 0.
        assertEquals(2, count(RefType.components, "c", "1.0", null));
        assertEquals(0, count(RefType.featuresets, "c", "1.0", null));
        assertEquals(0, count(RefType.components, "c", "2.0", null));
        assertEquals(0, count(RefType.components, "c", "1.0", "SYMBOL:files.jar:lib"));
    }

    @Test
    void aCountNeverGoesBelowZeroAndZeroLeavesNoEntry() throws Exception
    {
        ReferenceCounter counter = ReferenceCounter.getReferenceCounter(home, RefType.featuresets, "f", "1.0");
        counter.increment();
        ReferenceCounter.releaseReferenceCounter(counter);
        counter = ReferenceCounter.getReferenceCounter(home, RefType.featuresets, "f", "1.0");
        // Two decrements from 1 would give -1; the test expects the count to stop at 0.
        counter.decrement();
        counter.decrement();
        assertEquals(0, counter.getRefCount());
        ReferenceCounter.releaseReferenceCounter(counter);

        // Once the count is 0, the entry for f at 1.0 is expected to be gone from the file rather
        // than kept with a zero value.
        Path file = home.resolve("inventory/refcounts/featuresets.properties");
        assertFalse(Files.readString(file).contains("f:1.0"));
    }
}
