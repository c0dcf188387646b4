package oracle.dbsysmodel.driver.sdk.productdriver;

import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbsysmodel.driver.sdk.productdriver.constants.ProductDriverConstants;
import oracle.dbsysmodel.driver.sdk.productdriver.remote.HostData;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads what the installer recorded: the central inventory (the homes registered on this system,
 * their index, node list and CRS flag, found through the inventory pointer oraInst.loc) and each
 * home's own inventory (its top-level components). The central inventory is read once per
 * inventory session and kept until endStdInventorySession.
 */
public class OUIDriver {
    private static final Logger logger = Logger.getLogger(OUIDriver.class.getName());

    /** The inventory pointer a caller set (-invPtrLoc), as DBPatchingHelper.setupEnvironment sets it. */
    private static final String INV_PTR_LOC_PROPERTY = "oracle.installer.invPtrLoc";
    /**
     * Relative to the central inventory folder.
     */
    private static final String CENTRAL_INVENTORY_FILE = "ContentsXML" + File.separator + "inventory.xml";
    /**
     * Relative to a home: the home's own inventory.
     */
    private static final String HOME_COMPS_FILE = "inventory" + File.separator + "ContentsXML" + File.separator + "comps.xml";

    /** Values set for the installer environment; they take precedence over the process environment. */
    private static final Map<String, String> env = new HashMap<String, String>();

    /** The homes of the current inventory session: path -> HOME element attributes and nodes. */
    private static Map<String, InventoryHome> session = null;
    /** The central inventory folder of the current inventory session. */
    private static String inventoryLocation = null;

    private static class InventoryHome {
        String name;
        String path;
        String index;
        boolean crs;
        List<String> nodes = new ArrayList<String>();
    }

    /** The installer's name of the platform folder (for example lib/linux64 under the OUI home). */
    public static class Platform {
        public static String getCurrentPlatformDirectoryName() {
            String os = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "");
            boolean is64 = arch.contains("64");
            if (os.startsWith("windows")) {
                return is64 ? "win64" : "win32";
            } else if (os.startsWith("linux")) {
                // Checked before is64: "aarch64" also contains "64" and would otherwise give
                // linux64.
                if (arch.equals("aarch64")) {
                    return "linuxarm64";
                }
                return is64 ? "linux64" : "linux";
            } else if (os.startsWith("sunos")) {
                return arch.startsWith("sparc") ? "solaris" : "intelsolaris";
            } else if (os.startsWith("aix")) {
                return "aix";
            } else if (os.startsWith("hp-ux")) {
                return "hpunix";
            }
            // Any other system gives the lower-case OS name with blanks as underscores: "mac os x"
            // gives "mac_os_x".
            return os.replace(' ', '_');
        }
    }

    public static String getEnv(String name) {
        if (env.containsKey(name)) {
            return env.get(name);
        }
        String value = System.getenv(name);
        // A name unset in both places gives "", never null.
        return value == null ? "" : value;
    }

    public static void setEnv(String name, String value) {
        env.put(name, value);
    }

    /** The owner of the file, as the file system reports it. */
    public static String checkFileOwner(File file) {
        return FileUtility.checkFileOwner(file);
    }

    /** The group of the file, or null where the file system has no POSIX groups. */
    public static String checkFileGroup(File file) {
        try {
            // With NOFOLLOW_LINKS a symbolic link gives its own group, not its target's.
            return Files.readAttributes(file.toPath(), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group().getName();
        } catch (IOException | UnsupportedOperationException e) {
            logger.log(Level.FINE, "Cannot read the group of " + file + ": " + e.getMessage());
            return null;
        }
    }

    /** The node name without its domain: "node1.example.com" gives "node1". */
    public static String extractHostName(String nodeName) {
        if (nodeName != null && nodeName.indexOf('.') != -1) {
            return nodeName.substring(0, nodeName.indexOf('.'));
        }
        return nodeName;
    }

    /** True when both paths name the same location (compared by canonical path). */
    public static boolean areLocationsSame(String first, String second) {
        if (first == null || second == null) {
            // Two nulls count as the same location; one null never matches.
            return first == second;
        }
        try {
            return new File(first).getCanonicalFile().equals(new File(second).getCanonicalFile());
        } catch (IOException e) {
            // When a path cannot be made canonical, absolute paths are compared instead, and these
            // resolve no symbolic links.
            return new File(first).getAbsoluteFile().equals(new File(second).getAbsoluteFile());
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("12.2.0.1" is later than "12.1.0.2.0");
     * missing parts count as 0. True only when the first is strictly later.
     */
    public static boolean firstVersionLaterThanSecond(String first, String second) {
        String[] a = first == null ? new String[0] : first.trim().split("\\.");
        String[] b = second == null ? new String[0] : second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? parsePart(a[i]) : 0;
            long y = i < b.length ? parsePart(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static long parsePart(String part) {
        StringBuilder digits = new StringBuilder();
        for (char c : part.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        // Only the leading digits count: "2beta" gives 2, and "beta" or "" gives 0. A digit run
        // beyond Long.MAX_VALUE throws NumberFormatException.
        return digits.length() == 0 ? 0 : Long.parseLong(digits.toString());
    }

    /**
     * The central inventory folder that an inventory pointer file names (inventory_loc); a
     * relative value is taken from the pointer file's folder.
     */
    public static String readCentralInventoryLocation(File invPtrFile) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(invPtrFile)) {
            props.load(in);
        }
        String loc = props.getProperty("inventory_loc");
        if (loc == null || loc.trim().isEmpty()) {
            throw new IOException("No inventory_loc in " + invPtrFile.getAbsolutePath());
        }
        File inv = new File(loc.trim());
        if (!inv.isAbsolute()) {
            // inventory_loc=../oraInventory in /etc/oraInst.loc gives /oraInventory after
            // normalize.
            inv = new File(invPtrFile.getAbsoluteFile().getParentFile(), loc.trim());
        }
        // normalize drops "." and ".." by text only; symbolic links stay.
        return inv.toPath().normalize().toString();
    }

    /**
     * The inventory pointer in effect: the one a caller set, else the oraInst.loc of the home
     * this run works on (OPatch.ORACLE_HOME or ORACLE_HOME), else the system-wide one.
     */
    public static File getInventoryPointer() {
        String ptr = System.getProperty(INV_PTR_LOC_PROPERTY);
        // A pointer the caller set is used even if no such file exists; reading it then fails in
        // startStdInventorySession.
        if (ptr != null && ptr.trim().length() > 0) {
            return new File(ptr.trim());
        }
        String[] homes = { System.getProperty("OPatch.ORACLE_HOME"), System.getProperty("ORACLE_HOME"),
                           System.getenv("ORACLE_HOME") };
        for (String home : homes) {
            if (home != null && home.trim().length() > 0 && new File(home, "oraInst.loc").isFile()) {
                return new File(home, "oraInst.loc");
            }
        }
        File etc = new File("/etc/oraInst.loc");
        if (etc.isFile()) {
            return etc;
        }
        // Returned even when it does not exist, so the read that follows fails instead of the
        // caller getting null.
        return new File("/var/opt/oracle/oraInst.loc");
    }

    /** Reads the central inventory once per session. */
    private static synchronized Map<String, InventoryHome> startStdInventorySession() {
        // synchronized so concurrent callers read the inventory only once. All callers share the
        // one map and only iterate it.
        if (session != null) {
            return session;
        }
        Map<String, InventoryHome> homes = new LinkedHashMap<String, InventoryHome>();
        File ptr = getInventoryPointer();
        try {
            File invDir = new File(readCentralInventoryLocation(ptr));
            // Set before the inventory is parsed, so it holds this folder even when the read below
            // fails.
            inventoryLocation = invDir.getPath();
            File invXml = new File(invDir, CENTRAL_INVENTORY_FILE);
            Document doc = parse(invXml);
            NodeList list = doc.getElementsByTagName("HOME");
            for (int i = 0; i < list.getLength(); i++) {
                Element el = (Element) list.item(i);
                // Only "T" or "true" (any case) counts as removed. An absent REMOVED attribute
                // reads as "", and the home is kept.
                if ("T".equalsIgnoreCase(el.getAttribute("REMOVED")) || "true".equalsIgnoreCase(el.getAttribute("REMOVED"))) {
                    continue;
                }
                InventoryHome h = new InventoryHome();
                h.name = el.getAttribute("NAME");
                File loc = new File(el.getAttribute("LOC"));
                if (!loc.isAbsolute()) {
                    // A relative LOC is taken from the inventory folder.
                    loc = new File(invDir, el.getAttribute("LOC"));
                }
                h.path = loc.toPath().normalize().toString();
                h.index = el.getAttribute("IDX");
                h.crs = "true".equalsIgnoreCase(el.getAttribute("CRS"));
                // Finds NODE elements at any depth below this HOME.
                NodeList nodes = el.getElementsByTagName("NODE");
                for (int j = 0; j < nodes.getLength(); j++) {
                    h.nodes.add(((Element) nodes.item(j)).getAttribute("NAME"));
                }
                // Keyed by normalized path. A second HOME at the same location replaces the first
                // one's data but keeps its place in the order.
                homes.put(h.path, h);
            }
        } catch (Exception e) {
            // Any failure (pointer file, inventory_loc, parsing) ends the read without a session,
            // so the next call reads again.
            throw new ProductDriverException("Failed to read the central inventory through " + ptr.getAbsolutePath()
                                             + ": " + e.getMessage(), e, ProductDriverException.Type.ProductApiException);
        }
        session = homes;
        return session;
    }

    /** Ends the inventory session: the next call reads the central inventory again. */
    public static synchronized void endStdInventorySession() {
        // inventoryLocation is kept; the next read sets it again.
        session = null;
    }

    private static Document parse(File xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        // Keeps the parser from loading a DTD the document names. The feature name is Xerces's: a
        // factory that does not know it throws here, and every read through parse fails.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(xml);
    }

    private static InventoryHome findHome(String homePath) {
        for (InventoryHome h : startStdInventorySession().values()) {
            // The first home in inventory order that matches. This call may start the inventory
            // session.
            if (areLocationsSame(h.path, homePath)) {
                return h;
            }
        }
        return null;
    }

    /**
     * The homes of the central inventory, each as {path, "IS_CRS_HOME" or "NOT_CRS_HOME", name}.
     */
    public static ArrayList<String[]> getHomesList() {
        ArrayList<String[]> list = new ArrayList<String[]>();
        for (InventoryHome h : startStdInventorySession().values()) {
            list.add(new String[] { h.path, h.crs ? "IS_CRS_HOME" : "NOT_CRS_HOME", h.name });
        }
        return list;
    }

    /** The index (IDX) under which the central inventory registers the home, or "" if it does not. */
    public static String getHomeIndex(String homePath) {
        InventoryHome h = findHome(homePath);
        // "" also when the HOME element has no IDX attribute.
        return h == null ? "" : h.index;
    }

    /**
     * The homes of the local central inventory that still exist: name, path, a unique id (name and
     * inventory index), the top-level components read from each home's comps.xml (the first one's
     * version is the home's), the inventory and the Oracle base.
     */
    public static List<OracleHome> getLocalInfo() {
        List<OracleHome> result = new ArrayList<OracleHome>();
        for (InventoryHome h : startStdInventorySession().values()) {
            // The central inventory may still list homes whose folder is gone; these are left out.
            if (!new File(h.path).isDirectory()) {
                logger.info("Skipping inventory home " + h.path + ": it does not exist");
                continue;
            }
            OracleHome oh = new OracleHome();
            // A new random id on every call, so the same home gets a different id each time.
            // uniqueId stays the same: name OraHome1 with IDX 2 gives "OraHome1:2".
            oh.setId("ID_" + UUID.randomUUID().toString());
            oh.setPath(h.path);
            oh.setHomeName(h.name);
            oh.setName(h.name);
            oh.setDisplayName(h.name);
            oh.setType(OracleHome.class.getName());
            oh.setUniqueId(h.name + ":" + h.index);
            // A malformed comps.xml throws and ends the whole list. A missing one gives no
            // components and leaves the version unset.
            oh.setTopLevelOUI(readTopLevelComponents(h.path));
            if (!oh.getTopLevelOUI().isEmpty()) {
                oh.setVersion(oh.getTopLevelOUI().get(0).getVersion());
            }
            oh.setARUId(readARUId(h.path));
            // The pointer is looked up again for each home.
            oh.setCentralInvPtr(getInventoryPointer().getAbsolutePath());
            oh.setInventoryLocation(inventoryLocation);
            oh.setOwner(checkFileOwner(new File(h.path)));
            // Only reading orabasetab can throw here. The base then stays unset and the home is
            // still listed.
            try {
                oh.setOracleBaseLocation(checkOracleBase(h.path));
            } catch (IOException e) {
                logger.info("Cannot read the Oracle base of " + h.path + ": " + e.getMessage());
            }
            result.add(oh);
        }
        return result;
    }

    /** The homes of the local central inventory at the given paths (as getLocalInfo()). */
    public static List<OracleHome> getLocalInfo(List<String> homePaths) {
        List<OracleHome> result = new ArrayList<OracleHome>();
        // Reads every local home and keeps those named. The result follows inventory order, not
        // the order of homePaths, and a path named twice gives its home once. homePaths must not
        // be null when any home exists.
        for (OracleHome oh : getLocalInfo()) {
            for (String path : homePaths) {
                if (areLocationsSame(oh.getPath(), path)) {
                    result.add(oh);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The platform (ARU id) of a home, as its inventory/ContentsXML/oraclehomeproperties.xml
     * records it, or null.
     */
    private static String readARUId(String homePath) {
        File props = new File(homePath, "inventory" + File.separator + "ContentsXML" + File.separator
                              + "oraclehomeproperties.xml");
        if (!props.isFile()) {
            return null;
        }
        try {
            NodeList ids = parse(props).getElementsByTagName("ARU_ID");
            // The first ARU_ID anywhere in the file. Unlike a comps.xml failure, any failure here
            // gives null.
            return ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
        } catch (Exception e) {
            logger.info("Cannot read the platform of " + homePath + ": " + e.getMessage());
            return null;
        }
    }

    private static List<OUIComponent> readTopLevelComponents(String homePath) {
        List<OUIComponent> comps = new ArrayList<OUIComponent>();
        File compsXml = new File(homePath, HOME_COMPS_FILE);
        if (!compsXml.isFile()) {
            return comps;
        }
        try {
            Document doc = parse(compsXml);
            // Only the first TL_LIST counts. Its COMP_REFs keep the file's order, so the first one
            // sets the home's version.
            NodeList tl = doc.getElementsByTagName("TL_LIST");
            if (tl.getLength() == 0) {
                return comps;
            }
            NodeList refs = ((Element) tl.item(0)).getElementsByTagName("COMP_REF");
            for (int i = 0; i < refs.getLength(); i++) {
                Element ref = (Element) refs.item(i);
                OUIComponent comp = new OUIComponent();
                comp.setName(ref.getAttribute("NAME"));
                comp.setVersion(ref.getAttribute("VER"));
                comps.add(comp);
            }
        } catch (Exception e) {
            throw new ProductDriverException("Failed to read " + compsXml.getAbsolutePath() + ": " + e.getMessage(), e,
                                             ProductDriverException.Type.ProductApiException);
        }
        return comps;
    }

    /**
     * The Oracle base of a home: the base the home's install/orabasetab records, else the one
     * its bin/orabase prints, else ORACLE_BASE of the environment.
     */
    public static String checkOracleBase(String homePath) throws IOException {
        File tab = new File(homePath, "install" + File.separator + "orabasetab");
        if (tab.isFile()) {
            for (String line : Files.readAllLines(tab.toPath())) {
                // Lines read home:base[:...]. Comments, blanks, lines of another home and lines
                // with an empty base are passed over, and the first match wins.
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.split(":");
                if (fields.length > 1 && areLocationsSame(fields[0], homePath) && fields[1].length() > 0) {
                    return fields[1];
                }
            }
        }
        File orabase = new File(homePath, "bin" + File.separator + "orabase");
        if (orabase.canExecute()) {
            List<String> cmd = new ArrayList<String>();
            cmd.add(orabase.getAbsolutePath());
            // orabase runs with ORACLE_HOME set to this home. Its trimmed output is used only when
            // the command succeeded and printed something.
            OsysUtility.CommandExecutionResult res = OsysUtility.executeCmd(cmd, "ORACLE_HOME=" + homePath);
            if (res.isOk() && res.getOutput().trim().length() > 0) {
                return res.getOutput().trim();
            }
        }
        String base = getEnv("ORACLE_BASE");
        // An unset or empty ORACLE_BASE gives null, not "".
        return base.length() == 0 ? null : base;
    }

    /** The nodes the central inventory lists for the home (an empty list for a single-node home). */
    public static String[] fetchNodeNames(String homePath) {
        InventoryHome h = findHome(homePath);
        if (h == null) {
            return new String[0];
        }
        return h.nodes.toArray(new String[0]);
    }

    /**
     * From 12.2 on a home's node list may be left out of the inventory: then the home counts as
     * installed on all the cluster's nodes.
     */
    public static String[] fetchNodeNamesfor122(String homePath, String[] clusterNodes, String crsHome, String walletLoc,
                                                 char[] walletPwd) {
        String[] nodes = fetchNodeNames(homePath);
        // Nodes listed in the inventory win. Otherwise the result is the caller's cluster nodes,
        // copied so it does not share the caller's array.
        if (nodes.length > 0 || clusterNodes == null) {
            return nodes;
        }
        return clusterNodes.clone();
    }

    /**
     * Runs a check on the session state files of the given nodes: "check" gives the nodes whose
     * CRS session-init file exists under the home, "delete" removes those files and gives the
     * nodes whose file was removed. The home is seen from this node, so only nodes whose files
     * this node can reach (a shared home, or the local node) are found.
     */
    public static String[] fetchRemoteNodeData(String homePath, String[] nodes, String crsHome, String action,
                                               String walletLoc, char[] walletPwd) {
        List<String> found = new ArrayList<String>();
        if (nodes == null) {
            return new String[0];
        }
        for (String node : nodes) {
            // Home and constant are joined as text: home /u01/grid and node node1.example.com give
            // /u01/grid/cfgtoollogs/opatchautodb/crs_session_init_node1.
            File init = new File(homePath + ProductDriverConstants.OPATCH_AUTO_CRS_SESSION_INIT + extractHostName(node));
            if (!init.exists()) {
                continue;
            }
            // Any action other than "delete" only checks. A file that cannot be deleted leaves its
            // node out.
            if ("delete".equals(action)) {
                if (init.delete()) {
                    found.add(node);
                }
            } else {
                found.add(node);
            }
        }
        return found.toArray(new String[0]);
    }

    /**
     * Collects the cluster stack state of this node and of the given nodes ("crs_status"): the
     * local one from the cluster information, the others from the CRS home's crsctl.
     */
    public static HostData fetchRemoteHostData(String homePath, String[] nodes, String crsHome, String action,
                                               String walletLoc, char[] walletPwd) {
        HostData data = new HostData();
        data.setLocalCRSUp(ClusterInformationLoader.getInstance().isStackRunning());
        String local = extractHostName(OsysUtility.getHostname());
        if (nodes != null) {
            for (String node : nodes) {
                // The local node is matched by short name, ignoring case; the local CRS state set
                // above covers it.
                if (extractHostName(node).equalsIgnoreCase(local)) {
                    continue;
                }
                // Keyed by the node name as given, domain included.
                data.getRemoteNodesStatus().put(node, ClusterInformationLoader.getInstance().getNodeStatus(crsHome, node));
            }
        }
        return data;
    }
}
