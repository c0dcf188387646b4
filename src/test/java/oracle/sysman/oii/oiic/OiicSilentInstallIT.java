/*
 * Runs bin/runinstaller as a separate process on a fresh copy of the sample homes. The helper
 * always passes -silent, the new home and its name, the sample distribution and the pointer file,
 * and appends any arguments each test adds. Exit code 0 with the success message means the install
 * worked. 255 with a message naming INSTALL_TYPE means the required parameter was missing.
 */
package oracle.sysman.oii.oiic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.sysman.nextgen.clone.NextGenCreateCloneArchiveIT;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * bin/runinstaller installs the sample distribution silently through the installer API session,
 * hands the patches of AUTO_UPDATES_LOCATION to the new home's OPatch, and stops without
 * INSTALL_TYPE.
 */
class OiicSilentInstallIT
{
    @TempDir
    Path tmp;

    private Path home;

    /**
     * Each test gets its own copy of the sample homes and inventory. newhome is the location to
     * install into.
     */
    @BeforeEach
    void copySample() throws Exception
    {
        NextGenCreateCloneArchiveIT.copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
        home = tmp.resolve("homes/newhome");
    }

    /**
     * Builds the fixed arguments, appends the extra ones in the order given and runs the
     * installer. With no extras, INSTALL_TYPE is never set.
     */
    private NextGenCreateCloneArchiveIT.Run install(String... more) throws Exception
    {
        String[] args = { "-silent", "ORACLE_HOME=" + home, "ORACLE_HOME_NAME=NewHome",
            "FROM_LOCATION=" + Paths.get("stubs/distributions/sample").toAbsolutePath(), "-invPtrLoc",
            tmp.resolve("homes/oraInst.loc").toString() };
        // The two arrays are copied into one array whose length is the sum of both, so that run
        // receives a single argument list.
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return NextGenCreateCloneArchiveIT.run("bin/runinstaller", all);
    }

    @Test
    void installsAndRegistersTheHome() throws Exception
    {
        var r = install("INSTALL_TYPE=Complete");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("The installation of " + home + " was successful."), r.out());
        assertTrue(Files.isRegularFile(home.resolve("sample/bin/hello.sh")), r.out());
        String inv = Files.readString(tmp.resolve("homes/oraInventory/ContentsXML/inventory.xml"));
        // The new home must be in the saved inventory with LOC written before NAME, each in double
        // quotes.
        assertTrue(inv.contains("LOC=\"" + home + "\" NAME=\"NewHome\""), inv);
    }

    @Test
    void appliesTheAutoUpdatesWithTheHomesOPatch() throws Exception
    {
        // The patch is copied into updates/38000001. AUTO_UPDATES_LOCATION later names the parent
        // folder, tmp/updates.
        Path updates = tmp.resolve("updates/38000001");
        NextGenCreateCloneArchiveIT.copy(Paths.get("stubs/patches/38000001"), updates);
        Path opatch = home.resolve("OPatch/opatch");
        Files.createDirectories(opatch.getParent());
        // Before the install runs, a shell script is placed at OPatch/opatch inside the home. It
        // writes all its arguments on one line to opatch.args, so the test can see how the
        // installer called it.
        Files.writeString(opatch, "#!/bin/sh\necho \"$*\" > " + tmp.resolve("opatch.args") + "\n");
        // The installer runs the script as a program, so it must have the execute permission.
        opatch.toFile().setExecutable(true);
        var r = install("INSTALL_TYPE=Complete", "AUTO_UPDATES_LOCATION=" + updates.getParent());
        assertEquals(0, r.code(), r.out());
        // A single patch folder gives the single call apply <patch folder> -oh <home> -silent.
        // trim removes the newline that echo adds.
        assertEquals("apply " + updates + " -oh " + home + " -silent",
            Files.readString(tmp.resolve("opatch.args")).trim(), r.out());
    }

    @Test
    void missingInstallTypeStops() throws Exception
    {
        var r = install();
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Required parameter was not set: INSTALL_TYPE"), r.out());
    }
}
