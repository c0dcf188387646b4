/*
 * Exercises OiiiInstallAreaControl and the inventory it holds. getOrCreateInstance creates an
 * inventory in a folder, getInstance opens one that is already there, and saveInstallInventory
 * writes the changes. reset forgets the cached instances, so the next getInstance reads the
 * inventory back from disk. The last test takes, releases and retakes the writer lock.
 */
package oracle.sysman.oii.oiii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Registering and removing homes in a central inventory, and locking it. */
class OiiiInstallInventoryTest
{
    @TempDir
    Path tmp;

    @AfterEach
    void forget()
    {
        OiiiInstallAreaControl.reset();
    }

    @Test
    void addedHomeGetsNextIndexAndRemovalKeepsTheOthers() throws Exception
    {
        Path inv = tmp.resolve("oraInventory");
        OiiiInstallAreaControl iac = OiiiInstallAreaControl.getOrCreateInstance(inv.toString());
        OiiiOracleHomeInfo a = iac.getInstallInventory().addHome("A", tmp.resolve("a").toString());
        OiiiOracleHomeInfo b = iac.getInstallInventory().addHome("B", tmp.resolve("b").toString());
        // Indexes start at 1 and follow the order in which homes are added.
        assertEquals(1, a.getIndex());
        assertEquals(2, b.getIndex());
        iac.saveInstallInventory();

        // Dropping the cached instance makes the next read show only what was saved.
        OiiiInstallAreaControl.reset();
        OiiiInstallInventory read = OiiiInstallAreaControl.getInstance(inv.toString()).getInstallInventory();
        assertEquals(2, read.getHomes().size());
        // removeHome takes the home info found by location, not the location itself.
        read.removeHome(read.getHomeWithLocation(tmp.resolve("a").toString()));
        OiiiInstallAreaControl.getInstance(inv.toString()).saveInstallInventory();

        OiiiInstallAreaControl.reset();
        read = OiiiInstallAreaControl.getInstance(inv.toString()).getInstallInventory();
        assertNull(read.getHomeWithLocation(tmp.resolve("a").toString()));
        assertNotNull(read.getHomeWithLocation(tmp.resolve("b").toString()));
        // After home 1 is removed, B keeps index 2, so the remaining homes are not renumbered.
        assertEquals("B", read.getHomeInfo(2).getName());
    }

    @Test
    void folderWithoutInventoryIsRefused()
    {
        // Unlike getOrCreateInstance, getInstance does not create an inventory: a folder without
        // one gives an IOException.
        assertThrows(IOException.class, () -> OiiiInstallAreaControl.getInstance(tmp.toString()));
    }

    @Test
    void writerLockIsTakenOnceAndReleased() throws Exception
    {
        OiiiInstallAreaControl iac = OiiiInstallAreaControl.getOrCreateInstance(tmp.toString());
        iac.grabWriterLock(false);
        // Taking the lock a second time while it is already held returns without error.
        iac.grabWriterLock(false);
        iac.releaseWriterLock();
        iac.grabWriterLock(false);
        iac.release();
        // After release, the lock file is still in locks/writer.lock.
        assertNotNull(Files.getLastModifiedTime(tmp.resolve("locks/writer.lock")));
    }
}
