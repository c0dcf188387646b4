package oracle.sysman.oii.oiip.oiipg;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Tells whether a path is on a cluster file system, which every node of the cluster shares (so
 * its files need not be copied to the other nodes): a file system of one of the cluster types.
 */
public class OiipgCFSDriveCheck
{
    private static final List<String> CLUSTER_TYPES = Arrays.asList("ocfs", "ocfs2", "acfs", "gfs", "gfs2", "gpfs", "nfs", "nfs4");
    private static final OiipgCFSDriveCheck s_checker = new OiipgCFSDriveCheck();

    public static OiipgCFSDriveCheck getCFSDriveChecker()
    {
        return s_checker;
    }

    public boolean isDriveOnCFS(String path)
    {
        File f = new File(path).getAbsoluteFile();
        // The path need not exist yet; its nearest existing parent tells which file system it will
        // be on.
        while (f != null && !f.exists())
        {
            f = f.getParentFile();
        }
        // Not even the root exists, so there is nothing to ask.
        if (f == null)
        {
            return false;
        }
        try
        {
            FileStore store = Files.getFileStore(f.toPath());
            // The type is lower-cased before matching, since platforms may report it in any case.
            return CLUSTER_TYPES.contains(store.type().toLowerCase());
        }
        catch (IOException e)
        {
            // A store that cannot be read counts as not shared.
            return false;
        }
    }
}
