/*
 * Integration tests that run bin/opatchauto as a child process against a fresh copy of the cluster
 * sample. Each test checks the exit code and output, the call logs that the homes' tools leave
 * behind, and the patch list that bin/opatch lspatches reports. Before each test, copySamples
 * copies the cluster and patch folders into the temporary directory. It also writes OPatch/opatch
 * and OPatch/opatchauto scripts in both the grid and the database home that pass every argument to
 * this build's bin tools. Because every test starts from its own copy, no state passes between
 * tests; logOf and lspatches read a home's state after a run.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database support's in-place runs of bin/opatchauto on a copy of the sample cluster (plans
 * crs-rolling, crs-nonrolling) on this node; the second node of the description cannot be reached
 * and is left out (a run out of place, which reads node2's session first, stops; with node2 taken
 * out of the description, the database home is prepared out of place and switched). The homes'
 * OPatch/opatch and OPatch/opatchauto run this build's scripts.
 */
class DBClusterOPatchAutoIT
{
    /**
     * JUnit gives each test its own new directory and removes it afterwards; every file the tests
     * write or read lies beneath it.
     */
    @TempDir
    Path tmp;

    /**
     * Grid and database homes inside tmp, set by copySamples; the tests pass them to -oh and read
     * their call logs.
     */
    Path grid;
    Path db;

    @BeforeEach
    void copySamples() throws Exception
    {
        // The sample lands directly in tmp, so the homes sit at tmp/grid and tmp/dbhome_rac, and
        // the last test reads cluster.properties from tmp as well.
        OPatchAutoIT.copy(Paths.get("stubs/cluster"), tmp);
        OPatchAutoIT.copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        grid = tmp.resolve("grid");
        db = tmp.resolve("dbhome_rac");
        for (Path home : new Path[] {grid, db})
        {
            Path opatch = Files.createDirectories(home.resolve("OPatch"));
            for (String tool : new String[] {"opatch", "opatchauto"})
            {
                // The wrapper names the tool by absolute path, so it runs from any working
                // directory; exec replaces the shell and "$@" forwards every argument unchanged,
                // so the tool's exit code becomes the wrapper's.
                Path script = Files.writeString(opatch.resolve(tool), "#!/usr/bin/env bash\nexec '" + Paths.get("bin/" + tool).toAbsolutePath() + "' \"$@\"\n");
                script.toFile().setExecutable(true);
            }
        }
    }

    @Test
    void gridHomeIsAnalyzedPatchedRollingAndRolledBack() throws Exception
    {
        String patch = tmp.resolve("patches/36000003").toString();
        Path rootcrs = grid.resolve("rootcrs_calls.log");

        // The first run only analyzes: it must succeed and name the grid home as CRS home, while
        // no rootcrs call is logged and the patch stays out of the inventory.
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", patch, "-oh", grid.toString(), "-analyze");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("CRS Home:" + grid), r.out());
        assertFalse(Files.exists(rootcrs));
        assertFalse(lspatches(grid).contains("36000003;"));

        r = OPatchAutoIT.opatchauto(null, "apply", patch, "-oh", grid.toString());
        assertEquals(0, r.code(), r.out());
        // The whole log is compared, so exactly one prepatch followed by one postpatch passes; a
        // second stop or start of the stack, or the reverse order, fails.
        assertEquals("rootcrs.pl -prepatch\nrootcrs.pl -postpatch\n", Files.readString(rootcrs));
        assertTrue(Files.readString(grid.resolve("cluvfy_calls.log")).contains("cluvfy stage -pre patch"));
        assertTrue(lspatches(grid).contains("36000003;"));

        r = OPatchAutoIT.opatchauto(null, "rollback", "-id", "36000003", "-oh", grid.toString());
        assertEquals(0, r.code(), r.out());
        // Rollback appends to the same log, so only its tail is checked: the -rollback pair must
        // follow in prepatch-then-postpatch order.
        assertTrue(Files.readString(rootcrs).endsWith("rootcrs.pl -prepatch -rollback\nrootcrs.pl -postpatch -rollback\n"));
        assertFalse(lspatches(grid).contains("36000003;"));
    }

    @Test
    void databaseHomeIsPatchedRollingWithItsInstanceStoppedAndStarted() throws Exception
    {
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000006").toString(), "-oh", db.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("RAC Home:" + db), r.out());
        // Counts the phrase with split and limit -1: n occurrences give n + 1 pieces even when the
        // phrase ends the output, e.g. "a X b" gives 2 pieces, so a count of 1.
        assertEquals(1, r.out().split("Finishing the start of the databases of", -1).length - 1, "finalize start once: " + r.out());
        String srvctl = Files.readString(db.resolve("srvctl_calls.log"));
        // stop must be the only home stop (first index equals last) and must precede the start for
        // this home; a missing start gives -1 and fails that comparison, and the start must also
        // appear once.
        int stop = srvctl.indexOf("srvctl stop home -o " + db);
        assertTrue(stop >= 0 && stop == srvctl.lastIndexOf("srvctl stop home") && stop < srvctl.indexOf("srvctl start home -o " + db)
            && srvctl.indexOf("srvctl start home") == srvctl.lastIndexOf("srvctl start home"), "stopped and started once: " + srvctl);
        // srvctl_stopped lies in tmp, outside either home; the test takes an empty file as the
        // instance running again.
        assertEquals("", Files.readString(tmp.resolve("srvctl_stopped")), "the instance runs again");
        assertTrue(lspatches(db).contains("36000006;"));
    }

    @Test
    void nonRollingRunsThePlanCrsNonrolling() throws Exception
    {
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000003").toString(), "-oh", db.toString(), "-nonrolling");
        assertEquals(0, r.code(), r.out());
        // The plan name is looked for in the run's log under the database home, found by logOf,
        // not in the console output.
        assertTrue(Files.readString(logOf(db)).contains("Value:crs-nonrolling"));
        assertTrue(lspatches(db).contains("36000003;"));
    }

    @Test
    void runFromTheGridHomeWithoutOhPatchesBothHomes() throws Exception
    {
        // The grid home is passed as the first argument in place of null and no -oh is given; the
        // test expects both homes to end up patched.
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(grid, "apply", tmp.resolve("patches/36000003").toString());
        assertEquals(0, r.code(), r.out());
        assertEquals("rootcrs.pl -prepatch\nrootcrs.pl -postpatch\n", Files.readString(grid.resolve("rootcrs_calls.log")));
        assertTrue(lspatches(grid).contains("36000003;") && lspatches(db).contains("36000003;"));
    }

    @Test
    void gridHomeTheClusterDoesNotHoldIsRefused() throws Exception
    {
        Path other = tmp.resolve("grid2");
        // A copy of the grid home at another path has the same files, yet the test expects it to
        // be refused with exit code 245 and OPATCHAUTO-72050 before any rootcrs call.
        OPatchAutoIT.copy(grid, other);
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000003").toString(), "-oh", other.toString());
        assertEquals(245, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72050"), r.out());
        assertFalse(Files.exists(other.resolve("rootcrs_calls.log")));
    }

    @Test
    void outOfPlaceStopsWhenNode2CannotBeReached() throws Exception
    {
        // the session check fetches node2's cookie over SSH (RemoteHostExecutor.pl); node2 cannot be reached here
        for (String script : new String[] {"BootStrapping.pl", "RemoteHostExecutor.pl"})
            Files.createSymbolicLink(grid.resolve("OPatch/auto/database/bin/" + script), Paths.get("stubs/bootstrap/" + script).toAbsolutePath());
        // One home=clone line maps the grid home to its clone path; the clone folder must never
        // appear, since the run stops at node2's session.
        Path clonePaths = Files.writeString(tmp.resolve("clone.properties"), grid + "=" + tmp.resolve("grid_b") + "\n");
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000003").toString(), "-oh", grid.toString(),
            "-prepare-clone", "-silent", clonePaths.toString());
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72158: Unable to read the session information of host node2."), r.out());
        assertFalse(Files.exists(tmp.resolve("grid_b")));
    }

    @Test
    void databaseHomeOfAOneNodeClusterIsPreparedOutOfPlaceAndSwitched() throws Exception
    {
        // node2 is left out of the description: this node is the whole cluster
        Path description = tmp.resolve("cluster.properties");
        // Drops each comma-led entry ending in node2 or orcl2; [^,=\n]* keeps the match inside one
        // value on one line, so "node1,node2" becomes "node1" while keys and first entries stay.
        Files.writeString(description, Files.readString(description).replaceAll(",[^,=\n]*(node2|orcl2)", ""));
        for (String script : new String[] {"BootStrapping.pl", "RemoteHostExecutor.pl"})
            Files.createSymbolicLink(db.resolve("OPatch/auto/database/bin/" + script), Paths.get("stubs/bootstrap/" + script).toAbsolutePath());
        Path clone = tmp.resolve("dbhome_rac_b");
        Path clonePaths = Files.writeString(tmp.resolve("clone.properties"), db + "=" + clone + "\n");
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000003").toString(), "-oh", db.toString(),
            "-prepare-clone", "-silent", clonePaths.toString());
        assertEquals(0, r.code(), r.out());
        // -prepare-clone patches only the clone; the original home must still lack the patch until
        // the switch.
        assertTrue(lspatches(clone).contains("36000003;") && !lspatches(db).contains("36000003;"));
        assertTrue(Files.readString(db.resolve("datapatch_calls.log")).contains("datapatch -prereq ORACLE_SID=orcl1"), "the database check of init");

        // The switch is checked through two call logs: the clone's log must modify the database
        // before starting orcl1, and the original home's log must hold the forced stop of orcl1.
        r = OPatchAutoIT.opatchauto(null, "apply", "-oh", db.toString(), "-switch-clone");
        assertEquals(0, r.code(), r.out());
        String srvctl = Files.readString(clone.resolve("srvctl_calls.log"));
        assertTrue(srvctl.indexOf("srvctl modify database -d orcl -o " + clone) < srvctl.indexOf("srvctl start instance -db orcl -instance orcl1"), srvctl);
        assertTrue(Files.readString(db.resolve("srvctl_calls.log")).contains("srvctl stop instance -f -db orcl -instance orcl1"));
    }

    /**
     * Returns the first entry whose name starts with opatchauto in the home's
     * cfgtoollogs/opatchauto folder; with none, orElseThrow throws NoSuchElementException.
     * try-with-resources closes the directory stream.
     */
    private static Path logOf(Path home) throws Exception
    {
        try (var logs = Files.list(home.resolve("cfgtoollogs/opatchauto")))
        {
            return logs.filter(p -> p.getFileName().toString().startsWith("opatchauto")).findFirst().orElseThrow();
        }
    }

    private static String lspatches(Path home) throws Exception
    {
        // Runs this build's bin/opatch relative to the working directory, with stderr merged into
        // stdout so that output shows in the assertion message. All output is read before waitFor
        // so the child cannot block on a full pipe, and a non-zero exit fails the calling test.
        Process p = new ProcessBuilder("bin/opatch", "lspatches", "-oh", home.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
