package com.oracle.cie.gdr.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * POSIX permissions of files as text, e.g. rwxr-x---.
 */
public class POSIXPermissionUtil
{
    private POSIXPermissionUtil()
    {
    }

    /**
     * The permissions of the file (not of a link's target), or "" when they cannot be read.
     */
    public static String getPermissions(File file)
    {
        try
        {
            // NOFOLLOW_LINKS: a symbolic link reports its own permissions.
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath(), LinkOption.NOFOLLOW_LINKS));
        }
        catch (IOException | UnsupportedOperationException e)
        {
            // File systems without POSIX attributes and unreadable or missing files give "".
            return "";
        }
    }

    public static void setPermissions(Path path, String permissions) throws IOException
    {
        // The text must be nine characters such as rwxr-x---, else IllegalArgumentException; links
        // are followed.
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions));
    }
}
