package oracle.sysman.oii.oiip.oiipg;

import java.util.logging.Logger;

/**
 * Records in the log what the other nodes of a cluster need done for an installation (folders to
 * make, files to copy), as commands to run there.
 */
public class OiipgClusterLogger
{
    private static final Logger _logger = Logger.getLogger(OiipgClusterLogger.class.getName());

    public static void logDirCommands(String dir)
    {
        // The commands are only logged, not run, for someone to carry out on the other nodes.
        _logger.info("For the other nodes: mkdir -p " + dir);
    }

    public static void logCopyFile(String file)
    {
        _logger.info("For the other nodes: copy " + file);
    }
}
