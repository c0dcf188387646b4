package com.oracle.cie.nextgen.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Small null-safe helpers.
 */
public class Util
{
    private Util()
    {
    }

    public static boolean isEmpty(Collection<?> c)
    {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] a)
    {
        return a == null || a.length == 0;
    }

    /**
     * With trim, a string of blanks counts as blank.
     */
    public static boolean isNullOrBlank(String s, boolean trim)
    {
        // trim drops every character up to and including the space, so tabs and line breaks count
        // as blank.
        return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
    }

    public static boolean equals(Object a, Object b)
    {
        // The equals of a decides the result.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b, boolean ignoreCase)
    {
        return a == null ? b == null : (ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b));
    }

    /**
     * The comma separated values of s, trimmed; an empty array for null or blank.
     */
    public static String[] getStringArray(String s)
    {
        if (isNullOrBlank(s, true))
        {
            return new String[0];
        }
        // " a, ,b " gives ["a", "b"]; empty entries are dropped.
        String[] parts = s.split(",");
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String p : parts)
        {
            if (!p.trim().isEmpty())
            {
                out.add(p.trim());
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * The canonical path of path, or its absolute path when it cannot be resolved.
     */
    public static String getCanonicalPath(String path)
    {
        File f = new File(path);
        try
        {
            return f.getCanonicalPath();
        }
        catch (IOException e)
        {
            // The absolute path keeps ".." and links as they are.
            return f.getAbsolutePath();
        }
    }
}
