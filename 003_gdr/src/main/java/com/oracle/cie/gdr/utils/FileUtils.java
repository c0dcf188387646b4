package com.oracle.cie.gdr.utils;

import java.io.File;

/**
 * Path text helpers.
 */
public class FileUtils
{
    private FileUtils()
    {
    }

    public static String formatPath(String path)
    {
        return formatPath(path, File.separator);
    }

    /**
     * The path with every / or \ replaced by separator and repeated separators collapsed.
     */
    public static String formatPath(String path, String separator)
    {
        if (path == null)
        {
            return null;
        }
        // A run of slashes or backslashes of any mix becomes one separator. For example,
        // "a\\/b//c" with "\\" gives "a\b\c"; a leading "//" becomes a single separator.
        String s = path.replaceAll("[/\\\\]+", "/");
        return separator.equals("/") ? s : s.replace("/", separator);
    }

    /**
     * Whether the folder has no entries (a missing folder counts as empty).
     */
    public static boolean isDirectoryEmpty(java.nio.file.Path dir) throws java.io.IOException
    {
        // A path that is a plain file also counts as empty.
        if (!java.nio.file.Files.isDirectory(dir))
        {
            return true;
        }
        // The stream is closed so the folder handle is released; findAny stops at the first entry.
        try (java.util.stream.Stream<java.nio.file.Path> entries = java.nio.file.Files.list(dir))
        {
            return !entries.findAny().isPresent();
        }
    }
}
