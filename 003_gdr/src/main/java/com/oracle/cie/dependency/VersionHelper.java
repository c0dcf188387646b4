package com.oracle.cie.dependency;

import com.oracle.cie.common.Version;
import com.oracle.cie.dependency.dao.VersionRange;

import java.util.List;

/**
 * Version checks of dependencies.
 */
public class VersionHelper
{
    private VersionHelper()
    {
    }

    /**
     * Whether the version is in any of the ranges.
     */
    public static boolean isVersionWithinRanges(Version version, List<VersionRange> ranges)
    {
        // The ranges are alternatives, so one match is enough, and an empty list accepts no
        // version.
        for (VersionRange range : ranges)
        {
            if (range.contains(version))
            {
                return true;
            }
        }
        return false;
    }
}
