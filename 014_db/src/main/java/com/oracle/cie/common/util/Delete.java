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
        if (file == null)
        {
            return true;
        }
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
