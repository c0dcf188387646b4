package com.oracle.cie.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * String helpers.
 */
public class StringUtil
{
    public static boolean isNullOrEmpty(String s)
    {
        return isNullOrEmpty(s, false);
    }

    /**
     * With trim, a string of blanks counts as empty.
     */
    public static boolean isNullOrEmpty(String s, boolean trim)
    {
        return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
    }

    public static String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        // Autoflush pushes each printed line into the StringWriter as printStackTrace writes it.
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /**
     * Removes one pair of enclosing double or single quotes, as in {@code "7.9"}.
     */
    public static String stripQuotes(String s)
    {
        if (s != null)
        {
            s = s.trim();
            // The string must be at least two long and end with the same quote it starts with, so
            // a lone quote or "\"x'" is kept. Blanks around the quotes are trimmed first.
            if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(s.length() - 1) == s.charAt(0))
            {
                s = s.substring(1, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * The pad repeated size times.
     */
    public static String getPad(String pad, int size)
    {
        StringBuilder sb = new StringBuilder();
        // A size of 0 or less gives the empty string.
        for (int i = 0; i < size; i++)
        {
            sb.append(pad);
        }
        return sb.toString();
    }
}
