package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Makes temporary folders, in java.io.tmpdir or a given parent.
 */
public class TempFileHandler
{
    public static File getTempFolder(String prefix, String suffix, boolean deleteOnExit) throws IOException
    {
        return getTempFolder(prefix, suffix, deleteOnExit, new File(System.getProperty("java.io.tmpdir")));
    }

    /**
     * A new empty folder named prefix + random part + suffix; with deleteOnExit it is removed
     * with its content when the JVM ends.
     */
    public static File getTempFolder(String prefix, String suffix, boolean deleteOnExit, File parent) throws IOException
    {
        // The parent is created first because createTempFile needs an existing directory.
        Files.createDirectories(parent.toPath());
        // createTempFile reserves a unique name; the file is then replaced by a folder of the same
        // name.
        File folder = File.createTempFile(prefix, suffix, parent);
        // If either step fails, for example because the name was taken in between, no folder is
        // returned.
        if (!folder.delete() || !folder.mkdir())
        {
            throw new IOException("Failed to create temporary folder " + folder);
        }
        if (deleteOnExit)
        {
            final File f = folder;
            // A shutdown hook is used rather than File.deleteOnExit, which cannot remove a folder
            // that still has content.
            Runtime.getRuntime().addShutdownHook(new Thread()
            {
                @Override
                public void run()
                {
                    Delete.delete(f);
                }
            });
        }
        return folder;
    }

    /**
     * A new empty file named prefix + random part + suffix in java.io.tmpdir.
     */
    public static File getTempFile(String prefix, String suffix) throws IOException
    {
        return File.createTempFile(prefix, suffix);
    }
}
