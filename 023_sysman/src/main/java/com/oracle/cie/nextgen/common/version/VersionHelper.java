package com.oracle.cie.nextgen.common.version;

/**
 * Compares dotted version strings (1.8.0, 17.0.2) part by part, as numbers.
 */
public class VersionHelper
{
    private VersionHelper()
    {
    }

    /**
     * The leading digits-and-dots part of a version, e.g. 1.8.0 of 1.8.0_292 or 17.0.2 of 17.0.2+8.
     */
    public static String getVersionPrefix(String version)
    {
        if (version == null)
        {
            return null;
        }
        int end = 0;
        while (end < version.length() && (Character.isDigit(version.charAt(end)) || version.charAt(end) == '.'))
        {
            end++;
        }
        String prefix = version.substring(0, end);
        // A trailing dot is dropped: "17." gives "17".
        return prefix.endsWith(".") ? prefix.substring(0, prefix.length() - 1) : prefix;
    }

    public static int compare(String v1, String v2)
    {
        return compare(v1, v2, Integer.MAX_VALUE);
    }

    /**
     * Compares the first parts parts of two versions; a missing part counts as 0.
     */
    public static int compare(String v1, String v2, int parts)
    {
        String[] a = v1.split("\\.");
        String[] b = v2.split("\\.");
        // parts limits the compare: compare("17.0.2", "17.0.5", 2) is 0.
        int n = Math.min(parts, Math.max(a.length, b.length));
        for (int i = 0; i < n; i++)
        {
            // A missing part is 0, so "1.8" equals "1.8.0".
            long x = i < a.length ? toNumber(a[i]) : 0;
            long y = i < b.length ? toNumber(b[i]) : 0;
            if (x != y)
            {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long toNumber(String part)
    {
        String digits = getVersionPrefix(part);
        // Only the leading digits of a part count: "0_292" is 0, "2+8" is 2 and "beta" is 0. More
        // than 18 digits can overflow a long and throw NumberFormatException.
        return digits.isEmpty() ? 0 : Long.parseLong(digits.replace(".", ""));
    }
}
