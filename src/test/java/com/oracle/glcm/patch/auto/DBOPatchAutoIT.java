/*
 * Integration tests of single-instance (-sidb) runs of bin/opatchauto. Each test calls sampleHome
 * to copy the sample homes and patches into a fresh temporary directory and wrap the home's OPatch
 * tools, then runs bin/opatchauto as a child process. Each run is checked for its exit code and
 * output, the call logs the home's tools write, and the patch list from lspatches, plus the
 * patching summary XML for some options. Apply, analyze, rollback, step generation, -norestart and
 * -binary are checked for what they change in the home and what they leave out, and bad input for
 * its message and exit code.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database support's runs of bin/opatchauto on a copy of the sample single-instance home; its
 * OPatch/opatch and OPatch/opatchauto run this build's bin/opatch and bin/opatchauto.
 */
class DBOPatchAutoIT
{
    /**
     * A new directory for every test, so each sampleHome call starts from an empty folder.
     */
    @TempDir
    Path tmp;

    @Test
    void sidbApplyPatchesTheHomeAndRunsDatapatchAndRollbackByIdTakesItOut() throws Exception
    {
        Path home = sampleHome();
        // -sid names the instance; the datapatch log must then carry ORACLE_SID=orcl, showing the
        // SQL step ran against it.
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000003").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("OPatchAuto successful."), r.out());
        assertTrue(Files.readString(home.resolve("datapatch_calls.log")).contains("datapatch -verbose ORACLE_SID=orcl"));
        assertTrue(lspatches(home).contains("36000003;"));

        r = OPatchAutoIT.opatchauto(null, "rollback", "-id", "36000003", "-oh", home.toString(), "-sidb", "-sid", "orcl");
        assertEquals(0, r.code(), r.out());
        assertFalse(lspatches(home).contains("36000003;"));

        // A second rollback of the same id finds nothing to remove and must exit 42, with the
        // reason and the failure notice as the last two output lines.
        r = OPatchAutoIT.opatchauto(null, "rollback", "-id", "36000003", "-oh", home.toString(), "-sidb", "-sid", "orcl");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().endsWith("No patch needs to be rolled back.\nOPatchAuto failed.\n"), r.out());
    }

    @Test
    void sidbAnalyzeLeavesTheHomeUnchanged() throws Exception
    {
        Path home = sampleHome();
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000003").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl", "-analyze");
        assertEquals(0, r.code(), r.out());
        assertFalse(lspatches(home).contains("36000003;"));
        // The whole log is compared: analyze must call datapatch exactly once, in -prereq mode
        // only.
        assertEquals("datapatch -prereq ORACLE_SID=orcl\n", Files.readString(home.resolve("datapatch_calls.log")));
        // readString throws if srvctl_calls.log is missing, so the file must exist but hold no
        // stop call.
        assertFalse(Files.readString(home.resolve("srvctl_calls.log")).contains("stop"));
    }

    /**
     * Copies the sample homes and patches into tmp, writes wrappers for the home's opatch and
     * opatchauto, and returns tmp/dbhome_1; each test calls it once at its start.
     */
    private Path sampleHome() throws Exception
    {
        OPatchAutoIT.copy(Paths.get("stubs/homes"), tmp);
        OPatchAutoIT.copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        Path home = tmp.resolve("dbhome_1");
        Path opatch = Files.createDirectories(home.resolve("OPatch"));
        for (String tool : new String[] {"opatch", "opatchauto"})
        {
            // exec and "$@" pass every argument and the exit code through to this build's tool,
            // named by absolute path.
            Path script = Files.writeString(opatch.resolve(tool), "#!/usr/bin/env bash\nexec '" + Paths.get("bin/" + tool).toAbsolutePath() + "' \"$@\"\n");
            script.toFile().setExecutable(true);
        }
        return home;
    }

    /**
     * Merges stderr into stdout, reads everything before waitFor so the child cannot stall on a
     * full pipe, and fails the test on a non-zero exit.
     */
    private static String lspatches(Path home) throws Exception
    {
        Process p = new ProcessBuilder("bin/opatch", "lspatches", "-oh", home.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void sidbConflictingPatchAndUnknownSidEndWithTheirMessagesAndExitCodes() throws Exception
    {
        Path home = sampleHome();
        // The test expects this patch to fail analysis on this home: exit 42, messages naming the
        // home, the engine failure code, and no patch left in the inventory.
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/37000001").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("The patch analysis failed for home " + home), r.out());
        assertTrue(r.out().contains("A command of this step failed.\nHome: " + home), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68062: The orchestration engine failed."), r.out());
        // (?s) lets . cross lines; the pattern matches output holding a raw message key, such as a
        // letter followed by .start.message, .success.message or .failure.message, or
        // PatchAction.command., so any key printed without its text fails.
        assertFalse(r.out().matches("(?s).*[A-Za-z]\\.(start|success|failure)\\.message.*|.*PatchAction\\.command\\..*"), r.out());
        assertFalse(lspatches(home).contains("37000001;"));

        // An unknown -sid is refused while the system configuration is read, with exit code 245
        // rather than 42.
        r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000003").toString(), "-oh", home.toString(), "-sidb", "-sid", "nosuch");
        assertEquals(245, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72050: Unable to get the system configuration details."), r.out());
    }

    @Test
    void sidbMissingPatchLocationEndsWithTheReadFailure() throws Exception
    {
        Path home = sampleHome();
        // tmp/nopatch is never created; the output must end with the read failure naming that
        // path, then the failure notice.
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("nopatch").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().endsWith("OPATCHAUTO-68142: Failed to read the patch at " + tmp.resolve("nopatch") + ".\nOPatchAuto failed.\n"), r.out());
    }

    @Test
    void sidbGeneratestepsWritesTheStepsOnceAndLeavesTheHomeUnchanged() throws Exception
    {
        Path home = sampleHome();
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000006").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl", "-generatesteps");
        assertEquals(0, r.code(), r.out());
        // split with limit -1 counts mentions: one mention gives two pieces, so exactly one
        // mention passes.
        assertEquals(1, r.out().split("ApplyInstructions.txt", -1).length - 1, r.out());
        Path steps;
        // Files.walk searches the whole oplan tree for the instructions file, and
        // try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(home.resolve("cfgtoollogs/oplan")))
        {
            steps = files.filter(f -> f.endsWith("ApplyInstructions.txt")).findFirst().orElseThrow();
        }
        String text = Files.readString(steps);
        assertFalse(text.contains("on host null"), text);
        assertTrue(text.contains("stop_orcl.sql") && text.contains("OPatch/datapatch -verbose"), text);
        // The instructions must carry the real patch location, not the %TEMP_PATCH_LOC%
        // placeholder.
        assertTrue(text.contains("apply " + tmp.resolve("patches/36000006") + " -oh ") && !text.contains("%TEMP_PATCH_LOC%"), text);
        assertFalse(lspatches(home).contains("36000006;"));
        // Generating steps runs no tools, so neither the sqlplus nor the datapatch log may appear.
        assertFalse(Files.exists(home.resolve("sqlplus_calls.log")));
        assertFalse(Files.exists(home.resolve("datapatch_calls.log")));
        assertTrue(summary(home).contains("<targetSummary id=\"generate_step\">"));
    }

    @Test
    void sidbNorestartLeavesTheStartOut() throws Exception
    {
        Path home = sampleHome();
        // With -norestart the instance is stopped but not started again, and the summary holds a
        // warning target.
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000006").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl", "-norestart");
        assertEquals(0, r.code(), r.out());
        String sqlplus = Files.readString(home.resolve("sqlplus_calls.log"));
        assertTrue(sqlplus.contains("stop_orcl.sql") && !sqlplus.contains("start_orcl.sql"), sqlplus);
        assertTrue(lspatches(home).contains("36000006;"));
        assertTrue(summary(home).contains("<targetSummary id=\"patching_warning\">"));
    }

    @Test
    void sidbBinaryPatchesAndRelinksTheBinariesOnly() throws Exception
    {
        Path home = sampleHome();
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(null, "apply", tmp.resolve("patches/36000007").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl", "-binary");
        assertEquals(0, r.code(), r.out());
        assertTrue(lspatches(home).contains("36000007;"));
        // Exactly one make call, relinking the ioracle target; -binary runs no SQL step.
        assertEquals("make -f ins_rdbms.mk ioracle\n", Files.readString(home.resolve("make_calls.log")));
        assertFalse(Files.exists(home.resolve("datapatch_calls.log")));
        assertFalse(Files.exists(home.resolve("sqlplus_calls.log")));
        String summary = summary(home);
        assertTrue(summary.contains("<targetSummary id=\"binary_patching\">") && summary.contains("Status: SUCCESS"), summary);
    }

    /**
     * Reads the summary under opatchautocfg/db/sessioninfo; a missing file makes readString throw
     * and fails the test.
     */
    private static String summary(Path home) throws Exception
    {
        return Files.readString(home.resolve("opatchautocfg/db/sessioninfo/patchingsummary.xml"));
    }
}
