package oracle.dbsysmodel.driver.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operating-system helpers of the product drivers: host name, user, running a command, and
 * whether a path lies on storage that the cluster nodes share.
 */
public class OsysUtility {
    private static final Logger logger = Logger.getLogger(OsysUtility.class.getName());

    /** File system types whose content all nodes see (network and cluster file systems). */
    private static final Set<String> SHARED_FS_TYPES = new HashSet<String>(Arrays.asList(
        "nfs", "nfs4", "ocfs", "ocfs2", "acfs", "gpfs", "cifs", "smbfs", "glusterfs", "lustre", "vxfs_cluster"));

    /** The result of a command: exit code, standard output and standard error. */
    public static class CommandExecutionResult {
        private final int exitCode;
        private final String output;
        private final String errorMessage;

        public CommandExecutionResult(int exitCode, String output, String errorMessage) {
            this.exitCode = exitCode;
            this.output = output;
            this.errorMessage = errorMessage;
        }

        /**
         * Only exit code 0 counts as success; the -1 of a command that could not start is a
         * failure.
         */
        public boolean isOk() {
            return exitCode == 0;
        }

        public String getOutput() {
            return output;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /** This machine's host name (as the resolver gives it, possibly with its domain). */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // Used when the local name cannot be resolved; without HOSTNAME the answer is
            // "localhost".
            String name = System.getenv("HOSTNAME");
            return name != null ? name : "localhost";
        }
    }

    public static boolean isRootAccess() {
        // Decided only by the user.name system property.
        return "root".equals(System.getProperty("user.name"));
    }

    /** The su program used to run a command as another user. */
    public static String getSuCommand() {
        // Falls back to /usr/bin/su without checking that it exists.
        return new File("/bin/su").exists() ? "/bin/su" : "/usr/bin/su";
    }

    /**
     * Runs the command and waits for it; env entries (NAME=value) are added to the environment.
     * A command that cannot be started gives exit code -1 with the reason as error message.
     */
    public static CommandExecutionResult executeCmd(List<String> cmd, String... env) {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        for (String e : env) {
            int eq = e.indexOf('=');
            // An entry without "=" or with an empty name ("=x") is skipped. The value may itself
            // contain "=", e.g. "A=b=c" sets A to "b=c".
            if (eq > 0) {
                pb.environment().put(e.substring(0, eq), e.substring(eq + 1));
            }
        }
        try {
            Process p = pb.start();
            // Closing stdin makes a command that reads input see end of file instead of waiting
            // forever.
            p.getOutputStream().close();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Stderr is drained on its own thread while stdout is read here, so neither pipe can
            // fill up and stall the child.
            Thread errReader = new Thread(() -> copy(p.getErrorStream(), err));
            errReader.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(p.getInputStream(), out);
            // Waits only after stdout reached end of file, so the whole output is in hand.
            int rc = p.waitFor();
            // The join makes the error text complete before it is turned into a string.
            errReader.join();
            // Both streams are decoded with the platform default charset.
            return new CommandExecutionResult(rc, out.toString(), err.toString());
        } catch (IOException e) {
            return new CommandExecutionResult(-1, "", e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
            return new CommandExecutionResult(-1, "", e.getMessage());
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // A read error ends the copy but keeps the output read so far.
            logger.log(Level.FINE, "Reading command output failed: " + e.getMessage());
        }
    }

    /**
     * Whether the path is shared by the given nodes: a single node shares nothing; otherwise the
     * path is shared when it lies on a network or cluster file system.
     */
    public static boolean isSharedPath(String crsHome, String path, String[] nodes, boolean stackRunning,
                                       String walletLoc, char[] walletPwd) {
        // Null or a single node means not shared, without looking at the file system.
        if (nodes == null || nodes.length < 2) {
            return false;
        }
        try {
            // A path that does not exist throws here and so counts as not shared.
            FileStore store = Files.getFileStore(new File(path).toPath());
            String type = store.type().toLowerCase();
            logger.info("File system of " + path + ": " + type);
            return SHARED_FS_TYPES.contains(type);
        } catch (IOException e) {
            logger.log(Level.INFO, "Cannot read the file system of " + path + ": " + e.getMessage());
            return false;
        }
    }
}
