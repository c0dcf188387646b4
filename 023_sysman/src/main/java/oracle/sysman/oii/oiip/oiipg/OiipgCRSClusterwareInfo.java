package oracle.sysman.oii.oiip.oiipg;

import oracle.sysman.oii.oiin.OiinNetOps;

/**
 * The clusterware of a host whose registry pointer exists: the host is a cluster node. The other
 * nodes are known only to the clusterware itself, so the node list holds this host.
 */
public class OiipgCRSClusterwareInfo extends OiipgClusterwareInfo
{
    public boolean isCluster()
    {
        return true;
    }

    public String[] getNodeNames()
    {
        // Only this host is listed, because the clusterware's node list is not read here.
        return new String[] { OiinNetOps.getNetOps().getHostName() };
    }
}
