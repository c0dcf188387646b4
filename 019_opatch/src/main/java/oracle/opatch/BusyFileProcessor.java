package oracle.opatch;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.ops.OPS;

/**
 * Patching of files that are in use: the active executables found by the prerequisite check
 * are replaced by moving them aside rather than by writing over them.
 */
public class BusyFileProcessor
{
    /**
     * Shared by every caller. The getter returns this list itself, so entries added through it are
     * the ones canDoRenameCopy matches.
     */
    private static final List<String> activeExecutables = new ArrayList<String>();

    public static List<String> getActiveExecutables()
    {
        return activeExecutables;
    }

    public static boolean isFileBusyPatching()
    {
        return OPS.INSTANCE.getSupportServices().isFileBusyPatching();
    }

    /** Whether dst is a busy file to be moved aside before it is copied over. */
    public static boolean canDoRenameCopy(Path dst)
    {
        // Never on Windows, and never when busy-file patching is off.
        if (!isFileBusyPatching() || OPatchEnv.isWindows())
            return false;
        String file = dst.toAbsolutePath().normalize().toString();
        for (String exec : activeExecutables)
        {
            // An entry matches the whole normalized path or a tail that starts after a separator.
            // "bin/tool" matches "/h/bin/tool" but not "/h/bin/xtool".
            if (file.equals(exec) || file.endsWith(File.separator + exec))
                return true;
        }
        return false;
    }
}
