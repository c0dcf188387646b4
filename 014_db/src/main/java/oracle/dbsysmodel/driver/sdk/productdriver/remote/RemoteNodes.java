package oracle.dbsysmodel.driver.sdk.productdriver.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

/**
 * The cluster's other nodes as the CRS home recorded them when the cluster was configured
 * (crs/install/crsconfig_params, NODE_NAME_LIST), for when the stack is down and cannot be
 * asked.
 */
public class RemoteNodes {
    private static final Logger logger = Logger.getLogger(RemoteNodes.class.getName());
    private static final String CONFIG_PARAMS = "crs" + File.separator + "install" + File.separator + "crsconfig_params";

    private final ArrayList<String> remoteNodes = new ArrayList<String>();

    /**
     * The remote nodes recorded in the CRS home, or null when the home holds no configuration
     * parameters (or they cannot be read).
     */
    public static RemoteNodes getSerializedInstance(String crsHome) {
        // The file sits under the CRS home, e.g. <crsHome>/crs/install/crsconfig_params.
        File params = new File(crsHome, CONFIG_PARAMS);
        if (!params.isFile()) {
            return null;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(params)) {
            props.load(in);
        } catch (IOException e) {
            logger.info("Cannot read " + params + ": " + e.getMessage());
            return null;
        }
        // NODE_NAME_LIST wins and HOST_NAME_LIST is the fallback. With neither, the list is empty
        // and the result holds no nodes; it is not null.
        String list = props.getProperty("NODE_NAME_LIST", props.getProperty("HOST_NAME_LIST", ""));
        // Both sides pass through extractHostName and are compared ignoring case, so the local
        // node is dropped in whichever spelling the list uses.
        String local = OUIDriver.extractHostName(OsysUtility.getHostname());
        RemoteNodes nodes = new RemoteNodes();
        for (String node : list.split(",")) {
            // Entries may carry spaces ("n1, n2"), and blank entries from ",," or a trailing comma
            // are skipped.
            node = node.trim();
            if (node.length() > 0 && !OUIDriver.extractHostName(node).equalsIgnoreCase(local)) {
                nodes.remoteNodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * The live list, not a copy.
     */
    public ArrayList<String> getRemoteNodes() {
        return remoteNodes;
    }
}
