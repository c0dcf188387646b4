package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.RacClusterIT;

/**
 * A two-node run of bin/opatchauto on a copy of the sample cluster: node2 is this machine under
 * another name, served (as in RacClusterIT) by stubs/ssh/NodeServer.java as a machine of its own,
 * with its host name and its files at their paths, so its copy of the grid home (under the node's
 * folder) records what reached it. The run (internal option -shardremote, the wallet holding the
 * nodes' accounts) patches the grid home on this node and then, over SSH, on node2 (rolling: node
 * after node), and rolls it back; it patches the database home in place; then it prepares a patched
 * clone of the grid home on both nodes (out of place, -prepare-clone -nonrolling), and prepares and
 * switches a clone of the database home.
 */
class DBClusterTwoNodeIT
{
    /**
     * Static, so the node server started before the tests and every test share one folder; node2's
     * files live under dir/node2.
     */
    @TempDir
    static Path dir;
    static Process server;

    @BeforeAll
    static void startSecondNode() throws Exception
    {
        // Started once for the class so that node2 answers SSH for every run below.
        server = RacClusterIT.startNode(dir, "0", "node2");
    }

    @AfterAll
    static void stopSecondNode()
    {
        // Stops the node server so its process does not outlive the tests.
        server.destroy();
    }

    @Test
    void gridHomeIsPatchedOnThisNodeAndOverSshOnNode2() throws Exception
    {
        Path run = dir.resolve("run");
        // Appends run's absolute path to dir/node2, so node2's copy sits at the same path under
        // node2's folder. For example, with run /tmp/x/run, node2's copy is
        // /tmp/x/node2/tmp/x/run.
        Path node2 = Paths.get(dir.resolve("node2") + run.toString());
        // Both roots get the same cluster and patches, so each node patches its own copy.
        for (Path root : new Path[] {run, node2})
        {
            OPatchAutoIT.copy(Paths.get("stubs/cluster"), root.resolve("cluster"));
            OPatchAutoIT.copy(Paths.get("stubs/patches"), root.resolve("patches"));
            for (String home : new String[] {"grid", "dbhome_rac"})
            {
                // Also creates auto/dbsessioninfo; going up two parents gives the home's OPatch
                // folder.
                Path opatch = Files.createDirectories(root.resolve("cluster/" + home + "/OPatch/auto/dbsessioninfo")).getParent().getParent();
                for (String tool : new String[] {"opatch", "opatchauto", "opatchauto.sh"})
                {
                    // opatchauto.sh, which a remote run starts, runs from its home
                    Path script = Files.writeString(opatch.resolve(tool), "#!/bin/sh\n" + (tool.endsWith(".sh") ? "export ORACLE_HOME=\"$(cd \"$(dirname \"$0\")/..\" && pwd)\"\n" : "")
                        + "exec '" + Paths.get("bin/" + tool.replace(".sh", "")).toAbsolutePath() + "' \"$@\"\n");
                    // The run starts these wrappers directly, so without the execute bit it cannot
                    // start them.
                    script.toFile().setExecutable(true);
                }
                // out of place, the bootstrap runs first and the session check fetches node2's session
                // over SSH through RemoteHostExecutor.pl
                for (String script : new String[] {"BootStrapping.pl", "RemoteHostExecutor.pl"})
                    Files.createSymbolicLink(opatch.resolve("auto/database/bin/" + script), Paths.get("stubs/bootstrap/" + script).toAbsolutePath());
            }
        }
        // on node2 this node goes by its name; node2 has the hosts file at the same path
        Path description = node2.resolve("cluster/cluster.properties");
        // Only node2's copy is changed; this node's copy keeps LOCALHOST.
        Files.writeString(description, Files.readString(description).replace("LOCALHOST", InetAddress.getLocalHost().getHostName()));
        // The hosts file goes to dir's own path under node2's folder, where node2 looks for it.
        Files.copy(dir.resolve("hosts"), Files.createDirectories(Paths.get(dir.resolve("node2") + dir.toString())).resolve("hosts"));
        String user = System.getProperty("user.name");
        // One line per node, both for this user with the same password: this node under its host
        // name and node2 under its name.
        Files.writeString(Files.createDirectories(dir.resolve("wallet")).resolve("wallet.txt"),
            "oracle " + InetAddress.getLocalHost().getHostName() + ":ssh " + user + " secret\noracle node2:ssh " + user + " secret\n");

        Path grid = run.resolve("cluster/grid");
        Path remoteGrid = node2.resolve("cluster/grid");
        // Without -nonrolling this apply is rolling.
        String out = opatchauto("apply", run.resolve("patches/36000003").toString(), "-oh", grid.toString());
        // node2 must report its grid home at the same path as this node's.
        assertTrue(out.contains("Host:node2\nCRS Home:" + grid) && out.contains("<node2> : The patches were applied in the binaries"), out);
        // Each node's stack is stopped and started exactly once.
        assertEquals("rootcrs.pl -prepatch\nrootcrs.pl -postpatch\n", Files.readString(grid.resolve("rootcrs_calls.log")));
        assertEquals("rootcrs.pl -prepatch\nrootcrs.pl -postpatch\n", Files.readString(remoteGrid.resolve("rootcrs_calls.log")), "node2's stack is started again");
        assertTrue(Files.readString(remoteGrid.resolve("ZipUnzip_calls.log")).startsWith("ZipUnzip.pl unzip "));
        // rolling: this node's stack is back (its last rootcrs call) before node2's is stopped and started
        assertTrue(Files.getLastModifiedTime(grid.resolve("rootcrs_calls.log")).compareTo(Files.getLastModifiedTime(remoteGrid.resolve("rootcrs_calls.log"))) < 0);
        assertTrue(Files.isDirectory(remoteGrid.resolve("inventory/oneoffs/36000003")), "node2's copy is patched");

        // Rolls back by patch id, with no patch location.
        out = opatchauto("rollback", "-id", "36000003", "-oh", grid.toString());
        assertTrue(out.contains("<node2> : The patches were rolled back in the binaries"), out);
        assertTrue(Files.readString(remoteGrid.resolve("rootcrs_calls.log")).contains("rootcrs.pl -postpatch -rollback"));
        assertFalse(Files.exists(remoteGrid.resolve("inventory/oneoffs/36000003")), "node2's copy is rolled back");

        // the database home in place with a patch that needs its instances down: each node stops and
        // starts its instance once; node2, the last node, runs datapatch
        Path rac = run.resolve("cluster/dbhome_rac");
        // Only a zero exit is checked here; the effects are checked on both homes below.
        opatchauto("apply", run.resolve("patches/36000006").toString(), "-oh", rac.toString());
        for (Path home : new Path[] {rac, node2.resolve("cluster/dbhome_rac")})
        {
            String srvctl = Files.readString(home.resolve("srvctl_calls.log"));
            int stop = srvctl.indexOf("srvctl stop home"), start = srvctl.indexOf("srvctl start home");
            // Exactly one stop and exactly one start, with the start after the stop.
            assertTrue(stop >= 0 && stop == srvctl.lastIndexOf("srvctl stop home") && start > stop
                && start == srvctl.lastIndexOf("srvctl start home"), "stopped and started once: " + srvctl);
            assertTrue(Files.isDirectory(home.resolve("inventory/oneoffs/36000006")), home + " is patched");
        }
        // On node2 datapatch runs for instance orcl2.
        assertTrue(Files.readString(node2.resolve("cluster/dbhome_rac/datapatch_calls.log")).contains("datapatch -verbose ORACLE_SID=orcl2"));

        // out of place (non-rolling: plan oop-non-rolling): each node copies its grid home to the
        // clone named in the properties file, clones and patches it; the original homes stay unpatched
        Path clone = run.resolve("cluster/grid_b");
        // One line of original=clone; node2 uses the same paths under its folder.
        Path clonePaths = Files.writeString(dir.resolve("clone.properties"), grid + "=" + clone + "\n");
        out = opatchauto("apply", run.resolve("patches/36000003").toString(), "-oh", grid.toString(), "-prepare-clone", "-nonrolling", "-silent", clonePaths.toString());
        assertTrue(out.contains("Clone of oracle home " + grid + " is " + clone + " on host node2"), out);
        assertTrue(Files.isDirectory(clone.resolve("inventory/oneoffs/36000003")), "this node's clone is patched");
        // This node's clone and node2's clone both end with a prepatch against the clone path.
        for (Path c : new Path[] {clone, Paths.get(dir.resolve("node2") + clone.toString())})
            assertTrue(Files.readString(c.resolve("rootcrs_calls.log")).endsWith("rootcrs.pl -prepatch -dstcrshome " + clone + "\n"), "prepared against the clone");
        assertTrue(Files.isDirectory(Paths.get(dir.resolve("node2") + clone.toString()).resolve("inventory/oneoffs/36000003")), "node2's clone is patched");
        assertTrue(Files.exists(remoteGrid.resolve(".opatchauto_storage/node2/oopsessioninfo.ser")), "node2's session cookie");
        // The out-of-place run leaves node2's original grid home unpatched.
        assertFalse(Files.exists(remoteGrid.resolve("inventory/oneoffs/36000003")));

        // the database home out of place: both nodes copy, clone and patch it (-prepare-clone, which
        // records each node's patch level), then the switch (which finds the levels unchanged) stops
        // its database, moves it to the clone (srvctl modify database) and starts it from there
        Path racClone = run.resolve("cluster/dbhome_rac_b");
        // Rewrites the file so that it names only the database home and its clone.
        Files.writeString(clonePaths, rac + "=" + racClone + "\n");
        opatchauto("apply", run.resolve("patches/36000003").toString(), "-oh", rac.toString(), "-prepare-clone", "-silent", clonePaths.toString());
        assertTrue(Files.isDirectory(Paths.get(dir.resolve("node2") + racClone.toString()).resolve("inventory/oneoffs/36000003")), "node2's clone is patched");
        // The switch takes no patch location; it uses what -prepare-clone recorded.
        out = opatchauto("apply", "-oh", rac.toString(), "-switch-clone");
        String srvctl = Files.readString(racClone.resolve("srvctl_calls.log"));
        int modify = srvctl.indexOf("srvctl modify database -d orcl -o " + racClone + "\n");
        // The database must be moved to the clone before its instances start.
        assertTrue(modify >= 0 && modify < srvctl.indexOf("srvctl start instance -db orcl -instance orcl1,orcl2"), srvctl);
    }

    /** bin/opatchauto with both nodes (-shardremote) and the wallet; it must succeed. */
    private static String opatchauto(String... args) throws Exception
    {
        // A mutable copy, so that the run's options can be appended.
        List<String> command = new ArrayList<>(List.of("bin/opatchauto"));
        command.addAll(List.of(args));
        command.addAll(List.of("-shardremote", "-wallet", dir.resolve("wallet").toString()));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // An inherited ORACLE_HOME is removed so that it cannot reach the run.
        pb.environment().remove("ORACLE_HOME");
        // Every JVM the run starts reads JAVA_TOOL_OPTIONS, so these settings reach its child JVMs
        // too.
        pb.environment().put("JAVA_TOOL_OPTIONS", RacClusterIT.env(dir));
        // with the wallet, the bootstrap checks the account with sudo (the nodes' stand-in)
        pb.environment().put("PATH", Paths.get("stubs/ssh/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        Process p = pb.start();
        // The output is read in full before waiting, so a full pipe cannot block the child
        // process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }
}
