package oracle.sysman.oii.oiip.oiipg;

/**
 * What this host knows of the clusterware it runs under. Without the clusterware's registry
 * pointer (see OiipgDetectCluster) the host is no cluster node: no nodes, no vendor clusterware.
 */
public class OiipgClusterwareInfo
{
    /**
     * The registry pointer is checked on each call, so one made during the session is seen by the
     * next call.
     */
    public static OiipgClusterwareInfo getClusterwareInfo()
    {
        if (OiipgDetectCluster.getDetectCluster().isClusterMode())
        {
            return new OiipgCRSClusterwareInfo();
        }
        return new OiipgClusterwareInfo();
    }

    public boolean isCluster()
    {
        return false;
    }

    /**
     * Clusterware of other vendors is not detected, so this is false.
     */
    public boolean isVendorClusterwarePresent()
    {
        return false;
    }

    public String[] getNodeNames()
    {
        return new String[0];
    }
}
