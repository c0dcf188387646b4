/*
 * Database-specific product support for OPatchAuto, built on CommonProductSupport. initialize
 * records the command and session flags from the options. loadTopology runs initializePatchData
 * only while no topology exists: it resolves the selected patch, creates the patch storage
 * directory, initializes the patching process and sets JVM system properties. defaultPatchLocation
 * fills in a missing patch location from PATCH_HOME or the working directory. closeSession closes
 * the readme factory and hands the list of skipped homes to _summaryCreator. Other helpers persist
 * the session ID to a per-host file and read a serialized action-executor container back from
 * disk.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.readme.ReadmeFactory;
import com.oracle.glcm.patch.auto.db.integration.model.plan.DBPatchPlanIncrementSetCreatorImpl;
import com.oracle.glcm.patch.auto.db.integration.model.plan.PatchingProcessInitializer;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.TopologyBuilder;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.DBVersionInfo;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.product.CommonProductSupport;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchInfo;
import com.oracle.glcm.patch.auto.session.PatchInfoImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class DBCommonSupport extends CommonProductSupport {

    private static final Logger _log = Logger.getLogger(DBCommonSupport.class.getName());
    /**
     * Receives the skipped-home summary in closeSession; getDBPatchingSummaryCreator returns this
     * same instance whatever command is passed.
     */
    protected DBPatchingSummaryCreator _summaryCreator = null;
    protected static final List<String> UNSUPPORTED_OPTIONS = new ArrayList<String>();
    protected static final List<String> UNVISIBLE_OPTIONS = new ArrayList<String>();

     protected TopologyBuilder _topologyBuilder;
     /**
      * Set by initialize; initializePatchData works from the command it reads out of the options
      * instead.
      */
     protected OPatchAutoCommand command;
     protected Map<String, String> libPathMap = new HashMap<String, String>();
     /**
      * These session flags are captured once in initialize; isRemoteSession is true only when the
      * shardremote value is "true" ignoring case, as Boolean.valueOf parses it, so null or any
      * other text gives false.
      */
     protected boolean isAnalyzeSession;
     protected boolean isGenerateStepSession;
     protected boolean isRemoteSession;
     protected boolean isNonrollingMode;

    public boolean isSupportedTopology(File topologyFile, OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException {
        // remote topology for all dbpatching commands is supported.
        return true;
    }

    public Set<String> getResourceBundles() {
        return DBPatchingHelper.getDBResourceBundles();
    }

    /**
     * Action commands only get the common properties at the end. Other commands resolve the patch
     * and create the storage directory when a patch was given, then initialize the selected
     * patches before the remote-communication properties are set.
     */
    protected void initializePatchData(OPatchAutoOptions options, CredentialManager credentialMgr) throws OPatchAutoException  {

        OPatchAutoCommand command = options.getCommand();

        PatchingProcessInitializer patchingProcessInitializer = new PatchingProcessInitializer();

        String oracleHome = OPatchAutoHelper.getOPatchAutoHome();

        if(!command.isAction()) {
            boolean isNonRolling = DBPatchingHelper.isNonRollingMode(options);
            PatchInfo patchInfo = getPatchInfo(options);
            //don't create any directory for action command.
            if (patchInfo != null) {
                  // The directory is created under the OPatchAuto home with mode 700, using the
                  // credential stored for the local host name without its domain part.
                  String patchStorageDirectoryPath = DBPatchingUtil.getPatchStorageDirectoryPath(oracleHome);
                  String requestedHostname = OPatchAutoHelper.getOPatchAutoHost();
                  Credential credential = credentialMgr.getCredential(DBPatchingHelper.getHostNameWithoutDomain(requestedHostname));
                  //store the patch location to a specific directory
                  DBPatchingHelper.createPatchDirectory(oracleHome, patchStorageDirectoryPath, credential, "700");
            }
            //Step1 : initialize selected patches
            patchingProcessInitializer.processInit(patchInfo, command, isNonRolling, options);
            //Step2 : set the properties needed for remote communication
            setProperties();
            if (_log.isLoggable(Level.FINEST)) {
                _log.log(Level.FINEST, "Collect Patch Data: Completed.");
            }
        }

        // Runs for every command, action or not, after any patch initialization above.
        patchingProcessInitializer.setCommonProperty(options ,oracleHome);
    }

    /**
     * Precedence is id, then patch.base.directory, then patch.location; the first non-empty value
     * fills its own slot of PatchInfoImpl (location first, base directory second, id third). For
     * example, an empty id, base directory /p and location /q give PatchInfoImpl(null, "/p",
     * null). If all three are empty the result is null.
     */
    protected PatchInfo getPatchInfo(OPatchAutoOptions options) throws OPatchAutoException {
      PatchInfoImpl impl = null;
      String patchID = options.getOption("id").getValue();
      if (StringUtil.isNullOrEmpty(patchID)) {
          String patchLocation = options.getOption("patch.base.directory").getValue();
          if (StringUtil.isNullOrEmpty(patchLocation, true)) {
              patchLocation = options.getOption("patch.location").getValue();
              if(!StringUtil.isNullOrEmpty(patchLocation,true)) {
                  // if, patch location option was provided
                  impl = new PatchInfoImpl(patchLocation, null, null);
              }
          } else {
              impl = new PatchInfoImpl(null, patchLocation, null);
          }
      } else {
          impl = new PatchInfoImpl(null, null, patchID);
      }
      return impl;
    }
    /**
     * Guarded by getTopology() so repeated calls do not initialize the patch data again once a
     * topology exists.
     */
    public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException {
        if (getTopology() == null) {
            initializePatchData(options,credentialManager);
        }
    }

    @Override
    public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
        super.updateOptions(options);
        if (!StringUtil.isNullOrEmpty(options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue()).getValue(), true)) {
            OPatchAutoOption oh = options.getOption("home");
            oh.setDefaultValueResolver(null);
        }
    }

    @Override
    public void initialize(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException {
        this.command = command;
        isAnalyzeSession = options.getOption("analyze").isSwitchEnabled();
        isNonrollingMode = options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).isSwitchEnabled();
        isGenerateStepSession = DBPatchingHelper.isGenerateStepCommand(options);
        OPatchAutoOption remoteOption = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
        isRemoteSession = Boolean.valueOf(remoteOption.getValue());
        super.initialize(command,options);
    }

    /** An apply, or a rollback by patch location, of a run this support takes defaults the patch location. */
    protected void defaultPatchLocation(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException {
        String patchID = options.getOption("id").getValue();
        // Out-of-place switch sessions keep the location they were given and are never defaulted.
        if(DBPatchingHelper.isOOPSwitchPatchingSession(options)){
        	return;
        }
        // Apply always qualifies; rollback qualifies only when no patch id was given, since an id
        // identifies the patch without a location.
        if(command.isApply() || (command.isRollback() && StringUtil.isNullOrEmpty(patchID))){
        	checkForDefaultPatchlocation(options);
        }
    }    
    
    /**
     * Looks at patch.location, then patch.base.directory; only when both are empty does it
     * default. If PATCH_HOME is unset, the working directory goes into patch.location. If it is
     * set, it must exist and goes into patch.base.directory instead.
     */
    private void checkForDefaultPatchlocation(OPatchAutoOptions options) throws OPatchAutoException{
    	OPatchAutoOption patchLocObj = options.getOption("patch.location");
    	OPatchAutoOption patchDirObj = options.getOption("patch.base.directory");
    	String patchLocation = patchLocObj.getValue();
		if(StringUtil.isNullOrEmpty(patchLocation, true)){
    		patchLocation = patchDirObj.getValue();
    	}
		if(StringUtil.isNullOrEmpty(patchLocation, true)){
			String patchHomeProp = System.getenv("PATCH_HOME");
			if(StringUtil.isNullOrEmpty(patchHomeProp)){
				File directory = new File(".");
				// The canonical path resolves "." fully; if that fails with an IOException, the
				// absolute path is used instead.
				try {
					patchLocation = directory.getCanonicalPath();
				} catch (IOException e) {
					patchLocation = directory.getAbsolutePath(); 
				}
				patchLocObj.setValue(patchLocation);
				_log.info("Setting current location as patch location ::" + patchLocation);
			}else{
				// A PATCH_HOME naming a missing path stops the session with error code 72084
				// rather than falling back to the working directory.
				if(!(new File(patchHomeProp)).exists()){
					throw new OPatchAutoException(Integer.toString(72084));
				}
				patchDirObj.setValue(patchHomeProp);
				_log.info("Setting PATCH_HOME value as patch directory ::" + patchHomeProp);
			}
		}
    }
    
    /**
     * These are JVM-wide system properties, so they stay visible to everything later in the same
     * process.
     */
    protected void setProperties () {
        System.setProperty("remote.temp.dir.name", DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + "opatchauto-tmp");
        System.setProperty("append.host.name", "true");
    }

    @Override
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
    	// A failure closing the readme factory is only logged, so the skipped-home summary is
    	// still stored.
    	try{
    		ReadmeFactory.getInstance().close();
    	}catch(Exception e){
    		_log.warning(e.getMessage());
    	}
        storeMissingHomeSummary();
    }

    /**
     * Keeps the homes whose status is exactly "skipped"; for example, {A: "skipped", B: "success"}
     * yields [A]. It is stored under index 0, and nothing is stored when the status map is null or
     * empty.
     */
    private void storeMissingHomeSummary(){
    	Map<String, String> homeDetails = PatchPlanner.getInstance().getOPlanEnv().getPatchingStatusOfOracleHome();
        if(homeDetails != null && !homeDetails.isEmpty())
        {
          Set<String> homeList = homeDetails.keySet();
          List<String> missingHomeSummary = new ArrayList<String>();
          for(String home : homeList)
          {
            if(homeDetails.get(home).equals("skipped"))
            {
              missingHomeSummary.add(home);
            }
          }
          _summaryCreator.storePatchingSummary(0, SummaryID.skipped_home_summary, missingHomeSummary);
        }
    }
    
    @Override
    public PatchPlanIncrementType getPatchPlanIncrementType(String incrementType) {

       if (_log.isLoggable(Level.FINEST)) {
            _log.log(Level.FINEST, "Patch plan increment type="+incrementType);
       }
       if (incrementType.equals(DBPatchPlanIncrementSetCreatorImpl.DBPatchPlanIncrementType.host_nonrolling.toString().toLowerCase().trim())) {
            return DBPatchPlanIncrementSetCreatorImpl.DBPatchPlanIncrementType.host_nonrolling;
       }
       return super.getPatchPlanIncrementType(incrementType);
    }

    @Override
    public boolean isDefaultTopologyDisable(OPatchAutoOptions options)throws OPatchAutoException {
    	boolean isDefaultTopologyDisabled = false;
    	if(DBPatchingHelper.isOHOrDatabaseOptionSpecified(options)){
    		// a home without grid infrastructure is taken only as a single-instance home (-sidb)
    		isDefaultTopologyDisabled = hasGridOrSidb(options);
    	}else{
    		isDefaultTopologyDisabled = super.isDefaultTopologyDisable(options);
    	}
        return isDefaultTopologyDisabled;
    }

    /** The database topology comes from the grid's system, or from a single-instance home (-sidb). */
    protected static boolean hasGridOrSidb(OPatchAutoOptions options) {
        return ClusterInformationLoader.getInstance().getGridHome() != null || DBPatchingHelper.isSidbOnlyMode(options);
    }

    /**
     * Requests only the OPATCHAUTODB version key.
     */
    public Map<String, String> getPluginVersions () {
        DBVersionInfo dbversionInfo = new DBVersionInfo();
        List<DBVersionInfo.VersionKey> versionKeyList = new ArrayList<DBVersionInfo.VersionKey>();
        versionKeyList.add(DBVersionInfo.VersionKey.OPATCHAUTODB);
        return dbversionInfo.getPluginVersions(versionKeyList);
    }

    public String getProductDisplayName() {
        return "OPatchAuto DB";
    }

    public DBPatchingSummaryCreator getDBPatchingSummaryCreator(OPatchAutoCommand command){
        return this._summaryCreator;
    }

    /**
     * Skipped for static configurations. Otherwise the session ID is written to a file named after
     * the short host name, so host node1 gives localSessionInfoFile_node1.txt under the config
     * session-info directory. The owner of oraInst.loc is passed along. A false return and an
     * IOException both end in error code 72052.
     */
    protected void storeSessionFile(String sessionId, OPatchAutoOptions options) throws OPatchAutoException  {
        if (!DBPatchingHelper.isStaticConfiguration(options)) {
              // the name the readers take (OPatchauto.HOSTNAME, set only once the topology loads)
              String currentHostName = DBPatchingHelper.getHostNameWithoutDomain(OPatchAutoHelper.getOPatchAutoHost());
              String localFilePath = SessionData.getConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "localSessionInfoFile_" + currentHostName + ".txt";
              String crsOwner = OUIDriver.checkFileOwner(new File(OPatchAutoHelper.getOPatchAutoHome(), "oraInst.loc"));
              try {
               boolean sessionIDPersist = DBPatchingUtil.writeContentToFile(localFilePath, crsOwner, null, sessionId);
               if(!sessionIDPersist) {
                 _log.severe("Failed to save session information");
                 throw new OPatchAutoException(Integer.toString(72052));
               }
              } catch (IOException e) {
                    _log.severe("Failed to save session information due to " + e.getMessage());
                    throw new OPatchAutoException(Integer.toString(72052));
              }
        }
    }

    /**
     * No product types, id or patch actions are supplied at this level; callers receive null from
     * these three methods.
     */
    protected Set<ProductType> loadProductTypes() {
        return null;
    }

    public String getId() {
        return null;
    }

    public Set<Class<? extends PatchAction>> getPatchActions(
            OPatchAutoCommand command, OPatchAutoOptions options) {
        return null;
    }
    /**
     * Returns the field itself, so entries a caller adds or removes are seen by this object.
     */
    public Map<String, String> getLibPathMap() {
       return libPathMap;
    }
    
    /**
     * The path must name an existing regular file, otherwise error code 231 is raised. The file
     * must hold one serialized PatchActionExecutorContainer, which replaces the empty instance
     * created first. IO and class-not-found failures are wrapped with code 233.
     */
    protected static PatchActionExecutorContainer deserializePath(String containerPath) throws OPatchAutoException {
        
        File containerFile = new File(containerPath);
        
        if (!containerFile.exists() || !containerFile.isFile()) {
            throw new OPatchAutoException("The container path provided did not exist or was not a file.", 231);
        }
        
        PatchActionExecutorContainer container = new PatchActionExecutorContainer();
        
        try {
            FileInputStream fis = new FileInputStream(containerFile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            container = (PatchActionExecutorContainer)ois.readObject();
            ois.close();
        } catch (IOException | ClassNotFoundException e) {
            throw new OPatchAutoException("Failed to de-serialize patch action executor container " + containerFile, 233, e);
        }
        
        return container;
    }
 }
