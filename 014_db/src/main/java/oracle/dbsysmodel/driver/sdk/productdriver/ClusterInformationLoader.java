package oracle.dbsysmodel.driver.sdk.productdriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

/**
 * What this node's clusterware is: its grid home, whether it is a cluster (CRS), a single-node
 * high-availability stack (SIHA), a grid home installed but not configured (SOFTWARE_ONLY) or no
 * grid home at all (SOFTWARE_INSTALLATION_ONLY), and whether the stack runs. Worked out once.
 */
public class ClusterInformationLoader {
    private static final Logger logger = Logger.getLogger(ClusterInformationLoader.class.getName());

    public enum CrsType { CRS, SIHA, SOFTWARE_ONLY, SOFTWARE_INSTALLATION_ONLY }

    public enum ClusterStatus { CRS_RUNNING, CRS_NOT_RUNNING, CRS_STATUS_UNKNOWN }

    /**
     * Created once under the class lock, so detection runs once per JVM and later changes on the
     * node go unseen.
     */
    private static ClusterInformationLoader instance;

    private String gridHome;
    private CrsType crsType;

    private ClusterInformationLoader() {
        detect();
    }

    public static synchronized ClusterInformationLoader getInstance() {
        if (instance == null) {
            instance = new ClusterInformationLoader();
        }
        return instance;
    }

    /**
     * A grid home is found in this order: the inventory home flagged as CRS home, a home with
     * bin/crsctl.bin configured for CRS or HA, the crs_home of olr.loc, a home with bin/crsctl.bin
     * configured for neither.
     */
    private void detect() {
        List<String> softwareOnly = new ArrayList<String>();
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            for (String[] home : OUIDriver.getHomesList()) {
                // No break: when several homes carry the flag, the last one in the list wins.
                if ("IS_CRS_HOME".equals(home[1])) {
                    gridHome = home[0];
                }
            }
            if (gridHome == null) {
                for (String[] home : OUIDriver.getHomesList()) {
                    // Homes without bin/crsctl.bin are not grid homes and are not even kept as a
                    // fallback.
                    if (!new File(home[0], "bin" + File.separator + "crsctl.bin").exists()) {
                        continue;
                    }
                    // The first configured home stops the scan, and the configured CRS home
                    // reported for it is used.
                    if (crsInfo.isCRSConfigured(home[0]) || crsInfo.isHAConfigured(home[0])) {
                        gridHome = crsInfo.getConfiguredCRSHome(home[0]);
                        break;
                    }
                    // Grid software configured for neither CRS nor HA, in inventory order, kept as
                    // a last resort.
                    softwareOnly.add(home[0]);
                }
            }
        } catch (Exception e) {
            // Any failure here, including reading the inventory, is only logged. Detection goes on
            // with olr.loc and whatever was collected.
            logger.log(Level.INFO, "Grid home detection through the inventory failed: " + e.getMessage());
        }
        if (gridHome == null) {
            gridHome = getCrsHomeFromOlrFile();
        }
        if (gridHome == null && !softwareOnly.isEmpty()) {
            gridHome = softwareOnly.get(0);
        }
        if (gridHome == null) {
            crsType = CrsType.SOFTWARE_INSTALLATION_ONLY;
        } else {
            try {
                // CRS is tested before HA, so a home configured for both counts as CRS.
                if (crsInfo.isCRSConfigured(gridHome)) {
                    crsType = CrsType.CRS;
                } else if (crsInfo.isHAConfigured(gridHome)) {
                    crsType = CrsType.SIHA;
                } else {
                    crsType = CrsType.SOFTWARE_ONLY;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Cannot tell how " + gridHome + " is configured: " + e.getMessage());
                // An unreadable configuration counts as SOFTWARE_ONLY, so isStackRunning then
                // reports false.
                crsType = CrsType.SOFTWARE_ONLY;
            }
        }
        logger.info("Grid home: " + gridHome + ", CRS type: " + crsType);
    }

    private static String getCrsHomeFromOlrFile() {
        String osname = System.getProperty("os.name", "");
        // HP-UX and Solaris keep olr.loc under /var/opt/oracle, other platforms under /etc/oracle.
        File olr = new File(osname.equals("HP-UX") || osname.equals("SunOS") ? "/var/opt/oracle/olr.loc" : "/etc/oracle/olr.loc");
        if (!olr.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(olr))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: crs_home=/u01/grid gives /u01/grid. A line with a second '=' splits
                // into three parts and is skipped, as is crs_home= with no value.
                String[] kv = line.split("=");
                if (kv.length == 2 && kv[0].trim().equals("crs_home")) {
                    return kv[1].trim();
                }
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "Cannot read " + olr + ": " + e.getMessage());
        }
        return null;
    }

    public String getGridHome() {
        return gridHome;
    }

    public CrsType getCRSType() {
        return crsType;
    }

    /** True when the cluster (CRS) or the high-availability stack (SIHA) of the grid home runs. */
    public boolean isStackRunning() {
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            // Only CRS and SIHA have a stack to ask about. Every other type, and any failure,
            // gives false, so false also means unknown.
            if (crsType == CrsType.CRS) {
                return crsInfo.isCRSRunning(gridHome);
            } else if (crsType == CrsType.SIHA) {
                return crsInfo.isHARunning(gridHome);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Cannot tell whether the stack of " + gridHome + " runs: " + e.getMessage());
        }
        return false;
    }

    /**
     * The clusterware version: the active version the running stack reports, else the version
     * of the grid home's top-level component in its inventory.
     */
    public String getCrsVersion(boolean stackRunning) {
        if (gridHome == null) {
            return null;
        }
        if (stackRunning) {
            try {
                ClusterwareInfo crsInfo = new ClusterwareInfo();
                // A cluster reports its active version, a SIHA stack its release version.
                String ver = crsType == CrsType.CRS ? crsInfo.getCRSActiveVersionString(gridHome)
                                                    : crsInfo.getSIHAReleaseVersionString(gridHome);
                if (ver != null && ver.length() > 0) {
                    return ver;
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Cannot get the active version of " + gridHome + ": " + e.getMessage());
            }
        }
        for (dbmodel.common.OracleHome oh : OUIDriver.getLocalInfo()) {
            // Paths are compared with areLocationsSame, not string equality; a home without
            // top-level components is passed over.
            if (OUIDriver.areLocationsSame(oh.getPath(), gridHome) && !oh.getTopLevelOUI().isEmpty()) {
                return oh.getTopLevelOUI().get(0).getVersion();
            }
        }
        return null;
    }

    /** True when the home is a grid home (it holds the clusterware's bin/crsctl.bin). */
    public static boolean isGridHome(String homePath) {
        return homePath != null && new File(homePath, "bin" + File.separator + "crsctl.bin").exists();
    }

    /** The stack state of a cluster node, as the CRS home's crsctl reports it. */
    ClusterStatus getNodeStatus(String crsHome, String node) {
        List<String> cmd = new ArrayList<String>();
        cmd.add(crsHome + File.separator + "bin" + File.separator + "crsctl");
        cmd.add("check");
        cmd.add("cluster");
        cmd.add("-n");
        cmd.add(node);
        OsysUtility.CommandExecutionResult res = OsysUtility.executeCmd(cmd);
        String out = res.getOutput();
        // CRS-4537 means the stack runs on the node; CRS-4535, CRS-4639 or CRS-4530 mean it does not.
        if (out.contains("CRS-4537")) {
            // Tested first, so output holding both a running and a not-running code counts as
            // running.
            return ClusterStatus.CRS_RUNNING;
        } else if (out.contains("CRS-4535") || out.contains("CRS-4639") || out.contains("CRS-4530")) {
            return ClusterStatus.CRS_NOT_RUNNING;
        }
        // Output with none of these codes, such as from a failed command, is unknown rather than
        // not running.
        return ClusterStatus.CRS_STATUS_UNKNOWN;
    }
}
