package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a product driver found on the local node: the homes of the local inventory, the local
 * node name and the host object built for it.
 */
public class LocalInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, so getHome finds nothing before setOracleHomes. The setter keeps the list it
     * is given, and null is allowed; getHome then gives null.
     */
    private List<OracleHome> oracleHomes = new ArrayList<OracleHome>();
    private String localHostName;
    private Host localHost;

    public List<OracleHome> getOracleHomes() {
        return oracleHomes;
    }

    public void setOracleHomes(List<OracleHome> oracleHomes) {
        this.oracleHomes = oracleHomes;
    }

    /**
     * The local home at the given path (paths compared as files), or null when the local
     * inventory does not hold it.
     */
    public OracleHome getHome(String path) {
        if (path == null || oracleHomes == null) {
            return null;
        }
        for (OracleHome oh : oracleHomes) {
            // Homes without a path are skipped. Paths are made absolute but not canonical, so a
            // symbolic link or ".." names a different home here, unlike
            // OUIDriver.areLocationsSame. The first match wins.
            if (oh.getPath() != null && new File(oh.getPath()).getAbsoluteFile().equals(new File(path).getAbsoluteFile())) {
                return oh;
            }
        }
        return null;
    }

    public String getLocalHostName() {
        return localHostName;
    }

    public void setLocalHostName(String localHostName) {
        this.localHostName = localHostName;
    }

    public Host getLocalHost() {
        return localHost;
    }

    public void setLocalHost(Host localHost) {
        this.localHost = localHost;
    }
}
