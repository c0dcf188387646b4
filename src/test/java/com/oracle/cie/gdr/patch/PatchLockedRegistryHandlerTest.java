/*
 * Edits the version of the first distribution in the locked registry of a copied home and releases
 * the lock twice. The first release discards the change and the second persists it; each time the
 * registry is read again from the home to see what was kept.
 */
package com.oracle.cie.gdr.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.nio.NioCopy;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What releasing the registry lock of a home keeps. */
class PatchLockedRegistryHandlerTest
{
    @Test
    void changesAreKeptOnlyWhenPersisted(@TempDir Path dir) throws Exception
    {
        Path home = dir.resolve("home");
        NioCopy.copy(Paths.get("stubs/homes/libhome"), home);

        PatchLockedRegistryHandler handler = new PatchLockedRegistryHandler(Home.getHome(home));
        handler.getLockedRegistry().getDistributions().get(0).setVersion("9.0.0.0.0");
        // false drops the edit, so the stored version stays at 1.0.0.0.0.
        handler.unlockRegistry(false);
        assertEquals("1.0.0.0.0", Home.getHome(home, true).getRegistry().getDistributions().get(0).getVersion());

        handler.getLockedRegistry().getDistributions().get(0).setVersion("9.0.0.0.0");
        handler.unlockRegistry(true);
        assertEquals("9.0.0.0.0", Home.getHome(home, true).getRegistry().getDistributions().get(0).getVersion());
    }
}
