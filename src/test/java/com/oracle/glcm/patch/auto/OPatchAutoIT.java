/*
 * Runs bin/opatchauto on a database home copied from stubs into a temp directory for each test. It
 * checks exit codes, output, the inventory folders and the report file. The static copy and
 * opatchauto helpers and the Run record are shared by the other test classes. Patching tests call
 * addOPatch first. The resume test does not at first: its apply fails with 42 and leaves a session
 * file, and only then is the wrapper added and the session resumed.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The opatchauto jobs, run with bin/opatchauto on a copy of the sample home and patches in stubs/.
 * The home copy gets an OPatch/opatch that runs this build's bin/opatch.
 */
class OPatchAutoIT
{
    @TempDir
    Path tmp;
    Path home;
    Path patch;

    /** Exit code and all output of one run. */
    record Run(int code, String out) {}

    @BeforeEach
    void copySamples() throws IOException
    {
        copy(Paths.get("stubs/homes"), tmp);
        copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        home = tmp.resolve("dbhome_1");
        patch = tmp.resolve("patches/36000003");
    }

    /**
     * Files.walk lists a folder before its contents, so each folder exists before files are copied
     * into it; the root itself maps to to. The relative part is resolved as a string, so the two
     * paths may come from different file systems. For example, stubs/homes/dbhome_1/x goes to
     * to/dbhome_1/x. Files.copy without options throws if a target file already exists.
     */
    static void copy(Path from, Path to) throws IOException
    {
        try (Stream<Path> files = Files.walk(from))
        {
            // The cast lets for-each run over the stream; try-with-resources then closes the walk.
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    void addOPatch() throws IOException
    {
        Path opatch = Files.createDirectories(home.resolve("OPatch")).resolve("opatch");
        // The single quotes keep the absolute bin/opatch path as one word, and "$@" forwards the
        // arguments unchanged.
        Files.writeString(opatch, "#!/usr/bin/env bash\nexec '" + Paths.get("bin/opatch").toAbsolutePath() + "' \"$@\"\n");
        opatch.toFile().setExecutable(true);
    }

    /**
     * bin/opatchauto is resolved from the working directory. A null home leaves ORACLE_HOME unset,
     * so an ORACLE_HOME inherited from the machine never reaches the run.
     */
    static Run opatchauto(Path oracleHome, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/opatchauto"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        if (oracleHome != null) pb.environment().put("ORACLE_HOME", oracleHome.toString());
        Process p = pb.start();
        // All output is read before waitFor, so the child never stalls on a full pipe while the
        // test waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    boolean installed(String id)
    {
        return Files.isDirectory(home.resolve("inventory/oneoffs/" + id));
    }

    @Test
    void versionAndHelp() throws Exception
    {
        Run r = opatchauto(null, "version");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("OPatchAuto Version: 13.9.4.2.16"), r.out());
        r = opatchauto(null, "-help");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Usage: opatchauto") && r.out().contains("lsplans"), r.out());
        r = opatchauto(null, "apply", "-help");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("opatchauto apply [ <patch-location> ]") && r.out().contains("-analyze"), r.out());
    }

    @Test
    void lsphasesAndLsplans() throws Exception
    {
        Run r = opatchauto(null, "lsphases");
        assertEquals(0, r.code(), r.out());
        // With (?s), dot also matches newlines; the pattern requires a line reading "Patch action:
        // OPatch" inside the block of eight-space action lines that directly follows the
        // binary-patching goal.
        assertTrue(r.out().matches("(?s).*Goal: offline:binary-patching\n(        Patch action: [^\n]*\n)*        Patch action: OPatch .*"), r.out());
        r = opatchauto(null, "lsplans");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patch plan: rolling (default)"), r.out());
    }

    @Test
    void applyThenRollback() throws Exception
    {
        addOPatch();
        Run r = opatchauto(null, "apply", patch.toString(), "-oh", home.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("OPatchAuto successful."), r.out());
        assertTrue(installed("36000003"), r.out());
        r = opatchauto(null, "rollback", "-id", "36000003", "-oh", home.toString());
        assertEquals(0, r.code(), r.out());
        assertFalse(installed("36000003"), r.out());
    }

    @Test
    void analyzeLeavesTheHomeAsItWas() throws Exception
    {
        addOPatch();
        Run r = opatchauto(null, "apply", patch.toString(), "-oh", home.toString(), "-analyze");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("offline:binary-patching OPatch on home " + home + " completed successfully."), r.out());
        assertFalse(installed("36000003"), r.out());
    }

    @Test
    void resumeFinishesAStoppedSession() throws Exception
    {
        // No OPatch wrapper exists yet, so the apply stops with 42 and prints the id of the saved
        // session.
        Run r = opatchauto(null, "apply", patch.toString(), "-oh", home.toString());
        assertEquals(42, r.code(), r.out());
        Matcher m = Pattern.compile("The id for this session is (\\S+)").matcher(r.out());
        assertTrue(m.find(), r.out());
        // The session is kept as a JSON file under the home's inventory, named by its id.
        assertTrue(Files.isRegularFile(home.resolve("inventory/opatchauto/sessions/" + m.group(1) + ".json")));
        addOPatch();
        // Here the home is given through ORACLE_HOME instead of -oh.
        r = opatchauto(home, "resume", "-session", m.group(1));
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Resuming existing session with id " + m.group(1)), r.out());
        assertTrue(installed("36000003"), r.out());
    }

    @Test
    void reportWritesThePatchesOfTheHome() throws Exception
    {
        Path xml = tmp.resolve("report.xml");
        Run r = opatchauto(null, "report", "-type", "patches", "-format", "xml", "-output", xml.toString(), "-oh", home.toString());
        assertEquals(0, r.code(), r.out());
        String report = Files.readString(xml);
        // The home element and the full attributes of patch 35000001 come from the inventory
        // already present in the copied home.
        assertTrue(report.contains("<homes path=\"" + home + "\" type=\"default\">"), report);
        assertTrue(report.contains("<patch id=\"35000001\" isSqlpatch=\"false\" unique_patch_id=\"25000001\"/>"), report);
        assertTrue(report.contains("<patch id=\"35000002\""), report);
    }

    @Test
    void unknownCommandAndOptionAreRefused() throws Exception
    {
        Run r = opatchauto(null, "patchit");
        // Unknown commands and options are rejected with 41, before any home is touched.
        assertEquals(41, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68003: Unknown command \"patchit\""), r.out());
        r = opatchauto(null, "apply", patch.toString(), "-bogus", "x");
        assertEquals(41, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68029: Invalid argument: -bogus"), r.out());
    }
}
