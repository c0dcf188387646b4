package oracle.sysman.oii.oiip.oiipg;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Memory sizes of this host in KB, read from /proc/meminfo (MemTotal, MemAvailable, SwapTotal);
 * where there is no /proc/meminfo, physical memory sizes come from the JVM's view of the system.
 */
public class OiipgMemory
{
    private static final String MEMINFO = "/proc/meminfo";

    public static long getTotalPhysicalMemory()
    {
        long size = readMemInfo("MemTotal");
        // The JVM reports bytes, and dividing by 1024 gives KB like /proc/meminfo: 8589934592
        // bytes is 8388608 KB.
        return (size >= 0) ? size : getOSBean().getTotalMemorySize() / 1024;
    }

    public static long getAvailablePhysicalMemory()
    {
        long size = readMemInfo("MemAvailable");
        // MemAvailable is missing from older kernels; the JVM's free memory is used then.
        return (size >= 0) ? size : getOSBean().getFreeMemorySize() / 1024;
    }

    public static long getTotalSwapSpace()
    {
        long size = readMemInfo("SwapTotal");
        return (size >= 0) ? size : getOSBean().getTotalSwapSpaceSize() / 1024;
    }

    private static com.sun.management.OperatingSystemMXBean getOSBean()
    {
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }

    /**
     * The value of a "Name:   1234 kB" line of /proc/meminfo; -1 when it cannot be read.
     */
    private static long readMemInfo(String name)
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get(MEMINFO)))
            {
                if (line.startsWith(name + ":"))
                {
                    // "MemTotal:  16318480 kB" gives 16318480. The colon is part of the match, so
                    // a longer name that starts the same way is not taken.
                    return Long.parseLong(line.substring(name.length() + 1).replace("kB", "").trim());
                }
            }
        }
        catch (IOException | NumberFormatException e)
        {
            // not readable here
        }
        // Also returned when the name is absent, so callers fall back on the JVM.
        return -1;
    }
}
