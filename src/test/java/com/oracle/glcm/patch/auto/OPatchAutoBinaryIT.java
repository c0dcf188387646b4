/*
 * Runs bin/opatchauto in its -binary mode on a copied database home. Each result file is read back
 * by filling a SessionResults from it. binary() adds the home, target type, binary flag and result
 * path after the caller's arguments, so every run writes to the file it is given. The first test
 * chains three runs: analyze, then an apply that reads the analyze result, then a rollback. The
 * second test checks that a conflicting patch is reported both in the exit code and in the result.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.opatchauto.core.binary.SessionResults;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The binary leg that the database support's binary action runs: bin/opatchauto apply|rollback
 * ... -binary -target_type ... -persistresult <file>, on a copy of the sample home and patches.
 */
class OPatchAutoBinaryIT
{
    @TempDir
    Path tmp;
    Path home;

    @BeforeEach
    void copySamples() throws Exception
    {
        OPatchAutoIT.copy(Paths.get("stubs/homes"), tmp);
        OPatchAutoIT.copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        home = tmp.resolve("dbhome_1");
    }

    SessionResults read(Path file) throws Exception
    {
        // readExternal fills an empty instance, so the file must hold exactly the layout that
        // method reads.
        SessionResults results = new SessionResults();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file.toFile())))
        {
            results.readExternal(in);
        }
        return results;
    }

    /** Runs bin/opatchauto with the args and the options the binary action passes, the result into the file. */
    OPatchAutoIT.Run binary(Path result, String... args) throws Exception
    {
        List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("-oh", home.toString(), "-target_type", "oracle_database", "-binary", "-persistresult", result.toString()));
        return OPatchAutoIT.opatchauto(null, all.toArray(new String[0]));
    }

    @Test
    void analyzesThenAppliesAndRollsBack() throws Exception
    {
        String patch = tmp.resolve("patches/36000003").toString();
        // Nothing here creates the res folder, so the run itself has to create it before the
        // result can be read.
        Path analyzed = tmp.resolve("res/analyze.ser");
        OPatchAutoIT.Run r = binary(analyzed, "apply", patch, "-analyze", "-online");
        assertEquals(0, r.code(), r.out());
        // Analyze records the one patch as successful but leaves no inventory folder.
        assertEquals(1, read(analyzed).getSuccessfulPatches().size(), r.out());
        assertTrue(Files.notExists(home.resolve("inventory/oneoffs/36000003")), r.out());

        // The earlier analyze file is passed back in with -analyzedresult.
        r = binary(tmp.resolve("res/apply.ser"), "apply", patch, "-analyzedresult", analyzed.toString());
        assertEquals(0, r.code(), r.out());
        // The recorded location must equal the path string given on the command line.
        assertEquals(patch, read(tmp.resolve("res/apply.ser")).getSuccessfulPatches().get(0).getPatchLocn());
        assertTrue(Files.isDirectory(home.resolve("inventory/oneoffs/36000003")), r.out());

        r = binary(tmp.resolve("res/rollback.ser"), "rollback", "-id", "36000003");
        assertEquals(0, r.code(), r.out());
        assertEquals("36000003", read(tmp.resolve("res/rollback.ser")).getSuccessfulPatches().get(0).getPatchID());
        assertTrue(Files.notExists(home.resolve("inventory/oneoffs/36000003")), r.out());
    }

    @Test
    void conflictingPatchFailsWithItsReasonInTheResult() throws Exception
    {
        Path result = tmp.resolve("res/conflict.ser");
        OPatchAutoIT.Run r = binary(result, "apply", tmp.resolve("patches/37000001").toString(), "-analyze", "-online");
        // Exit code 42 marks a failed run, as opposed to 41 for rejected arguments; the result
        // file is still written, with a FAILED status.
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68067"), r.out());
        assertTrue(read(result).collectFailSummary().contains("Status: FAILED"), r.out());
    }
}
