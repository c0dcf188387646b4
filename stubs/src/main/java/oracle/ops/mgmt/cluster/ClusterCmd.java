// Stands in for the remote operations of the cluster software (another product), which is not
// available here: running a command on a node, copying files to and from it and removing them. It
// reaches the node over SSH as the current user, the way the cluster software's user equivalence
// does: its keys (id_ecdsa, id_ed25519, id_rsa), known hosts and per-host settings (Port, HostName)
// from ~/.ssh.
package oracle.ops.mgmt.cluster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.cluster.common.ClusterException;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ClientChannel;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.config.hosts.DefaultConfigFileHostEntryResolver;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.sftp.client.SftpClientFactory;

public class ClusterCmd
{
    private static final long TIMEOUT = 20;

    /**
     * Runs a command on a node with /bin/sh; returns what it printed. Fails when the node cannot
     * be reached or the command ends with another exit code than 0.
     */
    public String runCmd(String node, String command) throws ClusterException
    {
        try (Connection c = connect(node); ClientChannel ch = c.session.createExecChannel(command))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ch.setOut(out);
            ch.setErr(out);
            ch.open().verify(TIMEOUT, TimeUnit.SECONDS);
            ch.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0);
            String text = out.toString(StandardCharsets.UTF_8);
            Integer status = ch.getExitStatus();
            if (status == null || status != 0)
            {
                throw new ClusterException("The command \"" + command + "\" failed on node " + node
                                           + " with exit code " + status + ": " + text.trim());
            }
            return text;
        }
        catch (IOException e)
        {
            throw new ClusterException("Cannot run \"" + command + "\" on node " + node + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies a local file or folder (with what it holds) to a path on a node, creating the
     * folders above it there.
     */
    public void copyFile(String node, String localPath, String remotePath) throws ClusterException
    {
        try (Connection c = connect(node); FileSystem fs = SftpClientFactory.instance().createSftpFileSystem(c.session))
        {
            Path src = Paths.get(localPath);
            List<Path> all;
            try (Stream<Path> s = Files.walk(src))
            {
                all = s.collect(Collectors.toList());
            }
            for (Path p : all)
            {
                Path dest = fs.getPath(remotePath, src.relativize(p).toString());
                if (Files.isDirectory(p))
                {
                    Files.createDirectories(dest);
                    continue;
                }
                if (dest.getParent() != null)
                {
                    Files.createDirectories(dest.getParent());
                }
                Files.copy(p, dest, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                Files.setPosixFilePermissions(dest, Files.getPosixFilePermissions(p));
            }
        }
        catch (IOException e)
        {
            throw new ClusterException("Cannot copy " + localPath + " to node " + node + ": " + e.getMessage(), e);
        }
    }

    /**
     * Copies a file of a node to a local path.
     */
    public void copyFileFrom(String node, String remotePath, String localPath) throws ClusterException
    {
        try (Connection c = connect(node); FileSystem fs = SftpClientFactory.instance().createSftpFileSystem(c.session))
        {
            Files.copy(fs.getPath(remotePath), Paths.get(localPath), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new ClusterException("Cannot copy " + remotePath + " from node " + node + ": " + e.getMessage(), e);
        }
    }

    /**
     * Whether a file or folder exists on a node.
     */
    public boolean exists(String node, String path) throws ClusterException
    {
        try (Connection c = connect(node); FileSystem fs = SftpClientFactory.instance().createSftpFileSystem(c.session))
        {
            return Files.exists(fs.getPath(path));
        }
        catch (IOException e)
        {
            throw new ClusterException("Cannot look for " + path + " on node " + node + ": " + e.getMessage(), e);
        }
    }

    /**
     * Removes a file or a folder with what it holds from a node; nothing when it is not there.
     */
    public void removeFile(String node, String path) throws ClusterException
    {
        try (Connection c = connect(node); FileSystem fs = SftpClientFactory.instance().createSftpFileSystem(c.session))
        {
            Path target = fs.getPath(path);
            if (!Files.exists(target))
            {
                return;
            }
            List<Path> all;
            try (Stream<Path> s = Files.walk(target))
            {
                all = s.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
            for (Path p : all)
            {
                Files.delete(p);
            }
        }
        catch (IOException e)
        {
            throw new ClusterException("Cannot remove " + path + " from node " + node + ": " + e.getMessage(), e);
        }
    }

    /** Port 0: the one ~/.ssh/config gives the node, else 22. */
    private static Connection connect(String node) throws ClusterException
    {
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE, true));
        client.setHostConfigEntryResolver(DefaultConfigFileHostEntryResolver.INSTANCE);
        List<Path> keys = new ArrayList<Path>();
        for (String name : new String[] { "id_ecdsa", "id_ed25519", "id_rsa" })
        {
            Path key = PublicKeyEntry.getDefaultKeysFolderPath().resolve(name);
            if (Files.isRegularFile(key))
            {
                keys.add(key);
            }
        }
        client.setKeyIdentityProvider(new FileKeyPairProvider(keys));
        client.start();
        try
        {
            ClientSession session = client.connect(System.getProperty("user.name"), node, 0)
                .verify(TIMEOUT, TimeUnit.SECONDS).getSession();
            session.auth().verify(TIMEOUT, TimeUnit.SECONDS);
            return new Connection(client, session);
        }
        catch (IOException | RuntimeException e)
        {
            client.stop();
            throw new ClusterException("Node " + node + " is not reachable: " + e.getMessage(), e);
        }
    }

    private static final class Connection implements AutoCloseable
    {
        final SshClient client;
        final ClientSession session;

        Connection(SshClient client, ClientSession session)
        {
            this.client = client;
            this.session = session;
        }

        public void close() throws IOException
        {
            session.close();
            client.stop();
        }
    }
}
