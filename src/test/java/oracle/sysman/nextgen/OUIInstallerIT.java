/*
 * Each test drives the command-line scripts through NextGenCreateCloneArchiveIT.run on a fresh
 * copy of the sample homes, including its central inventory and oraInst.loc. Each script run is
 * checked by exit code and combined output. installSample writes a properties file that points
 * ORAHOME, INVPTR_LOC and LOG_PATH into the temporary directory, runs bin/installer with it, and
 * returns the new home once a file of the distribution exists there. The install and patch tests
 * build on that home; the clone test uses a copied home instead.
 */
package oracle.sysman.nextgen;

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
 * bin/installer installs the sample distribution (stubs/distributions/sample) into a new home,
 * whose components opatch lsinventory lists and on which opatch applies and rolls back the one-off
 * 38000001, clones a copied home, and stops on a properties
 * file without INSTALL_TYPE; the homes are registered in a copy of the sample central inventory.
 */
class OUIInstallerIT
{
    /**
     * A fresh temporary directory per test, so no install or registration carries over.
     */
    @TempDir
    Path tmp;

    @BeforeEach
    void copySample() throws Exception
    {
        // Runs before each test, so installs and clones register in a throwaway copy of the
        // inventory.
        NextGenCreateCloneArchiveIT.copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
    }

    private String inventory() throws Exception
    {
        // Read again on each call so an assertion sees the inventory after the latest script run.
        return Files.readString(tmp.resolve("homes/oraInventory/ContentsXML/inventory.xml"));
    }

    private Path installSample() throws Exception
    {
        Path home = tmp.resolve("homes/samplehome");
        Path props = tmp.resolve("install.properties");
        // One key=value per line; INSTALL_FROM is made absolute, while the temporary-directory
        // paths already are.
        Files.writeString(props, "INSTALL_TYPE=Distribution\nORAHOME=" + home + "\nORAHOMENAME=SampleHome\n"
            + "INSTALL_FROM=" + Paths.get("stubs/distributions/sample").toAbsolutePath() + "\n"
            + "DISTRIBUTION_NAME=sample_dist\nDISTRIBUTION_VERSION=1.0.0.0.0\n"
            + "INVPTR_LOC=" + tmp.resolve("homes/oraInst.loc") + "\nLOG_PATH=" + tmp.resolve("logs") + "\nLOG_LEVEL=FINE\n");
        var r = NextGenCreateCloneArchiveIT.run("bin/installer", "-props", props.toString());
        // The script's output is the failure message, so a failing run shows its log.
        assertEquals(0, r.code(), r.out());
        // A zero exit with no distribution files copied still fails here.
        assertTrue(Files.isRegularFile(home.resolve("sample/bin/hello.sh")), r.out());
        return home;
    }

    @Test
    void installsTheSampleDistribution() throws Exception
    {
        Path home = installSample();
        // The home's NAME in the inventory is the ORAHOMENAME given in the properties.
        assertTrue(inventory().contains("NAME=\"SampleHome\""), inventory());
        // the log goes to LOG_PATH at LOG_LEVEL
        try (var logs = Files.list(tmp.resolve("logs")))
        {
            // The install log's name starts with installActions; orElseThrow fails the test if no
            // such file was written.
            String log = Files.readString(logs.filter(f -> f.getFileName().toString().startsWith("installActions")).findFirst().orElseThrow());
            assertTrue(log.contains("FINE: Using feature set definition"), log);
        }

        // opatch reads the NextGen home's registry through the installer inventory
        var r = NextGenCreateCloneArchiveIT.run("bin/opatch", "lsinventory", "-oh", home.toString());
        assertEquals(0, r.code(), r.out());
        // Exactly one top-level product is listed, and it is the distribution named in the
        // properties.
        assertTrue(r.out().contains("Installed Top-level Products (1):") && r.out().contains("sample_dist"), r.out());
    }

    @Test
    void opatchAppliesAndRollsBackAOneOffOnTheSampleHome() throws Exception
    {
        Path home = installSample();
        Path readme = home.resolve("sample/README.txt");
        // Kept to compare with the file after rollback.
        String original = Files.readString(readme);
        Path patch = tmp.resolve("patches/38000001");
        // apply reads the patch from this temporary copy.
        NextGenCreateCloneArchiveIT.copy(Paths.get("stubs/patches/38000001"), patch);
        var r = NextGenCreateCloneArchiveIT.run("bin/opatch", "apply", patch.toString(), "-oh", home.toString(), "-silent");
        assertEquals(0, r.code(), r.out());
        // The patch replaces the README text; trim drops the trailing line break before comparing.
        assertEquals("Sample distribution, patched by 38000001.", Files.readString(readme).trim());
        r = NextGenCreateCloneArchiveIT.run("bin/opatch", "lspatches", "-oh", home.toString());
        assertTrue(r.out().contains("38000001;Sample fix for the README"), r.out());

        r = NextGenCreateCloneArchiveIT.run("bin/opatch", "rollback", "-id", "38000001", "-oh", home.toString(), "-silent");
        assertEquals(0, r.code(), r.out());
        // Rollback must restore the original content exactly, not just remove the patched text.
        assertEquals(original, Files.readString(readme));
        r = NextGenCreateCloneArchiveIT.run("bin/opatch", "lspatches", "-oh", home.toString());
        assertTrue(r.out().contains("There are currently no installed patches"), r.out());
    }

    @Test
    void clonesACopiedHome() throws Exception
    {
        Path home = tmp.resolve("homes/dbhome_3");
        // The copy of dbhome_1 is not registered yet, so -clone has to register it.
        NextGenCreateCloneArchiveIT.copy(tmp.resolve("homes/dbhome_1"), home);
        var r = NextGenCreateCloneArchiveIT.run("bin/installer", "-clone", home.toString());
        assertEquals(0, r.code(), r.out());
        // The inventory's LOC attribute holds the absolute path of the cloned home.
        assertTrue(inventory().contains("LOC=\"" + home + "\""), inventory());
    }

    @Test
    void missingInstallTypeStops() throws Exception
    {
        Path props = tmp.resolve("install.properties");
        // Besides INSTALL_TYPE, none of the distribution keys are given either.
        Files.writeString(props, "ORAHOME=" + tmp.resolve("homes/newhome") + "\nLOG_PATH=" + tmp.resolve("logs") + "\n");
        var r = NextGenCreateCloneArchiveIT.run("bin/installer", "-props", props.toString());
        // A missing required value ends the installer with exit code 1.
        assertEquals(1, r.code(), r.out());
        assertTrue(r.out().contains("OUIInstaller FAILED"), r.out());
        assertTrue(r.out().contains("Properties missing required value INSTALL_TYPE"), r.out());
    }
}
