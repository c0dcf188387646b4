/*
 * Runs bin/opatchauto as a child process against copies of the stub homes and patches in a temp
 * directory, with stubs/bin ahead on the PATH. Each rhpctl call is read back from the file named
 * by RHPCTL_CALLS. Every test runs a sequence of commands and checks exit codes, output text, the
 * session status stored as JSON under the home, and the exact list of recorded calls.
 */
package com.oracle.glcm.patch.auto.rhp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * opatchauto -rhp, run with bin/opatchauto on a copy of the samples; the provisioning server's
 * command tool is the stand-in stubs/bin/rhpctl on the PATH, which records its calls.
 */
class OPatchAutoRHPIT
{
    /**
     * JUnit gives each test a new directory, so copySamples always fills an empty tree.
     */
    @TempDir
    Path tmp;
    Path home;
    Path calls;

    /**
     * Holds the exit code and the output with stderr merged in.
     */
    record Run(int code, String out) {}

    @BeforeEach
    void copySamples() throws IOException
    {
        // Both trees are copied so that the home and patch paths under tmp are the ones that
        // appear in the expected calls.
        for (String dir : List.of("homes", "patches"))
        {
            Path from = Paths.get("stubs", dir);
            try (Stream<Path> files = Files.walk(from))
            {
                // Files.walk yields a directory before its contents, so each target directory
                // exists before files are copied into it.
                for (Path p : (Iterable<Path>) files::iterator)
                {
                    // For example, stubs/homes/dbhome_1/x becomes tmp/homes/dbhome_1/x.
                    Path t = tmp.resolve(dir).resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(t);
                    else Files.copy(p, t);
                }
            }
        }
        // Every run gets this as ORACLE_HOME.
        home = tmp.resolve("homes/dbhome_1");
        calls = tmp.resolve("rhpctl.calls");
    }

    Run opatchauto(Map<String, String> env, String... args) throws Exception
    {
        // The path is relative, as are the stubs paths, so runs rely on the working directory
        // being the project root.
        List<String> cmd = new ArrayList<>(List.of("bin/opatchauto"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("ORACLE_HOME", home.toString());
        // stubs/bin comes before the inherited PATH, so its rhpctl is found first.
        pb.environment().put("PATH", Paths.get("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        pb.environment().put("RHPCTL_CALLS", calls.toString());
        // The caller's entries are added last and override the ones above; tests use this for
        // RHPCTL_FAIL.
        pb.environment().putAll(env);
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    List<String> calls() throws IOException
    {
        // An absent file means no call was recorded and reads as an empty list.
        return Files.exists(calls) ? Files.readAllLines(calls) : List.of();
    }

    String sessionStatus(String out) throws IOException
    {
        // The session id is accepted from either the new-session or the resume wording; the status
        // then comes from that id's JSON file under the home's inventory.
        Matcher m = Pattern.compile("(?:The id for this session is|Resuming existing session with id) (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        String json = Files.readString(home.resolve("inventory/opatchauto/sessions/" + m.group(1) + ".json"));
        Matcher s = Pattern.compile("\"status\" : \"(\\w+)\"").matcher(json);
        assertTrue(s.find(), json);
        // The result is returned as "id:status", so callers either check the suffix or split on
        // ":" to get the id.
        return m.group(1) + ":" + s.group(1);
    }

    @Test
    void applyThenRollback() throws Exception
    {
        String patch = tmp.resolve("patches/36000003").toString();
        String copy = tmp.resolve("homes/dbhome_1_36000003").toString();
        // From the patch and home, the working copy is named OraDB19Home1_36000003 and placed at
        // dbhome_1_36000003 beside the home.
        Run r = opatchauto(Map.of(), "apply", patch, "-oh", home.toString(), "-rhp");
        assertEquals(0, r.code(), r.out());
        assertTrue(sessionStatus(r.out()).endsWith(":success"), r.out());
        r = opatchauto(Map.of(), "rollback", "-id", "36000003", "-oh", home.toString(), "-rhp");
        assertEquals(0, r.code(), r.out());
        // Rollback moves the home back and deletes the working copy, which gives four calls in
        // this order.
        assertEquals(List.of(
            "add workingcopy -workingcopy OraDB19Home1_36000003 -sourcehome " + home + " -patch " + patch + " -path " + copy,
            "move home -sourcehome " + home + " -desthome " + copy,
            "move home -sourcehome " + copy + " -desthome " + home,
            "delete workingcopy -workingcopy OraDB19Home1_36000003"), calls());
    }

    @Test
    void batchesThenResumeAndContinue() throws Exception
    {
        String patch = tmp.resolve("patches/36000003").toString();
        String copy = tmp.resolve("homes/dbhome_1_36000003").toString();
        // With batches, the first run exits 0 but leaves the session incomplete.
        Run r = opatchauto(Map.of(), "apply", patch, "-oh", home.toString(), "-rhp", "-batches", "(db1),(db2),(db3)");
        assertEquals(0, r.code(), r.out());
        String session = sessionStatus(r.out());
        assertTrue(session.endsWith(":incomplete"), session);
        // A resume of the stopped session moves the next batch, without -rhp.
        r = opatchauto(Map.of(), "resume", "-session", session.split(":")[0]);
        assertEquals(0, r.code(), r.out());
        // The resume reports the same session id, and the status stays incomplete.
        assertEquals(session, sessionStatus(r.out()));
        r = opatchauto(Map.of(), "apply", patch, "-oh", home.toString(), "-rhp", "-batches", "(db1),(db2),(db3)", "-continue");
        assertEquals(0, r.code(), r.out());
        // Both the resume and the -continue run record this same call, which is why it appears
        // twice.
        String next = "move home -sourcehome " + home + " -desthome " + copy + " -continue";
        assertEquals(List.of(
            "add workingcopy -workingcopy OraDB19Home1_36000003 -sourcehome " + home + " -patch " + patch + " -path " + copy,
            "move home -sourcehome " + home + " -desthome " + copy + " -batches (db1),(db2),(db3)", next, next), calls());
    }

    @Test
    void refusedOperationsEndWithTheirMessages() throws Exception
    {
        String patch = tmp.resolve("patches/36000003").toString();
        Run r = opatchauto(Map.of(), "apply", patch, "-oh", home.toString(), "-rhp", "-analyze");
        // Refused operations exit 42, while the option pairing error below exits 41.
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-75053: The provisioning path has no operation"), r.out());
        r = opatchauto(Map.of(), "resume", "-session", "ZZZZ", "-rhp");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68011: The session ZZZZ does not exist."), r.out());
        r = opatchauto(Map.of(), "apply", patch, "-oh", home.toString(), "-rhp", "-continue");
        assertEquals(41, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68020: These options must be given together: [-continue, -batches]"), r.out());
        // None of the three refused runs reached rhpctl.
        assertEquals(List.of(), calls());
        // A failing step stops the run with the tool's error line; later steps do not run.
        r = opatchauto(Map.of("RHPCTL_FAIL", "add"), "apply", patch, "-oh", home.toString(), "-rhp");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("Output: RHPC-1001 : The add of workingcopy failed on the server."), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-75051: The command '"), r.out());
        assertTrue(sessionStatus(r.out()).endsWith(":failure"), r.out());
        // Only the failed add is recorded, so the move was never attempted.
        assertEquals(1, calls().size(), r.out());
    }
}
