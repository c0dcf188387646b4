/*
 * One NodeServer process is started before all tests, and its hosts file and ~/.ssh are shared by
 * every opatch run through JVM options. Before each test the samples are copied to a fresh run
 * folder and to the same absolute path under node2's folder. This way a file sent to node2 lands
 * in node2's copy of the home. The tests cover node listing, apply and rollback on both nodes,
 * listed-file copy and removal, remote make, home queries, and the error when node2's port is
 * closed.
 */
package oracle.opatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.opatch.OPatchStartIT.Run;

/**
 * opatch on the sample cluster home stubs/rac/racdbhome, registered on node1 (this run) and node2.
 * node2 is this machine under another name (a hosts file given to the JVM), served by the second
 * node's SSH server (stubs/ssh/NodeServer.java, on a free localhost port) whose files are under a
 * folder of its own, so what reaches node2 is seen there. The cluster software's stand-in reaches
 * it as the current user with the key, known host and port in the run's ~/.ssh.
 */
public class RacClusterIT
{
    /**
     * Static, so one folder holds the server's files, key, hosts file and every test's run folder
     * for the whole class.
     */
    @TempDir
    static Path dir;
    /**
     * Root of node2's files: a path /x on node2 is node2 followed by /x here.
     */
    static Path node2;
    static Process server;
    /**
     * JVM options given to every opatch run, built once from dir.
     */
    static String env;
    /**
     * A fresh folder per test; home lies inside it, and remoteHome is the same path under node2.
     */
    Path run;
    String home;
    String remoteHome;

    @BeforeAll
    static void startSecondNode() throws Exception
    {
        node2 = dir.resolve("node2");
        server = startNode(dir);
        env = env(dir);
    }

    /**
     * Starts the server of node2 (files under dir/node2, more: [port [name]] as NodeServer takes
     * them) and writes the run's ~/.ssh (key, known host, port) and hosts file under dir.
     */
    public static Process startNode(Path dir, String... more) throws Exception
    {
        Path ssh = Files.createDirectories(dir.resolve("user/.ssh"));
        // A 256-bit EC key. The private half goes to ~/.ssh/id_ecdsa in OpenSSH format. The public
        // half goes to key.pub, which the server takes as an argument.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair key = generator.generateKeyPair();
        try (OutputStream out = Files.newOutputStream(ssh.resolve("id_ecdsa")))
        {
            new OpenSSHKeyPairResourceWriter().writePrivateKey(key, "test", null, out);
        }
        // The private key is made readable only by its owner, since OpenSSH clients refuse keys
        // others can read. This call fails on file systems without POSIX permissions.
        Files.setPosixFilePermissions(ssh.resolve("id_ecdsa"), PosixFilePermissions.fromString("rw-------"));
        Files.writeString(dir.resolve("key.pub"), PublicKeyEntry.toString(key.getPublic()) + "\n");
        // Maps the loopback address to localhost, this machine's host name and node2. Any JVM
        // started with env(dir) then resolves node2 to this machine.
        Files.writeString(dir.resolve("hosts"), InetAddress.getLoopbackAddress().getHostAddress() + " localhost "
            + InetAddress.getLocalHost().getHostName() + " node2\n");
        // The server runs as a single-file source program with the class path from
        // target/classpath.txt. Its first arguments are node2's folder and key.pub, followed by
        // anything in more.
        List<String> command = new ArrayList<>(List.of("java", "-cp", Files.readString(Paths.get("target/classpath.txt")).trim(),
            "stubs/ssh/NodeServer.java", dir.resolve("node2").toString(), dir.resolve("key.pub").toString()));
        command.addAll(List.of(more));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        // The server gets the same hosts file and home as the opatch runs, and finds stubs/ssh/bin
        // before the usual PATH.
        pb.environment().put("JAVA_TOOL_OPTIONS", env(dir));
        pb.environment().put("PATH", Paths.get("stubs/ssh/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        Process server = pb.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // A JVM given JAVA_TOOL_OPTIONS prints a Picked up line first, so those lines are skipped.
        // The next line must be the ready line, or null if the server exited.
        String ready = out.readLine();
        while (ready != null && ready.startsWith("Picked up"))
        {
            ready = out.readLine();
        }
        assertTrue(ready != null && ready.startsWith("ready "), String.valueOf(ready));
        // A daemon thread keeps reading the server's output so it never stalls on a full pipe,
        // without keeping the test JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        // Splits into at most three fields: the word ready, the port, and the rest as the host
        // key. For example, ready 40123 followed by the key text gives f[1] = 40123 and f[2] = the
        // whole key text.
        String[] f = ready.split(" ", 3);
        // known_hosts uses the [host]:port form because the server is not on the default port.
        // config then sends ssh for node2 to that port.
        Files.writeString(ssh.resolve("known_hosts"), "[node2]:" + f[1] + " " + f[2] + "\n");
        Files.writeString(ssh.resolve("config"), "Host node2\n  Port " + f[1] + "\n");
        return server;
    }

    /** The JVM options of a run that reaches node2: the hosts file and ~ of dir. */
    public static String env(Path dir)
    {
        // Two -D options separated by a space, the form JAVA_TOOL_OPTIONS takes. user.home at
        // dir/user makes ~/.ssh the folder startNode wrote.
        return "-Djdk.net.hosts.file=" + dir.resolve("hosts") + " -Duser.home=" + dir.resolve("user");
    }

    @AfterAll
    static void stopSecondNode()
    {
        // Ends the server started once for the class; the drain thread is a daemon and does not
        // hold the JVM open.
        server.destroy();
    }

    /** A copy of the samples for node1, and the same at the same path under node2's folder. */
    @BeforeEach
    void copySamples() throws Exception
    {
        // A new run folder per test, so patching in one test leaves the homes of other tests
        // unchanged.
        run = Files.createTempDirectory(dir, "run");
        // String concatenation nests the absolute run path under node2. Path.resolve would return
        // the absolute path unchanged. Example: dir/node2 plus /tmp/x/run1 gives
        // dir/node2/tmp/x/run1.
        for (Path root : new Path[] { run, Paths.get(node2 + run.toString()) })
        {
            OPatchPatchingIT.copy(Paths.get("stubs/rac"), root.resolve("rac"));
            OPatchPatchingIT.copy(Paths.get("stubs/patches"), root.resolve("patches"));
        }
        home = run.resolve("rac/racdbhome").toString();
        remoteHome = node2 + home;
        // node2's copy gets an executable OPatch/opatch script that execs this checkout's
        // bin/opatch with all its arguments. Running the home's opatch on node2 therefore runs the
        // tool under test.
        Path opatch = Files.createDirectories(Paths.get(remoteHome, "OPatch")).resolve("opatch");
        Files.writeString(opatch, "#!/bin/sh\nexec '" + Paths.get("bin/opatch").toAbsolutePath() + "' \"$@\"\n");
        opatch.toFile().setExecutable(true);
    }

    Run opatch(String... args) throws Exception
    {
        // Passes env as JAVA_TOOL_OPTIONS through OPatchUtilIT.run, so the opatch JVM resolves
        // node2 and uses the run's SSH files.
        return OPatchUtilIT.run("", new String[] { "JAVA_TOOL_OPTIONS", env }, args);
    }

    @Test
    void lsnodesAndLsinvracListBothNodes() throws Exception
    {
        Run r = opatch("util", "lsnodes", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Local node: node1\nRemote nodes: node2"), r.out());

        r = opatch("util", "lsinvrac", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Cluster type: MULTIPLE_NODE\nLocal node: node1\nRemote nodes: node2"), r.out());

        r = opatch("lsinventory", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Cluster with 2 nodes:\n  Local node = node1\n  Remote node = node2"), r.out());
    }

    @Test
    void nodesThatCannotBeUsedLeaveTheLocalNodeOnly() throws Exception
    {
        // A remote node outside the home's node list still exits 0, but the cluster type falls to
        // NO_RAC with no remote nodes.
        Run r = opatch("util", "lsinvrac", "-oh", home, "-remote_nodes", "node3");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Cluster type: NO_RAC\nLocal node: node1\nRemote nodes:\n"
            + "The remote node node3 is not a remote node of the home (nodes [node1, node2])"), r.out());

        // No exit code is asserted for an unknown local node; only the printed type and message
        // are checked.
        r = opatch("util", "lsinvrac", "-oh", home, "-local_node", "node9");
        assertTrue(r.out().contains("Cluster type: NO_RAC\nLocal node: node9\nRemote nodes:\n"
            + "The local node node9 is not one of the nodes [node1, node2] of the home"), r.out());

        // Taking node2 as local turns node1 into the remote node.
        r = opatch("util", "lsinvrac", "-oh", home, "-local_node", "node2");
        assertTrue(r.out().contains("Cluster type: MULTIPLE_NODE\nLocal node: node2\nRemote nodes: node1"), r.out());
    }

    @Test
    void applyAndRollbackPatchTheLocalNodeAndPropagateToTheOther() throws Exception
    {
        String patch = run.resolve("patches/36000001").toString();
        // Two comma-separated entries, each ending with a node name after :::, naming both nodes.
        String nodes = "orcl1:::node1,orcl2:::node2";
        Run r = opatch("apply", patch, "-oh", home, "-silent", "-connectString", nodes);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Patching remote node node2..."), r.out());
        // The same three checks on both homes: library content, the one-off inventory folder and
        // the REF_ID entry in comps.xml.
        for (String h : new String[] { home, remoteHome })
        {
            assertTrue(Files.readString(Paths.get(h, "lib/libsample2.so")).contains("36000001"), h);
            assertTrue(Files.isDirectory(Paths.get(h, "inventory/oneoffs/36000001")), h);
            assertTrue(Files.readString(Paths.get(h, "inventory/ContentsXML/comps.xml")).contains("REF_ID=\"36000001\""), h);
        }

        r = opatch("rollback", "-id", "36000001", "-oh", home, "-silent", "-connectString", nodes);
        assertEquals(0, r.code(), r.out());
        for (String h : new String[] { home, remoteHome })
        {
            assertFalse(Files.readString(Paths.get(h, "lib/libsample2.so")).contains("36000001"), h);
            assertFalse(Files.exists(Paths.get(h, "inventory/oneoffs/36000001")), h);
            assertFalse(Files.readString(Paths.get(h, "inventory/ContentsXML/comps.xml")).contains("REF_ID=\"36000001\""), h);
        }
    }

    @Test
    void aPlainApplyPatchesTheLocalNodeOnly() throws Exception
    {
        // Without -connectString, only node1's copy is patched.
        Run r = opatch("apply", run.resolve("patches/36000001").toString(), "-oh", home, "-silent");
        assertEquals(0, r.code(), r.out());
        assertTrue(Files.readString(Paths.get(home, "lib/libsample2.so")).contains("36000001"), r.out());
        assertFalse(Files.readString(Paths.get(remoteHome, "lib/libsample2.so")).contains("36000001"), r.out());
    }

    @Test
    void listedFilesAreCopiedToAndRemovedFromTheOtherNode() throws Exception
    {
        Path list = run.resolve("files.txt");
        // The list holds absolute local paths, one per line. libnew.so exists only on node1 before
        // the copy.
        Files.writeString(list, home + "/lib/libsample1.so\n" + home + "/lib/libnew.so\n");
        Files.writeString(Paths.get(home, "lib/libsample1.so"), "changed on node1\n");
        Files.writeString(Paths.get(home, "lib/libnew.so"), "new on node1\n");

        Run r = opatch("util", "copylistedfiles", "-fp", list.toString(), "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertEquals("changed on node1\n", Files.readString(Paths.get(remoteHome, "lib/libsample1.so")));
        assertEquals("new on node1\n", Files.readString(Paths.get(remoteHome, "lib/libnew.so")));

        // Removal reads the same list through -fr. It clears node2's files while node1's stay.
        r = opatch("util", "removelistedfiles", "-fr", list.toString(), "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertFalse(Files.exists(Paths.get(remoteHome, "lib/libsample1.so")));
        assertFalse(Files.exists(Paths.get(remoteHome, "lib/libnew.so")));
        assertTrue(Files.exists(Paths.get(home, "lib/libsample1.so")), "node1 keeps its files");
    }

    @Test
    void runRemoteMakeRunsOnTheOtherNode() throws Exception
    {
        Run r = opatch("util", "runremotemake", "-ph", run.resolve("patches/36000001").toString(), "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("on node node2"), r.out());
        try (var logs = Files.list(Paths.get(remoteHome, "cfgtoollogs/opatch")))
        {
            assertTrue(logs.anyMatch(l -> l.getFileName().toString().startsWith("opatch")), "opatch ran on node2");
        }
    }

    @Test
    void isSharedAndGetPatchLevelAnswerForTheHome() throws Exception
    {
        Run r = opatch("util", "isshared", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("Is the Oracle Home " + home + " shared? : false"), r.out());

        r = opatch("util", "getpatchlevel", "-oh", home);
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("\"" + home + "\" is not Grid Home."), r.out());
    }

    @Test
    void aNodeThatCannotBeReachedEndsTheCopy() throws Exception
    {
        // Binding port 0 picks a free port. Closing the socket at once leaves it with no listener,
        // so the connection to node2 is refused.
        int closed;
        try (ServerSocket s = new ServerSocket(0))
        {
            closed = s.getLocalPort();
        }
        // This run's own ~/.ssh holds only a config pointing node2 at the closed port.
        Path ssh = Files.createDirectories(run.resolve("user/.ssh"));
        Files.writeString(ssh.resolve("config"), "Host node2\n  Port " + closed + "\n");
        Path list = run.resolve("files.txt");
        Files.writeString(list, home + "/lib/libsample1.so\n");
        // user.home is rewritten to the run's user folder, so only this opatch run sees the closed
        // port; the hosts file stays shared.
        Run r = OPatchUtilIT.run("", new String[] { "JAVA_TOOL_OPTIONS", env.replace(dir.resolve("user").toString(), run.resolve("user").toString()) },
            "util", "copylistedfiles", "-fp", list.toString(), "-oh", home);
        assertEquals(255, r.code(), r.out());
        assertTrue(r.out().contains("UtilSession failed to copy files to remote nodes."), r.out());
        assertTrue(r.out().contains("Node node2 is not reachable"), r.out());
    }
}
