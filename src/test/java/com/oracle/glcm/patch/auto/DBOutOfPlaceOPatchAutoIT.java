/*
 * Runs bin/opatchauto on a fresh temp copy of stubs/homes and stubs/patches to check out-of-place
 * patching of the single-instance home dbhome_1: one -outofplace run, a -prepare-clone run
 * followed by -switch-clone, a -switch-clone with nothing prepared, and a disk space answer of
 * another class. Before each test the setup points the home's OPatch tools at the repository's bin
 * scripts, writes the clone properties file and adds an orcl line to /etc/oratab; after each test
 * the original oratab is put back. The tests judge each run by its exit code and output, the call
 * logs found in the two homes, opatch lspatches and the oratab text.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Out-of-place patching of a copy of the sample single-instance home with bin/opatchauto: the clone
 * home (named in a -silent clone properties file) is copied, cloned with the home's clone.pl,
 * patched with opatch, and the database is switched to it.
 */
class DBOutOfPlaceOPatchAutoIT
{
    @TempDir
    Path tmp;

    Path home;
    Path clone;
    Path clonePaths;
    static final Path ORATAB = Paths.get("/etc/oratab");
    String oratab;

    @BeforeEach
    void sampleHome() throws Exception
    {
        OPatchAutoIT.copy(Paths.get("stubs/homes"), tmp);
        OPatchAutoIT.copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        home = tmp.resolve("dbhome_1");
        clone = tmp.resolve("dbhome_1_oop");
        Path opatch = Files.createDirectories(home.resolve("OPatch"));
        for (String tool : new String[] {"opatch", "opatchauto"})
        {
            // Each tool in the copied home is a bash script that execs the repository tool of the
            // same name with the same arguments; setExecutable is needed so that the home can run
            // the file writeString created.
            Path script = Files.writeString(opatch.resolve(tool), "#!/usr/bin/env bash\nexec '" + Paths.get("bin/" + tool).toAbsolutePath() + "' \"$@\"\n");
            script.toFile().setExecutable(true);
        }
        // One line of the form home=clone, so opatchauto (given the file after -silent) clones
        // dbhome_1 into dbhome_1_oop.
        clonePaths = Files.writeString(tmp.resolve("clone.properties"), home + "=" + clone + "\n");
        // the disk space check runs (as root) through the home's RemoteHostExecutor.pl
        Files.createSymbolicLink(home.resolve("OPatch/auto/database/bin/RemoteHostExecutor.pl"),
            Paths.get("stubs/bootstrap/RemoteHostExecutor.pl").toAbsolutePath());
        // the switch moves the database's oratab entry to the clone, where its second move finds it
        oratab = Files.exists(ORATAB) ? Files.readString(ORATAB) : null;
        // The original text is kept in the oratab field (null when the file was absent), and the
        // orcl entry naming the home is appended after it.
        Files.writeString(ORATAB, (oratab == null ? "" : oratab) + "orcl:" + home + ":N\n");
    }

    @AfterEach
    void oratabBack() throws Exception
    {
        // Null means /etc/oratab did not exist before the test, so the file is deleted instead of
        // rewritten.
        if (oratab == null) Files.delete(ORATAB); else Files.writeString(ORATAB, oratab);
    }

    private OPatchAutoIT.Run opatchauto(String... mode) throws Exception
    {
        // The mode arguments go after these; for example ("-outofplace", "-silent", props) gives
        // apply <tmp>/patches/36000003 -oh <home> -sidb -sid orcl -outofplace -silent props.
        // mode[0] is read, so at least one mode argument is required.
        String[] args = {"apply", tmp.resolve("patches/36000003").toString(), "-oh", home.toString(), "-sidb", "-sid", "orcl"};
        // -switch-clone is run without a patch location.
        if (mode[0].equals("-switch-clone")) args = new String[] {"apply", "-oh", home.toString(), "-sidb", "-sid", "orcl"};
        String[] all = new String[args.length + mode.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(mode, 0, all, args.length, mode.length);
        return OPatchAutoIT.opatchauto(null, all);
    }

    @Test
    void outofplacePatchesACloneAndMovesTheDatabaseToIt() throws Exception
    {
        OPatchAutoIT.Run r = opatchauto("-outofplace", "-silent", clonePaths.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("SIDB Home:" + clone), r.out());
        // The patch shows in the clone's lspatches but not in the home's, so only the copy was
        // patched.
        assertTrue(lspatches(clone).contains("36000003;"));
        assertFalse(lspatches(home).contains("36000003;"));
        assertTrue(Files.readString(clone.resolve("clone_calls.log")).contains("ORACLE_HOME=" + clone + " -defaultHomeName -silent"));
        assertSwitchedOnce();
        assertTrue(Files.readString(clone.resolve("datapatch_calls.log")).contains("datapatch -verbose ORACLE_SID=orcl"));
    }

    @Test
    void prepareCloneThenSwitchCloneAndTheCookiesPrint() throws Exception
    {
        OPatchAutoIT.Run r = opatchauto("-prepare-clone", "-silent", clonePaths.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(lspatches(clone).contains("36000003;"));
        // The prepare step has written the datapatch log, but the verbose datapatch run against
        // orcl only happens at the switch.
        assertFalse(Files.readString(clone.resolve("datapatch_calls.log")).contains("-verbose"));

        r = opatchauto("-switch-clone");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("The databases were switched to the patched home of home " + clone), r.out());
        assertSwitchedOnce();
        assertTrue(Files.readString(clone.resolve("datapatch_calls.log")).contains("datapatch -verbose ORACLE_SID=orcl"));

        r = java("com.oracle.glcm.patch.auto.db.utils.PrintCookie");
        assertEquals(0, r.code(), r.out());
        // (?s) lets .* span lines, so the whole output is replaced by the token after "path is "
        // and its two spaces.
        String log = r.out().replaceAll("(?s).*The OOP apply session state log file path is  (\\S+).*", "$1");
        String cookie = Files.readString(Paths.get(log));
        assertTrue(cookie.contains("sessionState: COMPLETED") && cookie.contains("operationType: SWITCH") && cookie.contains("ClonedHome: " + clone), cookie);
        assertTrue(cookie.contains("Patch ID: 36000003\nUnique Patch ID: 26000003\n"), cookie);

        String topology = "com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyCreator";
        Path logs = tmp.resolve("logs");
        // The collected state goes to logs, the same folder that PrintMultiNodeCookie is then
        // given as -customLogDir.
        assertEquals(0, java(topology, "oopcollectallstate", "-sidb", "-oh", home.toString(), "-sid", "orcl",
            "-customLogDir", logs.toString(), "-customConfigDir", logs.toString()).code());
        r = java("com.oracle.glcm.patch.auto.db.utils.PrintMultiNodeCookie", "-customLogDir", logs.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Collect OOP session info for host "), r.out());
    }

    @Test
    void switchCloneWithoutPreparedCloneFails() throws Exception
    {
        OPatchAutoIT.Run r = opatchauto("-switch-clone");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-72114: The switch operation needs the prepare operation of out-of-place patching done first."), r.out());
    }

    @Test
    void aDiskSpaceResponseOfAnotherClassIsRefused() throws Exception
    {
        // the home owner's side answers with an object of another class than a disk space result
        Path other = tmp.resolve("other.obj");
        // A serialized java.util.Date, which is not a disk space result.
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(Files.newOutputStream(other))) { out.writeObject(new java.util.Date(0)); }
        Path executor = home.resolve("OPatch/auto/database/bin/RemoteHostExecutor.pl");
        Files.delete(executor);
        // The symlink itself is deleted, not its target. The new script copies other.obj next to
        // each -OBJECTLOC= file; for -OBJECTLOC=/a/b/req.obj, ${a#*=} gives /a/b/req.obj and the
        // copy lands at /a/b/checkSpaceResponse.obj.
        Files.writeString(executor, "for a; do case \"$a\" in -OBJECTLOC=*) cp '" + other + "' \"$(dirname \"${a#*=}\")/checkSpaceResponse.obj\" ;; esac; done\n");
        OPatchAutoIT.Run r = opatchauto("-outofplace", "-silent", clonePaths.toString());
        assertTrue(r.out().contains("filter status: REJECTED"), r.out());
        // Refusing the response stops the run before the clone is created.
        assertFalse(Files.exists(clone));
    }

    private OPatchAutoIT.Run java(String main, String... args) throws Exception
    {
        // The jar plus the colon-separated path held in target/classpath.txt.
        String cp = "target/patching-tools.jar:" + Files.readString(Paths.get("target/classpath.txt")).trim();
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp,
            "-DOPatch.ORACLE_HOME=" + home, main).redirectErrorStream(true);
        // pb.command() is the builder's own list, so the arguments are added after the main class.
        pb.command().addAll(java.util.List.of(args));
        Process p = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new OPatchAutoIT.Run(p.waitFor(), out);
    }

    private void assertSwitchedOnce() throws Exception
    {
        // The limit -1 keeps trailing empty parts, so parts minus one counts the matches. "x
        // shutdown immediate;" splits into "x " and "" to give 1; without the limit the trailing
        // "" is dropped and the count is 0.
        assertEquals(1, Files.readString(home.resolve("sqlplus_calls.log")).split("shutdown immediate;", -1).length - 1);
        assertEquals(1, Files.readString(clone.resolve("sqlplus_calls.log")).split("startup", -1).length - 1);
        assertTrue(Files.readString(ORATAB).contains("orcl:" + clone + ":N"));
    }

    private static String lspatches(Path home) throws Exception
    {
        // The repository's own opatch lists the patches as "id;" lines; the test fails if it exits
        // non-zero.
        Process p = new ProcessBuilder("bin/opatch", "lspatches", "-oh", home.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
