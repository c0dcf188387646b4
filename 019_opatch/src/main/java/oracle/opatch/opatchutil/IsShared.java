/*
 * Gets the remote nodes from SrvmUtil, creates a uniquely named marker file in the home, and asks
 * the home's RacSrvm whether each node sees that path. It then deletes the marker and prints the
 * result, which is true only when every node sees the file.
 */
package oracle.opatch.opatchutil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.Rac;
import oracle.opatch.RacSrvm;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Tells whether the Oracle home is on a device shared by all cluster nodes: a marker file created
 * in the home must be seen by every remote node.
 */
public final class IsShared
{
    private IsShared()
    {
    }

    public static void isShared(String oracleHomePath) throws RuntimeException
    {
        Rac.RacType racType = SrvmUtil.getRacType(oracleHomePath);
        String[] nodes = racType.getRemoteNodes();
        // With no remote nodes, the home is reported as not shared and no file is created.
        if (nodes.length == 0)
        {
            OLogger.println("The Oracle Home " + oracleHomePath + " has no remote nodes; it is not shared.");
            return;
        }
        Path marker = null;
        // The flag starts true and is cleared by any node that lacks the file, and the loop checks
        // every node so that each failing node is logged.
        boolean shared = true;
        try
        {
            // createTempFile gives a fresh unique name, so concurrent runs on the same home do not
            // reuse each other's marker.
            marker = Files.createTempFile(WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath), ".opatch_shared", ".tmp");
            RacSrvm srvm = OPatchExternalFactory.getRacSrvm(oracleHomePath);
            for (String node : nodes)
            {
                if (!srvm.isFileExistsOnNode(node, marker.toString()))
                {
                    OLogger.printlnOnLog("Node " + node + " does not see " + marker);
                    shared = false;
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is wrapped here, and other failures from the node checks propagate
            // after the finally block runs.
            throw new RuntimeException("Cannot create a marker file in " + oracleHomePath + ": " + e.getMessage(), e);
        }
        finally
        {
            try
            {
                // The marker is null when creation failed, and otherwise it is removed whether the
                // checks succeeded or not.
                if (marker != null)
                    Files.deleteIfExists(marker);
            }
            catch (IOException e)
            {
                // A failed delete is logged at debug level only and does not change the printed
                // result.
                OLogger.debug(new StringBuffer("IsShared: ").append(e.getMessage()));
            }
        }
        OLogger.println("Is the Oracle Home " + oracleHomePath + " shared? : " + shared);
    }
}
