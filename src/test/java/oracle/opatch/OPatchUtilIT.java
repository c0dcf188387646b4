/*
 * Integration tests that run the bin/opatch script as a child process against a fresh copy of the
 * sample homes and patches, asserting on its exit code and merged output. Before every test,
 * copySamples fills the temporary folder and sets home and patches. Each test then calls
 * OPatchStartIT.opatch or the local run helper, which also feeds standard input and extra
 * environment pairs. Inside a test the calls build on each other: an earlier apply or napply
 * changes the copied home that later util commands read, so their order matters. Most failures are
 * expected as exit code 255; the failed napply expects 102.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchStartIT.Run;

/** "opatch util" commands and failure reporting, with bin/opatch on copies of the samples. */
class OPatchUtilIT
{
    /**
     * JUnit creates a new folder for each test, so the copies one test modifies never reach
     * another.
     */
    @TempDir
    Path tmp;
    /**
     * Path of the copied database home as a string, passed after -oh in almost every call.
     */
    String home;
    Path patches;

    @BeforeEach
    void copySamples() throws Exception
    {
        // Copies the samples into tmp; the two fields below point into that copy and depend on
        // this having run first.
        PrereqIT.copySamples(tmp);
        home = tmp.resolve("homes/dbhome_1").toString();
        patches = tmp.resolve("patches");
    }

    /** Runs bin/opatch with the given standard input and environment (name, value pairs). */
    static Run run(String input, String[] env, String... args) throws Exception
    {
        // The script path is relative, so the tests must run with the project folder as the
        // working directory.
        List<String> cmd = new ArrayList<>(List.of("bin/opatch"));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read collect all the text the assertions search.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Removing the inherited ORACLE_HOME leaves the home to come only from the -oh argument
        // each test passes.
        pb.environment().remove("ORACLE_HOME");
        // env holds name, value pairs, so an odd length would read past the end of the array; an
        // empty array adds nothing.
        for (int i = 0; i < env.length; i += 2) pb.environment().put(env[i], env[i + 1]);
        Process p = pb.start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin after writing means a prompt that reads past the given input sees end of
        // stream instead of waiting.
        p.getOutputStream().close();
        // Output is read to the end before waitFor, so a child that fills the pipe cannot block
        // while the test waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    @Test
    void failuresShowTheirReasonOnce() throws Exception
    {
        // The temporary folder itself is given to query as a patch, which it cannot read.
        Run r = OPatchStartIT.opatch(null, "query", tmp.toString(), "-oh", home);
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("OPatch cannot read the patch at \"" + tmp + "\""), r.out());

        r = OPatchStartIT.opatch(null, "compare", tmp + "/a.xml", tmp + "/b.xml", "-oh", home);
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Cannot read inventory xml file \"" + tmp + "/a.xml\""), r.out());

        r = OPatchStartIT.opatch(null, "lsinventory", "-oh", home, "-invPtrLoc", tmp + "/none.loc");
        assertEquals(255, r.code(), r.out());
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; "x is not valid" gives ["x ", ""], which counts one, and the
        // assertion requires the reason to appear exactly once.
        assertEquals(1, r.out().split("is not valid", -1).length - 1, r.out());

        r = OPatchStartIT.opatch(null, "util", "checkminimumopatchversion", "-ph", patches + "/36000001", "-oh", home);
        assertEquals(255, r.code(), r.out());
        // No version is given, and the test requires the empty version message to appear only
        // once.
        assertEquals(1, r.out().split("The input version is empty", -1).length - 1, r.out());

        Path composite = patches.resolve("36000099/etc/config/composite.xml");   // constituent 36000001 beside it
        Files.createDirectories(composite.getParent());
        // The composite descriptor lists 36000001 as its sub patch, which makes 36000099 a
        // composite patch, and util commands reject it.
        Files.writeString(composite, "<composite><sub_patch patch_id=\"36000001\"/></composite>");
        r = OPatchStartIT.opatch(null, "util", "checkapplicable", "-ph", patches + "/36000099", "-oh", home);
        assertEquals(255, r.code(), r.out());
        // The message ends with a newline and then the rejected location, so both are matched as
        // one string.
        assertTrue(r.out().contains("not supported for 'opatch util' commands. The following patch locations are of composite patches: \n"
                                    + patches + "/36000099"), r.out());
    }

    @Test
    void checkApplicableAndInstalledOneOffsPrintTheirStatus() throws Exception
    {
        Run r = OPatchStartIT.opatch(null, "util", "checkapplicable", "-ph", patches + "/36000001", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Result: passed"), r.out());

        // Of the two ids, only 39999999 is expected to be reported as not installed, and one
        // missing patch turns the whole result into failed.
        r = OPatchStartIT.opatch(null, "util", "checkinstalledoneoffs", "-id", "35000001,39999999", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patches not installed: [39999999]"), r.out());
        assertTrue(r.out().contains("Result: failed"), r.out());
    }

    @Test
    void deleteInactivePatchesReadsTheOPatchConfig() throws Exception
    {
        Run r = OPatchStartIT.opatch(null, "util", "deleteinactivepatches", "-oh", home, "-silent");
        assertEquals(0, r.code(), r.out());
        // The config key must not leak into the output; only the outcome message is expected.
        assertFalse(r.out().contains("RETAIN_INACTIVE_PATCHES"), r.out());
        assertTrue(r.out().contains("No inactive RU is eligible for delete"), r.out());
    }

    @Test
    void encryptValueEncryptsWhatIsTyped() throws Exception
    {
        // The typed value arrives on standard input, and no extra environment is set.
        Run r = run("secret\n", new String[0], "util", "encryptvalue", "-oh", home);
        assertEquals(0, r.code(), r.out());
        // (?s) lets the dots cross newlines, so the encrypted value may appear on any line; it
        // must be at least 40 characters from the listed set, then optional padding and
        // whitespace.
        assertTrue(r.out().matches("(?s).*Encrypted value is :[A-Za-z0-9+/]{40,}=*\\s.*"), r.out());

        // The same input is refused when -silent is added.
        r = run("secret\n", new String[0], "util", "encryptvalue", "-oh", home, "-silent");
        assertTrue(r.out().contains("cannot be invoked in 'silent' mode"), r.out());
    }

    @Test
    void invPtrLocNamesTheCentralInventory() throws Exception
    {
        Path other = tmp.resolve("homes/otherInventory");
        // A second copy of the samples gives an inventory outside the home's usual location;
        // moving it to otherInventory gives it a path that differs from the default.
        PrereqIT.copySamples(tmp.resolve("copy"));
        Files.move(tmp.resolve("copy/homes/oraInventory"), other);
        // The pointer file has a single inventory_loc line naming the moved inventory; lsinventory
        // should report exactly that path.
        Files.writeString(tmp.resolve("other.loc"), "inventory_loc=" + other + "\n");

        Run r = OPatchStartIT.opatch(null, "lsinventory", "-oh", home, "-invPtrLoc", tmp + "/other.loc");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Central Inventory : " + other), r.out());
    }

    @Test
    void lsdomainsAndLshomesReadTheMiddlewareHome() throws Exception
    {
        Path mw = tmp.resolve("homes/mwhome");
        // WL_HOME is passed as a name, value pair for run, pointing at the wlserver folder of the
        // sample middleware home.
        String[] wl = { "WL_HOME", mw.resolve("wlserver").toString() };
        Run r = run("", wl, "util", "lsdomains", "-oh", mw + "/oracle_common", "-mw_home", mw.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Domain Name = \"soa_domain\" Path = \"" + mw + "/user_projects/domains/soa_domain\""), r.out());

        r = run("", wl, "util", "lshomes", "-oh", mw + "/oracle_common", "-mw_home", mw.toString());
        assertTrue(r.out().contains("Home path = \"" + mw + "/oracle_common\""), r.out());

        // The same command run without the WL_HOME pair is expected to report that the variable is
        // missing.
        r = run("", new String[0], "util", "lsdomains", "-oh", mw + "/oracle_common", "-mw_home", mw.toString());
        assertTrue(r.out().contains("WL_HOME is not set."), r.out());
    }

    @Test
    void soaCompositesDeployListStopStartAndUndeploy() throws Exception
    {
        Path mw = tmp.resolve("homes/mwhome");
        String[] wl = { "WL_HOME", mw.resolve("wlserver").toString() };
        String patch = patches.resolve("39000001").toString();
        // Shared options naming the home, the middleware home and the domain; with appends them
        // after each command's own arguments.
        List<String> o = List.of("-oh", mw + "/oracle_common", "-mw_home", mw.toString(),
            "-domaindir", mw + "/user_projects/domains/soa_domain");
        // Argument list for stopping revision 2.0, handed to with as the arguments that follow
        // "util".
        String[] name = { "stopComposite", "-name", "OrderBooking", "-revision", "2.0" };

        // Deploying the patch installs the OrderBooking 2.0 composite that the later stop, list,
        // start and undeploy calls act on, so this must come first.
        assertTrue(run("", wl, with(o, "deploy", patch)).out().contains("Deployed composite \"default/OrderBooking!2.0\"."));
        assertTrue(run("", wl, with(o, "util", name)).out().contains("stopped."));
        assertTrue(run("", wl, with(o, "util", "listComposites")).out().contains("OrderBooking[2.0] (stopped)"));
        assertTrue(run("", wl, with(o, "util", "startComposite", "-name", "OrderBooking", "-revision", "2.0")).out().contains("started."));
        // Revision 9.9 was never deployed, so starting it fails with 255.
        Run r = run("", wl, with(o, "util", "startComposite", "-name", "OrderBooking", "-revision", "9.9"));
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("The composite \"default/OrderBooking!9.9\" is not deployed."), r.out());
        assertTrue(run("", wl, with(o, "undeploy", patch)).out().contains("Undeployed composite"));
        // After undeploy, no OrderBooking entry of any revision is listed.
        assertFalse(run("", wl, with(o, "util", "listComposites")).out().contains("OrderBooking["));
    }

    @Test
    void applySqlAndRollbackSqlRunThePatchSqlInTheInstance() throws Exception
    {
        String p = patches + "/36000004";
        // The patch must be applied first; the util commands below then act on it in the instance.
        assertEquals(0, OPatchStartIT.opatch(null, "apply", p, "-oh", home, "-silent").code());
        // -ph takes a comma separated list; 36000001 is included to show that a patch without
        // apply SQL is reported rather than failing the command.
        Run r = OPatchStartIT.opatch(null, "util", "applysql", "-ph", p + "," + patches + "/36000001",
            "-runsql", "-connectString", "ORCL", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patch 36000001 has no apply SQL."), r.out());
        r = OPatchStartIT.opatch(null, "util", "rollbacksql", "-ph", p, "-runsql", "-connectString", "ORCL", "-oh", home);
        assertEquals(0, r.code(), r.out());
        // The log of sqlplus calls recorded in the home shows the SID used and the statements run
        // by both commands.
        String calls = Files.readString(Path.of(home, "sqlplus_calls.log"));
        assertTrue(calls.contains("ORACLE_SID=ORCL"), calls);
        assertTrue(calls.contains("exec dbms_stats.gather_dictionary_stats;"), calls);
        assertTrue(calls.contains("exec dbms_stats.delete_dictionary_stats;"), calls);

        // An unknown SID makes rollbacksql fail with 255 and a startup message naming that SID.
        r = OPatchStartIT.opatch(null, "util", "rollbacksql", "-ph", p, "-runsql", "-connectString", "NOPE", "-oh", home);
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Unable to startup the DB \"NOPE\""), r.out());
    }

    @Test
    void onlinePatchMemoryEnableAndDisableInTheInstance() throws Exception
    {
        String p = patches + "/36000005";
        Run r = OPatchStartIT.opatch(null, "apply", p, "-connectString", "ORCL", "-oh", home, "-silent");
        assertEquals(0, r.code(), r.out());
        r = OPatchStartIT.opatch(null, "util", "checkmemory", "-ph", p, "-connectString", "ORCL", "-oh", home);
        // Expected free shared pool size, in whatever unit the command prints.
        assertTrue(r.out().contains("Free shared pool memory: 268435456"), r.out());
        // 39999999 is not applied; it is expected to be named in brackets while 36000005 is still
        // enabled.
        r = OPatchStartIT.opatch(null, "util", "enableonlinepatch", "-id", "36000005,39999999", "-connectString", "ORCL", "-oh", home);
        assertTrue(r.out().contains("[39999999]") && r.out().contains("Online patch 36000005 enabled."), r.out());
        r = OPatchStartIT.opatch(null, "util", "disableonlinepatch", "-id", "36000005", "-connectString", "ORCL", "-oh", home);
        assertTrue(r.out().contains("Online patch 36000005 disabled."), r.out());
        String calls = Files.readString(Path.of(home, "sqlplus_calls.log"));
        assertTrue(calls.contains("oradebug patch enable sample_36000005.pch;"), calls);
        assertTrue(calls.contains("oradebug patch disable sample_36000005.pch"), calls);

        // Against an unknown SID, enabling fails with 255.
        r = OPatchStartIT.opatch(null, "util", "enableonlinepatch", "-id", "36000005", "-connectString", "NOPE", "-oh", home);
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("DB Instance \"NOPE\" is down or the given SID is invalid."), r.out());

        // A connect string with five colon separated parts is rejected before anything is applied.
        r = OPatchStartIT.opatch(null, "apply", p, "-connectString", "ORCL:scott:tiger:node1:extra", "-oh", home, "-silent");
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Invalid connect string provided."), r.out());
    }

    @Test
    void anOnlinePatchInAFolderNamedWithFilesCopiesFromItsFilesOnline() throws Exception
    {
        // The patch is copied into a folder named myfiles, so its path contains the word files.
        Path p = tmp.resolve("myfiles/36000005");
        OPatchPatchingIT.copy(patches.resolve("36000005"), p);
        Path actions = p.resolve("etc/config/actions.xml");
        // Two actions are spliced in before the closing oracle.rdbms tag: a onewaycopy and a copy,
        // each naming a file under lib.
        Files.writeString(actions, Files.readString(actions).replace("</oracle.rdbms>",
            "<onewaycopy name=\"o.txt\" path=\"%ORACLE_HOME%/lib\" file_name=\"lib/o.txt\"/>"
            + "<copy file_name=\"lib/c.txt\" path=\"%ORACLE_HOME%/lib\"/></oracle.rdbms>"));
        // The sources live under files_online, and the assertions below require those contents to
        // arrive in the home's lib folder.
        Files.writeString(Files.createDirectories(p.resolve("files_online/lib")).resolve("o.txt"), "online\n");
        Files.writeString(p.resolve("files_online/lib/c.txt"), "copied\n");
        Run r = OPatchStartIT.opatch(null, "apply", p.toString(), "-online", "-connectString", "ORCL", "-oh", home, "-silent");
        assertEquals(0, r.code(), r.out());
        assertEquals("online\n", Files.readString(Path.of(home, "lib/o.txt")));
        assertEquals("copied\n", Files.readString(Path.of(home, "lib/c.txt")));
    }

    @Test
    void getAutoRollbackNamesOnlyTheRealConflicts() throws Exception
    {
        // Applying 36000002 gives 37000002 a file conflict with an installed patch.
        assertEquals(0, OPatchStartIT.opatch(null, "apply", patches + "/36000002", "-oh", home, "-silent").code());
        Run r = OPatchStartIT.opatch(null, "util", "getautorollback", "-ph", patches + "/37000002", "-oh", home);
        assertTrue(r.out().contains("Patch 37000002 is a superset of patch 35000001."), r.out());
        assertTrue(r.out().contains("Patch 37000002 has file conflict with patch 36000002."), r.out());
        // 35000002 is installed but not in real conflict, so it must not be named.
        assertFalse(r.out().contains("conflict with patch 35000002"), r.out());
        assertTrue(r.out().contains("Following patch(es) will be rolled back: 35000001"), r.out());

        // The homes folder is not a patch location, so the command fails with 255.
        r = OPatchStartIT.opatch(null, "util", "getautorollback", "-ph", tmp.resolve("homes").toString(), "-oh", home);
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("does not exist"), r.out());
    }

    @Test
    void restoreOhAfterAFailedNapplyRestoresFromItsBackup() throws Exception
    {
        Path lib = Path.of(home, "lib/libsample2.so");
        // Original bytes of the library, compared after restoreoh to prove the file was restored.
        byte[] before = Files.readAllBytes(lib);
        // Replacing bin/patchgen with a script that exits 1 makes the napply below fail, with exit
        // code 102.
        Files.writeString(Path.of(home, "bin/patchgen"), "#!/bin/sh\nexit 1\n");
        Run r = OPatchStartIT.opatch(null, "napply", patches.toString(), "-id", "36000001,36000002", "-oh", home, "-silent");
        assertEquals(102, r.code(), r.out());
        // The library is changed after the failed napply, so only a restore from the backup can
        // bring back the original bytes.
        Files.writeString(lib, "damaged");

        // Only one of the two napply patches is given, so restoreoh refuses and names the missing
        // one.
        r = OPatchStartIT.opatch(null, "util", "restoreoh", "-ph", patches + "/36000001", "-oh", home, "-silent");
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Patch location is not specified for the following patches : 36000002"), r.out());
        r = OPatchStartIT.opatch(null, "util", "restoreoh", "-ph", patches + "/36000001," + patches + "/36000002",
            "-oh", home, "-silent");
        assertEquals(0, r.code(), r.out());
        assertTrue(Arrays.equals(before, Files.readAllBytes(lib)));
    }

    @Test
    void getPatchLevelOfAGridHomeFollowsItsPatches() throws Exception
    {
        // cp is started as an external process and copies stubs/cluster from the working directory
        // into tmp; its exit code must be 0.
        assertEquals(0, new ProcessBuilder("cp", "-r", "stubs/cluster", tmp.toString()).start().waitFor());
        String grid = tmp.resolve("cluster/grid").toString();
        // Applies 36000001 to the grid home, so the patch level below reflects that patch.
        assertEquals(0, OPatchStartIT.opatch(null, "apply", patches + "/36000001", "-oh", grid, "-silent").code());
        Run r = OPatchStartIT.opatch(null, "util", "getpatchlevel", "-oh", grid);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("\tPatching Level: 1515229004"), r.out());   // CRC-32 of "36000001"
        Path desc = tmp.resolve("cluster/cluster.properties");   // stack down: crsctl query crs softwarepatch
        Files.writeString(desc, Files.readString(desc).replace("crs.running=true", "crs.running=false"));
        r = OPatchStartIT.opatch(null, "util", "getpatchlevel", "-oh", grid);
        assertEquals(0, r.code(), r.out());
        // With the stack marked as not running, the same level is still reported.
        assertTrue(r.out().contains("\tPatching Level: 1515229004"), r.out());
    }

    /**
     * Builds the argument array as cmd, then args, then options; with(o, "util", "listComposites")
     * gives util, listComposites, -oh, ..., -domaindir, .... The options always come last.
     */
    static String[] with(List<String> options, String cmd, String... args)
    {
        List<String> all = new ArrayList<>(List.of(cmd));
        all.addAll(Arrays.asList(args));
        all.addAll(options);
        return all.toArray(new String[0]);
    }
}
