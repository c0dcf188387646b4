/*
 * Builds the patching topology for a cluster (CRS/GI) setup. createSystemInstance picks a
 * system-instance XML file from session state, options or a default location. It turns that file
 * into a SystemInstance and config graph and stores both on the PatchPlanner singleton.
 * buildTopology then reads hosts and Oracle homes from that graph, groups homes by host, orders
 * the hosts when patching remotely, and converts each host into a topology Host carrying a
 * credential and typed HomeImpl entries. validate packs options and planner state into a
 * ValidationParam for DBValidationController. The fields crsPD, isSidbOnly and hostVsHomeMap carry
 * state between these steps, so the graph and driver must be in place before the topology is built
 * or the XML file is created.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.common.IListComparator;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.readme.ReadmeFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.GIProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACNonSharedProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.RACSharedProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.SIDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.SIHAProductType;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CRSDummyProductDriver;
import com.oracle.glcm.patch.auto.db.product.driver.sidb.SIDBProductDriver;
import com.oracle.glcm.patch.auto.db.product.graphlib.CRSConfigGraph;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.sequence.HostListComparator;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.product.ProductTypeImpl;
import com.oracle.glcm.patch.auto.product.SupportType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.HomeImpl;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * Cluster-specific topology builder; relies on inherited state such as options, command,
 * credentialManager, logger, topology, _linkedHomeList and isDefaultProductTypeRequired.
 */
public class CRSTopologyBuilder extends AbstractTopologyBuilder
{

    /**
     * Maps a host name, exactly as the model reports it, to the Oracle homes installed on it;
     * filled in buildTopology and read by getHost and addHomeToHost.
     */
    private Map<String, List<OracleHome>> hostVsHomeMap = null;
    /**
     * Set only in the non-SIDB branch of createSystemInstance; createSystemInstanceXML reads the
     * local host name from it when not in SIDB-only mode.
     */
    private CRSDummyProductDriver crsPD;
    /**
     * True when the SIDB_ONLY option is "true" or the SIDB switch is on; it selects the file name
     * and the host lookup used for the system-instance XML.
     */
    private boolean isSidbOnly = false;
    /**
     * Refreshed in buildTopology and addHomeToHost and compared with each home path to flag GIMR
     * homes.
     */
    private String gimrPath;
    /**
     * Set only by createSystemInstanceXML; createSystemInstance declares a local variable of the
     * same name, so it does not touch this field.
     */
    private File systemInstanceFile = null;

    public CRSTopologyBuilder(OPatchAutoCommand command, OPatchAutoOptions options) {
        super(command, options);
    }

    @Override
    public void buildTopology(CredentialManager credentialManager) throws OPatchAutoException {
        // Recreated on every call so that homes from an earlier build do not carry over into this
        // one.
        hostVsHomeMap = new HashMap<>();
        super.buildTopology(credentialManager);

        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("\nSystem information captured::\n");
            // The config tree text is logged only at FINEST level, and not for SIDB-only or report
            // runs.
            if (!isSidbOnly && !command.isReport())
            {
                logger.finest(ReadmeFactory.getInstance().getConfigTreeText() + "\n");
            }
        }

        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        gimrPath = DBPatchingHelper.getGIMRHomePath();
        try {
            List<Host> hostModelList = configGraph.getTargets(Host.class);
            List<OracleHome> homeModelList = configGraph.getTargets(OracleHome.class);

            // Every host first gets an empty list so hosts without homes still have a key; getHost
            // attaches homes only when the key exists.
            for (Host host : hostModelList) {
                hostVsHomeMap.put(host.getHostName(), new ArrayList<>());
            }

            for (OracleHome oh : homeModelList) {
                for (Host host : oh.getHosts()) {
                    List<OracleHome> homeList = hostVsHomeMap.get(host.getHostName());
                    // A home that lists a host missing from the graph's host targets is dropped
                    // for that host instead of creating a new key.
                    if (homeList != null) {
                        homeList.add(oh);
                    }
                }
            }

            OPatchAutoOption remoteOption = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
            // Boolean.valueOf yields false for null and for any text other than "true" (ignoring
            // case), so a missing value means local patching.
            Boolean isRemote = Boolean.valueOf(remoteOption.getValue());

            IListComparator<Host> hostListComparator = getHostListComparator();
            // Hosts are reordered only for remote patching; local runs keep the order the graph
            // returned.
            if (isRemote && hostListComparator != null) {
                hostModelList = hostListComparator.sequence(hostModelList);
            }

            List<com.oracle.glcm.patch.auto.topology.Host> hostList = new ArrayList<>();
            for (Host host : hostModelList) {
                hostList.add(getHost(host));
            }

            for(com.oracle.glcm.patch.auto.topology.Host h : hostList) {
                logger.info("hostList: " + h.getHost());
            }

            // Snapshot of the converted hosts taken before remote hosts are filtered out below.
            List<com.oracle.glcm.patch.auto.topology.Host> completeHostList = new ArrayList<>();
            completeHostList.addAll(hostList);

            for(com.oracle.glcm.patch.auto.topology.Host h : hostList) {
                logger.info("completeHostList: " + h.getHost());
            }

            // Runs before the remote filter so shared-home data sees every host; the linked list
            // is filled by addHomeToHost during the getHost calls above.
            if (!_linkedHomeList.isEmpty()) {
                fillSharedHomeInformation(hostList);
            }

            // In local mode only non-remote hosts stay in the topology; the iterator's remove
            // avoids a ConcurrentModificationException during the loop.
            if (!isRemote)
            {
                Iterator<com.oracle.glcm.patch.auto.topology.Host> itr = hostList.iterator();
                while (itr.hasNext())
                {
                    com.oracle.glcm.patch.auto.topology.Host host = itr.next();

                    if (host.isRemote())
                    {
                        itr.remove();
                    }
                }
            }

            for(com.oracle.glcm.patch.auto.topology.Host h : hostList) {
                logger.info("Post remote check hostList: " + h.getHost());
            }

            // The topology is built from the filtered list, so in local mode remote hosts never
            // appear in it.
            topology = getTopology(hostList);
        }catch (OPatchAutoException e) {
            // Logged with context and rethrown unchanged so the caller still sees the original
            // failure.
            logger.log(Level.SEVERE, "Failed to create topology :: Unable to determine opatch auto home :: " + e.getMessage());
            throw e;
        }
    }

    @Override
    public void createSystemInstance() throws OPatchAutoException {

        SystemInstance systemInstance = null;
        ConfigGraph configGraph = null;
        OPatchAutoOption systemSnapShotFileOption = options.getOption(DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());
        OPatchAutoOption topologyOption = options.getOption("topology");
        OPatchAutoOption sidbOnlyOption = options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue());
        // The SIDB switch alone also makes the run SIDB-only, but it changes which branch builds
        // the instance further down.
        boolean sidbPatching = options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
        isSidbOnly = Boolean.parseBoolean(sidbOnlyOption.getValue()) || sidbPatching;
        logger.fine("SIDBonly is set to " + isSidbOnly);
        File systemInstanceFile = null;
        boolean canDeleteSystemFile = false;
        // Sources are tried in a fixed order and only the first that applies is used: OOP
        // switch-home apply session, resumed session, snapshot option, topology option, then the
        // default file.
        if (DBPatchingHelper.isOOPSwitchPatchingSession(options) && command.isApply()) {
            //Switch Home - get the system instance associated with the Session
            OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
            systemInstanceFile = new File(oopSessionInfo.getSystemInstanceFilePath());

        } else if (command.isResumed()){
            File file = readSystemInstanceXML();
            // A path that does not exist leaves systemInstanceFile null, which makes the non-SIDB
            // path below throw.
            if (file.exists()) {
                systemInstanceFile = file;
            }
            PatchPlanner.getInstance().setSystemInstanceFilePath(systemInstanceFile.getAbsolutePath());
        }else if (systemSnapShotFileOption != null && systemSnapShotFileOption.getValue() != null) {
            File file = new File(systemSnapShotFileOption.getValue());
            if (file.exists()) {
                systemInstanceFile = file;
            }
        } else if (topologyOption != null && topologyOption.getValue()!= null) {
            File file = null;
            // In SIDB-only mode the topology file is turned into a complete SIDB instance and
            // written to the system-instance path; otherwise it is used as given.
            if (isSidbOnly) {
                logger.fine("Going to create sidb system instance.");
                file = createCompleteSIDBInstance(command.name(), topologyOption.getValue());
            } else {
                file = new File(topologyOption.getValue());
            }

            if (file.exists()) {
                systemInstanceFile = file;
            }
        } else {
            //First check the file already exist: TopologyCreator writes it under <customLogDir>/opatchautodb
            String logDir = options.getOption("customLogDir").getValue();
            // Example: customLogDir "/u01/log " and command name X give
            // "/u01/log/opatchautodb/opatch_gi_X_config.xml"; trim removes the trailing space.
            // With no log dir the file lives under /tmp.
            File file = logDir == null ? new File("/tmp/opatch_gi_" + command.name() + "_config.xml")
                    : new File(logDir.trim() + File.separator + "opatchautodb", "opatch_gi_" + command.name() + "_config.xml");
            if (file.exists()) {
                systemInstanceFile = file;
            }
            // Only a file found at this default location is marked for deletion once it has been
            // loaded.
            canDeleteSystemFile = true;
        }

        // SIDB-only mode without the SIDB switch hands the file to SIDBProductDriver, and no
        // config graph is set on the planner here.
        if (isSidbOnly && !sidbPatching) {
            try {
                SIDBProductDriver sidbProductDriver = new SIDBProductDriver();
                sidbProductDriver.createSIDBSystemInstance(systemInstanceFile);
            } catch (java.io.FileNotFoundException fe) {
                throw new OPatchAutoException("System instance file not found: " + fe.getMessage());
            }
        } else {
            // Every other path needs a file; a missing one stops the run before any driver is
            // created.
            if (systemInstanceFile == null) {
                throw new OPatchAutoException(Integer.toString(72050, 245));
            }
            crsPD = new CRSDummyProductDriver();
             ((DummyProductDriver)crsPD).setDummyConfigFile(systemInstanceFile);
            // The dummy driver parses the configured file into a SystemInstance and supplies the
            // local host info used as the graph's local host.
            systemInstance = crsPD.constructSystemInstance();
            LocalInfo localInfo = crsPD.getLocalInfo();
            PatchPlanner.getInstance().setLocalInfo(localInfo);
            logger.log(Level.FINE, "Creating config graph from instance");
            configGraph = new CRSConfigGraph(systemInstance, localInfo.getLocalHost());

            // Both objects go onto the PatchPlanner singleton, where buildTopology and validate
            // read them back.
            PatchPlanner.getInstance().setSystemInstance(systemInstance);
            PatchPlanner.getInstance().setConfigGraph(configGraph);
        }

        // The default-location file is removed only after the graph has been built from it, so it
        // is consumed once.
        if (canDeleteSystemFile) {
            systemInstanceFile.delete();
        }
    }

    //Override to add specific stuff required by the product
    @Override
    public List<ValidationResult> validate(SystemInstance systemInstance, ConfigGraph configGraph) throws OPatchAutoException {
        // Each value is stored under the ordinal of its ValidationParamKey, so keys and values
        // must match what DBValidationController reads.
        ValidationParam params = new ValidationParam();
        params.set(ValidationParamKey.SYSTEM_INST.ordinal(), systemInstance);
        params.set(ValidationParamKey.CONFIG_GRAPH.ordinal(), configGraph);
        OPatchAutoOption option = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
        boolean isRemote = Boolean.valueOf(option.getValue());
        params.set(ValidationParamKey.REMOTE_PATCHING.ordinal(), isRemote);

        boolean isAnalyzeSession = options.getOption("analyze").isSwitchEnabled();
        params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), isAnalyzeSession);
        params.set(ValidationParamKey.OOP_ENABLED.ordinal(), DBPatchingHelper.isOOPPatchingSession(options));
        params.set(ValidationParamKey.OOP_OPERATION_TYPE.ordinal(), DBPatchingHelper.getOperationType(options));
        params.set(ValidationParamKey.WALLET_LOC.ordinal(), DBPatchingHelper.getWalletLocation(options));
        params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(), DBPatchingHelper.isGenerateStepCommand(options));
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.BUILD_TOPOLOGY);
        // Counts as a resume only for rollback with a non-empty id; such runs and OOP switch-home
        // sessions leave the patch bag out of the params.
        boolean isResume = command.isRollback() && !StringUtil.isNullOrEmpty(options.getOption("id").getValue());
        if (!isResume && !DBPatchingHelper.isOOPSwitchPatchingSession(options)) {
            PatchPlanner patchPlanner = PatchPlanner.getInstance();
            PatchPackagesBag patchPackagesBag = patchPlanner.getOPlanEnv().getPatchesBag();
            params.set(ValidationParamKey.PATCHPACKAGESBAG.ordinal(), patchPackagesBag);
        }
        params.set(ValidationParamKey.OPERATION.ordinal(), command);
        //Check for SIDB only patching
        boolean sidbOnlyOption = Boolean.valueOf(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue()) ||
                options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
        // Same SIDB-only rule as createSystemInstance; the key is set only when true and is
        // otherwise left absent.
        if (sidbOnlyOption) {
            params.set(ValidationParamKey.SIDB_ONLY.ordinal(), true);
        }

        boolean isOhOptionSpecified = false;
        // If the helper throws, the flag stays false and validation still runs.
        try {
            isOhOptionSpecified = DBPatchingHelper.isOHOrDatabaseOptionSpecified(options);
        } catch (OPatchAutoException ae ) {

        }
        params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), isOhOptionSpecified);
        // If the option lookup throws, the NONROLLING key is simply left unset.
        try {
            params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled());
        } catch (OPatchAutoException oe) {
            //Ignore
        }
        DBValidationController validationController = new DBValidationController();
        // Returns whatever the controller reports as failed validations to the caller.
        List<ValidationResult> failedValidations = validationController.invoke(params);
        return failedValidations;
    }

    /**
     * Reads the topology file into a SIDB SystemInstance, then creates the directory and file
     * owned by the owner of the opatchauto DB script under the ORACLE_HOME system property, writes
     * the instance and returns that file.
     */
    private File createCompleteSIDBInstance(String command, String fileName) throws OPatchAutoException {
        SystemInstance systemInstance = createSIDBSystemInstance(fileName);

        //First create the complete dummy file.
        String owner = OUIDriver.checkFileOwner(new File(System.getProperty("ORACLE_HOME"), DBCommonPatchingConstants.OPATCHAUTO_DB_SCRIPT));
        boolean ok = DBPatchingUtil.mkdirs (getSystemInstanceFilePath(), owner, null);
        //might throw exception
        String filePath = getSystemInstanceFilePath() + File.separator + getSystemInstanceFileName();
        // Only the file-creation result decides whether to throw here.
        ok = DBPatchingUtil.createNewFile(filePath, owner, null);
        if (!ok) {
           throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72035), getSystemInstanceFilePath()));
        }

        File configXML = new File(filePath);
        try {
            // The instance is written to the freshly created file; a FileNotFoundException is
            // turned into an OPatchAutoException.
            systemInstance.writeFile(configXML);
        } catch (FileNotFoundException e) {
            throw new OPatchAutoException(Integer.toString(72050, 245));
        }
        return configXML;

    }

    /**
     * Reads the given file, takes the first SIDatabase target and rebuilds a full SystemInstance
     * through SIDBProductDriver using the value of the home option.
     */
    private SystemInstance createSIDBSystemInstance(String topologyFile) throws OPatchAutoException {
        //Should create the topology from the SI file
        //Get the topology and home and create topology object
        SIDatabase sidb = new SIDatabase();
        SystemInstance sysInst = new SystemInstance();
        try {
            sysInst = sysInst.readFile(new File(topologyFile));
            List<SIDatabase>sidbs = sysInst.getTargetsOfType(SIDatabase.class);
            if (sidbs != null) {
                // When several SIDB targets exist, only the first is used.
                sidb = sidbs.get(0);
            }
            //Overwrite the options home for SIDB.
            String oh = options.getOption("home").getValue();
            // The home option value is passed in and overrides the home recorded for the database
            // in the file.
            SIDBProductDriver sidbPrdDr = new SIDBProductDriver(sidb, oh);
            sysInst = sidbPrdDr.buildSystemInstance();
            // A null build result is treated as a failure and converted in the catch below.
            if (sysInst == null) {
                throw new OPatchAutoException(Integer.toString(72050, 245));
            }
        } catch(OPatchAutoException e) {
            // Both failure kinds are logged with their cause and replaced by a new
            // OPatchAutoException, so the cause is only in the log.
            logger.throwing("Detailed Exception : ", e.getMessage() , e);
            throw new OPatchAutoException(Integer.toString(72050), 245);
        } catch (java.io.FileNotFoundException fe) {
            logger.throwing("Detailed Exception : ", fe.getMessage() , fe);
            throw new OPatchAutoException(Integer.toString(72050), 245);
        }

        return sysInst;
    }

    /**
     * Example: session option "abc" gives "opatch_gi_abc_config.xml"; SIDB-only runs always use
     * the fixed SIDB name.
     */
    @Override
    protected String getSystemInstanceFileName() throws OPatchAutoException{
        if (isSidbOnly) {
            return "opatch_sidb_config.xml";
        }
        return "opatch_gi_" +  options.getOption("session").getValue() + "_config.xml";
    }

    //comparator stuff
    private IListComparator<Host> getHostListComparator() {
        // Returns a new comparator on each call; buildTopology uses it only for remote runs.
        return new HostListComparator();
    }

    /* Helper functions */
    private com.oracle.glcm.patch.auto.topology.Host getHost(Host hostModel) throws OPatchAutoException {
        // When the model host has an unusable name, this empty HostImpl is returned without a
        // name, credential or homes.
        HostImpl host = new HostImpl();

        String hostName = hostModel.getHostName();
        if (!StringUtil.isNullOrEmpty(hostName, true)) {
            host.setHost(hostName);
            //Set remote connection type ??
            //Right now just set it to linuxclisshuserequivalence ??
            host.setRemoteConnectionType("linuxclisshuserequivalence");
            // A credential is looked up only when a credential manager is present.
            if (credentialManager != null) {
                String currentUser = System.getProperty("user.name");
                Credential credential = null;
                try {
                    // Tries the wallet entry for the current OS user first; a failure is logged at
                    // FINE level and the host-only lookup below is used instead.
                    credential = credentialManager.getCredential(host.getHost(), null, currentUser);
                } catch (OPatchAutoException oe) {
                    logger.fine("Unable to get credential from the wallet for user " + currentUser);
                }
                if (credential == null) {
                    credential = credentialManager.getCredential(host.getHost());
                }
                host.setCredential(credential);
            }

            // Homes are attached only to hosts that buildTopology registered in the map.
            if (hostVsHomeMap.get(hostModel.getHostName()) != null)
            {
                addHomeToHost(hostModel, host);
            }
        }

        return host;
    }


    /**
     * Adds each eligible home of the model host to the topology host as a typed HomeImpl and
     * records a lib path per host.
     */
    private void addHomeToHost(Host hostModel, HostImpl host) throws OPatchAutoException {

        List<OracleHome> list = hostVsHomeMap.get(hostModel.getHostName());
        HomeImpl home = null;
        String usrName = null;
        //Always expect the credential of remote host to be in wallet.
        if (host.getCredential() != null) {
            // This user name picks remote homes for the lib path; with no credential it stays null
            // and equalsIgnoreCase(null) is false, so no remote lib path is set.
            usrName = host.getCredential().getUsername();
        }
        //Go thru the list of homes and check version is not the same
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        gimrPath = DBPatchingHelper.getGIMRHomePath();
        //During report, no need to handle oracle home versions.
        String version = null;
        // Report runs skip the version filter entirely, so every home is added.
        if (!command.isReport()) {
            version = PatchPlanner.getInstance().getPrimaryPatchVersion();
        }
        for (OracleHome oracleHome : list) {
            //During report, no need to handle oracle home versions.
            if (!command.isReport() && !DBPatchingUtil.canIncludeTargetByVersion(configGraph, oracleHome, version)){
                logger.info("Skipping home :: " + oracleHome.getPath() + " in host::" + host.getHost());
                PatchPlanner.getInstance().getOPlanEnv().getPatchingStatusOfOracleHome().put(oracleHome.getPath(), "skipped");
                continue;
            }
            String hostName = host.getHost();
            // On a remote host the first home owned by the credential user becomes the lib path,
            // and containsKey keeps that first choice; local hosts always use the opatchauto home.
            if (host.isRemote()) {
                //Just add home where jobs can be executed in the remote host.
                if (oracleHome.getOwner().equalsIgnoreCase(usrName) && !getLibPathMap().containsKey(hostName))
                {
                    putLibPath(hostName, oracleHome.getPath());
                }
            } else {
                //Just add home where jobs can be executed in the local host.
                putLibPath(hostName, OPatchAutoHelper.getOPatchAutoHome());
            }
                home = new HomeImpl();
                home.setHost(host);
                home.setInvPtrLoc(oracleHome.getCentralInvPtr());
                home.setLocation(oracleHome.getPath());
                home.setOwner(oracleHome.getOwner());
                //Version is used in selecting the patches. Mention the version here.
                home.setVersion(findHomeVersion(home, configGraph));

                ProductType productType = null;
                // Maps the home type string to a product type; any other type throws
                // UnsupportedOperationException and aborts the whole build.
                switch (oracleHome.getHomeType()) {
                    case "rac":
                        productType = new RACProductType();
                        break;
                    case "crs":
                        productType = new GIProductType();
                        break;
                    case "siha":
                        productType = new SIHAProductType();
                        break;
                    case "sidb":
                        productType = new SIDBProductType();
                        break;
                    default:
                        logger.log(Level.SEVERE, "Home of type ::" + oracleHome.getHomeType() + " is not supported.");
                        throw new UnsupportedOperationException("Home of type ::" + oracleHome.getHomeType() + " is not supported.");
                }

                home.addProductType(productType);

                // A "rac" home also gets a shared or non-shared product type, depending on its
                // shared flag.
                if (oracleHome.getHomeType().equals("rac")) {
                    if (oracleHome.getIsShared()) {
                        home.addProductType(new RACSharedProductType());
                    } else {
                        home.addProductType(new RACNonSharedProductType());
                    }
                }

                // When the inherited flag is set, each home also gets a "default" home-level
                // product type detected through the inventory marker files.
                if (isDefaultProductTypeRequired) {
                    ProductType _defaultProductType =
                            new ProductTypeImpl("default",
                                    SupportType.home, getMarkerFilePaths(), true);
                    home.addProductType(_defaultProductType);
                }

                // Shared homes are queued in the linked-home list that buildTopology later passes
                // to fillSharedHomeInformation.
                if (oracleHome.getIsShared()) {
                    addToLinkedHomeList(home);
                }

                logger.info("GIMR home location " + gimrPath);
                logger.info("Oracle home location " + oracleHome.getPath());
                logger.info("Oracle home type " + oracleHome.getHomeType());
                // Uses exact string equality, so a path that differs from gimrPath only by a
                // trailing separator is not flagged; crs homes are never flagged.
                if (gimrPath != null && oracleHome.getPath().equals(gimrPath) && !oracleHome.getHomeType().equals("crs")) {
                    home.setGIMR(true);
                    logger.info("GIMR home detected at " + oracleHome.getPath());
                }

                host.addHome(home);
                logger.info("home: " + home.getLocation() + " in host: " + host.getHost());
        }
    }

    /**
     * Builds a new insertion-ordered set on each call, listing registry.xml before comps.xml.
     */
    private Set<String> getMarkerFilePaths() {
        Set<String> markers = new LinkedHashSet<>();
        markers.add("inventory/registry.xml");
        markers.add("inventory/ContentsXML/comps.xml");
        return markers;
    }

    //Override to add product specific config.
    @Override
    protected File createSystemInstanceXML() throws OPatchAutoException {
        //For CRS, the system instance is dumped here. This will be consumed by dbmodel for building SystemInstance.
        String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
        // The file owner of oraInst.loc in the planner's Oracle home becomes the owner of the
        // directory and file created below.
        String crsOwner = OUIDriver.checkFileOwner(new File(oracleHome, "oraInst.loc"));
        String path = getSystemInstanceFilePath();
        //Use crsOwner to create file
        Credential credential = null;
        String host = "";   
        // Example: an opatchauto host of "node1.dom" is cut to "node1"; a name without a dot is
        // kept as is.
        if (isSidbOnly) {
            host = OPatchAutoHelper.getOPatchAutoHost();
            if (host != null && host.indexOf(".") != -1) {
                host = host.substring(0, host.indexOf("."));
            }
        } else {
            // Outside SIDB-only mode the local host comes from crsPD, which createSystemInstance
            // must have set.
            host = crsPD.getLocalInfo().getLocalHostName();
        }
        credential = DBPatchingHelper.getOwnerOrCurrentUserCred(host, crsOwner, credentialManager);
        boolean ok = DBPatchingUtil.mkdirs (path, crsOwner, credential);
        String sysInstanceConfigXML = path + File.separator + getSystemInstanceFileName();
        //might throw exception
        ok = DBPatchingUtil.createNewFile(sysInstanceConfigXML, crsOwner, credential);
        // Only the file-creation result is checked; the mkdirs result is overwritten before this
        // test.
        if (!ok) {
            //throw some exception with file missing
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72035), sysInstanceConfigXML));
        }

        // Sets the field returned by getSystemInstanceFile and records the same path on the
        // planner.
        systemInstanceFile = new File(sysInstanceConfigXML);
        PatchPlanner.getInstance().setSystemInstanceFilePath(sysInstanceConfigXML);
        return systemInstanceFile;
    }

    public File getSystemInstanceFile() {
        return systemInstanceFile;
    }
    
    /**
     * Finds the graph home whose path matches the given home, ignoring a trailing separator, and
     * that is installed on the same short host name. The version is then read by home type: crs
     * and siha use the graph root, rac uses the first connected RAC instance or else the first
     * top-level OUI component, and sidb uses the first connected database.
     */
    private String findHomeVersion(Home home, ConfigGraph graph) {
        String version = null;
        List<OracleHome> targets = graph.getTargets(OracleHome.class);
        for (final OracleHome ohTarget : targets) {
            if (PatchPlanUtils.removeFileSeperatorAtEnd(ohTarget.getPath()).equals(PatchPlanUtils.removeFileSeperatorAtEnd(home.getLocation()))) {
                Host targetHost = findHostFromHome(home.getHost(), ohTarget);
                if (targetHost != null) {
                    if ("crs".equals(ohTarget.getHomeType())) {
                        final AbstractBaseTarget crs = graph.getRootVertex();
                        if (crs != null) {
                            version = new OiiiVersion(crs.getVersion()).getVerString();
                        }
                    }
                    else if ("rac".equals(ohTarget.getHomeType())) {
                        // A rac home with no connected instances falls back to the version of its
                        // first top-level OUI component.
                        List<RACDBInstance> racInst = graph.getConnectedTargets(ohTarget, RACDBInstance.class);
                        if(racInst != null && racInst.size() > 0) {
                            version = new OiiiVersion(racInst.get(0).getVersion()).getVerString();
                        }
                        else if(ohTarget.getTopLevelOUI().get(0) != null) {
                            version = new OiiiVersion(((OUIComponent) ohTarget.getTopLevelOUI().get(0)).getVersion()).getVerString();
                        }
                    }
                    else if ("sidb".equals(ohTarget.getHomeType())) {
                        List<SIDatabase> sidb = graph.getConnectedTargets(ohTarget, SIDatabase.class);
                        if(sidb != null && sidb.size() != 0) {
                            version = new OiiiVersion(sidb.get(0).getVersion()).getVerString();
                        }
                    }
                    else if ("siha".equals(ohTarget.getHomeType())) {
                        AbstractBaseTarget siha = graph.getRootVertex();
                        if (siha != null) {
                            version = new OiiiVersion(siha.getVersion()).getVerString();
                        }
                    }
                }
            }
            
            // The scan stops at the first non-empty version; if no home yields one, null is
            // returned and logged.
            if (!StringUtil.isNullOrEmpty(version)) {
                break;
            }
        }
        
        logger.finest("Version for home:" + home.getLocation() + ", Host:" + home.getHost().getHost() + "=" + version);
        return version;
    }

    /**
     * Returns the first host of the home whose short name equals the selected host's short name,
     * or null when none matches.
     */
    private Host findHostFromHome(com.oracle.glcm.patch.auto.topology.Host selectedHost, OracleHome oh) {
        Host targetHost = null;

        for (Host host : oh.getHosts()) {
            if (getHostName(host.getHostName()).equals(getHostName(selectedHost.getHost()))) {
                targetHost = host;
                break;
            }
        }

        return targetHost;
    }

    /**
     * Cuts the name at its first dot, so "a.b.c" becomes "a"; null and names without a dot are
     * returned unchanged.
     */
    private String getHostName(String hostName) {
        String currentHostName = hostName;
        if (currentHostName != null && currentHostName.indexOf(".") != -1) {
            currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
        }

        return currentHostName;
    }
}
