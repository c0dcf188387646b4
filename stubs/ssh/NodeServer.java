// Stands in for a second node of the sample cluster (stubs/rac): an SSH server on localhost (Apache
// MINA sshd) whose files are those under a folder of its own, so that what reaches the node can be
// seen there. SFTP is rooted in that folder; a command runs with /bin/sh, its absolute paths taken
// under the folder when their first part is there. Only the public key given is let in.
// Run: java -cp "$(cat target/classpath.txt)" stubs/ssh/NodeServer.java <root> <key.pub> [port]
// It prints "ready <port> <host key>" (the host key as known_hosts wants it) and serves until killed.
import java.io.File;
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
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class NodeServer
{
    private static final Pattern PATH = Pattern.compile("(?<=^|[\\s\"'=:])/([^/\\s\"']+)");

    public static void main(String[] args) throws Exception
    {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        Files.createDirectories(root);
        PublicKey allowed = PublicKeyEntry.parsePublicKeyEntry(Files.readString(Paths.get(args[1])).trim())
            .resolvePublicKey(null, null, null);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        sshd.setPort(args.length > 2 ? Integer.parseInt(args[2]) : 0);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, allowed));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setCommandFactory((channel, command) ->
        {
            String rooted = rooted(root, command);
            System.out.println("command " + rooted);
            return new ProcessShellFactory(rooted, "/bin/sh", "-c", rooted).createShell(channel);
        });
        sshd.start();
        System.out.println("ready " + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()));
        Thread.currentThread().join();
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
