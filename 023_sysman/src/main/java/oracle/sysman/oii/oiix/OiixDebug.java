/*
 * Logs memory use and elapsed times at info level through one logger; both flags are read once,
 * when the class loads, and the print methods log whether or not they are set.
 */
package oracle.sysman.oii.oiix;

import java.util.logging.Logger;

/**
 * Debug output of the installer, switched on by the system properties
 * oracle.installer.printMemory and oracle.installer.printTime.
 */
public class OiixDebug
{
    private static final Logger _logger = Logger.getLogger(OiixDebug.class.getName());

    public static final boolean PRINT_MEMORY = Boolean.getBoolean("oracle.installer.printMemory");
    public static final boolean PRINT_VERBOSETIME = Boolean.getBoolean("oracle.installer.printTime");

    public static void printMemory(String tag, long time)
    {
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, divided by 1024 with integer division: 3,500,000 bytes
        // gives 3417 KB.
        _logger.info(tag + " at " + time + ": used memory " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB");
    }

    public static void printTimeMsg(String tag, long millis)
    {
        _logger.info(tag + " took " + millis + " ms");
    }
}
