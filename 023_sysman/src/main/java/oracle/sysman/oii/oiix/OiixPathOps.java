package oracle.sysman.oii.oiix;

import java.io.File;

/**
 * Path string helpers of the installer.
 */
public class OiixPathOps
{
    /**
     * Joins two path parts with exactly one separator between them.
     */
    public static String concatPath(String first, String second)
    {
        // A null or empty part returns the other one unchanged. Two nulls give null.
        if (first == null || first.length() == 0)
        {
            return second;
        }
        if (second == null || second.length() == 0)
        {
            return first;
        }
        boolean endSep = first.endsWith("/") || first.endsWith("\\");
        boolean startSep = second.startsWith("/") || second.startsWith("\\");
        if (endSep && startSep)
        {
            // Drops one of the two separators: "a/" and "/b" give "a/b".
            return first + second.substring(1);
        }
        if (endSep || startSep)
        {
            return first + second;
        }
        // The platform separator is used only here: "a" and "b" give "a/b" on Unix and "a\b" on
        // Windows.
        return first + File.separator + second;
    }

    /**
     * The path with "/" separators and no trailing separator.
     */
    public static String getStandardForm(String path)
    {
        String p = path.replace('\\', '/');
        // The length test keeps "/" as it is. "C:\dir\" gives "C:/dir".
        return (p.length() > 1 && p.endsWith("/")) ? p.substring(0, p.length() - 1) : p;
    }

    /**
     * The folder holding the path; "" when it has none.
     */
    public static String getParentDir(String path)
    {
        String parent = new File(path).getParent();
        // getParent is null for a bare name such as "file.txt".
        return parent == null ? "" : parent;
    }

    /**
     * Returns the path with every separator turned into the one of this platform.
     */
    public static String getNativeForm(String path)
    {
        if (path == null)
        {
            return null;
        }
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * The path ending with one "/".
     */
    public static String directorify(String path)
    {
        // A trailing backslash is accepted as it is, so the result can end with "\" instead of
        // "/".
        return (path.endsWith("/") || path.endsWith("\\")) ? path : path + "/";
    }

    /**
     * The path without the double quotes around it, if it has them.
     */
    public static String stripQuotes(String path)
    {
        if (path != null && path.length() > 1 && path.startsWith("\"") && path.endsWith("\""))
        {
            return path.substring(1, path.length() - 1);
        }
        return path;
    }
}
