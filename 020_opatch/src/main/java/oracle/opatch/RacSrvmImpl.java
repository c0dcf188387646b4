package oracle.opatch;

import oracle.cluster.common.ClusterException;
import oracle.ops.mgmt.cluster.ClusterCmd;

/**
 * File services on the nodes of a cluster, loaded by name through OPatchExternalFactory.getRacSrvm;
 * the nodes are reached through the cluster software.
 */
public class RacSrvmImpl implements RacSrvm
{
    /**
     * Any ClusterException comes back as an unchecked RuntimeException carrying the same message
     * and cause. A cluster failure never shows up as a plain false.
     */
    public boolean isFileExistsOnNode(String nodeName, String filePath)
    {
        try
        {
            // Each call builds its own ClusterCmd, so nothing is shared between calls.
            return new ClusterCmd().exists(nodeName, filePath);
        }
        catch (ClusterException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void transferFileFromNode(String nodeName, String srcFile, String destFile)
    {
        try
        {
            new ClusterCmd().copyFileFrom(nodeName, srcFile, destFile);
        }
        catch (ClusterException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
