/*
 * Checks the mapping of PlatformHelper between platform ids and common names, and its group
 * membership: a platform can be found in a group directly, through nested groups, or in any group
 * of a vector.
 */
package com.oracle.glcm.installer.common.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** Platform ids, names and groups. */
class PlatformHelperTest
{
    @Test
    void namesAndIdsGoBothWays()
    {
        assertEquals(PlatformHelper.LINUX_AMD64, PlatformHelper.getPlatformIDFromCommonName("linux_x64"));
        assertEquals("linux_arm64", PlatformHelper.getPlatformCommonName(PlatformHelper.LINUX_ARM64));
        // An unrecognized name maps to UNKNOWN, while a group name such as unix resolves through
        // getPlatOrGroupIDFromCommonName.
        assertEquals(PlatformHelper.UNKNOWN, PlatformHelper.getPlatformIDFromCommonName("vms"));
        assertEquals(PlatformHelper.UNIX, PlatformHelper.getPlatOrGroupIDFromCommonName("unix"));
    }

    @Test
    void aPlatformIsInTheGroupsThatHoldIt()
    {
        assertTrue(PlatformHelper.isPlatInGroup(PlatformHelper.UNIX, PlatformHelper.LINUX_ARM64));
        assertFalse(PlatformHelper.isPlatInGroup(PlatformHelper.MS_PLATS, PlatformHelper.LINUX_ARM64));
        // through the groups of the group
        assertTrue(PlatformHelper.getAllPlatsInGroup(PlatformHelper.ALL_PLATFORMS).contains(PlatformHelper.AIX));
        // platInVector is true when any listed group holds the platform and false when none does.
        assertTrue(PlatformHelper.platInVector(new Vector<Integer>(java.util.List.of(PlatformHelper.MS_PLATS, PlatformHelper.UNIX)),
            PlatformHelper.SOLARIS));
        assertFalse(PlatformHelper.platInVector(new Vector<Integer>(java.util.List.of(PlatformHelper.MS_PLATS)),
            PlatformHelper.SOLARIS));
    }

    @Test
    void thisSystemIsAKnownUnixPlatform()
    {
        // These assertions hold only when the tests run on Linux.
        assertTrue(PlatformHelper.isUnix());
        assertTrue(PlatformHelper.isPlatformLinux());
    }
}
