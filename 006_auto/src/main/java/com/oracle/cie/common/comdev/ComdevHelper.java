package com.oracle.cie.common.comdev;

/**
 * Facts about the platform the program runs on.
 */
public class ComdevHelper
{
    public static boolean isWindows()
    {
        // A missing os.name counts as not Windows. Lower-casing also matches names such as
        // "Windows 10".
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
