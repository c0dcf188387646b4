/*
 * Runs bin/opatchauto against a middleware home copied fresh into a JUnit temp directory for each
 * test. Each test checks the exit code, the console output, whether the patch's inventory folder
 * exists, and which domain scripts were recorded in calls.log. Setup also puts an OPatch/opatch
 * wrapper into the home, so patching can reach this build's bin/opatch. onDomain adds the home,
 * instance, wallet and admin-host options after the caller's own arguments. The rollout test
 * starts a separate Java process on a free port and points -wls-admin-host at it. Launching and
 * tree copying come from OPatchAutoIT's static helpers.
 */
package com.oracle.glcm.patch.auto;

import static com.oracle.glcm.patch.auto.OPatchAutoIT.copy;
import static com.oracle.glcm.patch.auto.OPatchAutoIT.opatchauto;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.OPatchAutoIT.Run;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The middleware jobs of opatchauto, run with bin/opatchauto on a copy of the sample middleware
 * home stubs/homes/fmwhome (with its domain base_domain and wallet) and patch 39100001. The
 * domain's scripts and the rollout service stand-in append to the domain's calls.log.
 */
class FmwOPatchAutoIT
{
    /**
     * JUnit makes a new directory for every test, so no test sees files that another test wrote.
     */
    @TempDir
    Path tmp;
    Path home;
    Path domain;
    Path patch;
    String wallet;

    @BeforeEach
    void copySamples() throws IOException
    {
        // The paths are relative to the working directory, so the tests must run from the project
        // root; copying stubs/homes puts fmwhome directly under tmp.
        copy(Paths.get("stubs/homes"), tmp);
        copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        home = tmp.resolve("fmwhome");
        domain = home.resolve("user_projects/domains/base_domain");
        patch = tmp.resolve("patches/39100001");
        wallet = home.resolve("user_projects/wallet").toString();
        // The wrapper holds the absolute path of bin/opatch, so it works whatever directory the
        // launcher runs it from; "$@" passes every argument on unchanged.
        Path opatch = Files.createDirectories(home.resolve("OPatch")).resolve("opatch");
        Files.writeString(opatch, "#!/usr/bin/env bash\nexec '" + Paths.get("bin/opatch").toAbsolutePath() + "' \"$@\"\n");
        // Without the execute bit the launcher could not run the wrapper directly.
        opatch.toFile().setExecutable(true);
    }

    List<String> calls() throws IOException
    {
        // A missing log means no domain script has run yet, so an empty list comes back instead of
        // an exception; the analyze check compares against List.of() for this reason.
        Path log = domain.resolve("calls.log");
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    boolean installed()
    {
        // The patch counts as installed only while its inventory/oneoffs/39100001 folder exists.
        return Files.isDirectory(home.resolve("inventory/oneoffs/39100001"));
    }

    Run onDomain(String... args) throws Exception
    {
        // The caller's arguments come first, so the command and the patch location stay ahead of
        // the added options.
        List<String> all = new ArrayList<>(List.of(args));
        all.addAll(List.of("-oh", home.toString(), "-instance", domain.toString(), "-wallet", wallet, "-wls-admin-host", "localhost:7001"));
        // A null home makes the helper remove ORACLE_HOME from the child's environment, so the
        // home is taken only from -oh.
        return opatchauto(null, all.toArray(new String[0]));
    }

    @Test
    void lsplansListsTheMiddlewarePlans() throws Exception
    {
        Run r = opatchauto(null, "lsplans");
        assertEquals(0, r.code(), r.out());
        // The check includes the newlines and indentation, so the rollout plan must be printed
        // directly under the Middleware product line.
        assertTrue(r.out().contains("Product: Middleware\n      Patch plan: wls-zdt-rollout\n"), r.out());
        assertTrue(r.out().contains("Patch plan: wls-push-image"), r.out());
    }

    @Test
    void applyStopsPatchesAndStartsTheDomain() throws Exception
    {
        // With -analyze the domain must stay untouched: no inventory folder and no script calls.
        Run r = onDomain("apply", patch.toString(), "-analyze");
        assertEquals(0, r.code(), r.out());
        assertFalse(installed(), r.out());
        assertEquals(List.of(), calls());

        r = onDomain("apply", patch.toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(installed(), r.out());
        assertEquals(List.of("stopWebLogic.sh", "stopManagedWebLogic.sh ms1", "stopNodeManager.sh", "startNodeManager.sh",
                             "startWebLogic.sh", "startManagedWebLogic.sh ms1"),
                     calls().stream().map(c -> c.replaceAll(" t3://\\S+", "").trim()).toList());
        // The OPatch step must be printed after node manager stops and before it starts again, so
        // the binaries are patched while the domain is down.
        assertTrue(r.out().indexOf("Stop node manager") < r.out().indexOf("offline:binary-patching OPatch")
                   && r.out().indexOf("offline:binary-patching OPatch") < r.out().indexOf("Start node manager"), r.out());
    }

    @Test
    void rollbackTakesThePatchOutWithTheDomainDown() throws Exception
    {
        assertEquals(0, onDomain("apply", patch.toString()).code());
        // The log is deleted so that only the rollback's calls are counted; Files.delete throws if
        // the apply wrote no log.
        Files.delete(domain.resolve("calls.log"));
        Run r = onDomain("rollback", "-id", "39100001");
        assertEquals(0, r.code(), r.out());
        assertFalse(installed(), r.out());
        // The first call is compared with its trailing space kept, and the count of six matches
        // the stop/start sequence that apply records.
        assertEquals("stopWebLogic.sh ", calls().get(0));
        assertEquals(6, calls().size(), calls().toString());
    }

    @Test
    void rolloutPlansDriveTheRolloutService() throws Exception
    {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the child
        // process can bind that port.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        // The java launcher compiles and runs the single source file, with the port, domain and
        // home as its arguments; merged stderr means a compile error shows up as the first line
        // read.
        Process server = new ProcessBuilder("java", "stubs/wls/RolloutService.java", String.valueOf(port), domain.toString(), home.toString())
            .redirectErrorStream(true).start();
        try
        {
            // Blocks until the child's first line arrives; any other text, or end of stream
            // (null), fails before opatchauto is run.
            assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
            Path image = Files.writeString(tmp.resolve("image.jar"), "image");
            Path remote = tmp.resolve("remote/image.jar");
            // The rollout options pass no -instance; the domain is chosen by -wls-target, and the
            // admin host is the child's port.
            List<String> zdt = List.of("-oh", home.toString(), "-wallet", wallet, "-wls-admin-host", "localhost:" + port,
                                       "-wls-target", "base_domain", "-image-location", image.toString(), "-remote-image-location", remote.toString());

            List<String> args = new ArrayList<>(List.of("apply", "-plan", "wls-push-image"));
            args.addAll(zdt);
            Run r = opatchauto(null, args.toArray(new String[0]));
            assertEquals(0, r.code(), r.out());
            // Pushing copies the image contents to the remote location; without -backup-home the
            // first logged call is a dry run with /tmp/dummyBackupHome, followed by
            // deleteWorkflow.
            assertEquals("image", Files.readString(remote));
            assertTrue(calls().get(0).startsWith("rollout initializeRolloutOracleHome base_domain " + remote + " /tmp/dummyBackupHome false isdryrun=true"), calls().toString());
            assertTrue(calls().get(1).startsWith("rollout deleteWorkflow "), calls().toString());

            // an image that is not there is not reported as pushed
            Path none = tmp.resolve("remote/none.jar");
            // The image path does not exist, so the push must fail and must not create the remote
            // file.
            List<String> missing = new ArrayList<>(List.of("apply", "-plan", "wls-push-image", "-oh", home.toString(), "-wallet", wallet,
                                                          "-wls-admin-host", "localhost:" + port, "-wls-target", "base_domain",
                                                          "-image-location", tmp.resolve("none.jar").toString(), "-remote-image-location", none.toString()));
            r = opatchauto(null, missing.toArray(new String[0]));
            assertTrue(r.code() != 0, r.out());
            assertFalse(Files.exists(none), r.out());

            // The log is cleared so that get(0) below is the rollout's first call and not a
            // leftover from the push runs.
            Files.delete(domain.resolve("calls.log"));
            args = new ArrayList<>(List.of("apply", patch.toString(), "-plan", "wls-zdt-rollout", "-backup-home", tmp.resolve("backup").toString()));
            args.addAll(zdt);
            r = opatchauto(null, args.toArray(new String[0]));
            assertEquals(0, r.code(), r.out());
            assertTrue(r.out().contains("Node oracle@localhost->" + home + " (type wls-zdt-node) was updated."), r.out());
            // The backup home comes from -backup-home, and the dry-run flag is false for a real
            // rollout.
            assertEquals("rollout initializeRolloutOracleHome base_domain " + remote + " " + tmp.resolve("backup") + " false isdryrun=false (weblogic)", calls().get(0));
            assertTrue(calls().get(1).startsWith("rollout executeWorkflow "), calls().toString());
        }
        finally
        {
            // Runs in finally, so the child server is stopped even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    void noDomainAndNoAdminServerAreRefused() throws Exception
    {
        // -instance points at the temp root, which holds no domain, so no product support claims
        // it; the run ends with 42 and nothing is installed.
        Run r = opatchauto(null, "apply", patch.toString(), "-oh", home.toString(), "-instance", tmp.toString(), "-wallet", wallet,
                           "-wls-admin-host", "localhost:7001");
        assertEquals(42, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68034: No product support supports the instance " + tmp), r.out());
        assertFalse(installed(), r.out());

        // A rollout plan without -wls-admin-host is rejected with 41 while the options are still
        // being checked.
        r = opatchauto(null, "apply", patch.toString(), "-oh", home.toString(), "-plan", "wls-zdt-rollout", "-wls-target", "base_domain",
                       "-image-location", tmp.resolve("image.jar").toString(), "-remote-image-location", tmp.resolve("r.jar").toString(),
                       "-backup-home", tmp.resolve("backup").toString());
        assertEquals(41, r.code(), r.out());
        assertTrue(r.out().contains("OPATCHAUTO-68021: These options are required: [-wls-admin-host]"), r.out());
    }
}
