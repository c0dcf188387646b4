package oracle.opatch.opatchutil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import oracle.opatch.OPatchEnv;
import oracle.opatch.Rac;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Listing commands of the util session: the cluster nodes of the inventory, the files kept in the
 * patch storage area, and the inventory files backed up by a session.
 */
public final class LsSession
{
    private LsSession()
    {
    }

    /**
     * Prints the cluster type, the local node and the remote nodes; the detail line is added only
     * when the detail is not empty.
     */
    public static void lsinvrac(String oracleHomePath) throws RuntimeException
    {
        Rac.RacType racType = SrvmUtil.getRacType(oracleHomePath);
        StringBuffer buff = new StringBuffer("Cluster type: ").append(racType.name()).append("\n");
        buff.append("Local node: ").append(racType.getLocalNode()).append("\n");
        buff.append("Remote nodes:");
        for (String node : racType.getRemoteNodes())
            buff.append(" ").append(node);
        if (racType.getDetail().length() > 0)
            buff.append("\n").append(racType.getDetail());
        OLogger.println(buff.toString());
    }

    /**
     * Lists the files in the patch storage area, only those of the -ps session when given.
     */
    public static void lsfiles(String oracleHomePath) throws RuntimeException
    {
        String ps = UtilEnv.getTimeStampedPatchID();
        // A missing or empty -ps lists the whole patch storage area; otherwise only the directory
        // of that session is listed.
        String dir = (ps == null || ps.equals("")) ? OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath)
            : OPatchEnv.getPatchStorageDirectoryPath(oracleHomePath, ps);
        list(dir);
    }

    /**
     * Lists the inventory files the -ps session backed up.
     */
    public static void lsinvfiles(String oracleHomePath) throws RuntimeException
    {
        String ps = UtilEnv.getTimeStampedPatchID();
        // Unlike lsfiles, -ps is required here because the backup location is per session.
        if (ps == null || ps.equals(""))
            throw new RuntimeException("Please use -ps to give the patch storage session.");
        list(OPatchUtilHelper.getBackupLoc(oracleHomePath, ps));
    }

    /**
     * Throws when dir is not a directory. Otherwise it prints every regular file below dir,
     * relative to dir and sorted by path, so the output does not depend on listing order;
     * directories themselves are not printed.
     */
    private static void list(String dir)
    {
        Path root = WrapperFactory.getNioServiceWrapper().getPath(dir);
        if (!Files.isDirectory(root))
            throw new RuntimeException("The directory \"" + dir + "\" does not exist.");
        StringBuffer buff = new StringBuffer("Files under \"").append(dir).append("\":\n");
        // The stream holds open directory handles, so it is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(root))
        {
            files.filter(Files::isRegularFile).sorted().forEach(f -> buff.append("   ").append(root.relativize(f)).append("\n"));
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot list \"" + dir + "\": " + e.getMessage(), e);
        }
        OLogger.println(buff.toString());
    }
}
