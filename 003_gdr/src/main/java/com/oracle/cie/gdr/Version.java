package com.oracle.cie.gdr;

/**
 * The version of these installer libraries, stamped on the metadata they write.
 */
public class Version
{
    private static final String VERSION = "13.9.4.0.0";

    private Version()
    {
    }

    public static String getVersion()
    {
        return VERSION;
    }

    /**
     * The release part of the version (its first three parts).
     */
    public static String getReleaseVersion()
    {
        // Splits on literal dots, so "13.9.4.0.0" gives "13.9.4". The version needs at least three
        // parts, or indexing fails.
        String[] parts = VERSION.split("\\.");
        return parts[0] + "." + parts[1] + "." + parts[2];
    }
}
