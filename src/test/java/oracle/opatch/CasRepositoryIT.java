/*
 * Runs bin/opatch and bin/obrepo as child processes through the content-repository lifecycle of
 * one copied home, with the test order fixed by @Order. A single instance is used for the whole
 * class, so tmp and home are set once in copySample and each test depends on the state the earlier
 * ones left. Tests 1 to 8 work on tmp/homes/dbhome_1. Tests 9 and 10 build a separate opatch tree
 * and home under tmp/twophase, and test 10 reuses what test 9 built. After all tests,
 * takeTheStoreOutOfJlib deletes content-store-external-* files from jlib in the working directory.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content repository of a home, one job after the other on one copy of the sample home:
 * opatch enablecas (the stand-in content store put in jlib, the home's repository built), the
 * obrepo commands on it, the stability checkpoint, detach and disablecas.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CasRepositoryIT
{
    /**
     * Set once in copySample and kept for every test, which the per-class lifecycle allows.
     */
    Path tmp;
    Path home;

    /**
     * Exit code and merged output of one child process.
     */
    record Run(int code, String out) {}

    @BeforeAll
    void copySample(@TempDir Path dir) throws Exception
    {
        tmp = dir;
        // Uses the same recursive copy as OPatchPatchingIT.
        OPatchPatchingIT.copy(Paths.get("stubs/homes"), tmp.resolve("homes"));
        home = tmp.resolve("homes/dbhome_1");
    }

    @AfterAll
    void takeTheStoreOutOfJlib() throws Exception
    {
        // Only files in ./jlib matching the glob are deleted. NoSuchFileException for a missing
        // jlib is swallowed, so teardown does not fail there.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(Paths.get("jlib"), "content-store-external-*"))
        {
            for (Path p : s) Files.delete(p);
        }
        catch (java.nio.file.NoSuchFileException e) { }
    }

    /**
     * Runs bin/<script> relative to the working directory, with -oh and the given home appended
     * after the arguments, so every call names its home explicitly. ORACLE_HOME is removed from
     * the inherited environment, and the output is read fully before waitFor.
     */
    Run run(String script, Path oh, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/" + script));
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(List.of("-oh", oh.toString()));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(p.waitFor(), out);
    }

    Run obrepo(String... args) throws Exception
    {
        return run("obrepo", home, args);
    }

    /**
     * Requires exit 0 and the expected text in the output. On failure the whole output is shown as
     * the assertion message.
     */
    void ok(Run r, String expected)
    {
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains(expected), r.out());
    }

    @Test
    @Order(1)
    void enablecasBuildsTheRepositoryOfTheHome() throws Exception
    {
        // Before enablecas, obrepo rejects iscasrepospresent with 255 as an unrecognized command.
        // The same command only validates the repository after enablecas.
        Run r = obrepo("iscasrepospresent");
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("Unrecognized Command or Option (iscasrepospresent)"), r.out());

        ok(run("opatch", home, "enablecas"), "CAS is enabled for this OPatch.");
        assertTrue(Files.isDirectory(home.resolve(".cas")));
        ok(obrepo("iscasrepospresent"), "Cas repos is validated.");
    }

    @Test
    @Order(2)
    void attach() throws Exception
    {
        ok(obrepo("attach"), "Attached CAS data store for oracle home \"" + home + "\".");
    }

    @Test
    @Order(3)
    void tagbranchCreateviewAndLsviews() throws Exception
    {
        ok(obrepo("tagbranch", "-tag_id", "t1"), "Created tag \"t1\".");
        // Both views come from tag t1 and live under tmp, and destroyview in test 5 removes v2
        // again.
        for (String v : List.of("v1", "v2"))
        {
            String dir = tmp.resolve(v).toString();
            ok(obrepo("createview", "-view_id", v, "-view_dir", dir, "-tag_id", "t1"), "Created view \"" + v + "\" on \"" + dir + "\".");
        }
        // v1 must hold the home's libsample2.so with identical content.
        assertEquals(Files.readString(home.resolve("lib/libsample2.so")), Files.readString(tmp.resolve("v1/lib/libsample2.so")));
        Run r = obrepo("lsviews");
        // The lsviews block is matched exactly, including its newlines and two-space indents.
        ok(r, "View id: v1\n  Location: " + tmp.resolve("v1") + "\n  Tag id: t1");
        assertTrue(r.out().contains("View id: v2"), r.out());
    }

    @Test
    @Order(4)
    void synchviewLaysTheTagOutAgain() throws Exception
    {
        // A file deleted from view v1 must be laid out again by synchview from tag t1.
        Files.delete(tmp.resolve("v1/lib/libsample2.so"));
        ok(obrepo("synchview", "-view_id", "v1", "-tag_id", "t1"), "Synched view \"v1\".");
        assertTrue(Files.exists(tmp.resolve("v1/lib/libsample2.so")));
    }

    @Test
    @Order(5)
    void destroyviewAndAViewThatDoesNotExist() throws Exception
    {
        ok(obrepo("destroyview", "-view_id", "v2"), "Destroyed view \"v2\".");
        assertFalse(Files.exists(tmp.resolve("v2")));
        assertFalse(obrepo("lsviews").out().contains("v2"));
        // synchview of an unknown view still exits 0, so only the error text in the output tells
        // the failure apart.
        ok(obrepo("synchview", "-view_id", "v9", "-tag_id", "t1"), "DecoupledCAS Synch branch v9 ERROR:View \"v9\" does not exist.");
    }

    @Test
    @Order(6)
    void cleanup() throws Exception
    {
        ok(obrepo("cleanup"), "cleanup all the patches.");
    }

    @Test
    @Order(7)
    void checkstabilityAfterAChangeAndRestorestability() throws Exception
    {
        ok(run("opatch", home, "checkstability"), "Stability check passed.");
        Path lib = home.resolve("lib/libsample1.so");
        String before = Files.readString(lib);
        // A changed file and an added file must both make checkstability report failure, which
        // still exits 0. restorestability must then restore the content and remove the added file.
        Files.writeString(lib, "changed");
        Files.writeString(home.resolve("lib/added.so"), "added");
        ok(run("opatch", home, "checkstability"), "Stability check failed.");
        ok(run("opatch", home, "restorestability"), "Restoring Stability for Oracle Home");
        assertEquals(before, Files.readString(lib));
        assertFalse(Files.exists(home.resolve("lib/added.so")));
        ok(run("opatch", home, "checkstability"), "Stability check passed.");
    }

    @Test
    @Order(8)
    void detachAndDisablecas() throws Exception
    {
        // disablecas is refused with 255 while the repository is attached. After detach,
        // iscasrepospresent exits 77, and after disablecas it is back to the 255 seen before
        // enablecas.
        Run r = run("opatch", home, "disablecas");
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("please run 'obrepo detatch' first"), r.out());

        ok(obrepo("detach"), "Detached and wiped out CAS data store");
        assertFalse(Files.exists(home.resolve(".cas")));
        r = obrepo("iscasrepospresent");
        assertEquals(77, r.code(), r.out());
        assertTrue(r.out().contains("Cas repos does not exist."), r.out());

        ok(run("opatch", home, "disablecas"), "CAS is disabled for this OPatch.");
        r = obrepo("iscasrepospresent");
        assertEquals(255, r.code(), r.out());
    }

    /**
     * Two-phase apply: -phase_one patches the shadow home .cas/CLI (attached through the home's
     * installer, the stand-in stubs/oui), -phase_two switches the home to it; a napply of two
     * patches then goes through the shadow home in one run. opatch refuses root
     * on a home with an installer, so a copy of this OPatch runs as an unprivileged user.
     */
    @Test
    @Order(9)
    void twoPhaseApplyIntoTheShadowHomeAndItsSwitch() throws Exception
    {
        // A separate tree: a home copy with the installer from stubs/oui in its oui directory,
        // plus its own bin, config, jars and dependency jars under dir/opatch.
        Path dir = tmp.resolve("twophase"), op = dir.resolve("opatch"), oh = dir.resolve("homes/dbhome_1");
        OPatchPatchingIT.copy(Paths.get("stubs/homes"), dir.resolve("homes"));
        OPatchPatchingIT.copy(Paths.get("stubs/oui"), oh.resolve("oui"));
        OPatchPatchingIT.copy(Paths.get("bin"), op.resolve("bin"));
        OPatchPatchingIT.copy(Paths.get("config"), op.resolve("config"));
        Files.createDirectories(op.resolve("target"));
        for (String jar : List.of("patching-tools.jar", "patching-tools-com.oracle.glcm.patch.content-store.jar"))
            Files.copy(Paths.get("target", jar), op.resolve("target").resolve(jar));
        List<String> cp = new ArrayList<>();
        // Each classpath entry is copied into op/lib by file name and classpath.txt is rewritten
        // to the copies, so the copied bin/opatch reads its jars from inside dir. Two entries with
        // the same file name would make Files.copy throw.
        for (String jar : Files.readString(Paths.get("target/classpath.txt")).trim().split(":"))
        {
            Path to = Files.createDirectories(op.resolve("lib")).resolve(Paths.get(jar).getFileName());
            Files.copy(Paths.get(jar), to);
            cp.add(to.toString());
        }
        Files.writeString(op.resolve("target/classpath.txt"), String.join(":", cp));
        List<String> as = new ArrayList<>();
        // Only when the tests run as root: dir is handed to uid and gid 65534, and tmp is opened
        // to 755 so that user can reach dir. Every command is then prefixed with setpriv to switch
        // to that user and clear supplementary groups.
        if ("root".equals(System.getProperty("user.name")))
        {
            assertEquals(0, new ProcessBuilder("chown", "-R", "65534:65534", dir.toString()).start().waitFor());
            assertEquals(0, new ProcessBuilder("chmod", "755", tmp.toString()).start().waitFor());
            as.addAll(List.of("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups"));
        }
        String patch = Paths.get("stubs/patches/36000001").toAbsolutePath().toString();
        // enablecas, phase one, phase two, a napply of 36000002 and 36000006 taken from the
        // patches directory, then lspatches. Index i of out holds the output of runs[i].
        String[][] runs = { { "enablecas" }, { "apply", patch, "-phase_one", "-silent" },
            { "apply", patch, "-phase_two", "-silent" }, { "napply", Paths.get(patch).getParent().toString(), "-id", "36000002,36000006", "-silent" },
            { "lspatches" } };
        List<Run> out = new ArrayList<>();
        for (String[] args : runs)
        {
            List<String> cmd = new ArrayList<>(as);
            cmd.add(op.resolve("bin/opatch").toString());
            cmd.addAll(Arrays.asList(args));
            cmd.addAll(List.of("-oh", oh.toString()));
            // Each run uses dir as working directory and HOME, so files written relative to either
            // stay in the temporary tree.
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).directory(dir.toFile());
            pb.environment().remove("ORACLE_HOME");
            pb.environment().put("HOME", dir.toString());
            Process p = pb.start();
            // The code is stored as 0 because any other exit fails the assertion on the next line.
            out.add(new Run(0, new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
            assertEquals(0, p.waitFor(), out.get(out.size() - 1).out());
            // After phase one, only the shadow home .cas/CLI holds the patched library, and the
            // live home still has the original.
            if (out.size() == 2)
            {
                assertEquals("sample library", Files.readString(oh.resolve("lib/libsample2.so")).trim());
                assertEquals("sample library (patched by 36000001)", Files.readString(oh.resolve(".cas/CLI/lib/libsample2.so")).trim());
            }
        }
        // Outputs 1, 3 and 4 are phase one, the napply and lspatches. The runInstaller.calls file
        // must show an -attachhome call made during the runs.
        assertTrue(out.get(1).out().contains("Applying interim patch 36000001 to the Oracle Home \"" + oh.resolve(".cas/CLI") + "\""), out.get(1).out());
        assertTrue(Files.readString(dir.resolve("homes/oraInventory/runInstaller.calls")).contains("-attachhome -jreLoc"), out.get(1).out());
        assertTrue(out.get(3).out().contains("Applying interim patch 36000006 to the Oracle Home \"" + oh.resolve(".cas/CLI") + "\""), out.get(3).out());
        assertTrue(out.get(4).out().contains("36000001;Sample fix for slow sort") && out.get(4).out().contains("36000006;"), out.get(4).out());
        // After phase two, the live home holds the library patched by 36000001.
        assertEquals("sample library (patched by 36000001)", Files.readString(oh.resolve("lib/libsample2.so")).trim());
    }

    /** Phase one ends when the installer writes much to standard output while attaching and detaching. */
    @Test
    @Order(10)
    void phaseOneWithAnInstallerThatWritesMuch() throws Exception
    {
        Path dir = tmp.resolve("twophase"), oh = dir.resolve("homes/dbhome_1"), out = tmp.resolve("much.out");
        // Appends seq 100000 to the runInstaller copied in test 9, so every installer call prints
        // 100000 lines.
        Files.writeString(oh.resolve("oui/bin/runInstaller"), "seq 100000\n", java.nio.file.StandardOpenOption.APPEND);
        // The same root-only switch to uid 65534 as in test 9.
        List<String> cmd = new ArrayList<>("root".equals(System.getProperty("user.name")) ? List.of("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups") : List.of());
        cmd.addAll(List.of(dir.resolve("opatch/bin/opatch").toString(), "apply", Paths.get("stubs/patches/36000007").toAbsolutePath().toString(), "-phase_one", "-silent", "-oh", oh.toString()));
        // Output goes to a file rather than a pipe read by the test, so only opatch itself has to
        // cope with the installer's output.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).directory(dir.toFile());
        pb.environment().remove("ORACLE_HOME");
        pb.environment().put("HOME", dir.toString());
        Process p = pb.start();
        // Waits at most three minutes. destroyForcibly then ends a process that is still running,
        // and the test passes only if it ended in time with exit 0.
        boolean ended = p.waitFor(3, java.util.concurrent.TimeUnit.MINUTES);
        p.destroyForcibly();
        assertTrue(ended && p.exitValue() == 0, Files.readString(out));
    }
}
