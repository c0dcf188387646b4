package oracle.sysman.oii.oiix;

import java.util.Vector;

/**
 * Identifies the platform the installer runs on, by the platform ids written in inventories.
 */
public class OiixPlatform
{
    /**
     * UNKNOWN is returned for any OS not matched in getCurrentPlatform.
     */
    public static final int UNKNOWN = 0;
    public static final int LINUX = 46;
    public static final int LINUX_PPC = 227;
    public static final int AIX = 610;
    public static final int SOLARIS = 453;
    public static final int HPUX = 197;
    public static final int WINDOWS = 233;

    public static int getCurrentPlatform()
    {
        // Lower-casing lets names such as "Linux" or "Windows 10" match by prefix. A missing
        // property gives "" and therefore UNKNOWN.
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        if (os.startsWith("linux"))
        {
            // Any os.arch starting with "ppc", such as ppc64le, gives LINUX_PPC. Every other Linux
            // architecture gives LINUX.
            return arch.startsWith("ppc") ? LINUX_PPC : LINUX;
        }
        if (os.startsWith("aix"))
        {
            return AIX;
        }
        // Both names reported for Solaris map to one id.
        if (os.startsWith("sunos") || os.startsWith("solaris"))
        {
            return SOLARIS;
        }
        if (os.startsWith("hp-ux"))
        {
            return HPUX;
        }
        if (os.startsWith("windows"))
        {
            return WINDOWS;
        }
        return UNKNOWN;
    }

    /**
     * The display name of the platform; its id when it has none.
     */
    public static String getPlatformName(int platform)
    {
        String name = com.oracle.glcm.installer.common.platform.PlatformHelper.getPlatformName(platform);
        return name != null ? name : String.valueOf(platform);
    }

    public static String getCurrentPlatformCommonNameEx()
    {
        return com.oracle.glcm.installer.common.platform.PlatformHelper.getPlatformCommonName(getCurrentPlatform());
    }

    /** true when the platform is in the group of platforms (a negative id, such as -3 for Windows) */
    public static boolean isPlatInGroup(int group, int platform)
    {
        return com.oracle.glcm.installer.common.platform.PlatformHelper.isPlatInGroup(group, platform);
    }

    public static boolean isWindows()
    {
        return getCurrentPlatform() == WINDOWS;
    }

    public static boolean isUnix()
    {
        // Every platform other than Windows counts as Unix, including UNKNOWN.
        return !isWindows();
    }

    /**
     * The ids, as strings, of the platforms whose components run here: this one.
     */
    public static Vector getCurrentPlatformVector()
    {
        // The vector holds exactly one id, and each call returns a new vector.
        Vector<String> platforms = new Vector<String>();
        platforms.add(String.valueOf(getCurrentPlatform()));
        return platforms;
    }

    public static String getCurrentPlatformOSName()
    {
        switch (getCurrentPlatform())
        {
        case LINUX:
        case LINUX_PPC:
            return "Linux";
        case AIX:
            return "AIX";
        case SOLARIS:
            return "Solaris";
        case HPUX:
            return "HPUX";
        case WINDOWS:
            return "Windows";
        default:
            // A system not recognized above gives the raw os.name.
            return System.getProperty("os.name", "");
        }
    }

    /**
     * The version of the running operating system (on Linux, the kernel release).
     */
    public static String getCurrentPlatformOSVer()
    {
        return System.getProperty("os.version", "");
    }

    public static String getCurrentPlatformArch()
    {
        return System.getProperty("os.arch", "");
    }

    /**
     * The name of the platform directory under the installer's lib folder.
     */
    public static String getCurrentPlatformDirectoryName()
    {
        // Both Linux ids give "Linux", so they share one folder.
        return getCurrentPlatformOSName();
    }
}
