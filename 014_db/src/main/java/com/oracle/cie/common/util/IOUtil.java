package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;

/**
 * I/O helpers.
 */
public class IOUtil
{
    public static File getFile(String path)
    {
        // A null path throws NullPointerException from the File constructor.
        return getFile(new File(path));
    }

    /**
     * The canonical form of the file (links, "." and ".." resolved, the case Windows keeps), or
     * its absolute form when it cannot be resolved.
     */
    public static File getFile(File file)
    {
        try
        {
            return file.getCanonicalFile();
        }
        catch (IOException e)
        {
            // Still an absolute path, so callers never get a relative one.
            return file.getAbsoluteFile();
        }
    }
}
