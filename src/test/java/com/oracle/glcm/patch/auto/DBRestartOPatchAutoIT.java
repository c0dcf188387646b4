/*
 * One test runs bin/opatchauto on a copy of the Restart sample. It analyzes from the grid home
 * without -oh, then applies and rolls back on the grid home. It checks the reported homes, the
 * crsctl and roothas call logs, and the patch list that lspatches gets from this build's
 * bin/opatch.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database support's runs of bin/opatchauto on a copy of the sample Restart system (plan siha):
 * its grid home's OPatch/opatch and OPatch/opatchauto run this build's bin/opatch and bin/opatchauto.
 */
class DBRestartOPatchAutoIT
{
    @TempDir
    Path tmp;

    @Test
    void restartHomeIsPatchedThroughRoothasAndRolledBack() throws Exception
    {
        OPatchAutoIT.copy(Paths.get("stubs/restart"), tmp);
        OPatchAutoIT.copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        Path grid = tmp.resolve("grid");
        // Both homes get wrappers, since the run without -oh reports the database home too.
        for (String home : new String[] {"grid", "dbhome_1"})
        {
            Path opatch = Files.createDirectories(tmp.resolve(home + "/OPatch"));
            for (String tool : new String[] {"opatch", "opatchauto"})
            {
                Path script = Files.writeString(opatch.resolve(tool), "#!/usr/bin/env bash\nexec '" + Paths.get("bin/" + tool).toAbsolutePath() + "' \"$@\"\n");
                script.toFile().setExecutable(true);
            }
        }
        String patch = tmp.resolve("patches/36000003").toString();
        Path roothas = grid.resolve("roothas_calls.log");

        // run from the grid home without -oh: both homes of the system
        OPatchAutoIT.Run r = OPatchAutoIT.opatchauto(grid, "apply", patch, "-analyze");
        assertEquals(0, r.code(), r.out());
        // Analyze must name both homes and make no roothas call.
        assertTrue(r.out().contains("SIHA Home:" + grid) && r.out().contains("SIDB Home:" + tmp.resolve("dbhome_1")), r.out());
        assertFalse(Files.exists(roothas));
        assertFalse(lspatches(grid).contains("36000003;"));

        r = OPatchAutoIT.opatchauto(null, "apply", patch, "-oh", grid.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("SIHA Home:" + grid), r.out());
        // The whole crsctl log must be one forced stop of the stack.
        assertEquals("crsctl stop has -f\n", Files.readString(grid.resolve("crsctl_calls.log")));
        assertEquals("roothas.pl -prepatch\nroothas.pl -postpatch\n", Files.readString(roothas));
        assertTrue(lspatches(grid).contains("36000003;"));

        r = OPatchAutoIT.opatchauto(null, "rollback", "-id", "36000003", "-oh", grid.toString());
        assertEquals(0, r.code(), r.out());
        // The roothas log is appended across runs, so only its tail is checked: the apply's
        // closing postpatch, then the rollback's prepatch and postpatch, here without any
        // -rollback flag.
        assertTrue(Files.readString(roothas).endsWith("roothas.pl -postpatch\nroothas.pl -prepatch\nroothas.pl -postpatch\n"));
        assertFalse(lspatches(grid).contains("36000003;"));
    }

    /**
     * Merges stderr into stdout, reads all output before waitFor, and fails the test on a non-zero
     * exit.
     */
    private static String lspatches(Path home) throws Exception
    {
        Process p = new ProcessBuilder("bin/opatch", "lspatches", "-oh", home.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
