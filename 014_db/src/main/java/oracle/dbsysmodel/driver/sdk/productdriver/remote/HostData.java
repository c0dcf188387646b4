package oracle.dbsysmodel.driver.sdk.productdriver.remote;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader.ClusterStatus;

/**
 * The cluster stack state collected across the nodes: whether it runs on the local node, and the
 * state found for each remote node (by node name).
 */
public class HostData implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean localCRSUp;
    /**
     * Keeps the nodes in the order they are put in. The getter hands out this live map, so callers
     * fill it in place.
     */
    private Map<String, ClusterStatus> remoteNodesStatus = new LinkedHashMap<String, ClusterStatus>();

    public boolean isLocalCRSUp() {
        return localCRSUp;
    }

    public void setLocalCRSUp(boolean localCRSUp) {
        this.localCRSUp = localCRSUp;
    }

    /**
     * Returns the stored map, not a copy: entries added by the caller are what gets serialized.
     */
    public Map<String, ClusterStatus> getRemoteNodesStatus() {
        return remoteNodesStatus;
    }
}
