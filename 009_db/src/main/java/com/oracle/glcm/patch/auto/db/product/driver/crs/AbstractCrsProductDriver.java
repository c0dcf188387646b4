/*
 * Discovers the Grid Infrastructure (clusterware) setup on the local system and models it as
 * entities added to ti: a cluster object, one Host per node, the Oracle homes on each host and one
 * HAS daemon per host that has a Grid home. Node names come from Cluster.getNodes, falling back to
 * the local host name or an OUI lookup, and the CRS home comes from the inventory, a crsctl.bin
 * probe or olr.loc. Results are cached in shared fields (crsHome, node_names, localInfo, hosts,
 * homes, gihomes). Call order matters: hosts must be built by makeNodes or makeNodesForSIHA before
 * makeCrsHomes, addHostToLocalInfo and makeCrsDaemons, and makeCrsDaemons needs crsCluster to be
 * set.
 */
package com.oracle.glcm.patch.auto.db.product.driver.crs;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;

import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException.Type;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;
import oracle.ops.mgmt.cluster.Cluster;

public abstract class AbstractCrsProductDriver extends ProductDriver {
	private Logger logger = Logger.getLogger(AbstractCrsProductDriver.class.getName());
	private static final String NODE_ROLE_CLASS  =  "oracle.cluster.common.NodeRole";
	private static final String GET_ROLE_STR_METHOD = "getRoleStr";
	private static final String GET_NODE_CONFIG_ROLE_METHOD = "getNodeConfigRole";
	/**
	 * Results of isShared keyed by home path; only computed results are stored, so the early false
	 * for old CRS versions is recomputed on each call.
	 */
	protected Map<File, Boolean> sharedCheckCached = new HashMap<File, Boolean>();
	protected String  haVersion = null;
	protected String walletLoc = null;
	/**
	 * Wallet location and password are passed through unchanged to the OUIDriver and OsysUtility
	 * node and sharing lookups.
	 */
	protected char[] walletCharPwd = null;

	public enum CrsType {NONE, CRS, SIHA, SOFTWARE_ONLY}

	/*************************************************************************************************/
	//
	// Common Cluster in case we discover a CRS, collects node names and homes
	//
	/*************************************************************************************************/
	protected CRSCluster crsCluster = null;
	/**
	 * Must be set before makeNodesForSIHA, which calls its setters without a null check.
	 */
	protected HAS siha = null;
	/**
	 * Grid home per host, filled by makeCrsHomes and read by makeCrsDaemons to decide which hosts
	 * get a HAS entity.
	 */
	protected Map<Host, OracleHome> gihomes = new HashMap<Host, OracleHome>();
	/**
	 * Every home built by makeHome; a shared home appears once with several hosts, a non-shared
	 * home appears as one copy per host.
	 */
	protected List<OracleHome> homes = new ArrayList<OracleHome>();

	/**
	 * Filled by makeNodes or makeNodesForSIHA; findHostByName and makeCrsDaemons only see hosts
	 * added here.
	 */
	protected ArrayList<Host> hosts = new ArrayList<Host>();

	/**
	 * The local variable shadows the crsCluster field, so the caller must assign the result to the
	 * field for makeNodes and makeCrsDaemons to use it; the cluster is also registered as the top
	 * entity.
	 */
	protected CRSCluster makeClusterObj(String name) {
		CRSCluster crsCluster = new CRSCluster();
		crsCluster.setName(name);
		crsCluster.setClusterName(name);
		defaultValues(crsCluster);
		crsCluster.setDbRAC(new ArrayList<>());
		crsCluster.setDbSI(new ArrayList<>());
		crsCluster.setHAS(new ArrayList<HAS>());
		ti.getEntities().add(crsCluster);
		ti.setTop(crsCluster);

		return crsCluster;
	}

	/**
	 * Matches case-insensitively against the short host name (the part before the first dot), and
	 * throws InvalidConfiguration instead of returning null when nothing matches.
	 */
	protected Host findHostByName(String name) {

		for (Host host : hosts) {
			if (host.getHostName().equalsIgnoreCase(name)) {
				return host;
			}
		}
		throw new ProductDriverException("Unknown host name in config:" + name,
				Type.InvalidConfiguration);
	}

	/**
	 * Cached after the first successful lookup; addHostToLocalInfo also reads it as a fallback for
	 * the local node name.
	 */
	private String[] node_names=null;
	/**
	 * Tries the live cluster first; if that throws, 12.2 and later use only the local short host
	 * name, giving a one-element list, and older versions ask OUI about crsHome, which must
	 * therefore already be set.
	 */
	protected String[] fetchNodeNames() {
		if  (node_names != null) {
			return node_names;
		}
		try {
			node_names = Cluster.getNodes();
		} catch (Exception e) {
			if (DBPatchingUtil.isVersionEqalOrlater(haVersion, "12.2.0.0")) {
				try {
					String nodeName = InetAddress.getLocalHost().getHostName();
					if (nodeName == null) {
						throw new UnknownHostException("Unknown host");
					}
					/*
                     * only keep the non domain part of the host name
					 */
					if (nodeName.indexOf(".") != -1){
						// Example: "node1.dom.com" becomes "node1".
						nodeName = nodeName.substring(0, nodeName.indexOf("."));
					}
					node_names = new String[1];
					node_names[0] = nodeName;
				} catch (UnknownHostException e1) {
					throw new ProductDriverException(e1, Type.ProductApiException);
				}
			} else {
				try {
					node_names = fetchNodeNames(crsHome);
				} catch (Exception e1) {
					// A ProductDriverException from the OUI path is rethrown unchanged; any other
					// failure is wrapped as ProductApiException.
					if (e1 instanceof ProductDriverException) {
						throw e1;
					}
					throw new ProductDriverException(e1, Type.ProductApiException);
				}
			}
		}

		return node_names;
	}

	/**
	 * Rejects an empty node list, then strips domain parts while keeping order and length.
	 */
	protected String[] fetchNodeNames(String homePath) {
		String[] nodes = identifyNodes(homePath);
		if (nodes.length < 1) {
			throw new ProductDriverException("Failed to detect any node info by OUI",
					Type.UnableToCollectKnownInformation);
		}

		return cutDomainName(nodes);
	}

	/**
	 * Finds the home's version by matching its path among the local homes; if no home matches, the
	 * version stays an empty string, and if several match, the last one wins.
	 */
	protected String[] identifyNodes(String homePath) {
		LocalInfo localInfo = getLocalInfo();
		List<OracleHome> homes = localInfo.getOracleHomes();
		String[] nodes;
		String homeVersion = new String();
		for (OracleHome oh:homes) {
			logger.info("oh: " + oh.getPath());
			if (FileUtils.getFile(homePath).equals(FileUtils.getFile(oh.getPath()))) {
				List<OUIComponent> ouiComp = oh.getTopLevelOUI();
				// Only the first top-level component's version is used.
				homeVersion = ouiComp.get(0).getVersion();
			}
		}
		logger.info("version: " + homeVersion);
		if (DBPatchingUtil.isVersionEqalOrlater(homeVersion, "12.2.0.0")) {
            // The 12.2 path also receives the current cluster node list from fetchNodeNames(), so
            // that lookup runs first.
            nodes = OUIDriver.fetchNodeNamesfor122(homePath, fetchNodeNames(), crsHome, walletLoc, walletCharPwd);
        } else { 
        	nodes = OUIDriver.fetchNodeNames(homePath);
		}

		return nodes;		
	}

	private String[] cutDomainName(String[] nodes) {
		String[] cutNodes = new String[nodes.length];

		for (int i = 0; i < nodes.length; i++) {
			cutNodes[i] = extractHostName(nodes[i]);
		}

		return cutNodes;
	}

	/**
	 * Cuts at the first dot, so "a.b.c" becomes "a"; a name with no dot is returned unchanged.
	 */
	protected String extractHostName(String nodeName) {
		String hostName = nodeName;
		if (nodeName.indexOf(".") != -1) {
			hostName = nodeName.substring(0, nodeName.indexOf("."));
		}		
		return hostName;
	}


	/*
	 * Get the Crs Version
	 */
	protected String getCrsVersion() {
		// Returns an empty string when crsHome is not among the local homes; it reads the
		// localInfo field directly, so getLocalInfo and detectCrsHome must have run first.
		String ver = "";
		for (OracleHome oh :localInfo.getOracleHomes()) {
			if (new File(oh.getPath()).equals(new File(crsHome))) {
				ver = oh.getTopLevelOUI().get(0).getVersion();				
				break;
			}
		}

		return ver;
	}


	/**
	 * Each node name overwrites the host and name on siha, so with several names the last one is
	 * kept on siha while all of them are added to hosts.
	 */
	protected void makeNodesForSIHA() {
		logger.entering(this.getClass().getName(), "makeNodesForSIHA");
		for(String name:fetchNodeNames()) {

			Host host=makeHostByNodeName(name);
			siha.setHost(host);
			siha.setName("has_" + host.getName());
			siha.setDisplayName("has_" + host.getName());
			hosts.add(host);
			ti.getEntities().add(host);
		}
		logger.exiting(this.getClass().getName(), "makeNodesForSIHA");
	}
	/*
	 * Make an entity object for each node joined to the CRS cluster
	 */
	protected void makeNodes() {
		logger.entering(this.getClass().getName(), "makeNodes");
		if (crsCluster != null) {
			// The node list is reset each call; when no cluster object exists, hosts are still
			// built and registered.
			crsCluster.setNodes(new ArrayList<Host>());
		}
		for (String name:fetchNodeNames()) {

			Host host = makeHostByNodeName(name);


			if (crsCluster != null) {
				crsCluster.getNodes().add(host);
			}
			hosts.add(host);
			ti.getEntities().add(host);
		}
		logger.exiting(this.getClass().getName(), "makeNodes");
	}

	/**
	 * Splits at the first dot: "n1.dom.com" gives hostName "n1" and domain "dom.com", while name
	 * and nodeName keep the full string.
	 */
	private Host makeHostByNodeName(String name) {
		Host host = new Host();
		host.setName(name);
		defaultValues(host);
		host.setNodeName(name);

		if (host.getNodeName().indexOf(".") != -1) {
			host.setDomainName(host.getNodeName().substring(host.getNodeName().indexOf(".") + 1));
			host.setHostName(host.getNodeName().substring(0, host.getNodeName().indexOf(".")));
		} else {
			host.setHostName(name);
			host.setDomainName(null);
		}
		return host;
	}


	/**
	 * Maps a top-level OUI component name to a home type; getHomeType and getDescriptionMap build
	 * on these type strings.
	 */
	private static Map<String, String> topLevelComponentsMap;

	public static Map<String, String> getTopLevelComponentsMap() {
		if (topLevelComponentsMap == null) {
			topLevelComponentsMap = new HashMap<String, String>();
			topLevelComponentsMap.put("oracle.crs", "crs");
			topLevelComponentsMap.put("oracle.siha", "siha");
			topLevelComponentsMap.put("oracle.server", "rac");
		}
		return topLevelComponentsMap;
	}

	/**
	 * A non-blank stored type is returned as is; otherwise the type is derived from top-level
	 * components, where the last matching component wins and no match gives "". Under SIHA, "crs"
	 * becomes "siha" and "rac" becomes "sidb", so crsType must already be set by isStackRunning.
	 */
	protected String getHomeType(OracleHome oh) {
		String homeType = oh.getHomeType();
		if (homeType == null || (homeType.trim().equalsIgnoreCase(""))) {
			String ouiComponentType = "";
			Map<String, String> topLevelComponents = getTopLevelComponentsMap();
			for (OUIComponent o : oh.getTopLevelOUI()) {
				if (topLevelComponents.containsKey(o.getName()))
					ouiComponentType = topLevelComponents.get(o.getName());
			}

			logger.info("ouiComponentType:  " + ouiComponentType);
			homeType = ouiComponentType;

			if (ouiComponentType.equals("crs") && crsType == CrsType.SIHA) {
				homeType = "siha";
			}
			if (ouiComponentType.equals("rac") && crsType == CrsType.SIHA) {
				homeType = "sidb";
			}
		}

		logger.info("homeType:  " + homeType);
		return homeType;
	}

	private static Map<String, String>descriptionMap;

	/**
	 * Home types without an entry, such as "", give a null description.
	 */
	public static Map<String, String> getDescriptionMap() {
		if(descriptionMap == null) {
			descriptionMap = new HashMap<String, String>();
			descriptionMap.put("crs", "Grid Infrastructure Home");
			descriptionMap.put("rac", "Database Home");
			descriptionMap.put("sidb", "Database Home");
			descriptionMap.put("siha", "SIHA Home");
		}
		return descriptionMap;
	}

	/**
	 * Also registers every top-level component of each home as an entity before the type and
	 * description are set.
	 */
	protected void setHomeIds() {
		for (OracleHome oh : homes) {

			for (OUIComponent o : oh.getTopLevelOUI()) {
				ti.getEntities().add(o);
			}

			oh.setHomeType(getHomeType(oh));

			oh.setDescription(getDescriptionMap().get(oh.getHomeType()));
			logger.info("Hometype of:" + oh.getId() + " set to " + oh.getHomeType());
		}
	}
	/**
	 * getLocalInfo() is called only so the localInfo field is populated before use. A home unknown
	 * to the local inventory, or one with no Oracle base, stops discovery with an exception.
	 */
	protected OracleHome makeHome(String path, Host host) {
		// check whether the OracleHome object was already created or not
		getLocalInfo();
		OracleHome localHome = localInfo.getHome(path);

		if (localHome == null) {
			StringBuffer sb = new StringBuffer(
					"Error: Crs Driver could not collect information about the Oracle home: {0} on {1}\n");
			sb.append("One reason could be that the current user does not have enough privileges to read the product information from this Oracle home.\n");
			sb.append("To workaround this issue, try running command as a user with read privileges on this Oracle home or as root user.\n");
			throw new ProductDriverException(MessageFormat.format(sb.toString(), path, host.getNodeName()));
		}

		if (localHome.getOracleBaseLocation() == null) {
			logger.log(Level.SEVERE, "OracleBase is null for OracleHome at " + path);
			StringBuffer sb = new StringBuffer(
					"Error: Crs Driver could not collect the Oracle Base information about the Oracle Home: {0} on {1}\n");
			throw new ProductDriverException(MessageFormat.format(sb.toString(), path, host.getNodeName()));
		}

        // For a shared home the same object is reused across hosts and each call appends the host;
        // the contains check keeps it registered once.
        if (localHome.getIsShared() || isShared(localHome.getPath())) {

			localHome.setIsShared(true);

			List<Host> h = localHome.getHosts();
			if (h == null) {
				h = new ArrayList<Host>();
			}
			h.add(host);
			localHome.setHosts(h);
			if (!homes.contains(localHome)) {
				homes.add(localHome);
				ti.getEntities().add(localHome);
			}
			return localHome;
        } else {

			// A non-shared home gets a separate copy per host, each with a one-element host list.
			OracleHome nonshared = copyHome(localHome);

			List<Host> h = new ArrayList<Host>();
			h.add(host);
			nonshared.setHosts(h);
			homes.add(nonshared);
			ti.getEntities().add(nonshared);
			return nonshared;
		}
	}

	/**
	 * Paths are compared through OUIDriver.areLocationsSame, but the node name must equal
	 * Host.getName exactly, unlike the case-insensitive findHostByName.
	 */
	protected OracleHome findHome(String nodename, String path) {
		for (OracleHome home : homes) {
			if (!OUIDriver.areLocationsSame(home.getPath() ,path))
				continue;
			
			for (Host host : home.getHosts())
				if (host.getName().equals(nodename))
					return home;
		}
		throw new ProductDriverException("No home found at " + path + " on " + nodename,
				Type.InvalidConfiguration);
	}

	/**
	 * The exception from findHome serves as the not-found signal; makeHome then requires the node
	 * to be in hosts.
	 */
	protected OracleHome findOrMakeHome(String nodename, String path) {
		try {
			return findHome(nodename, path);
		} catch (ProductDriverException e) {

			return makeHome(path, findHostByName(nodename));
		}
	}

	/**
	 * Package-private and set lazily by detectCrsHome; most methods here read it directly.
	 */
	String crsHome = null;

	/**
	 * With no user-specified homes every host gets the CRS home. Otherwise the CRS home is used
	 * only if it is listed and is not a software-only install. Each software-only home is then
	 * made on the local host, and the first one fills gihomes for it only if empty, so
	 * addHostToLocalInfo must have set the local host.
	 */
	protected void makeCrsHomes() {

		crsHome = detectCrsHome();
		logger.log(Level.INFO, "CrsHome=" + crsHome);
		boolean calledFromArr = userSpecifiedHomes.size() > 0;
		for (Host host : hosts) {
			if(calledFromArr) {	
				if (crsSftwareInsOnly.contains(new File(crsHome)))
					continue;

				if (!userSpecifiedHomes.contains(new File(crsHome))) {
					continue;
				} else {
					gihomes.put(host, makeHome(crsHome, host));
				}
			} else {
				gihomes.put(host, makeHome(crsHome, host));
			}
		}
		// for Localhost

		Host host = localInfo.getLocalHost();

		if (calledFromArr) {
			for (File insOnly : crsSftwareInsOnly) {
				OracleHome home = makeHome(insOnly.getAbsolutePath(), host);
				if (gihomes.get(host) == null)
					gihomes.put(host, home);
			}
		}
	}

	/**
	 * Uses reflection so it keeps working when the role method or class is absent. It returns null
	 * for a missing method or class, a failed invocation or a non-String result, and rethrows only
	 * IllegalAccessException. crsHome must be set.
	 */
	public String getNodeRole(String nodeName) {
		String nodeRole = null;
		try {
			ClusterwareInfo clusterwareInfo = new ClusterwareInfo();
			Method getConfigRole = clusterwareInfo.getClass().getMethod(GET_NODE_CONFIG_ROLE_METHOD,
					new Class[] { String.class, String.class });
			Object nodeRoleObj = getConfigRole.invoke(clusterwareInfo, crsHome, nodeName);
			Method getRoleMethod = Class.forName(NODE_ROLE_CLASS).getMethod(GET_ROLE_STR_METHOD, new Class[] {});
			if (Class.forName(NODE_ROLE_CLASS).isInstance(nodeRoleObj)) {
				Object obj = getRoleMethod.invoke(nodeRoleObj, new Object[] {});
				if (obj instanceof String)
					nodeRole = (String) obj;
				logger.config("the node role for host:\t" + nodeName + " is:\t" + nodeRole);
			}

		} catch (NoSuchMethodException e) {
			logger.config("Method not found" + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new ProductDriverException(e.getMessage());
		} catch (InvocationTargetException e) {
			logger.config("Could not get node role for node: " + nodeName + " with error "
					+ e.getTargetException().getMessage());
		}catch (ClassNotFoundException e) {
			logger.config("Class not Found" + e.getMessage());
		}

		return nodeRole;
	}
	/*
	 * make all database homes found in the local set of homes this is
	 * absolutely necessary before making any databases since we expect all
	 * homes to exist before continuing to create the databases in those homes
	 */
	protected void makeDBHomes(ArrayList<File> dbHomes) {
		String[] nodes;
		for (File home : dbHomes) {

			nodes = fetchNodeNames(home.getAbsolutePath());
			for(String node: nodes) {
				// create a home for each node
				logger.log(Level.INFO, "Home=" + home);
				findOrMakeHome(node, home.getAbsolutePath());
			}
		}
	}

	/**
	 * Reads crsconfig_params under the CRS home; any IOException yields whatever properties were
	 * loaded, possibly none.
	 */
	protected Properties getConfigProperties() {
		Properties prop = new Properties();
		InputStream is = null;

		try {
			is = new FileInputStream(crsHome + File.separator + "crs" + File.separator + "install" + File.separator
					+ "crsconfig_params");

			// load a properties file
			prop.load(is);
		} catch (IOException ex) {
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException ex) {
			}
		}
		return prop;
	}


	/**
	 * Returns false without caching when the CRS version is not later than 11.2.0.3.0. Uses the
	 * cluster node list for the CRS home itself and an OUI lookup for other homes; isStackRunning,
	 * called here, also sets crsType as a side effect.
	 */
	public boolean isShared(String ohPath) {
		if(sharedCheckCached.containsKey(new File(ohPath))) {
			return sharedCheckCached.get(new File(ohPath)).booleanValue();
		}

		if (!OUIDriver.firstVersionLaterThanSecond(getCrsVersion(), "11.2.0.3.0")) {
			return false;
		}

		boolean shared = true;
		logger.log(Level.INFO, "Checking whether Oracle Home \"" + ohPath + "\" is shared or not.");

		// This local value is the field, since detectCrsHome returns the cached crsHome.
		String crsHome = detectCrsHome();
		String[] nodes= new String[0];
		if (new File(crsHome).equals(new File(ohPath))) {
			nodes = fetchNodeNames();
		} else {
     		nodes = fetchNodeNames(ohPath);
		}		
		shared = OsysUtility.isSharedPath(crsHome, ohPath, nodes, isStackRunning(), walletLoc, walletCharPwd);

		logger.config("shared: " + shared);
		sharedCheckCached.put(new File(ohPath), shared);
		return shared;
	}

	/**
	 * A HAS is built for every host but only attached and registered when the host has a Grid
	 * home; that home is forced to type "crs". crsCluster must be non-null.
	 */
	protected void makeCrsDaemons() {
		for (Host host : hosts) {
			HAS has = new HAS();

			has.setName("has_" + host.getName());
			has.setNodeName(host.getHostName());
			has.setVersion(crsCluster.getVersion());
			defaultValues(has);
			has.setHost(host);
			has.setCluster(crsCluster);
			has.setNodeRole(getNodeRole(host.getNodeName()));
			if (gihomes.get(host) != null) { // happens when the grid is
				// software only to avoid consider it as gihome
				// lets make sure the hometype of that home is
				// recognized as crs home
				gihomes.get(host).getInstalledSWComponents().add(has);
				OracleHome home = gihomes.get(host);
				home.setHomeType("crs");
				has.setRuns_from(home);
				crsCluster.getHAS().add(has);
				ti.getEntities().add(has);
			}
		}
	}

	/*
	 * Detect the CRS Home
	 */
	protected CrsType crsType = CrsType.CRS;
	/**
	 * Homes containing crsctl.bin where neither CRS nor HA is configured.
	 */
	protected ArrayList<File> crsSftwareInsOnly = new ArrayList<File>();
	/**
	 * When non-empty, restricts which Grid homes makeCrsHomes builds.
	 */
	protected ArrayList<File> userSpecifiedHomes = new ArrayList<File>();

	/**
	 * Memoized in three stages: the inventory's IS_CRS_HOME flag (the last flagged home wins); if
	 * none is flagged, homes containing crsctl.bin checked for CRS or HA configuration; if still
	 * none, a software-only home. Any failure is wrapped, and a null result is an error.
	 */
	protected String detectCrsHome() {
		if (crsHome != null) { 
            return crsHome;
        } else {
        	try{
                ArrayList<String[]> homes = OUIDriver.getHomesList();

                boolean hasCrs = false;

                for(Object home:homes) {
                    String[] homeInfo=(String[])home;
                    String homePath = homeInfo[0];                    
                    if ("IS_CRS_HOME".equals(homeInfo[1])) {
                        crsHome = homePath;
                        hasCrs = true;
                    }
                }
                if (!hasCrs) {
                    for(Object home:homes) {
                        String[] homeInfo=(String[])home;
                        String homePath = homeInfo[0];
                        File crsctl = new File(homePath + File.separator +
                                "bin" + File.separator + "crsctl.bin");
                        if (crsctl.exists()) {
                            ClusterwareInfo crsInfo = new ClusterwareInfo();
                            if (crsInfo.isCRSConfigured(homePath) || crsInfo
                                        .isHAConfigured(homePath)) {
                                // The configured CRS home reported for this path is used, so it
                                // can differ from homePath.
                                crsHome = crsInfo
                                                .getConfiguredCRSHome(homePath);
                                hasCrs = true;
                            } else {
                                crsSftwareInsOnly.add(new File(homePath));
                            }
                        }
                    }
                }

                if (!hasCrs && crsSftwareInsOnly.size() > 0) {
                    String crsHomeInOlrFile = getCrsHomeFromOlrFile();

                    // The crs_home entry from olr.loc is preferred; if it is missing or empty, the
                    // first software-only home found is used.
                    if (crsHomeInOlrFile == null ||
                                crsHomeInOlrFile.length() == 0) {
                        crsHome = crsSftwareInsOnly.get(0).getAbsolutePath();
                    } else {
                        crsHome = crsHomeInOlrFile;
                    }
                }
                OUIDriver.endStdInventorySession();
            } catch (Exception e1) {
            	throw new ProductDriverException("Failed to detect Grid Infrastructure setup due to " + e1.getMessage() + ". Please fix the problem and execute opatchauto");
            }

			if (crsHome == null) { 
                throw new ProductDriverException("Cannot detect any valid Grid Infrastructure setup.");
            }
        }

		return crsHome;
	}

	/**
	 * Returns the value of the first line containing "crs_home" that splits on '=' into exactly
	 * two parts, for example "crs_home=/u01/grid" gives "/u01/grid", untrimmed. Lines with other
	 * '=' counts are skipped; a missing or unreadable file gives null.
	 */
	String getCrsHomeFromOlrFile(){
		File olrFile = new File("/etc/oracle/olr.loc");

		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(olrFile));
			String line = null;

			while ((line = reader.readLine()) != null) {
				if (line.contains("crs_home")) {
					String[] crshomeLine = line.split("=");
					if (crshomeLine != null && crshomeLine.length == 2) {
						return crshomeLine[1];
					}

				}
			}
			reader.close();
		} catch (IOException e) {
		} finally {
			if (reader != null)  
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	/**
	 * Sets crsType as a side effect, in order CRS, SIHA, then software-only, and throws when none
	 * applies. Software-only always reports not running, and an InstallException is logged and
	 * gives false.
	 */
	boolean isStackRunning() {
		boolean running = false;
		String crsHomePath = detectCrsHome();

		File gridHome = new File(crsHomePath);
		ClusterwareInfo crsInfo = new ClusterwareInfo();

		try{
			if (crsInfo.isCRSConfigured(crsHomePath)) {
				crsType = CrsType.CRS;
			} else if (crsInfo.isHAConfigured(crsHomePath)) {
				crsType = CrsType.SIHA;
			} else if (crsSftwareInsOnly.size() > 0) {
				crsType = CrsType.SOFTWARE_ONLY;
			} else {
				throw new ProductDriverException("No any valid Grid Home detected on current system",
						Type.ConfigurationNotSupported);
			}
			logger.log(Level.INFO, "crsType: " + crsType);
			if (crsType == CrsType.CRS) {
				running = crsInfo.isCRSRunning(gridHome.getAbsolutePath());
			} else if (crsType == CrsType.SIHA) {
				running = crsInfo.isHARunning(gridHome.getAbsolutePath());
			}
		}catch (InstallException e) {
			logger.log(Level.INFO, e.getMessage());
		}

		return running;
	}

	/**
	 * Builds the local inventory snapshot once; later calls return the cached object.
	 */
	@Override
	public LocalInfo getLocalInfo() {
		if (localInfo == null) {
			localInfo = new LocalInfo();
			localInfo.setOracleHomes(OUIDriver.getLocalInfo());
			for (OracleHome oh : localInfo.getOracleHomes()) {
				logger.config("Found local home at " + oh.getPath());
			}
		}
		return localInfo;
	}

	/**
	 * Needs localInfo and hosts populated. When the cluster call fails it falls back to the first
	 * cached node name, so fetchNodeNames must have succeeded earlier; findHostByName throws if
	 * that name is not in hosts.
	 */
	protected void addHostToLocalInfo() {
		try {
			localInfo.setLocalHostName(Cluster.getLocalNode());
		} catch (Exception e) {
			if (null == node_names || node_names.length<=0) {
				throw new ProductDriverException( "Failed to get local node info when crs stack down", Type.ProductApiException);
			}
			localInfo.setLocalHostName(node_names[0]);
		}
		localInfo.setLocalHost(findHostByName(localInfo.getLocalHostName()));

	}
}
