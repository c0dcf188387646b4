package com.oracle.cie.common;

import com.oracle.cie.nextgen.common.version.VersionHelper;

/**
 * A dotted version (1.2.0.0.0), ordered part by part as numbers.
 */
public class Version implements Comparable<Version>
{
    private final String _version;

    public Version(String version)
    {
        _version = version;
    }

    public String getVersion()
    {
        return _version;
    }

    public int compareTo(Version other)
    {
        // Ordering comes from the shared helper, and equals below follows it.
        return VersionHelper.compare(_version, other._version);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        return _version.replaceAll("(\\.0+)+$", "").hashCode();
    }

    @Override
    public String toString()
    {
        return _version;
    }
}
