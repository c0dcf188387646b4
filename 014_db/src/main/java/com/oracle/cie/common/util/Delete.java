package com.oracle.cie.common.util;

import java.io.File;
import java.nio.file.Files;

/**
 * Deletes files and directory trees.
 */
public class Delete
{
    /**
     * Deletes the file or the directory with all it holds; symbolic links are removed, not
     * followed. Returns whether nothing is left.
     */
    public static boolean delete(File file)
    {
        return delete(file, false);
    }

    /**
     * As delete(file); with followLinks, what a linked folder holds is deleted too.
     */
    public static boolean delete(File file, boolean followLinks)
    {
        // A null file counts as already deleted.
        if (file == null)
        {
            return true;
        }
        if (file.isDirectory() && (followLinks || !Files.isSymbolicLink(file.toPath())))
        {
            File[] children = file.listFiles();
            // null when the folder cannot be listed; the delete below then fails if entries
            // remain.
            if (children != null)
            {
                for (File child : children)
                {
                    delete(child, followLinks);
                }
            }
        }
        // Also true when the file was already gone.
        return file.delete() || !file.exists();
    }
}
