// Stands in for a second node of the sample cluster (stubs/rac): an SSH server on localhost (Apache
// MINA sshd) whose files are those under a folder of its own, so that what reaches the node can be
// seen there. SFTP is rooted in that folder; a command runs with /bin/sh, its absolute paths taken
// under the folder when their first part is there. Only the public key given is let in.
// Given a node name, a command runs as on a machine of that name instead: in namespaces of its own
// (unshare) with that host name and each folder two levels down the root mounted over the machine's, so
// the programs it starts see the node's files at their paths (the names a path prints are the
// node's too).
// Given a password too, a login with that password is let in as well.
// Run: java -cp "$(cat target/classpath.txt)" stubs/ssh/NodeServer.java <root> <key.pub> [port [name [password]]]
// It prints "ready <port> <host key>" (the host key as known_hosts wants it) and serves until killed.
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

public class NodeServer
{
    private static final Pattern PATH = Pattern.compile("(?<=^|[\\s\"'=:])/([^/\\s\"']+)");

    public static void main(String[] args) throws Exception
    {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        Files.createDirectories(root);
        PublicKey allowed = PublicKeyEntry.parsePublicKeyEntry(Files.readString(Paths.get(args[1])).trim())
            .resolvePublicKey(null, null, null);
        // A new host key is made on each start, unlike a real node's fixed one, so known_hosts
        // must take the key from the ready line every run.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        sshd.setPort(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        // The user name is ignored, so the key lets in any user, where a real node logs into that
        // user's own account.
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, allowed));
        if (args.length > 4)
        {
            sshd.setPasswordAuthenticator((user, password, session) -> args[4].equals(password));
        }
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        // a path ending in "/" names the folder itself (mkdir "a/b/"), as for a real SFTP server
        sftp.setFileSystemAccessor(new SftpFileSystemAccessor()
        {
            public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath) throws IOException
            {
                String path = remotePath.length() > 1 ? remotePath.replaceAll("(?<=.)/+$", "") : remotePath;
                return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem, rootDir, path);
            }
        });
        sshd.setSubsystemFactories(List.of(sftp));
        String name = args.length > 3 ? args[3] : null;
        sshd.setCommandFactory((channel, command) ->
        {
            String rooted = name == null ? rooted(root, command) : command;
            System.out.println("command " + rooted);
            if (name != null)
            {
                // root needs no user namespace (in one, su cannot set groups)
                rooted = "exec unshare " + ("root".equals(System.getProperty("user.name")) ? "-mu" : "-rmu") + " /bin/sh -c " + quote("hostname \"$0\" && for d in \"$1\"/*/*/; do mount --bind \"$d\" "
                    + "\"${d#\"$1\"}\" || exit 1; done && exec /bin/sh -c \"$2\"") + " " + quote(name) + " "
                    + quote(root.toString()) + " " + quote(rooted);
            }
            return new ProcessShellFactory(rooted, "/bin/sh", "-c", rooted).createShell(channel);
        });
        sshd.start();
        System.out.println("ready " + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()));
        Thread.currentThread().join();
    }

    static String quote(String word)
    {
        return "'" + word.replace("'", "'\\''") + "'";
    }

    /** The command with each absolute path whose first part is under the root taken from there. */
    static String rooted(Path root, String command)
    {
        Matcher m = PATH.matcher(command);
        StringBuffer out = new StringBuffer();
        while (m.find())
        {
            String path = new File(root.toFile(), m.group(1)).exists() ? root + m.group() : m.group();
            m.appendReplacement(out, Matcher.quoteReplacement(path));
        }
        m.appendTail(out);
        return out.toString();
    }
}
