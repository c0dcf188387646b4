/*
 * Checks how the utility finds the central inventory for a home and looks homes up in it. A
 * pointer file given with -invPtrLoc takes precedence over the oraInst.loc inside a home. A
 * relative inventory_loc is resolved against the folder that holds the pointer file. Both tests
 * change static state (the parsed command line in InputHandler and the inventories cached by
 * OiiiInstallAreaControl), so every test ends by resetting both.
 */
package oracle.sysman.nextgen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.sysman.oii.oiii.OiiiInstallAreaControl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which central inventory a home belongs to, and finding homes in it. */
class NextGenInventoryUtilTest
{
    @TempDir
    Path tmp;

    /**
     * Without this reset, an -invPtrLoc parsed in one test, or an inventory cached by another,
     * would still be active in the next test.
     */
    @AfterEach
    void forget()
    {
        InputHandler.reset();
        OiiiInstallAreaControl.reset();
    }

    @Test
    void invPtrLocWinsOverHomePointer() throws Exception
    {
        Path home = Files.createDirectories(tmp.resolve("home"));
        // The relative path is resolved against the home folder, so home/../own gives tmp/own.
        Files.writeString(home.resolve("oraInst.loc"), "inventory_loc=../own\n");
        Files.writeString(tmp.resolve("ptr.loc"), "inventory_loc=given\n");
        assertEquals(tmp.resolve("own").toString(), NextGenInventoryUtil.getInventoryLocation(home.toString()));
        // From here on, the pointer file named on the command line is used in place of the home's
        // own pointer.
        InputHandler.getInputs().parseCommandLineArgs(new String[] { "-invPtrLoc", tmp.resolve("ptr.loc").toString() });

        assertEquals(tmp.resolve("given").toString(), NextGenInventoryUtil.getInventoryLocation(home.toString()));
        // The pointer is used even for a home folder that was never created and has no
        // oraInst.loc.
        assertEquals(tmp.resolve("given").toString(), NextGenInventoryUtil.getInventoryLocation(tmp.resolve("other").toString()));
        assertNull(NextGenInventoryUtil.checkInventoryLocation(tmp.resolve("given").toString()));
    }

    @Test
    void findsRegisteredHomesByLocationAndName() throws Exception
    {
        Path inv = tmp.resolve("inv");
        // Creates the inventory under tmp/inv. saveInstallInventory must write it to disk before
        // the utility methods can find it, because they read it through the pointer file.
        OiiiInstallAreaControl iac = OiiiInstallAreaControl.getOrCreateInstance(inv.toString());
        iac.getInstallInventory().addHome("Home1", tmp.resolve("h1").toString());
        iac.saveInstallInventory();
        // inventory_loc=inv is resolved against tmp, which gives the same tmp/inv folder created
        // above.
        Files.writeString(tmp.resolve("ptr.loc"), "inventory_loc=inv\n");
        InputHandler.getInputs().parseCommandLineArgs(new String[] { "-invPtrLoc", tmp.resolve("ptr.loc").toString() });

        // Home1 was the only home added, so it gets index 1. The lookup with "home1" also finds
        // it, so names are matched without regard to case.
        assertEquals(1, NextGenInventoryUtil.getHomeIndexWithLocation(tmp.resolve("h1").toString()));
        assertEquals(1, NextGenInventoryUtil.getHomeIndexWithName("home1"));
        // A location that is not registered gives -1 rather than an exception.
        assertEquals(-1, NextGenInventoryUtil.getHomeIndexWithLocation(tmp.resolve("h2").toString()));
        assertTrue(NextGenInventoryUtil.isOracleHomeAttached(tmp.resolve("h1").toString(), inv.toString()));
        assertFalse(NextGenInventoryUtil.isOracleHomeAttached(tmp.resolve("h2").toString(), inv.toString()));
        // with no location, the inventory that the pointer names is read
        assertEquals(List.of(tmp.resolve("h1").toString()), NextGenInventoryUtil.getOracleHomes(null));
        // A null inventory location makes isOracleHomeAttached fall back to the pointer file, just
        // as getOracleHomes does.
        assertTrue(NextGenInventoryUtil.isOracleHomeAttached(tmp.resolve("h1").toString(), null));
    }
}
