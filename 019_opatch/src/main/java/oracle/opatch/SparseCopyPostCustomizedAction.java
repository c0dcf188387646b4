/*
 * Moves the version pointers of each application directory once per shared context, using the
 * context list that the pre action fills. run walks that list and skips any directory already
 * switched or not named by this patch. For each remaining one it deletes the prior pointer, turns
 * the latest pointer into a prior pointer by deleting and recreating it, then creates the new
 * latest pointer. It returns the removed names for the caller to act on, and it adds nothing. The
 * pre action must run first, because the new version name comes from the context it records.
 */
package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * After a sparse-copy patch is applied to the shadow home, the version pointers of each of its
 * application directories move on: "latest-ptr-&lt;new version&gt;" is made, the old latest
 * version becomes "prior-ptr-&lt;old version&gt;", and the files replaced (and, when the patch
 * asks, the directory of the former prior version) are listed for removal from the original home.
 */
public class SparseCopyPostCustomizedAction implements ICustomizedActions
{
    private static final String LATEST = "latest-ptr-";

    private static final String PRIOR = "prior-ptr-";

    private List<SparseCopyContext> sccs;

    private String oh;

    private PatchObject patch;

    public SparseCopyPostCustomizedAction(List<SparseCopyContext> sccs, String oh, PatchObject patch)
    {
        this.sccs = sccs;
        this.oh = oh;
        this.patch = patch;
    }

    public ICustomizedActionResults run()
    {
        List<String> removed = new ArrayList<String>();
        for (SparseCopyContext scc : sccs)
        {
            String appDir = scc.getAppDir();
            // A context can be shared by several patches of a branch, so only the first patch that
            // reaches it moves its pointers.
            if (scc.isSwitched() || !patch.getApplicationDirs().contains(appDir))
                continue;
            Path latest = OPatchEnv.getLatestFileWtihStartString(oh, appDir, LATEST);
            Path prior = OPatchEnv.getLatestFileWtihStartString(oh, appDir, PRIOR);
            // The new working directory is appDir, a separator and the version, so cutting
            // appDir.length() + 1 characters leaves the version: "app" and "app/v3" give "v3".
            String newVer = scc.getNewWorkingDir().substring(appDir.length() + 1);
            try
            {
                if (prior != null)
                {
                    String priorName = prior.getFileName().toString();
                    // The prior pointer is deleted before the latest pointer is demoted, so only
                    // one prior pointer remains afterwards.
                    Files.delete(prior);
                    removed.add(appDir + File.separator + priorName);
                    // "prior-ptr-v1" with the PRIOR prefix cut off gives "v1", the directory of
                    // the former prior version.
                    if (patch.isDeleteOldDirectory())
                        removed.add(appDir + File.separator + priorName.substring(PRIOR.length()));
                }
                if (latest != null)
                {
                    String latestName = latest.getFileName().toString();
                    Files.delete(latest);
                    removed.add(appDir + File.separator + latestName);
                    // "latest-ptr-v2" becomes "prior-ptr-v2".
                    createPointer(appDir, PRIOR + latestName.substring(LATEST.length()));
                }
                createPointer(appDir, LATEST + newVer);
            }
            catch (IOException e)
            {
                // An I/O failure stops the whole run, and contexts switched before it stay marked.
                throw new RuntimeException("Cannot move the version pointers of \"" + appDir + "\": "
                                           + e.getMessage(), e);
            }
            scc.setSwitched();
            OLogger.justlog(OLogger.INFO, "Application \"" + appDir + "\" now points to version "
                            + newVer);
        }
        return new CustomizedActionResults(new ArrayList<String>(), removed);
    }

    private void createPointer(String appDir, String name) throws IOException
    {
        Path p = WrapperFactory.getNioServiceWrapper().getPath(oh, appDir, name);
        // The existence check lets a rerun pass without a FileAlreadyExistsException.
        if (!Files.exists(p))
            Files.createFile(p);
    }
}
