/*
 * Discovers grid infrastructure, single-instance HA (HAS) and database homes on the local host
 * through the cluster management API and assembles them into a SystemInstance entity graph. Both
 * buildSystemInstance entry points first settle crsType (through isStackRunning or checkCRSSIHA),
 * then build the top object (a cluster or a HAS), nodes and hosts, grid homes, ASM, and databases
 * with their instances, services and PDBs, and finally assign home ids and prune inactive homes.
 * Database discovery in makeDBs runs in two passes, so per-home database counts and the
 * admin/policy mixed flag are known before any database is built; those values decide whether a
 * database without instances is dropped. The skipped and patched database maps are filled as a
 * side effect and read back through their getters after a build.
 */
package com.oracle.glcm.patch.auto.db.product.driver.crs;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.driver.crs.util.CRSutil;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.ASMCluster;
import dbmodel.db_crs.ASMInstance;
import dbmodel.db_crs.DBService;
import dbmodel.db_crs.DBServiceNode;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.PDB;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.asm.ASM;
import oracle.cluster.asm.ASMFactory;
import oracle.cluster.cmdtools.SRVCTLUtil;
import oracle.cluster.common.Cluster;
import oracle.cluster.common.ClusterException;
import oracle.cluster.common.CommonFactory;
import oracle.cluster.common.ManageableEntityException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.crs.NoVersionAvailableException;
import oracle.cluster.database.DBRole;
import oracle.cluster.database.Database;
import oracle.cluster.database.DatabaseException;
import oracle.cluster.database.DatabaseFactory;
import oracle.cluster.database.DatabaseInstance;
import oracle.cluster.database.DatabaseType;
import oracle.cluster.database.InstanceException;
import oracle.cluster.database.Service;
import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.server.Node;
import oracle.cluster.server.Server;
import oracle.cluster.server.ServerException;
import oracle.cluster.server.ServerGroup;
import oracle.cluster.server.ServerGroupException;
import oracle.cluster.util.AlreadyStoppedException;
import oracle.cluster.util.NotExistsException;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;
import oracle.dbsysmodel.driver.sdk.util.OsysUtility;
import oracle.ops.mgmt.cluster.ClusterInfoException;
import oracle.ops.mgmt.cluster.NoSuchCRSHomeException;
import oracle.ops.mgmt.cluster.NoSuchExecutableException;
import oracle.ops.mgmt.cluster.Version;
import oracle.ops.mgmt.nodeapps.NodeException;

/**
 * 
 * Detects CRS based Oracle Homes (grid, SIHA and database homes) on the
 * local host and builds a SystemInstance graph from them.
 * 
 * Use getCrsProductDriverForRootAccess() for a privileged caller and
 * getCrsProductDriverForNonRootAccess() for a caller that supplies a wallet.
 * 
 **/

public class CrsProductDriver extends AbstractCrsProductDriver {
    Logger logger = Logger.getLogger(CrsProductDriver.class.getName());

    /**
     * Homes from the user's list that are neither the configured grid home nor a known
     * software-only grid home. Whenever userSpecifiedHomes is non-empty, makeDBs and
     * makeDBsForSIHA keep only databases whose home is in this list. Membership uses File.equals,
     * which compares path names as written and does not resolve links.
     */
    ArrayList<File> dbHomes = new ArrayList<File>();
    /**
     * Set by the first pass of makeDBs once both an admin managed and a policy managed database
     * have been seen. makeDBInstances then throws for a RAC database with no instances, which
     * makes makeRACDatabase skip that database.
     */
    private boolean isAdminPolicyDBMixedSetup = false;
    /**
     * Maps a database's user-assigned name to "adminManagedDB" or "policyManagedDB" for RAC
     * databases that were skipped in a mixed setup because they have no instances.
     */
    private Map<String, String> dbForSkipping = new HashMap<String, String>();
    /**
     * Same mapping for RAC databases that makeDBInstances accepted, including databases with no
     * instances outside a mixed setup; read through getDBForPatching.
     */
    private Map<String, String> dbForPatching = new HashMap<String, String>();
    /**
     * Created on first use; collects the first element of the database info list for each database
     * whose lookup failed with PRCD-1027 or PRCD-1229 in its message.
     */
    private List<String> lowerVersionSkippedDBHomeList = null;
    /**
     * Maps an Oracle home path to the number of databases counted from it by updateDBPerHome. A
     * count above 1 lets makeRACDatabase and makeSIDatabase drop a database that has no instances.
     */
    private Map<String, Integer> databasePerHome = new HashMap<String, Integer>();
    /**
     * Stays null until makeDBHomeWithNoInstance finds a node without an instance; while it is
     * null, cleanUpInactiveHomes does nothing.
     */
    private List<OracleHome> inActiveHomeList;

    /**
     * Private, so instances come only from the two static factory methods.
     */
    private CrsProductDriver() {
        
    }

    /**
     * Returns a CrsProductDriver for a caller with root privileges.
     * 
     * @return instance
     */
    public static final CrsProductDriver getCrsProductDriverForRootAccess() {
        // The wallet fields are not touched here, so they keep whatever value the superclass gives
        // them.
        CrsProductDriver driver = new CrsProductDriver();
        return driver;
    }

    /**
     * Returns a CrsProductDriver that uses the given wallet.
     * 
     * @return instance
     */
    public static final CrsProductDriver getCrsProductDriverForNonRootAccess(
            String walletLoc, char[] walletCharPwd) {
        // The wallet location and password array are stored on fields inherited from
        // AbstractCrsProductDriver before the driver is returned.
        CrsProductDriver driver = new CrsProductDriver();
        driver.walletLoc = walletLoc;
        driver.walletCharPwd = walletCharPwd;
        return driver;
    }

    /**
     * 
     * Constructs the instance graph from a list of Oracle homes. The homes can
     * be a mix of grid and database homes.
     * 
     * @param oracleHomes
     *            Homes specified by the user
     * @return the relationship graph in a new SystemInstance
     * 
     */
    public SystemInstance buildSystemInstance(List<String> oracleHomes)
            throws ProductDriverException {
        CRSutil.setupLogs();
        logger.entering(this.getClass().getName(),
                "constructConfigGraphForSepecifiedHomes");
        // A null or empty list fails with UnableToCollectKnownInformation before a new graph is
        // created or anything is built.
        if (oracleHomes == null || oracleHomes.size() < 1) {
            throw new ProductDriverException("Invalid oracle home targets",
                    ProductDriverException.Type.UnableToCollectKnownInformation);
        }
        // Each call starts a new graph, but dbHomes, userSpecifiedHomes, databasePerHome and the
        // other collections are not cleared here, so a second call on the same driver adds to what
        // the first left.
        ti = new SystemInstance();

        boolean giHomeSpecified = false;
        boolean sfwOnlySpecified = false;
        // The configured grid home from detectCrsHome is the reference that each specified path is
        // compared with through File.equals, so a path spelled differently, for example through a
        // symbolic link, falls through to dbHomes.
        File gridHome = new File(detectCrsHome());
        ArrayList<File> softwareOnlyGridHomes = new ArrayList<File>();

        // Each path lands in exactly one bucket, checked in this order: a known software-only grid
        // home, then the configured grid home, otherwise a database home. For example, given
        // [/u01/grid, /u01/db1] with /u01/grid configured, giHomeSpecified becomes true and
        // dbHomes holds only /u01/db1.
        for (String home : oracleHomes) {

            File homef = new File(home);
            // Every path is recorded in userSpecifiedHomes, and that alone turns on the dbHomes
            // filter in makeDBs and makeDBsForSIHA.
            userSpecifiedHomes.add(homef);
            // for software-only home: only considers crs software-only homes.
            if (crsSftwareInsOnly.contains(homef)) {
                logger.log(Level.FINE, "Software-only grid home is specified.");
                sfwOnlySpecified = true;
                softwareOnlyGridHomes.add(homef);
            }

            else if (gridHome.equals(homef)) {
                logger.log(Level.FINE, "Configured grid home is specified.");
                giHomeSpecified = true;
            }
            // dbhomes of software-only and configured homes are also considered
            else {
                dbHomes.add(homef);
            }
        }

        // keep only the software-only grid homes that were specified
        crsSftwareInsOnly = softwareOnlyGridHomes;

        // isStackRunning must run after crsSftwareInsOnly is narrowed, because it also sets
        // crsType and picks SOFTWARE_ONLY only when that list is non-empty. If no software-only
        // home was specified and neither CRS nor HA is configured, it throws.
        boolean stackRunning = isStackRunning();
        // cluster stays null when the stack is down; it is passed to makeDBs only when
        // stackRunning is true.
        Cluster cluster = null;
        String clusterName = "";
        // CRS and software-only types both build a cluster object. With the stack down, the name
        // comes from the CLUSTER_NAME property returned by getConfigProperties, which defaults to
        // an empty string.
        if ((crsType == CrsType.CRS) || (crsType == CrsType.SOFTWARE_ONLY)) {
            if (stackRunning) {
                cluster = getSrvmCluster();
                clusterName = cluster.getName();
            } else {
                Properties prop = getConfigProperties();
                clusterName = prop.getProperty("CLUSTER_NAME", "");
            }
            // cluster name is left empty when the grid home is not among the
            // specified homes
            if (!giHomeSpecified) {
                // Without the configured grid home in the list, the cluster object gets an empty
                // name, whatever value was read above.
                clusterName = "";
            }
            crsCluster = makeClusterObj(clusterName);
            // The hardware type depends only on the marker file that isExadata checks.
            if (isExadata()) {
                crsCluster.setHWtype("EXADATA");
            } else {
                crsCluster.setHWtype("NON-EXADATA");
            }
            getLocalInfo();
            crsCluster.setVersion(getCrsVersion(stackRunning));
            makeNodes();
            addHostToLocalInfo();

        } else if (crsType == CrsType.SIHA) {
            // SIHA gets a HAS top object instead of a cluster, and its nodes come from
            // makeNodesForSIHA.
            siha = makeSIHAObj();
            getLocalInfo();
            siha.setVersion(getCrsVersion(stackRunning));
            makeNodesForSIHA();
            addHostToLocalInfo();
        }
        // These two calls run for every crsType after the branch above, even when the branch
        // already made them.
        getLocalInfo();
        addHostToLocalInfo();
        // Grid homes are built when either kind of grid home was specified. ASM and daemons also
        // need the configured grid home and a running stack. makeCrsHomes runs first here, before
        // the ASM calls that look up grid homes in gihomes.
        if (giHomeSpecified || sfwOnlySpecified) {
            makeCrsHomes();

            if (giHomeSpecified && stackRunning) {
                if (crsType == CrsType.CRS) {
                    makeCrsDaemons();
                    makeASM();
                } else if (crsType == CrsType.SIHA) {
                    makeASMForSIHA();
                    makeSIHAHome();
                }
            }
        }
        // Databases are read from the cluster only while the stack runs. With the grid home
        // specified, all registered databases are scanned and filtered against dbHomes. Without
        // it, the specified database homes are built first with makeDBHomes and then the scan
        // runs. With the stack down, only makeDBHomes runs and no database objects are made.
        if (stackRunning) {
            if (giHomeSpecified) {
                if (crsType == CrsType.CRS) {
            	    // This branch applies to cluster versions that isVersionEqalOrlater accepts
            	    // against 20.0.0.0.0. The management database home reported by
            	    // SRVCTLUtil.getMgmtDBHome is built as a database home only when its canonical
            	    // path differs from the grid home and it also appears in dbHomes. Any
            	    // exception in the block is logged, and discovery continues with makeDBs.
            	    if(DBPatchingUtil.isVersionEqalOrlater(crsCluster.getVersion(), "20.0.0.0.0")) {
            		try {
            		String crsHomePath = detectCrsHome();
            	        logger.log(Level.INFO,"crs cluster home "+crsHomePath);
            	        SRVCTLUtil util = new SRVCTLUtil(crsHomePath);
    	                String gimrHome = util.getMgmtDBHome();
    	                logger.log(Level.INFO,"GIMR home path "+gimrHome);
    	                if((null != gimrHome) && (gimrHome.length() > 0)
    	                   && (dbHomes.size() > 0)) {
    	                    ArrayList<File> gimr = new ArrayList<File>();
    	                    File gimrDir = new File(gimrHome);
    	                    if(gimrDir.getCanonicalPath().equals(crsHomePath)){
    	                        //Do nothing, its same as Grid home
    	                    } else {
    	                        // A dbHomes entry matches when File.compareTo returns 0. Each
    	                        // match appends gimrDir and calls makeDBHomes with the list built
    	                        // so far.
    	                        for (File home : dbHomes) {
    	                            if(gimrDir.compareTo(home) == 0) {
    	                        	gimr.add(gimrDir);
    	                        	makeDBHomes(gimr);
    	                        	logger.log(Level.INFO,"Creating GIMR home from "+gimrHome);
    	                            }
    	                        }
    	                    }
    	                }	
            		} catch (Exception e) {
        	                logger.log(Level.INFO,"Unable to identify any GIMR home");
        	        }
            	    }
                    makeDBs(cluster);
                } else if (crsType == CrsType.SIHA) {
                    makeDBsForSIHA();
                }
            } else if ((dbHomes != null) && (dbHomes.size() > 0)) {
                makeDBHomes(dbHomes);
                if (crsType == CrsType.CRS) {
                    makeDBs(cluster);
                } else if (crsType == CrsType.SIHA) {
                    makeDBsForSIHA();
                }
            }
        } else {
            makeDBHomes(dbHomes);
        }

        // Home ids are assigned after every home, including GIMR and inactive candidate homes, has
        // been created and before cleanup removes any. The user's list is passed to cleanup so
        // that a software-only current home specified together with other homes aborts the build.
        setHomeIds();

        // remove invalid/inactive homes from system instance
        cleanUpInactiveHomes(oracleHomes);
        return ti;
    }

    /**
     * 
     * Determines the CRS type from the configured grid home.
     * 
     */
    private void checkCRSSIHA() {
        // The classification order is CRS, then SIHA, then SOFTWARE_ONLY when crsSftwareInsOnly is
        // non-empty; if none applies, a ProductDriverException is thrown. An InstallException from
        // the probes is only logged, and crsType keeps its previous value.
        File gridHome = new File(detectCrsHome());
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            if (crsInfo.isCRSConfigured(gridHome.getAbsolutePath())) {
                crsType = CrsType.CRS;
            } else if (crsInfo.isHAConfigured(gridHome.getAbsolutePath())) {
                crsType = CrsType.SIHA;
            } else if (crsSftwareInsOnly.size() > 0) {
                crsType = CrsType.SOFTWARE_ONLY;
            } else {
                throw new ProductDriverException("No any valid Grid Home detected on current system",
                                                     ProductDriverException.Type.ConfigurationNotSupported);
            }
        } catch (InstallException e) {
            logger.log(Level.FINE, e.getMessage());
        }

    }

    /**
     * Checks the CRS stack for the CRS type and the HA stack for SIHA. For any other crsType, or
     * when the probe throws InstallException, it reports false. Unlike isStackRunning it does not
     * change crsType, so crsType must already be set.
     */
    private boolean isCRSHASRunning() {
        boolean isRunning = false;
        File gridHome = new File(detectCrsHome());
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        try {
            if (crsType == CrsType.CRS) {
                isRunning = crsInfo.isCRSRunning(gridHome.getAbsolutePath());
            } else if (crsType == CrsType.SIHA) {
                isRunning = crsInfo.isHARunning(gridHome.getAbsolutePath());
            }
        } catch (InstallException e) {
            logger.log(Level.FINE, e.getMessage());
        }
        logger.log(Level.INFO, "isRunning: " + isRunning);
        return isRunning;
    }

    public boolean isSIHA() {
        // True only for SIHA; CRS and software-only types both take the cluster path in
        // buildSystemInstance().
        if (crsType == CrsType.SIHA) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines the CRS type and whether its stack is running.
     * 
     * @return true if the CRS or HA stack is running
     */
    @Override
    boolean isStackRunning() {
        boolean running = false;
        String crsHomePath = detectCrsHome();
        File gridHome = new File(crsHomePath);
        ClusterwareInfo crsInfo = new ClusterwareInfo();
        // crsType is reassigned on every call, so callers such as buildSIHASystemInstance
        // re-derive it as a side effect. The running check uses the type just chosen, and
        // SOFTWARE_ONLY always reports false.
        try {
            if (crsInfo.isCRSConfigured(crsHomePath)) {
                crsType = CrsType.CRS;
            } else if (crsInfo.isHAConfigured(crsHomePath)) {
                crsType = CrsType.SIHA;
            } else if (crsSftwareInsOnly.size() > 0) {
                crsType = CrsType.SOFTWARE_ONLY;
            } else {
                throw new ProductDriverException("No any valid Grid Home detected on current system",
                                                     ProductDriverException.Type.ConfigurationNotSupported);
            }

            logger.log(Level.INFO, "crsType: " + crsType);

            if (crsType == CrsType.CRS) {
                running = crsInfo.isCRSRunning(gridHome.getAbsolutePath());
            } else if (crsType == CrsType.SIHA) {
                running =
                        crsInfo.isHARunning(gridHome.getAbsolutePath());
            }
        } catch (InstallException e) {
            logger.log(Level.FINE, e.getMessage());
        }
        logger.log(Level.INFO, "running: " + running);
        return running;
    }

    /**
     * Creates the HAS with empty database and ASM lists so later steps can add to them, registers
     * it both as an entity and as the graph's top, and returns it for the caller to store in siha.
     */
    protected HAS makeSIHAObj() {

        HAS has = new HAS();
        defaultValues(has);
        has.setDBInstance(new ArrayList<SIDatabase>());
        has.setInstanceASM(new ArrayList<ASMInstance>());
        ti.getEntities().add(has);
        ti.setTop(has);
        return has;

    }

    /**
     * The steps run in a fixed order: HAS object, local info, version, nodes, host, grid homes,
     * ASM if the HA stack runs, databases, and finally linking the HAS to its home. The
     * isStackRunning call inside the version step resets crsType. makeSIHAHome comes after
     * makeCrsHomes and the database scan.
     */
    protected void buildSIHASystemInstance() throws ProductDriverException {

        logger.entering(this.getClass().getName(),
                "buildSIHASystemInstance");

        // The graph is replaced here even when buildSystemInstance() has just created one.
        ti = new SystemInstance();

        siha = makeSIHAObj();

        getLocalInfo();

        siha.setVersion(getCrsVersion(isStackRunning()));

        makeNodesForSIHA();

        addHostToLocalInfo();

        makeCrsHomes();

        if (isCRSHASRunning()) {
            makeASMForSIHA();
        }

        makeDBsForSIHA();

        makeSIHAHome();
        setHomeIds();
    }

    private void makeSIHAHome() {

        // Looks up the grid home for the HAS host in gihomes. If one is found, the HAS and the
        // home are linked both ways and the home is typed "siha"; otherwise the HAS is left
        // without runs_from.
        if (gihomes.get(siha.getHost()) != null) {
            gihomes.get(siha.getHost()).getInstalledSWComponents().add(siha);
            OracleHome home = gihomes.get(siha.getHost());
            home.setHomeType("siha");
            siha.setRuns_from(home);
        }

    }

    protected void buildCRSSystemInstance() throws ProductDriverException {

        // This path assumes the stack is up: the cluster is fetched first, and getSrvmCluster
        // throws ProductDriverException if that fails. Databases are built before daemons, and the
        // GIMR home is added after makeDBs without checking any user list, because this path takes
        // no list.
        Cluster cluster = null;
        String clusterName = null;

        cluster = getSrvmCluster();
        clusterName = cluster.getName();
        crsCluster = makeClusterObj(clusterName);
        getLocalInfo();
        crsCluster.setVersion(getCrsVersion(isStackRunning()));
        if (isExadata()) {
            crsCluster.setHWtype("EXADATA");
        } else {
            crsCluster.setHWtype("NON-EXADATA");
        }
        makeNodes();

        addHostToLocalInfo();

        makeCrsHomes();

        if (isCRSHASRunning()) {
            makeASM();
        }

        makeDBs(cluster);
	// For versions that isVersionEqalOrlater accepts against 20.0.0.0.0, the management database
	// home is built as a database home unless its canonical path equals the grid home path. Any
	// failure in this block is ignored without logging.
	if(DBPatchingUtil.isVersionEqalOrlater(crsCluster.getVersion(), "20.0.0.0.0")) {
		try {
			logger.log(Level.INFO, "crs cluster version "+crsCluster.getVersion());
	    		String crsHomePath = detectCrsHome();
	    		logger.log(Level.INFO,"crs cluster home "+crsHomePath);
	    		SRVCTLUtil util = new SRVCTLUtil(crsHomePath);
			String gimrHome = util.getMgmtDBHome();
			logger.log(Level.INFO,"GIMR home path "+gimrHome);
			if((null != gimrHome) && (gimrHome.length() > 0)) {
			    ArrayList<File> gimr = new ArrayList<File>();
			    File gimrDir = new File(gimrHome);
			    if(gimrDir.getCanonicalPath().equals(crsHomePath)){
			        //Do nothing, its same as Grid home
			    } else {
			    	gimr.add(new File(gimrHome));
			    	makeDBHomes(gimr);
			    	logger.log(Level.INFO,"Creating GIMR home from "+gimrHome);
			    }
			}
		} catch (Exception e) {}
	}

        // Daemons come after databases here, whereas buildSystemInstance(List) makes them first;
        // setHomeIds then runs over all homes made so far.
        makeCrsDaemons();
        setHomeIds();
        // report databases not running from this host and drop inactive
        // homes from the graph
        checkDBUnpresentOnLocalNode(cluster);
        // Passing null skips the rule that a software-only current home cannot be patched together
        // with other homes.
        cleanUpInactiveHomes(null);

    }

    /**
     * Constructs the configuration graph for a Grid Infrastructure or Grid
     * software only environment.
     * 
     * @return topology model
     */
    public SystemInstance buildSystemInstance() throws ProductDriverException {

        CRSutil.setupLogs();
        logger.entering(this.getClass().getName(), "buildSystemInstance");

        ti = new SystemInstance();

        // checkCRSSIHA sets crsType before the branch below. Every type other than SIHA,
        // software-only included, takes buildCRSSystemInstance.
        checkCRSSIHA();

        if (isSIHA()) {
            buildSIHASystemInstance();
        } else {
            buildCRSSystemInstance();
        }

        // Logs each entity's leaf class name and id, at FINE level only.
        for (BaseClass b : ti.getEntities()) {
            logger.log(Level.FINE, b.getLeafClassName() + " object:" + b.getId());
        }

        logger.exiting(this.getClass().getName(), "buildSystemInstance");
        return ti;
    }

    /**
     * Returns the cluster from the CommonFactory singleton and turns both of its checked
     * exceptions into a ProductDriverException of type ProductApiException, so callers need no
     * catch.
     */
    Cluster getSrvmCluster() {
        try {
            CommonFactory cf = CommonFactory.getInstance();

            return cf.getCluster();
        } catch (ClusterException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (ManageableEntityException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        }
    }

    /**
     * A database whose home getLocalInfo cannot resolve does not run from this host. The header is
     * reported once, before the first such database, followed by its name, its home and the host
     * of each configured instance. For example, running on node1 with orcl on /u01/db only on
     * node2 reports orcl, /u01/db and node2. A NotExistsException ends the scan silently; other
     * API exceptions become ProductDriverException.
     */
    public void checkDBUnpresentOnLocalNode(Cluster cluster) {

        boolean existed = false;
        try {
            for (Database sdb : cluster.fetchDatabases()) {
                OracleHome localHome =
                        getLocalInfo().getHome(sdb.getOracleHome());
                if (localHome == null) {
                    if (existed == false) {
                        Reporting.report("Following home(s) will not be included as part of current opatchauto session as they do not run from the current host.");
                        existed = true;
                    }
                    Reporting.report("\tDatabase Name: " +
                        sdb.getDBName());
                    Reporting.report("\tOracle Home: " +
                        sdb.getOracleHome());
                    Reporting.report("\tHost: ");
                    for (DatabaseInstance inst : sdb.configuredInstances()) {
                        Reporting.report(" " +
                            inst.node().getHostName());
                    }
                }
            }
            // The closing advice is reported only if at least one database was listed.
            if (existed)
                Reporting.report("\nTo complete the patching process for the above databases, execute it on host where the databases are running.");
        } catch (ClusterException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
            // Do nothing
        } catch (DatabaseException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (InstanceException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NodeException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        }
    }

    /**
     * Reads the CRS version from the running stack, or from the inventory
     * when the stack is down.
     * 
     * @param stackRunning
     * @return the CRS version
     */
    private String getCrsVersion(boolean stackRunning) {
        logger.entering(CrsProductDriver.class.getName(), "getCrsVersion");
        // The result is also kept in haVersion, which makeDBHomeWithNoInstance later logs. With
        // the stack down, the no-argument getCrsVersion is used. With it up, the CRS type asks for
        // the active version and every other type asks for the SIHA release version, both from the
        // grid home's absolute path. A missing grid home is reported as
        // UnableToCollectKnownInformation with its own message.
        if (!stackRunning) {
            logger.log(Level.FINE,
                    "CRS stack is down. Now getting crs version by OUI.");
            haVersion = getCrsVersion();
        } else {

            File ohpath = new File(detectCrsHome());
            ClusterwareInfo crsInfo = new ClusterwareInfo();
            try {
                if (crsType != CrsType.CRS) {

                    haVersion =
                            crsInfo.getSIHAReleaseVersionString(ohpath
                                    .getAbsolutePath());

                } else {
                    haVersion =
                            crsInfo.getCRSActiveVersionString(ohpath
                                    .getAbsolutePath());
                }
            } catch (NoSuchExecutableException e) {
                throw new ProductDriverException(e,
                        ProductDriverException.Type.ProductApiException);
            } catch (NoSuchCRSHomeException e) {
                throw new ProductDriverException("OracleHome Path given does not exist",
                        e, ProductDriverException.Type.UnableToCollectKnownInformation);
            } catch (ClusterInfoException e) {
                throw new ProductDriverException(e,
                        ProductDriverException.Type.UnableToCollectKnownInformation);
            } catch (InstallException e) {
                throw new ProductDriverException(e,
                        ProductDriverException.Type.ProductApiException);
            }
        }
        return haVersion;

    }

    private static File getTargetHome() {
        // Used only by isExadata_skgxpinfo. It throws ProductDriverException when ORACLE_HOME is
        // unset or names a path that does not exist, and otherwise returns the path without
        // checking that it is a directory.
        String oh = System.getenv("ORACLE_HOME");
        if (oh == null) {
            StringBuffer msg =
                    new StringBuffer(
                            " ORACLE_HOME environment variable is not set.");
            throw new ProductDriverException(msg.toString());
        }
        File f = new File(oh);
        if (!f.exists()) {
            StringBuffer msg = new StringBuffer("OracleHome:");
            msg.append(f.getAbsolutePath());
            msg.append(" doesn't exist.");
            throw new ProductDriverException(msg.toString());
        }
        return f;
    }

    public void makeASM() {
        // Builds one ASMCluster from the ASM resource, with instances from makeASMInstances,
        // attaches it to crsCluster and adds it to the graph; crsCluster must already exist. If
        // ASM is not found or is stopped, the cluster simply gets no ASM cluster, and only
        // SoftwareModuleException aborts.
        try {
            ASMFactory factory = ASMFactory.getInstance();
            ASM srvmAsm = factory.getASM();
            ASMCluster asmCluster = new ASMCluster();
            asmCluster.setASMinstances(makeASMInstances(srvmAsm));
            asmCluster.setName(srvmAsm.getName());
            defaultValues(asmCluster);
            crsCluster.setASMCluster(asmCluster);
            ti.getEntities().add(asmCluster);

        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
            logger.log(Level.WARNING, "ASM not found ", e);
        } catch (AlreadyStoppedException e) {
            logger.log(Level.INFO, "Unable to detect ASM information", e);
        }
    }

    public void makeASMForSIHA() {
        // Same lookup as makeASM, but the instances go straight onto siha and no ASMCluster entity
        // is created; siha must already exist.
        try {
            ASMFactory factory = ASMFactory.getInstance();
            ASM srvmAsm = factory.getASM();
            siha.setInstanceASM(makeASMInstances(srvmAsm));
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
            logger.log(Level.WARNING, "ASM not found ", e);
        } catch (AlreadyStoppedException e) {
            logger.log(Level.INFO, "Unable to detect ASM information", e);
        }
    }

    private List<ASMInstance> makeASMInstances(ASM srvmAsm)
            throws AlreadyStoppedException {
        // Turns each ASM instance that has a non-empty node name into an ASMInstance that runs
        // from the grid home of that node's host, found through findHostByName and gihomes.
        // Instances without a node name are skipped. The created instances are added to the
        // entities only after the loop. Node and module exceptions become ProductDriverException,
        // while AlreadyStoppedException passes to the caller.
        try {
            List<oracle.cluster.asm.ASMInstance> srvmAsmInstances =
                    srvmAsm.instances();
            List<ASMInstance> asmInstances = new ArrayList<ASMInstance>();
            for (int i = 0; i < srvmAsmInstances.size(); i++) {
                if (srvmAsmInstances.get(i).node().getName() != null &&
                    srvmAsmInstances.get(i).node().getName().length() != 0) {
                    ASMInstance asmInstance = new ASMInstance();
                    asmInstances.add(asmInstance);
                    asmInstance.setName(srvmAsmInstances.get(i).getName());
                    defaultValues((AbstractBaseTarget) asmInstance);
                    String nodeName =
                            srvmAsmInstances.get(i).node().getName();
                    Host host = findHostByName(nodeName);
                    gihomes.get(host).getInstalledSWComponents().add(asmInstance);
                    asmInstance.setRuns_from(gihomes.get(host));
                }
            }
            for (int i = 0; i < asmInstances.size(); i++) {
                ti.getEntities().add(asmInstances.get(i));
            }

            return asmInstances;
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NodeException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        }
    }

    public void makeDBsForSIHA() {

        Database sdb = null;

        // Reads every registered database through getDatabaseInfos, whose value list must hold a
        // Version at index 1; entries with fewer than two elements are skipped. Unlike makeDBs,
        // counting and building share one loop, so the databasePerHome count that makeSIDatabase
        // sees covers only the databases visited so far.
        try {
            DatabaseFactory fact =
                    DatabaseFactory.getInstance();
            Map<String, LinkedList> dbInfos = fact.getDatabaseInfos();
            Set<String> dbuniqnames = dbInfos.keySet();

            for (String dbname : dbuniqnames) {
                logger.info("dbname: " + dbname);
                List list = dbInfos.get(dbname);
                logger.info("list: " + list);
                if (list == null || list.size() <= 1)
                    continue;
                Version version = (Version) list.get(1);
                logger.info("version: " + version);
                // A lookup whose message mentions PRCD-1027 or PRCD-1229 records the list's first
                // element in lowerVersionSkippedDBHomeList and moves on to the next database. Any
                // other failure is rethrown and ends the whole scan.
                try {
                    sdb = fact.getDatabase(dbname, version);
                } catch (Exception e) {
                    String message = e.getMessage();
                    logger.info("exception message: " + message);
                    // Catch PRCD-1027 or PRCD-1229
                    if (message.indexOf("PRCD-1027") != -1 ||
                        message.indexOf("PRCD-1229") != -1) {
                        if (lowerVersionSkippedDBHomeList == null) {
                            lowerVersionSkippedDBHomeList =
                                    new ArrayList<String>();
                        }
                        lowerVersionSkippedDBHomeList.add((String)list.get(0));
                        continue;
                    } else throw e;
                }

                // When homes were specified, only databases whose home path is in dbHomes are
                // kept; when none were, all are kept.
                if (userSpecifiedHomes.size() > 0 &&
                    !dbHomes.contains(new File(sdb.getOracleHome()))) {
                    continue;
                }

                updateDBPerHome(sdb);

                OracleHome localHome =
                        getLocalInfo().getHome(sdb.getOracleHome());
                // A database is built only if getLocalInfo knows its home, and it joins siha only
                // when makeSIDatabase does not return null.
                if (localHome != null) {
                    SIDatabase sidb = makeSIDatabase(sdb);
                    if (sidb != null) {
                        siha.getDBInstance().add(sidb);
                    }

                }
            }
        } catch (NotExistsException e) {
            // Finding no registered databases is not an error: a warning is logged and printed,
            // and siha keeps an empty list. A ProductDriverException passes through unchanged, and
            // anything else is wrapped.
            logger.log(Level.WARNING, "Unable to detect any databases in SIHA",
                       e);
            System.out.println("Warning: Unable to detect any databases in SIHA.");
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (Exception e) {
            if (e instanceof ProductDriverException) {
                throw (ProductDriverException)e;
            }
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        }
    }

    /**
     * Builds the RAC and single instance databases of the cluster.
     * 
     * @throws ProductDriverException
     */
    public void makeDBs(Cluster cluster) {
        try {
            List<Database> dbList = new ArrayList<Database>();

            // fetchDatabases is tried first. If its message mentions PRCD-1027 or PRCD-1229, the
            // list is rebuilt one database at a time from the grid home's HA-managed names.
            // Databases that fail the same way are left out, and the first element of their info
            // list, matched by case-insensitive name, is recorded in
            // lowerVersionSkippedDBHomeList. Any other failure at either level is rethrown.
            try {
                dbList =
                        cluster.fetchDatabases();
                logger.info("dbList.size: " + dbList.size());
            } catch (Exception e) {
                String message = e.getMessage();
                logger.info("exception message: " + message);
                // Catch PRCD-1027 or PRCD-1229
                if (message.indexOf("PRCD-1027") != -1 ||
                    message.indexOf("PRCD-1229") != -1) {
                    ClusterwareInfo info = new ClusterwareInfo();
                    List<String> dbuniqnames =
                            info.getHAManagedDatabases(detectCrsHome());
                    DatabaseFactory fact =
                            DatabaseFactory.getInstance();
                    for (String dbname : dbuniqnames) {
                        
                            try {
                                dbList.add(fact.getDatabase(dbname));
                            } catch (Exception e1) {
                                String msg = e1.getMessage();
                                logger.info("exception msg: " + msg);
                                // Catch PRCD-1027 or PRCD-1229
                                if (msg.indexOf("PRCD-1027") != -1 ||
                                    msg.indexOf("PRCD-1229") != -1) {
                                    Map<String, LinkedList> dbInfo =
                                            fact.getDatabaseInfos();
                                    Set<String> keySet = dbInfo.keySet();
                                    for (String s : keySet) {
                                        logger.info("keySet: " + s);
                                        if (s.equalsIgnoreCase(dbname)) {
                                            List list = dbInfo.get(s);
                                            logger.info("list: " + list);
                                            if (list != null && list.size() > 0) {
                                                if (lowerVersionSkippedDBHomeList ==
                                                    null) {
                                                    lowerVersionSkippedDBHomeList =
                                                            new ArrayList<String>();
                                                }
                                                lowerVersionSkippedDBHomeList.add((String)list.get(0));
                                            }
                                            break;
                                        }
                                    }
                                } else
                                    throw e1;
                            }
                        }
                        
                    } else
                        throw e;
                }

            // The first pass counts databases per home and detects a mix of admin and policy
            // managed databases before anything is built, because makeDBInstances and
            // makeRACDatabase read both results. For example, admin database A and policy database
            // B in /u01/db set the flag to true and leave /u01/db=2 in databasePerHome.
            boolean isAdminDB = false;
            boolean isPolicyDB = false;
            for (Database sdb : dbList) {
                if (userSpecifiedHomes.size() > 0 &&
                    !dbHomes.contains(new File(sdb.getOracleHome()))) {
                    continue;
                }

                if (isAdminManagedDB(sdb))
                    isAdminDB = true;
                else
                    isPolicyDB = true;

                // The flag only ever changes from false to true on this driver.
                if (isAdminDB && isPolicyDB && !isAdminPolicyDBMixedSetup)
                    isAdminPolicyDBMixedSetup = true;
                
                updateDBPerHome(sdb);
            }
            logger.info("isAdminPolicyDBMixedSetup: " +
                        isAdminPolicyDBMixedSetup);
            // The second pass builds each kept database whose home is local: a RAC database when
            // isClusterDatabase is true, otherwise a single instance database added to crsCluster.
            // makeRACDatabase adds itself to crsCluster and may return null to skip the database.
            for (Database sdb : dbList) {

                if (userSpecifiedHomes.size() > 0 &&
                    !dbHomes.contains(new File(sdb.getOracleHome()))) {
                    continue;
                }

                OracleHome localHome =
                        getLocalInfo().getHome(sdb.getOracleHome());
                if (localHome != null) {

                    if (sdb.isClusterDatabase()) {
                        logger.info("Detected as RAC");
                        makeRACDatabase(sdb);
                    } else {
                        logger.info("Detected as SIDB");
                        SIDatabase sidb = makeSIDatabase(sdb);
                        if (sidb != null) {
                            crsCluster.getDbSI().add(sidb);
                        }
                    }

                }
            }

            // a local home that holds single instance databases but no local
            // RAC instance is typed as sidb

            List<String> racInstancesFromHome = new ArrayList<String>();
            List<String> SIDBsFromHome = new ArrayList<String>();
            String localhost = localInfo.getLocalHost().getName();

            // Collects the home paths that serve a RAC instance on this host, and the loop below
            // collects the home paths of single instance databases on this host. Each list holds a
            // given path at most once.
            for (RACDatabase rdb : crsCluster.getDbRAC()) {
                logger.fine("Checking RAC instances for " + rdb.getDatabaseName());
                String path = rdb.getOracleHome();
                for (RACDBInstance dbinst : rdb.getDbInstances()) {
                    if (dbinst.getHost().getName().equals(localhost)) {
                        logger.fine("Home " + dbinst.getRuns_from().getPath() +
                                                            " contains RAC instance " +
                                                            dbinst.getInstanceName());
                        if (!racInstancesFromHome.contains(path)) {
                            racInstancesFromHome.add(path);
                        }
                    }
                }
            }

            for (SIDatabase sidb : crsCluster.getDbSI()) {
                logger.fine("checking SIDB " + sidb.getName() + " instance " +
                                                    sidb.getInstanceName());
                String path = sidb.getOracleHome();
                if (sidb.getHost().getName().equals(localhost)) {
                    logger.fine("Home " + sidb.getRuns_from().getPath() + " contains SIDB " +
                                                        sidb.getName());
                    if (!SIDBsFromHome.contains(path)) {
                        SIDBsFromHome.add(path);
                    }
                }
            }

            // A local home is retyped "sidb" only if it serves a local single instance database
            // and no local RAC instance. For example, /u01/db1 with instance orcl1 and SIDB test
            // stays rac, while /u01/db2 with only SIDB test2 becomes sidb. Only the first host of
            // each home is compared with the local host.
            for (OracleHome oh : homes) {
                logger.fine("Checking homeType for home " + oh.getPath() +
                                                    " on host " +
                                                    localInfo.getLocalHost().getName());
                if (oh.getHosts().get(0).getName().equals(localhost) &&
                    SIDBsFromHome.contains(oh.getPath()) &&
                    !racInstancesFromHome.contains(oh.getPath())) {
                    oh.setHomeType("sidb");
                    logger.info("Changing home type of " + oh.getPath() +
                                                        " to SIDB on host " +
                                                        oh.getHosts().get(0).getName());
                }
            }


        } catch (NotExistsException e) {
            // Finding no databases in the cluster is logged as a warning and not treated as a
            // failure.
            logger.log(Level.WARNING,
                       "Unable to detect any databases in this cluster", e);
        } catch (ClusterException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (DatabaseException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (Exception e) {
            // A ProductDriverException from the helpers keeps its type. Other exceptions,
            // including rethrown PRCD failures, are wrapped as ProductApiException.
            if (e instanceof ProductDriverException) {
                throw (ProductDriverException)e;
            }
            throw new ProductDriverException(e,
                                                 ProductDriverException.Type.ProductApiException);
        }
    }


    private void updateDBPerHome(Database sdb) throws DatabaseException {
        // Increments the count for the database's home path, starting at 1; for example, orcl then
        // test from /u01/db leave /u01/db=2. Counts build up across calls and are never reset.
        String ohPath = sdb.getOracleHome();
        if(databasePerHome.containsKey(ohPath)){
            int count = databasePerHome.get(ohPath);
            count++;
            databasePerHome.put(ohPath, count);
        } else {
            databasePerHome.put(ohPath,1);
        }
    }


    /**
     * Builds a RACDatabase: type rac or racone (unset for other types), name without the ora.
     * prefix and .db suffix, spfile if readable, standby flag, instances, PDBs and services. It
     * returns null, leaving the database out of the entities and crsCluster, when the database has
     * no instances and its home has more than one database, or when makeDBInstances throws
     * ADMIN_POLICY_MIXED_DB.
     */
    public RACDatabase makeRACDatabase(Database sdb) throws Exception {

        try {

            RACDatabase db = new RACDatabase();
            // Set database type
            if (DatabaseType.RAC == sdb.databaseType()) {
                db.setDatabaseType("rac");
            } else if (DatabaseType.RACOneNode == sdb.databaseType()) {
                db.setDatabaseType("racone");
            }
            db.setName(stripPrefixSuffix(sdb.getName(), "ora.", ".db"));
            defaultValues(db);
            db.setDatabaseName(sdb.getUserAssignedName());
            db.setOracleHome(sdb.getOracleHome());
            db.setVersion(sdb.version().toString());
            db.setDbInstances(new ArrayList<RACDBInstance>());
            // A failed spfile lookup only logs a warning; the spfile location then keeps whatever
            // value the new object had.
            try {
                    db.setSpFileLoc(sdb.getSPFile());
            } catch (Exception e) {
                    logger.warning("SPFile not found "
                                            + e.getMessage());
            }
            logger.finest("SPFile: " + db.getSpFileLoc());

            if(isStandByDatabase(sdb)) {
                    db.setStandby(true);
            }
            makeDBInstances(sdb, db);

            // Example: /u01/db was counted with orcl and test, and test has no instances, so test
            // is dropped and orcl alone represents the home. A home whose only database has no
            // instances keeps that database.
            if (db.getDbInstances().size() < 1 && databasePerHome.containsKey(sdb.getOracleHome()) && databasePerHome.get(sdb.getOracleHome()) > 1) {
                 logger.log(Level.INFO, "Database home "+sdb.getOracleHome()+" has multiple database configured, so ignoring the RAC DB "+sdb.getUserAssignedName()+" which doesn't have instances as binary patching can be done using the other configured RAC database");
                 return null;
            }

            // PDBs are attached before services, and both read sdb.services().
            db.setPDB(findPDB(sdb));
            setPDBWithRACDatabase(db);
            
            db.setServices(makeServices(sdb));

            // Only a fully built database reaches the entity list and crsCluster's RAC list.
            ti.getEntities().add(db);
            crsCluster.getDbRAC().add(db);
            return db;
        } catch (DatabaseException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NoVersionAvailableException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.UnableToCollectKnownInformation);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (Exception e) {
            // Only the ADMIN_POLICY_MIXED_DB marker from makeDBInstances becomes a null result;
            // every other exception is rethrown as it is.
            if(e.getMessage().equalsIgnoreCase("ADMIN_POLICY_MIXED_DB")) {
                logger.log(Level.INFO, "Unable to detect information for database "+sdb.getUserAssignedName());
                return null;
            } else 
                throw e;
        }
    }

    private void cleanUpInactiveHomes(List<String> selectedHomes) throws ProductDriverException {
        // Walks the homes queued by makeDBHomeWithNoInstance, which are copies of a RAC home on
        // nodes where its database has no instance. For each home it gathers the admin managed
        // databases on that path and their instances on the home's host. A home with no such
        // instance is removed and reported, except on the local host when the current home is
        // software only.
        if (inActiveHomeList != null) {
            List<OracleHome> clearedOracleHomeList = new ArrayList<OracleHome>();
            boolean isCurrentHomeSoftwareOnly = false;
            // The current home comes from the OPatch.ORACLE_HOME system property; when that
            // property is unset, no home is treated as the software-only current home.
            String currentHome =
                    System.getProperty("OPatch.ORACLE_HOME");
            for (OracleHome oh : inActiveHomeList) {
                logger.info("Trying to clean inactive instance home:" +
                                                    oh.getPath() + ", host:" +
                                                    oh.getHosts().get(0).getHostName());
                String localHost = extractHostName(OsysUtility.getHostname());
                String hostName = oh.getHosts().get(0).getHostName();
                try {
                    List<RACDatabase> dbList = findAdminDBConfigured(oh);
                    List<RACDBInstance> instanceList =
                            findInstanceList(dbList, hostName);
                    // The current home counts as software only when its path matches this home,
                    // the home is on the local host and no admin instance runs there. The flag is
                    // not reset between iterations, so once set it holds for all remaining homes.
                    if (currentHome != null &&
                        DBPatchingHelper.compareFilePath(currentHome,
                                                         oh.getPath()) &&
                        localHost.equalsIgnoreCase(hostName) &&
                        instanceList.isEmpty()) {
                        isCurrentHomeSoftwareOnly = true;
                    }
                    // a software-only current home has to be patched alone
                    if (isCurrentHomeSoftwareOnly && selectedHomes != null && selectedHomes.size() > 1) {
                        throw new ProductDriverException("As current home is software only home, other homes can't be patched along with it.", ProductDriverException.Type.SoftwareOnlyHomeConfiguration);
                    }
                    
                    // For a local software-only current home with no local instance, its admin RAC
                    // databases and the copies of its path on other hosts are removed from the
                    // entities, and the local home itself stays. For example, current home /u01/db
                    // on node1, with databases only on node2, loses the RAC database and node2's
                    // /u01/db.
                    if (localHost.equalsIgnoreCase(hostName) &&
                        isCurrentHomeSoftwareOnly) {
                        logger.info("Cleaning information of home in other node as curren home is software only home");
                        if (instanceList.isEmpty()) {
                            for (RACDatabase racDB : dbList) {
                                logger.info("Cleaning RAC Database:" +
                                                                    racDB.getDatabaseName());
                                ti.getEntities().remove(racDB);
                            }
                            List<OracleHome> homeList =
                                    findOracleHomeLocatedInOtherHost(oh.getPath(),
                                                                     hostName);
                            for (OracleHome homeToClean : homeList) {
                                logger.info("Cleaning home:" +
                                                                    homeToClean.getPath() +
                                                                    ", Host:" +
                                                                    homeToClean.getHosts().get(0).getHostName());
                                ti.getEntities().remove(homeToClean);
                            }
                        }
                        continue;
                    } else {
                        // Any other home is removed only when no admin instance on its path runs
                        // on its host, and it is then listed in the report.
                        logger.info("Cleaning information of software only homes");
                        if (instanceList.isEmpty()) {
                            logger.info("Cleaning home:" + oh.getPath() +
                                                                ", Host:" +
                                                                oh.getHosts().get(0).getHostName());
                            ti.getEntities().remove(oh);
                            clearedOracleHomeList.add(oh);
                        }
                    }
                } catch (OPatchAutoException e) {
                    // A policy managed database on the path makes findAdminDBConfigured throw, so
                    // cleanup is skipped for this home only.
                    logger.info("Cleaning of homes not required as " +
                                                        e.getMessage());
                }

            }
            // The report lists only homes removed in the else branch; homes removed in the local
            // software-only case are not reported.
            if (!clearedOracleHomeList.isEmpty()) {
                Reporting.report("Following home(s) will not be included as part of current opatchauto session as it's software only RAC home:");
                for (OracleHome home : clearedOracleHomeList) {
                    Reporting.report("Home path:" + home.getPath() +
                                                        ", Host:" +
                                                        home.getHosts().get(0).getHostName());
                }
                Reporting.report("\n");
            }
        }
    }

    private List<OracleHome> findOracleHomeLocatedInOtherHost(String homePath,
                                                              String nodeName) {
        // Returns every OracleHome entity with the same path, per
        // DBPatchingHelper.compareFilePath, whose first host name differs from nodeName. Host
        // names are compared case-sensitively here, whereas cleanUpInactiveHomes compares them
        // ignoring case.
        List<OracleHome> homeList = new ArrayList<OracleHome>();
        Iterator<BaseClass> entitiesItr = ti.getEntities().iterator();
        while (entitiesItr.hasNext()) {
            BaseClass b = entitiesItr.next();
            if (b instanceof OracleHome) {
                OracleHome oh = (OracleHome)b;
                if (DBPatchingHelper.compareFilePath(oh.getPath(), homePath) &&
                    !oh.getHosts().get(0).getHostName().equals(nodeName)) {
                    homeList.add(oh);
                }
            }
        }
        return homeList;
    }

    /**
     * Collects the admin managed RAC databases that run from the given home.
     * 
     * @param oh
     * @return the admin managed RAC databases of the home
     * @throws OPatchAutoException if a policy managed database runs from the home
     */
    private List<RACDatabase> findAdminDBConfigured(OracleHome oh)
            throws OPatchAutoException {
        List<RACDatabase> racDBList = new ArrayList<RACDatabase>();
        Iterator<BaseClass> entitiesItr = ti.getEntities().iterator();
        while (entitiesItr.hasNext()) {
            BaseClass b = entitiesItr.next();
            if (b instanceof RACDatabase) {
                RACDatabase racDB = (RACDatabase)b;
                // Home paths are matched with String.equals rather than compareFilePath, and types
                // other than adminManaged and policyManaged are ignored. The scan stops at the
                // first policy managed database found on the home.
                if (racDB.getOracleHome().equals(oh.getPath())) {
                    if (racDB.getType().equals("adminManaged")) {
                        racDBList.add(racDB);
                    } else if (racDB.getType().equals("policyManaged")) {
                        throw new OPatchAutoException("No admin managed DB found");
                    }
                }
            }
        }
        return racDBList;
    }

    private List<RACDBInstance> findInstanceList(List<RACDatabase> dbList,
                                                 String nodeName) {
        // Gathers the instances of the given databases that run on nodeName, compared by exact
        // host name. An empty result is what marks a home as having no instance.
        List<RACDBInstance> instanceList = new ArrayList<RACDBInstance>();
        for (RACDatabase racDB : dbList) {
            List<RACDBInstance> dbInstances = racDB.getDbInstances();
            for (RACDBInstance instance : dbInstances) {
                if (instance.getHost().getHostName().equals(nodeName)) {
                    instanceList.add(instance);
                }
            }
        }
        return instanceList;
    }

	private boolean isStandByDatabase(Database sdb) throws DatabaseException {
		// Logical, physical and snapshot standby roles count as standby; a null role or any other
		// role does not.
		DBRole dbRole = sdb.getDBRole();
		logger.info("DB Role :: " + dbRole);
		boolean isStandby = false;
		// it's considering data guard as standby
		if (null != dbRole && (dbRole.equals(DBRole.LOGICAL_STANDBY)
				|| dbRole.equals(DBRole.PHYSICAL_STANDBY) || dbRole.equals(DBRole.SNAPSHOT_STANDBY)))
			isStandby = true;
		return isStandby;
	}

	public void setPDBWithRACDatabase(RACDatabase db) {
		// Links each PDB back to its RAC database, so db.getPDB must already be set, as
		// makeRACDatabase does just before calling this.
		List<PDB> pdbList = db.getPDB();
		for (PDB pdb : pdbList) {
			pdb.setRACDatabase(db);
		}
	}
	
	public void setPDBWithSIDatabase(SIDatabase db) {
		// Links each PDB back to its single instance database; makeSIDatabase sets the PDB list
		// just before calling this.
		List<PDB> pdbList = db.getPDB();

		for (PDB pdb : pdbList) {
			pdb.setSIDatabase(db);
		}
	}

	public List<PDB> findPDB(Database sdb) {
		// Collects distinct PDB names by calling getPDB reflectively on each service of the
		// database. Only non-empty String results count, and a repeated name yields one PDB; for
		// example, services on pdb1, pdb1 and "" give a single PDB pdb1. If a service class lacks
		// getPDB, the loop ends and the PDBs found so far are returned.
		List<PDB> pdbList = new ArrayList<PDB>();
		Map<String, PDB> pdbMap = new HashMap<String, PDB>();
		try {
			List<Service> services = sdb.services();
			for (Service serv : services) {
				Method getPDBMethod = serv.getClass().getMethod("getPDB");
				Object obj = getPDBMethod.invoke(serv);
				if (obj instanceof String) {
					String pdbName = (String) obj;
					if (pdbName != null && pdbName.length() > 0
							&& !pdbMap.containsKey(pdbName)) {
						PDB pdb = new PDB();
						logger.log(Level.FINE, "Found PDB "+pdbName);
						pdb.setName(pdbName);
						pdbList.add(pdb);
						pdbMap.put(pdbName, pdb);
						// Each new PDB is registered as an entity at once, before the owning
						// database is known to be kept.
						ti.getEntities().add(pdb);
					}
				}
			}
		} catch (NoSuchMethodException e) {
			logger.config("Method not found" + e.getMessage());
		} catch (IllegalAccessException e) {
			throw new ProductDriverException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new ProductDriverException(e.getMessage());
		} catch (DatabaseException e) {
			throw new ProductDriverException(
					"Exception when get the pdb service:\t" + e.getMessage());
		}
		return pdbList;
	}

	private List<DBService> makeServices(Database sdb)  {
	
		// Builds one DBService per service, with its running state and the database's admin or
		// policy type. Configured nodes are the provider instances whose node name matches a
		// server of the service's server group, ignoring case; with no group or no servers the
		// list is empty. For example, instances on node1 and node2 with servers node1 and node3
		// give one node, node1. Services are not added to the entities.
		List<DBService> dbServices = new ArrayList<DBService>();
		try {
			for(Service service : sdb.services()) {
				DBService dbService = new DBService();
				dbService.setName(service.getUserAssignedName());
				dbService.setIsRunning(service.isRunning());
				if (isAdminManagedDB(sdb))
					dbService.setAdministrationType("adminManagedDB");
				else
					dbService.setAdministrationType("policyManagedDB");
				List<DBServiceNode> configuredNodes = new ArrayList<DBServiceNode>();
				for(DatabaseInstance databaseInstance : service.getProviderInstances()) {	
					for(Server server : (service.getServerGroup() != null && service.getServerGroup().servers() != null) ? service.getServerGroup().servers() : new ArrayList<Server>()) {
						if (server.node().getName().equalsIgnoreCase(databaseInstance.node().getName())) {
							DBServiceNode node = new DBServiceNode();
							node.setDatabaseName(databaseInstance.getName());
							node.setDatabaseInstance(databaseInstance.getUserAssignedName());
							node.setHostName(databaseInstance.node().getName());
							node.setIsRunning(service.isRunning(databaseInstance.node()));
							configuredNodes.add(node);
						}
					}
				}
				dbService.setConfiguredNodes(configuredNodes);
				dbServices.add(dbService);
			}
		} catch (SoftwareModuleException e) {
			throw new ProductDriverException(e.getMessage());
		} catch (ServerGroupException e) {
			throw new ProductDriverException(e.getMessage());
		} catch (NodeException e) {
			throw new ProductDriverException(e.getMessage());
		} catch (ServerException e) {
			throw new ProductDriverException(e.getMessage());
		}
		return dbServices;
	}

    public void makeDBInstances(Database sdb, RACDatabase rdb) throws Exception {

        // Sets the RAC type, and takes candidate nodes from the first server group: configured
        // servers when admin managed, current servers when policy managed. Each instance becomes a
        // RACDBInstance on a home from findOrMakeHome typed rac, and its node is removed from the
        // candidates. For RAC One Node databases, the leftover candidates get placeholder
        // instances; nodes without instances are then queued by makeDBHomeWithNoInstance.
        try {
            List<DatabaseInstance> dbis = sdb.instances();
            boolean isAdminManaged = isAdminManagedDB(sdb);
            logger.info("isAdminManaged: " + isAdminManaged);
            List<Server> candServer;
            if (isAdminManaged)
            {
                rdb.setType("adminManaged");
                // Requires at least one server group; only the first group supplies candidates.
                candServer = sdb.serverGroups().get(0).configuredServers();
            }
            else
            {
                rdb.setType("policyManaged");
                candServer = sdb.serverGroups().get(0).servers();
            }
            
            logger.info("No of candidate Server: " + candServer.size());
            List<Node> candidateNodes = new ArrayList<Node>(candServer.size());
            for (Server server : candServer) {
                logger.info("server: " + server);
                // A server whose node cannot be read is logged and left out of the candidates.
                try {
                    candidateNodes.add(server.node());
                } catch (ServerException e) {
                    logger.warning("ServerException: " + e.getMessage());
                }
            }
            String dbConfigType =
                    isAdminManaged ? "adminManagedDB" : "policyManagedDB";
            logger.info("dbConfigType: " + dbConfigType);
            // With no instances in a mixed admin/policy setup, the database goes into
            // dbForSkipping and a plain Exception with message ADMIN_POLICY_MIXED_DB is thrown.
            // The catches below do not take it, so makeRACDatabase turns it into null. Otherwise
            // the database is recorded in dbForPatching, even when it has no instances.
            if (dbis.size() == 0) {
                logger.log(Level.WARNING,
                           "Warning: There are no RAC Database Instances running for " +
                           sdb);
                if (isAdminPolicyDBMixedSetup) {
                    dbForSkipping.put(sdb.getUserAssignedName(),dbConfigType);
                    throw new Exception("ADMIN_POLICY_MIXED_DB");
                }
            }
            dbForPatching.put(sdb.getUserAssignedName(),dbConfigType);
            logger.log(Level.INFO,
                       "There are " + dbis.size() +
                       " RAC database insatnces running for database: " + sdb);

            for (DatabaseInstance inst : dbis) {
                try {
                    // isPQInstance is looked up reflectively and only chooses a log message; if
                    // the method is missing or fails, a blank line is printed and the instance is
                    // still built.
                    Method isPQ =
                            inst.getClass().getMethod("isPQInstance", null);
                    if ((Boolean)isPQ.invoke(inst, null)) {
                        logger.info("the instance " + inst.getName() + " : " +
                            inst.getUserAssignedName() +
                            " runs on leaf node that belongs to PQ pools ");
                    } else {
                        logger.info("the instance " + inst.getName() + " : " +
                            inst.getUserAssignedName() +
                            " runs on hub node that belongs to server pools ");
                    }
                } catch (NoSuchMethodException e) {
                    System.out.println();
                } catch (IllegalAccessException e) {
                    System.out.println();
                } catch (InvocationTargetException e) {
                    System.out.println();
                }

                RACDBInstance dbInst = new RACDBInstance();
                dbInst.setName(inst.getUserAssignedName());
                dbInst.setInstanceName(inst.getUserAssignedName());
                defaultValues(dbInst);
                dbInst.setDbRAC(rdb);
                dbInst.setVersion(sdb.version().toString());
                Node node = inst.node();
                // Removing this instance's node from the candidates leaves only nodes without an
                // instance for the RAC One Node step below.
                updateCandidateNode(node, candidateNodes);
                logger.info("updated candidateNode: " + candidateNodes.isEmpty());
                String nodename = node.getName();
                dbInst.setHost(findHostByName(nodename));

                if (inst.isRunning()) {
                    dbInst.setIsRunning("yes");
                } else {
                    dbInst.setIsRunning("no");
                }

                // The home path is read per node, and findOrMakeHome supplies the home object for
                // that node and path. The home is typed rac even if it was typed sidb before.
                String ohPath = sdb.getOracleHome(node);
                OracleHome oh = findOrMakeHome(nodename, ohPath);
                oh.setHomeType("rac");
                oh.getInstalledSWComponents().add(dbInst);
                dbInst.setRuns_from(oh);
                logger.fine("Found DB Instance " + dbInst.getInstanceName() +
                    " running on " + nodename +
                    " from " + ohPath);
                rdb.getDbInstances().add(dbInst);
                ti.getEntities().add(dbInst);
            }

            // Example: a RAC One Node database with candidates node1 and node2 and its instance on
            // node1 leaves node2, which gets an InactiveRACOne instance marked not running on its
            // home. For other database types, leftover candidates are ignored here.
            if (!candidateNodes.isEmpty() &&
                sdb.databaseType() == DatabaseType.RACOneNode) {
                logger.info("Database type is shown as RACOne");
                for (Node node : candidateNodes) {
                    RACDBInstance dbInst = new RACDBInstance();
                    dbInst.setName("InactiveRACOne");
                    dbInst.setInstanceName("InactiveRACOne");
                    defaultValues(dbInst);
                    dbInst.setDbRAC(rdb);
                    dbInst.setVersion(sdb.version().toString());
                    String nodename = node.getName();
                    dbInst.setHost(findHostByName(nodename));
                    dbInst.setIsRunning("no");

                    String ohPath = sdb.getOracleHome(node);
                    OracleHome oh = findOrMakeHome(nodename, ohPath);
                    oh.setHomeType("rac");
                    oh.getInstalledSWComponents().add(dbInst);
                    dbInst.setRuns_from(oh);
                    logger.info("Found RACOne candidate home on " + nodename +
                        " from " + ohPath);
                    rdb.getDbInstances().add(dbInst);
                    ti.getEntities().add(dbInst);
                }

            }
            // Runs for every database that reaches this point, including databases with no
            // instances outside a mixed setup.
            makeDBHomeWithNoInstance(sdb, rdb, dbis);
        } catch (NotExistsException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (DatabaseException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (InstanceException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NodeException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NoVersionAvailableException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (ServerGroupException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        }
    }

    private void makeDBHomeWithNoInstance(Database sdb,
                                          RACDatabase rdb,
                                          List<DatabaseInstance> dbis) throws NodeException,
                                                                              NoVersionAvailableException,
                                                                              SoftwareModuleException {
        // Compares the node names that fetchNodeNames returns for the database home with the nodes
        // of its instances, ignoring case. Each node without an instance gets a home from
        // findOrMakeHome, typed rac and queued for cleanUpInactiveHomes. For example, nodes node1,
        // node2 and node3 with instances on node1 and node3 queue only node2's home.
        List<String> inactiveInstances = new ArrayList<String>();
        String oracleHomePath = sdb.getOracleHome();
        logger.info("Make DBHome with no Instance for home " + oracleHomePath +
                                            " with version " + haVersion);
        String[] databaseNodes = fetchNodeNames(oracleHomePath);
        for (int i = 0; i < databaseNodes.length; i++) {
            boolean isPresent = false;
            for (DatabaseInstance inst : dbis) {
                Node instNode = inst.node();
                if (databaseNodes[i].equalsIgnoreCase(instNode.getName())) {
                    isPresent = true;
                }
            }
            if (!isPresent) {
                inactiveInstances.add(databaseNodes[i]);
            }
        }
        if (!inactiveInstances.isEmpty()) {
            // This list is created once and collects the inactive homes of every RAC database that
            // has missing nodes, so all of them reach cleanUpInactiveHomes.
            // findOrMakeHome can return the same home twice, and contains() prevents a duplicate
            // entry.
            if (inActiveHomeList == null) {
                inActiveHomeList = new ArrayList<OracleHome>();
            }
            for (String node : inactiveInstances) {
                OracleHome oh = findOrMakeHome(node, oracleHomePath);
                if (!inActiveHomeList.contains(oh)) {
                    inActiveHomeList.add(oh);
                }
                
                oh.setHomeType("rac");
                logger.info("Created RAC instance candidate home on " + node +
                            " from " + oracleHomePath);
            }
        }

    }

    private boolean isAdminManagedDB(Database sdb) throws ServerGroupException {

        // A database is admin managed only when it has exactly one server group and that group is
        // not a server pool. A single pool, or two groups of any kind, counts as policy managed.
        boolean isAdminManaged = false;

        List<ServerGroup> serverGrp = sdb.serverGroups();
        if (serverGrp.size() == 1 && !serverGrp.get(0).isServerPool()) {
            isAdminManaged = true;
        }
        
        logger.info("isAdminManaged: " + isAdminManaged);

        return isAdminManaged;
    }

    private void updateCandidateNode(Node instanceNode,
                                     List<Node> candidateNodes) {

        // Removes the first candidate whose name matches exactly. The break right after the remove
        // ends the loop before the list is iterated again. A node whose name cannot be read is
        // logged and skipped.
        for (Node node : candidateNodes) {
            try {
                if (instanceNode.getName().equals(node.getName())) {
                    logger.info("Removing Node: " + node.getName());
                    candidateNodes.remove(node);
                    break;
                }
            } catch (NodeException e) {
                logger.warning("NodeException: " + e.getMessage());
            }
        }
    }

    public void makeSIDBInstances(Database sdb, SIDatabase sidb) {

        // Copies the instance name and availability from the database's instances onto the
        // SIDatabase. With several instances the last one wins, and with none both fields stay
        // unset. The isPQInstance reflection only chooses a log line.
        try {
            List<DatabaseInstance> dbis = sdb.instances();

            logger.info("There are " + dbis.size() +
                        " SI database instances running for database: " + sdb);

            for (DatabaseInstance inst : dbis) {
                try {
                    Method isPQ =
                            inst.getClass().getMethod("isPQInstance", null);
                    if ((Boolean)isPQ.invoke(inst, null)) {
                        logger.info("the instance " + inst.getName() + " : " +
                            inst.getUserAssignedName() +
                            " runs on leaf node that belongs to PQ pools ");
                    } else {
                        logger.info("the instance " + inst.getName() + " : " +
                            inst.getUserAssignedName() +
                            " runs on hub node that belongs to server pools ");
                    }
                } catch (NoSuchMethodException e) {
                    System.out.println();
                } catch (IllegalAccessException e) {
                    System.out.println();
                } catch (InvocationTargetException e) {
                    System.out.println();
                }

                sidb.setInstanceName(inst.getUserAssignedName());
                if (inst.isRunning()) {
                    sidb.setAvailability("yes");
                } else {
                    sidb.setAvailability("no");
                }
            }
        } catch (DatabaseException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        }
    }

    public SIDatabase makeSIDatabase(Database sdb) {

        // Builds the SIDatabase with its name stripped of ora. and .db, PDBs, home, version,
        // spfile and standby flag, then links it to the home of its only node. It returns null
        // without adding the database to the entities when there are no instances and the home has
        // more than one database. By that point the database is already attached to its home and
        // its PDBs are entities.
        try {

            SIDatabase db = new SIDatabase();
            db.setName(stripPrefixSuffix(sdb.getName(), "ora.", ".db"));
            defaultValues(db);
                
            db.setPDB(findPDB(sdb));
            setPDBWithSIDatabase(db);
            
            db.setOracleHome(sdb.getOracleHome());
            db.setDatabaseName(sdb.getUserAssignedName());
            db.setVersion(sdb.version().toString());
            try {
                db.setSpFileLoc(sdb.getSPFile());
            } catch (Exception e) {
                logger.warning("SPFile not found " + e.getMessage());
            }
            if(!StringUtil.isNullOrEmpty(db.getSpFileLoc(), true)){
                logger.finest("SPFile: " + db.getSpFileLoc());
            }
            List<Node> nodes = sdb.nodes();
            // Exactly one node is required; for example, a database registered on two nodes fails
            // with "Non-cluster database x has 2 nodes" as InvalidConfiguration.
            if (nodes.size() != 1) {
                throw new ProductDriverException("Non-cluster database " +
                    db.getName() + " has " + String.valueOf(nodes.size()) +
                    " nodes", ProductDriverException.Type.InvalidConfiguration);
            }
            Node node = nodes.get(0);

            String nodename = node.getName();
            db.setHost(findHostByName(nodename));

            String ohPath = sdb.getOracleHome(node);
            OracleHome oh = findOrMakeHome(nodename, ohPath);
            // a home already typed rac keeps its type
            if (oh.getHomeType() == null ||
                !oh.getHomeType().equals("rac")) {
                oh.setHomeType("sidb");
            }
            oh.getInstalledSWComponents().add(db);
            db.setRuns_from(oh);

            if(isStandByDatabase(sdb)) {
                    db.setStandby(true);
            }	
            makeSIDBInstances(sdb, db);

            if (sdb.instances().size() < 1 && databasePerHome.containsKey(sdb.getOracleHome()) && databasePerHome.get(sdb.getOracleHome()) > 1) {
                logger.log(Level.INFO, "Database home "+sdb.getOracleHome()+" has multiple database configured, so ignoring the Single instance DB "+sdb.getUserAssignedName()+" which doesn't have instances as binary patching can be done using the other configured Single instance database");
                return null;
            }

            ti.getEntities().add(db);
            return db;

        } catch (NodeException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (DatabaseException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NotExistsException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (SoftwareModuleException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.ProductApiException);
        } catch (NoVersionAvailableException e) {
            throw new ProductDriverException(e,
                    ProductDriverException.Type.UnableToCollectKnownInformation);
        }

    }

    public Map<String, String> getDBForSkipping() {
        // Returns the map field itself, filled by makeDBInstances during a build.
        return dbForSkipping;
    }

    public Map<String, String> getDBForPatching() {
        // Returns the map field itself, filled by makeDBInstances for every RAC database it
        // accepted.
        return dbForPatching;
    }
        
    String stripPrefixSuffix(String name, String prefix, String suffix) {
        // Removes the prefix and suffix only when both are present: "ora.orcl.db" gives "orcl",
        // while "orcl.db" and "ora.orcl" come back unchanged.
        if (name.startsWith(prefix) && name.endsWith(suffix)) {
            return name.substring(prefix.length(), name.length() -
                suffix.length());
        } else {
            return name;
        }
    }

    public static boolean isExadata() {
        // Decides Exadata solely by whether the cell OS marker file exists at a fixed absolute
        // path; no command is run.
        Logger logger = Logger.getLogger(CrsProductDriver.class.getName());
        // look for the cell OS setup marker file
        logger.info("Checking for Exadata. Looking for /opt/oracle.cellos/ORACLE_CELL_OS_IS_SETUP file.");
        File imageinfo =
            new File("/opt/oracle.cellos/ORACLE_CELL_OS_IS_SETUP");
        if (imageinfo.exists()) {
            logger.info("Found Exadata!");
            return true;
        }
        logger.info("This is not an Exadata environment");
        return false;
    }

    public static boolean isExadata_skgxpinfo() {
        // Runs bin/skgxpinfo under ORACLE_HOME and treats a first output line of rds, ignoring
        // case, as Exadata; a missing executable means not Exadata. Only the first line is read.
        // I/O errors become a ProductDriverException of type Unknown, and an unset or missing
        // ORACLE_HOME throws through getTargetHome.
        Logger logger = Logger.getLogger(CrsProductDriver.class.getName());
        logger.entering(CrsProductDriver.class.getName(), "isExadata");
        try {
            File ohpath = getTargetHome();
            // A child path that starts with the separator still resolves under the parent: /u01/db
            // plus /bin/skgxpinfo gives /u01/db/bin/skgxpinfo.
            File skgxpinfo =
                new File(ohpath, File.separator + "bin" + File.separator +
                         "skgxpinfo");
            if (!skgxpinfo.isFile()) {
                logger.info("Non-Exadata environment:" +
                " skgxpinfo command does not exists at " +
                skgxpinfo.getPath());
                return false;
            }
            Process p =
                Runtime.getRuntime().exec(new String[] { skgxpinfo.getPath() });
            BufferedReader b =
                new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s = b.readLine();
            b.close();
            logger.info("skgxpinfo returned: " + s);
            if (s != null && s.equalsIgnoreCase("rds")){
                logger.info("Found Exadata env");
                logger.entering(CrsProductDriver.class.getName(),
                    "isExadata");
                return true;
            } else {
                logger.info("Found non-Exadata env");
                logger.exiting(CrsProductDriver.class.getName(),
                    "isExadata");
                return false;
            }
        } catch (IOException e) {
            throw new ProductDriverException(e.getMessage(), e,
                                ProductDriverException.Type.Unknown);
        }
    }

	
}
