/*
 * Copies a directory tree recursively. At each level it checks the source, creates the destination
 * folder and lists the entries, through the filter when one is given. It then recurses into
 * subfolders and hands each file to FileCopy.copy, which replaces an existing file and creates
 * parent folders.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Copies a directory tree, replacing files that exist at the destination.
 */
public class DirectoryCopy
{
    public static void copy(File sourceDir, File destDir) throws IOException
    {
        copy(sourceDir, destDir, null);
    }

    /**
     * Only entries the filter accepts are copied; a null filter accepts all.
     */
    public static void copy(File sourceDir, File destDir, FileFilter filter) throws IOException
    {
        if (!sourceDir.isDirectory())
        {
            throw new IOException("Not a directory: " + sourceDir);
        }
        // An existing destination folder is reused, and files already in it that the source lacks
        // are left in place.
        if (!destDir.isDirectory() && !destDir.mkdirs())
        {
            throw new IOException("Failed to create directory " + destDir);
        }
        // The filter applies at every level and to folders as well, so a folder it rejects is
        // neither created nor descended into.
        File[] files = filter == null ? sourceDir.listFiles() : sourceDir.listFiles(filter);
        // listFiles returns null on an I/O error, which is reported here rather than treated as an
        // empty folder.
        if (files == null)
        {
            throw new IOException("Failed to list directory " + sourceDir);
        }
        for (File file : files)
        {
            File dest = new File(destDir, file.getName());
            if (file.isDirectory())
            {
                copy(file, dest, filter);
            }
            else
            {
                FileCopy.copy(file, dest);
            }
        }
    }
}
