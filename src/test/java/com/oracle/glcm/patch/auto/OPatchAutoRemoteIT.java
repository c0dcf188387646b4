/*
 * Before each test, setUp writes the OPatch wrappers and generates EC key pairs for the server
 * host and for the user. It saves the user's private key in OpenSSH format and starts an SSH
 * server on a loopback port chosen by the system. The server accepts either the password or that
 * user key. It records each exec command in commands, runs it through /bin/sh, and offers SFTP.
 * The local opatchauto helper passes the hosts file and the test user.home to the launcher's JVM.
 * Tests check the console output, the home on disk, and the commands that reached the server; the
 * server is stopped after each test.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * opatchauto patches a home on a second host, "node2", over SSH. The host is this machine: an
 * SSH server started here serves it, a hosts file given to the JVM (jdk.net.hosts.file) points
 * node2 at the loopback address, and its host key is in the known_hosts of a user.home made for
 * the run. The home's OPatch/opatchauto.sh runs this build's bin/opatchauto for the remote side.
 */
class OPatchAutoRemoteIT
{
    @TempDir
    Path tmp;
    Path home;
    SshServer sshd;
    KeyPair userKey;
    /**
     * The server's threads add entries while the test thread reads and clears the list, so it must
     * be safe for concurrent use.
     */
    final List<String> commands = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception
    {
        OPatchAutoIT.copy(Paths.get("stubs/homes"), tmp);
        OPatchAutoIT.copy(Paths.get("stubs/patches"), tmp.resolve("patches"));
        home = tmp.resolve("dbhome_1");
        Path bin = Files.createDirectories(home.resolve("OPatch"));
        script(bin.resolve("opatch"), "exec '" + Paths.get("bin/opatch").toAbsolutePath() + "' \"$@\"");
        // The script sets ORACLE_HOME to its folder's parent, so home/OPatch/opatchauto.sh runs
        // the launcher with ORACLE_HOME set to the home.
        script(bin.resolve("opatchauto.sh"), "ORACLE_HOME=\"$(cd \"$(dirname \"$0\")/..\" && pwd)\" exec '"
            + Paths.get("bin/opatchauto").toAbsolutePath() + "' \"$@\"");

        // One 256-bit EC generator makes both pairs: the host key for the server and known_hosts,
        // and the user key for -sshaccesskey.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();
        userKey = generator.generateKeyPair();
        try (OutputStream out = Files.newOutputStream(tmp.resolve("id_ecdsa")))
        {
            // With no encryption options the key file carries no passphrase, so the launcher can
            // load it unattended.
            new OpenSSHKeyPairResourceWriter().writePrivateKey(userKey, "test", null, out);
        }

        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(loopback);
        // Port 0 lets the system choose; sshd.getPort() gives the real port once the server has
        // started.
        sshd.setPort(0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // Any user name is accepted with the password "secret"; key login succeeds only with the
        // generated user key.
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
        sshd.setCommandFactory((channel, command) ->
        {
            // Each command is recorded before it runs, so later checks can match the exact command
            // line sent to node2.
            commands.add(command);
            return new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel);
        });
        // SFTP lets the launcher move files to and from node2.
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.start();

        // this host's own names come first: the first name of an address is its canonical name
        Files.writeString(tmp.resolve("hosts"),
            loopback + " localhost " + InetAddress.getLocalHost().getHostName() + " node2\n");
        Path ssh = Files.createDirectories(tmp.resolve("user/.ssh"));
        // Because the port is not the default, the known_hosts entry has to be written as
        // [node2]:port to match the host key check.
        Files.writeString(ssh.resolve("known_hosts"),
            "[node2]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
    }

    @AfterEach
    void stopServer() throws Exception
    {
        // true stops the server at once, without waiting for open sessions to close.
        sshd.stop(true);
    }

    static void script(Path file, String line) throws Exception
    {
        Files.writeString(file, "#!/bin/sh\n" + line + "\n");
        file.toFile().setExecutable(true);
    }

    /**
     * JAVA_TOOL_OPTIONS is read by any JVM the launcher starts, so it resolves node2 through the
     * hosts file and finds known_hosts under tmp/user.
     */
    OPatchAutoIT.Run opatchauto(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("bin/opatchauto"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        pb.environment().put("JAVA_TOOL_OPTIONS",
            "-Djdk.net.hosts.file=" + tmp.resolve("hosts") + " -Duser.home=" + tmp.resolve("user"));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new OPatchAutoIT.Run(p.waitFor(), out);
    }

    @Test
    void applyWithPasswordThenRollbackWithKeyOnTheSecondHost() throws Exception
    {
        String host = "node2:" + sshd.getPort();
        // Password login; the user name is the current user, because the server accepts any name.
        OPatchAutoIT.Run r = opatchauto("apply", tmp.resolve("patches/36000003").toString(), "-oh", home.toString(),
            "-host", host, "-username", System.getProperty("user.name"), "-password", "secret");
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("<node2> : offline:binary-patching OPatch on home node2:" + home + " completed successfully."), r.out());
        assertTrue(Files.isDirectory(home.resolve("inventory/oneoffs/36000003")), r.out());
        // The home path is quoted in the command that runs the home's opatchauto.sh for the remote
        // side.
        assertTrue(commands.stream().anyMatch(c -> c.startsWith("\"" + home + "/OPatch/opatchauto.sh\" action -container ")), commands.toString());
        assertFalse(Files.exists(home.resolve("opatchauto-tmp")), "the remote temp folder is removed");

        // Clearing the list means the next check only sees commands sent by the rollback.
        commands.clear();
        // The rollback logs in with the key file instead of the password.
        r = opatchauto("rollback", "-id", "36000003", "-oh", home.toString(), "-host", host,
            "-sshuserequivalence", "-sshaccesskey", tmp.resolve("id_ecdsa").toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(r.out().contains("<node2> : offline:binary-patching OPatch on home node2:" + home + " completed successfully."), r.out());
        assertFalse(Files.exists(home.resolve("inventory/oneoffs/36000003")), r.out());
        assertTrue(commands.stream().anyMatch(c -> c.contains(" action -container ")), commands.toString());
        // Node2 is this machine, so the remote run's logs land in the home's cfgtoollogs; none of
        // them may show a wls-zdt type claiming the home.
        for (Path log : Files.list(home.resolve("cfgtoollogs/opatchauto")).toList())
        {
            assertFalse(Files.readString(log).contains("(type wls-zdt"), "the middleware rollout types claim no home: " + log);
        }
    }

    @Test
    void reportOnTheSecondHost() throws Exception
    {
        Path report = tmp.resolve("report.xml");
        // The report is fetched over a key login, and the XML must list the patch already in the
        // home's inventory.
        OPatchAutoIT.Run r = opatchauto("report", "-type", "patches", "-format", "xml", "-output", report.toString(),
            "-oh", home.toString(), "-host", "node2:" + sshd.getPort(), "-sshuserequivalence", "-sshaccesskey",
            tmp.resolve("id_ecdsa").toString());
        assertEquals(0, r.code(), r.out());
        assertTrue(Files.exists(report) && Files.readString(report).contains("35000001"), r.out());
    }
}
