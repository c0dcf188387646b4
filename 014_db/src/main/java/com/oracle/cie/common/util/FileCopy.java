package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a file, creating the parent directories of the destination.
 */
public class FileCopy
{
    public static void copy(File source, File dest) throws IOException
    {
        copy(source, dest, true);
    }

    /**
     * Copies what the URL reads (a file, a jar entry) over the destination.
     */
    public static void copy(URL source, File dest) throws IOException
    {
        // The absolute form gives a relative name like "a.txt" the working folder as its parent,
        // which already exists.
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            Files.createDirectories(parent.toPath());
        }
        try (InputStream in = source.openStream())
        {
            // Only the bytes are copied; unlike the file copy, no time stamps or attributes.
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Without overwrite an existing destination makes the copy fail.
     */
    public static void copy(File source, File dest, boolean overwrite) throws IOException
    {
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            Files.createDirectories(parent.toPath());
        }
        if (overwrite)
        {
            // COPY_ATTRIBUTES keeps the source's last-modified time on the copy.
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
        else
        {
            // Throws FileAlreadyExistsException when dest exists; the parent folders have been
            // made by then.
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }
}
