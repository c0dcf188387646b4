package oracle.opatch;

import java.util.HashMap;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.opatchlogger.OLogger;
import oracle.ops.mgmt.cluster.Cluster;

/**
 * The grid infrastructure seen from a home, loaded by name through OPatchExternalFactory.getCrs.
 * The grid home is the home itself when it holds the clusterware (bin/crsctl.bin), else the home
 * the loaded central inventory flags as cluster home. It is CRS when the cluster software has it
 * configured as a cluster, SIHA when configured for high availability on one server, else
 * SOFTWARE_INSTALLATION_ONLY (no grid home, or one not configured). Version, stack state, local
 * node and patch level are the cluster software's answers.
 */
public class CrsImpl implements Crs
{
    private String gridHome;
    private CrsType crsType = CrsType.SOFTWARE_INSTALLATION_ONLY;

    /**
     * Fills this object and returns it. Grid home and type are reset on every call, so one
     * instance reflects only the last home asked about.
     */
    public Crs getInstance(String oracleHomePath) throws IllegalAccessException
    {
        gridHome = oracleHomePath;
        if (!IPMUtil.isGridHome(oracleHomePath))
        {
            IIPMReadServices readServices = IPM.INSTANCE.getReadServices();
            // Without a loaded inventory there is no grid home, and the type stays
            // SOFTWARE_INSTALLATION_ONLY.
            gridHome = readServices.isInventoryLoaded() ? readServices.findCRSHomeLocation() : null;
        }
        crsType = CrsType.SOFTWARE_INSTALLATION_ONLY;
        try
        {
            ClusterwareInfo info = new ClusterwareInfo();
            // CRS is checked before HA, so a home configured as both counts as CRS.
            if (gridHome != null && info.isCRSConfigured(gridHome))
            {
                crsType = CrsType.CRS;
            }
            else if (gridHome != null && info.isHAConfigured(gridHome))
            {
                crsType = CrsType.SIHA;
            }
        }
        catch (Exception e)
        {
            // A failure of the cluster software leaves the type SOFTWARE_INSTALLATION_ONLY instead
            // of failing the load.
            OLogger.printlnOnLog("Cannot tell how the grid home " + gridHome + " is configured: " + e.getMessage());
        }
        OLogger.printlnOnLog("Grid home: " + gridHome + ", type " + crsType);
        return this;
    }

    public CrsType getCrsType()
    {
        return crsType;
    }

    public boolean isGridEnv()
    {
        return crsType != CrsType.SOFTWARE_INSTALLATION_ONLY;
    }

    public String getCrsVersion()
    {
        try
        {
            ClusterwareInfo info = new ClusterwareInfo();
            // SIHA asks for the release version. CRS, and any other type, asks for the active
            // version of the grid home.
            return crsType == CrsType.SIHA ? info.getSIHAReleaseVersionString(gridHome) : info.getCRSActiveVersionString(gridHome);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot get the version of the grid home " + gridHome + ": " + e.getMessage(), e);
        }
    }

    public String getGridHome()
    {
        return gridHome;
    }

    /** The node of the cluster this runs on; this host's short name when the cluster does not say. */
    public String getLocalNode()
    {
        try
        {
            return Cluster.getLocalNode();
        }
        catch (Exception e)
        {
            String host = IPMUtil.getLocalHostName(false);
            // Keeps the part before the first dot, so "host1.domain" gives "host1". A name with no
            // dot, or one starting with a dot, is kept whole.
            return host.indexOf('.') > 0 ? host.substring(0, host.indexOf('.')) : host;
        }
    }

    public boolean isStackRunning()
    {
        try
        {
            ClusterwareInfo info = new ClusterwareInfo();
            // Any type other than CRS or SIHA counts as not running without asking the cluster
            // software. A failure also counts as not running.
            return crsType == CrsType.CRS ? info.isCRSRunning(gridHome) : crsType == CrsType.SIHA && info.isHARunning(gridHome);
        }
        catch (Exception e)
        {
            OLogger.printlnOnLog("Cannot tell whether the stack of " + gridHome + " runs: " + e.getMessage());
            return false;
        }
    }

    /** The patch level of the home on the local node, as the running stack reports it. */
    public HashMap<String, String> getPatchingLevel(String oracleHomePath)
    {
        HashMap<String, String> levels = new HashMap<String, String>();
        try
        {
            // The map holds one entry, keyed by the local node name.
            levels.put(getLocalNode(), new ClusterwareInfo().getSoftwarePatchLevel(oracleHomePath));
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot get the patch level of " + oracleHomePath + ": " + e.getMessage(), e);
        }
        return levels;
    }
}
