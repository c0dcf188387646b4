/*
 * Copies the stub homes into a temp directory before each test and runs bin/opatch as a child
 * process. It checks the exit codes and text of version, help, lsinventory and lspatches. The
 * static opatch helper and Run are also used by CompareIT. The helper removes any inherited
 * ORACLE_HOME, so only its argument or -oh selects the home.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The opatch start jobs, run with bin/opatch on a copy of the sample home in stubs/homes. */
class OPatchStartIT
{
    /**
     * Each test gets a new directory, so the copy made for it is untouched by other tests.
     */
    @TempDir
    Path tmp;
    Path home;

    /** Exit code and all output of one run. */
    record Run(int code, String out) {}

    @BeforeEach
    void copySample() throws IOException
    {
        // The contents of stubs/homes go straight under tmp, not into a homes subfolder, so the
        // home is tmp/dbhome_1.
        Path from = Paths.get("stubs/homes");
        try (Stream<Path> files = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path to = tmp.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to);
            }
        }
        home = tmp.resolve("dbhome_1");
    }

    /**
     * This is static so that other test classes can run opatch without the per-test setup.
     */
    static Run opatch(Path oracleHome, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/opatch"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Removed first, so an ORACLE_HOME in the test JVM's environment never reaches the child;
        // null leaves it unset.
        pb.environment().remove("ORACLE_HOME");
        if (oracleHome != null) pb.environment().put("ORACLE_HOME", oracleHome.toString());
        Process p = pb.start();
        // Output is read fully before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void versionPrintsTheVersion() throws Exception
    {
        // Version runs with no home at all.
        Run r = opatch(null, "version");
        assertEquals(0, r.code());
        assertTrue(r.out().contains("OPatch Version: 13.9.4.2.16"), r.out());
    }

    @Test
    void helpAndCommandHelp() throws Exception
    {
        // Help runs with ORACLE_HOME set to the copied home.
        Run r = opatch(home, "-help");
        assertTrue(r.out().contains("Usage: opatch"), r.out());
        assertTrue(r.out().contains("lsinventory"), r.out());
        r = opatch(home, "lsinventory", "-help");
        assertTrue(r.out().contains("Usage: opatch lsinventory"), r.out());
    }

    @Test
    void lsinventoryListsHomeComponentsAndPatches() throws Exception
    {
        Path ptr = tmp.resolve("oraInst.loc");
        // The output must echo the pointer path and report the central inventory under tmp.
        Run r = opatch(null, "lsinventory", "-oh", home.toString(), "-invPtrLoc", ptr.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("from           : " + ptr), r.out());
        assertTrue(r.out().contains("Central Inventory : " + tmp.resolve("oraInventory")), r.out());
        assertTrue(r.out().contains("OUI version       : 13.9.4.0.0"), r.out());
        assertTrue(r.out().contains("Sample Database"), r.out());
        // The sample home holds two interim patches, and both ids must appear.
        assertTrue(r.out().contains("Interim patches (2)"), r.out());
        assertTrue(r.out().contains("Patch  35000001") && r.out().contains("Patch  35000002"), r.out());
    }

    @Test
    void lspatchesListsTheTwoPatches() throws Exception
    {
        Run r = opatch(null, "lspatches", "-oh", home.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("35000002;Sample fix for SQL*Plus line editing"), r.out());
        assertTrue(r.out().contains("35000001;Sample fix for wrong query results"), r.out());
    }

    @Test
    void aLowercaseLogLevelIsAccepted() throws Exception
    {
        // The child runs with LOG_LEVEL set to lower-case "fine"; it must succeed and print no
        // IllegalArgumentException.
        Run r = OPatchUtilIT.run("", new String[] { "LOG_LEVEL", "fine" }, "lspatches", "-oh", home.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(!r.out().contains("IllegalArgumentException"), r.out());
        assertTrue(r.out().contains("35000001;Sample fix for wrong query results"), r.out());
    }

    @Test
    void aFolderThatIsNoHomeIsRefused() throws Exception
    {
        // An empty directory is passed as the home.
        File noHome = Files.createDirectory(tmp.resolve("nohome")).toFile();
        Run r = opatch(null, "lsinventory", "-oh", noHome.getPath());
        // The run exits with 255 and the OUI message id.
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("OUI-67106"), r.out());
    }
}
