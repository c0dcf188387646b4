package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Before a sparse-copy patch is applied to the shadow home, each of its application directories
 * gets a new version directory, named by the application version, filled with a copy of the
 * current working directory; the patch then changes only the new version.
 */
public class SparseCopyPreCustomizedAction implements ICustomizedActions
{
    private List<SparseCopyContext> sccs;

    private String oh;

    private PatchObject patch;

    private Set<String> leftAppDirs;

    /**
     * @param leftAppDirs the application directories no earlier patch of the branch has copied
     */
    public SparseCopyPreCustomizedAction(List<SparseCopyContext> sccs, String oh,
                                         PatchObject patch, Set<String> leftAppDirs)
    {
        this.sccs = sccs;
        this.oh = oh;
        this.patch = patch;
        this.leftAppDirs = leftAppDirs;
    }

    public ICustomizedActionResults run()
    {
        List<String> added = new ArrayList<String>();
        for (Object o : patch.getApplicationDirs())
        {
            String appDir = (String) o;
            // A null set means every application directory of the patch is copied.
            if (leftAppDirs != null && !leftAppDirs.contains(appDir))
                continue;
            String oldDir = OPatchEnv.getApplicationWorkingDirectory().get(appDir);
            // An application with no working directory gets an empty new version directory.
            if (oldDir == null)
                oldDir = "";
            // With appDir "app" and version "12.2", newDir is "app/12.2" (with the platform
            // separator).
            String newDir = appDir + File.separator + OPatchEnv.getApplicationVersion();
            Path dst = WrapperFactory.getNioServiceWrapper().getPath(oh, newDir);
            Path src = WrapperFactory.getNioServiceWrapper().getPath(oh, oldDir);
            OLogger.justlog(OLogger.INFO, "Sparse copy of \"" + oldDir + "\" to \"" + newDir + "\"");
            // The copy is made only when the old directory really exists. Otherwise dst is created
            // empty, so the post action always finds it.
            if (!oldDir.equals("") && Files.isDirectory(src))
            {
                SystemCall.copyRecurse(src, dst, false);
            }
            else
            {
                try
                {
                    Files.createDirectories(dst);
                }
                catch (IOException e)
                {
                    throw new RuntimeException("Cannot create \"" + dst + "\": " + e.getMessage(), e);
                }
            }
            // sccs is shared with the post action, which reads these contexts to move the
            // pointers.
            sccs.add(new SparseCopyContext(appDir, oldDir, newDir));
            // This path is relative to the home, like the removals of the post action.
            added.add(newDir);
        }
        return new CustomizedActionResults(added, new ArrayList<String>());
    }
}
