/*
 * Holds the patching session's per-host state as one process-wide instance, and most setters write
 * it to a file so a later run can reload it. getInstance creates the instance lazily and fills the
 * CRS home and type from the patch planner's config graph. getSerializedInstance replaces the
 * instance with the copy read from disk, subject to a session ID check. The file path depends on
 * the static config dir, so setConfigDir should run before the first save or load. cleanup deletes
 * the file and drops the instance, so the next getInstance starts fresh.
 */
package com.oracle.glcm.patch.auto.db.framework;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.OracleHome;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader.CrsType;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * Serialized whole through FileUtility, so every non-transient field, including the maps, lists
 * and the File below, is part of the stored state.
 */
public class SessionData implements Serializable {

	private static final long serialVersionUID = 1L;
	private String sessionID = "";
	private Map<String, ArrayList<OPatchPatchInfo>> analyzedResultsMap = new HashMap<String, ArrayList<OPatchPatchInfo>>();
	private HashMap<String, HashMap<String, String>> homePatchDataMap = new HashMap<String, HashMap<String, String>>();
	/**
	 * Static, so it is not part of the serialized object and must be set again in each process
	 * before the stored file can be found.
	 */
	private static String customConfigDir = "";
	private boolean validationCompleted = false;
	private boolean isSIDBDown = false;
	private boolean isListenerDown = false;
	private String crsHome = "";
	private String strSID = "";
	private CrsType crsType;
	private String walletLoc = "";
	/**
	 * Transient, so a reloaded session comes back with a null password even though setWalletPwd
	 * triggers a save.
	 */
	private transient char[] walletPwd;

	/**
	 * Private so instances come only from getInstance or from deserialization in
	 * getSerializedInstance.
	 */
	private SessionData() {
	}

	private static SessionData data = null;

	public static SessionData getInstance() {
		if (data == null) {
			// The field is assigned before collectCrsInfo runs. The setters that method calls
			// reach getInstance again and then get this same object instead of building another
			// one.
			data = new SessionData();
			data.collectCrsInfo();
		}
		return data;
	}

	/**
	 * Returns null in three cases: the file is missing, reading it throws, or a non-null sessionID
	 * differs from the stored one (a stored null ID never matches). Any other load replaces the
	 * singleton, so later getInstance calls return the loaded copy.
	 */
	public static SessionData getSerializedInstance(String sessionID) {
		try {
			String location = getSerializedLocation();
			File f = new File(location);
			if (false == f.exists()) {
				return null;
			}
			// Any exception here, including a failed cast or an unreadable file, is caught below
			// and reported as null.
			SessionData oldSession = (SessionData) FileUtility.deserializeDataObj(location);
			// no sessionID passed in - retrieve the instance
			if (sessionID == null) {
				data = oldSession;
			} else if (oldSession.getSessionID() == null || !oldSession.getSessionID().equals(sessionID)) {
				// passed sessionID does not match existing session
				return null;
			} else {
				data = oldSession;
			}
		} catch (Exception e) {
			return null;
		}
		return data;

	}

	/**
	 * A non-null dir is used as given. Null means detect the base config and save there, unless a
	 * session is already stored there. If
	 * detection fails, the dir falls back to "", so later paths are relative to the working
	 * directory.
	 */
	public static void setConfigDir(String dir) {
		if (null != dir) {
			customConfigDir = dir;
		} else {
			try {
				customConfigDir = HelperUtility.detectOraBaseConfig() + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR;
				// A file already stored in the detected dir is left alone, so an earlier session
				// there can still be loaded by getSerializedInstance.
				if (false == new File(getSerializedLocation()).exists()) {
					// By this point customConfigDir is already set, so the new file lands under
					// the detected dir. If no instance exists yet, this also creates one and
					// collects CRS info.
					SessionData.getInstance().saveDataObject();
				}
			} catch (OPatchAutoException e) {
				// An exception from detectOraBaseConfig leaves the constant suffix unappended, and
				// the empty string is what getSerializedLocation then prefixes.
				customConfigDir = "";
			}
		}
	}

	public static String getConfigDir() {
		return customConfigDir;
	}

	/**
	 * Plain string concatenation, so customConfigDir and the constant must carry their own
	 * separators. For a host whose extracted name is node1, the file name ends in
	 * sessionData_node1, giving one file per host under the same config dir.
	 */
	private static String getSerializedLocation() {
		return customConfigDir + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "sessionData_"
				+ OUIDriver.extractHostName(OPatchAutoHelper.getOPatchAutoHost());
	}

	/**
	 * Writes this object, then logs a fine-level summary of it. An IOException is only logged, so
	 * callers carry on without knowing the file was not written.
	 */
	public void saveDataObject() {
		String location = getSerializedLocation();
		Logger logger = Logger.getLogger(SessionData.class.getName());
		try {
			FileUtility.persistDataObj(location, this, true);
			logger.fine("Session ID: " + getSessionID());
			logger.fine("Config Dir: " + customConfigDir);
			// getRunningHosts and getInitiatedHosts replace null fields with empty containers, so
			// these log lines cannot throw on a session where the hosts were never set.
			logger.fine("CRS running on: " + getRunningHosts().toString());
			logger.fine("Remote Nodes list: " + getRemoteList().toString());
			logger.fine("Hosts with a session already initiated: " + Arrays.asList(getInitiatedHosts()).toString());
			logger.fine("Local CRS running: " + isLocalCRSUp());
			logger.fine("Validation completed: " + isCrsStateValidated());
			logger.fine("RHP Patching session: " + (this.isRHPPatching()));
			logger.fine("JDK Patching session: " + (this.isJDKPatching()));
			logger.fine("Two Stage Rolling Patch session: " + (this.isTwoStageRollingPatching()));
			logger.fine("OOP Apply switch Patch session: " + this.isOOPApplySwitch());
			logger.fine("OOP Patching session: " + this.isOOPPatchingSession());
			logger.fine("Patching Completed on all nodes: " + this.isPatchingCompletedOnAllNodes());
			logger.fine("Selected as final node: " + this.isSelectedFinalHost());
			logger.fine("RHP Server Running: " + this.isRHPServerRunning());
			logger.fine("RHP Client Running: " + this.isRHPClientRunning());
			logger.fine("QOSM Server Running: " + this.isQOSMServerRunning());
			logger.fine("SQL Patch in session: " + this.isSqlPatchAvailable());
			logger.fine("Last node of patching " + this.isLastNode());
			logger.fine("Oracle SID " + this.getSID());
			logger.fine("Drain Timeout " + this.getDrainTimeout());

		}
		catch (IOException e) {
			logger.warning(e.toString());
			logger.warning("Failed to serialize session data");
		}

		return;
	}

	/**
	 * The result of delete is not checked. Clearing data makes the next getInstance build a new
	 * object and read CRS info from the graph again.
	 */
	public void cleanup() {
		String location = getSerializedLocation();
		File f = new File(location);
		if (f.exists()) {
			f.delete();
		}
		data = null;
		return;
	}

	public String getCrsHome() {
		return this.crsHome;
	}

	private void setCrsHome(String crsHome) {
		this.crsHome = crsHome;
		// Setters persist through getInstance rather than this. This object is what gets written
		// only when it is the current singleton, which holds for objects reached through
		// getInstance or getSerializedInstance.
		SessionData.getInstance().saveDataObject();
	}

	public String getSID() {
		return strSID;
	}

	public void setSID(String strSID) {
		this.strSID = strSID;
		SessionData.getInstance().saveDataObject();
	}

	public CrsType getCrsType() {
		return this.crsType;
	}

	private void setCrsType(CrsType crsType) {
		this.crsType = crsType;
		SessionData.getInstance().saveDataObject();
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
		SessionData.getInstance().saveDataObject();
	}

	/**
	 * Replaces any earlier list for the same home. opatchpatchinfo must be non-null because it is
	 * iterated after the put.
	 */
	public void addToAnalyzedResultsMap(String home, ArrayList<OPatchPatchInfo> opatchpatchinfo) {
		this.analyzedResultsMap.put(home, opatchpatchinfo);
		Logger logger = Logger.getLogger(SessionData.class.getName());
		logger.finest("analyzed results map size : " + this.analyzedResultsMap.size());
		logger.finest("Target Home: " + home);
		for (OPatchPatchInfo info : opatchpatchinfo) {
			logger.finest("analyzed patch Id: " + info.getPatchID());
			logger.finest("analyzed patch Location: " + info.getPatchLocation());
			if (info.isSQLPatch()) {
				// This only ever sets the flag to "true", so once any analyzed home has a SQL
				// patch, later calls with non-SQL lists leave it set. Each SQL patch found
				// triggers its own save.
				this.setSqlPatchAvailable(true);
				logger.finest("Identified as a SQL patch");
			}
		}
		SessionData.getInstance().saveDataObject();
	}

	public void addToHomePatchDataMap(String Home, HashMap<String, String> hostPatchMap) {
		Logger logger = Logger.getLogger(SessionData.class.getName());
		// The map is saved before the log line, so the logged contents match what was just
		// persisted.
		this.homePatchDataMap.put(Home, hostPatchMap);
		SessionData.getInstance().saveDataObject();
		logger.info("HomePatchDataMap: " + this.homePatchDataMap);
	}

	public ArrayList<OPatchPatchInfo> getAnalyzedPatchList(String home) {
		return this.analyzedResultsMap.get(home);
	}

	public HashMap<String, String> getHostPatchDataMap(String home) {
		return this.homePatchDataMap.get(home);
	}

	/**
	 * The home must already be present, or get(home) returns null and the chained get throws. A
	 * known home with an unknown host returns null.
	 */
	public String getHostPatchList(String host, String home) {

		return this.homePatchDataMap.get(home).get(host);
	}

	/**
	 * Returns the live map. Changes made through it reach the file only on the next save triggered
	 * by some setter.
	 */
	public HashMap<String, HashMap<String, String>> getHomePatchDataMap() {
		return this.homePatchDataMap;
	}

	/**
	 * Public and mutable, so additions made through the getter are persisted only when a later
	 * setter saves the session.
	 */
	public ArrayList<String> autoRollbackPatchIDs = new ArrayList<String>();

	public ArrayList<String> getAutoRollbackPatchIDs() {
		return this.autoRollbackPatchIDs;
	}

	public void setAutoRollbackPatchIDs(ArrayList<String> autoRollbackPatchIDs) {
		this.autoRollbackPatchIDs = autoRollbackPatchIDs;
		SessionData.getInstance().saveDataObject();
	}

	private ArrayList<String> runningHosts = null;

	public void setRunningHosts(ArrayList<String> runningHosts) {
		this.runningHosts = runningHosts;
		SessionData.getInstance().saveDataObject();
	}

	/**
	 * Lazily replaces null, which is the state of a fresh instance and of any object stored before
	 * a list was set, with an empty list that is kept on the object.
	 */
	public ArrayList<String> getRunningHosts() {
		if (this.runningHosts == null) {
			this.runningHosts = new ArrayList<String>();
		}
		return this.runningHosts;
	}

	private String[] initiatedHosts = null;

	public void setInitiatedHosts(String[] initiatedHosts) {
		this.initiatedHosts = initiatedHosts;
		SessionData.getInstance().saveDataObject();
	}

	/**
	 * Same lazy default as getRunningHosts, returning the stored empty array on every later call.
	 */
	public String[] getInitiatedHosts() {
		if (this.initiatedHosts == null) {
			this.initiatedHosts = new String[0];
		}
		return this.initiatedHosts;
	}

	private ArrayList<String> remoteList = new ArrayList<String>();
	private boolean localCRSStatus;

	public ArrayList<String> getRemoteList() {
		return this.remoteList;
	}

	public void setRemoteList(ArrayList<String> remoteList) {
		this.remoteList = remoteList;
		SessionData.getInstance().saveDataObject();
	}

	/**
	 * Unlike the other setters this does not save, so the value is written only when some later
	 * setter persists the session.
	 */
	public void setLocalCRSStatus(boolean localCRSStatus) {
		this.localCRSStatus = localCRSStatus;
	}

	public boolean isLocalCRSUp() {
		return this.localCRSStatus;
	}

	/**
	 * Stored as a String, not a boolean. It reads "" until set, then "true" or "false". For
	 * example, setRHPPatching(false) yields "false", which callers can tell apart from the unset
	 * "". The other String-typed flags below work the same way.
	 */
	private String RHPPatching = "";

	public void setRHPPatching(boolean RHPPatching) {
		this.RHPPatching = String.valueOf(RHPPatching);
		SessionData.getInstance().saveDataObject();
	}

	public String isRHPPatching() {
		return this.RHPPatching;
	}

	private String JDKPatching = "";

	public void setJDKPatching(boolean JDKPatching) {
		this.JDKPatching = String.valueOf(JDKPatching);
		SessionData.getInstance().saveDataObject();
	}

	public String isJDKPatching() {
		return this.JDKPatching;
	}

	private String TomcatPatching = "";

	public void setTomcatPatching(boolean TomcatPatching) {
		this.TomcatPatching = String.valueOf(TomcatPatching);
		SessionData.getInstance().saveDataObject();
	}

	public String isTomcatPatching() {
		return this.TomcatPatching;
	}

	/**
	 * Defaults to true, so a session is treated as multi-node until setMultiNodeEnv(false) is
	 * called.
	 */
	private boolean multi_node = true;

	public void setMultiNodeEnv(boolean multi_node) {
		this.multi_node = multi_node;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isMultiNodeEnv() {
		return this.multi_node;
	}

	private HashMap<String, String> active_sessions = new HashMap<String, String>();

	public HashMap<String, String> getActiveSessions() {
		return this.active_sessions;
	}

	public void setActiveSessions(HashMap<String, String> active_sessions) {
		this.active_sessions = active_sessions;
		SessionData.getInstance().saveDataObject();
	}

	private boolean patchingCompletedOnAllNodes = false;

	public boolean isPatchingCompletedOnAllNodes() {
		return patchingCompletedOnAllNodes;
	}

	public void setPatchingCompletedOnAllNodes(boolean patchingCompletedOnAllNodes) {
		this.patchingCompletedOnAllNodes = patchingCompletedOnAllNodes;
		SessionData.getInstance().saveDataObject();
	}

	private boolean isSelectedFinalHost = false;

	public boolean isSelectedFinalHost() {
		return isSelectedFinalHost;
	}

	public void setSelectedFinalHost(boolean isSelectedFinalHost) {
		this.isSelectedFinalHost = isSelectedFinalHost;
		SessionData.getInstance().saveDataObject();
	}

	private String station_host = "";

	public String getStationHost() {
		return this.station_host;
	}

	public void setStationHost(String station_host) {
		this.station_host = station_host;
		SessionData.getInstance().saveDataObject();
	}

	private String OOPApplySwitch = "";

	public void setOOPApplySwitch(boolean OOPApplySwitch) {
		this.OOPApplySwitch = String.valueOf(OOPApplySwitch);
		SessionData.getInstance().saveDataObject();
	}

	public String isOOPApplySwitch() {
		return this.OOPApplySwitch;
	}

	private boolean OOPPatchingSession = false;

	public void setOOPPatchingSession(boolean OOPSession) {
		OOPPatchingSession = OOPSession;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isOOPPatchingSession() {
		return OOPPatchingSession;
	}

	private boolean rollbackPatchID = false;

	public void setRollbackPatchID(boolean rbPatchID) {
		rollbackPatchID = rbPatchID;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isRollbackPatchID() {
		return this.rollbackPatchID;
	}

	private boolean isOOPSQLPatch = false;

	public void setOOPSQLPatch(boolean isOOPSQLPatch) {
		this.isOOPSQLPatch = isOOPSQLPatch;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isOOPSQLPatch() {
		return this.isOOPSQLPatch;
	}

	private boolean isRHPServerRunning = false;

	public void setRHPServerRunning(boolean isRunning) {
		this.isRHPServerRunning = isRunning;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isRHPServerRunning() {
		return this.isRHPServerRunning;
	}

	private boolean isRHPClientRunning = false;

	public void setRHPClientRunning(boolean isRunning) {
		this.isRHPClientRunning = isRunning;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isRHPClientRunning() {
		return this.isRHPClientRunning;
	}

	private boolean isQOSMServerRunning = false;

	public void setQOSMServerRunning(boolean isRunning) {
		this.isQOSMServerRunning = isRunning;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isQOSMServerRunning() {
		return this.isQOSMServerRunning;
	}

	private boolean isExtremePerf = false;

	public void setExtremePerf(boolean extremePerf) {
		this.isExtremePerf = extremePerf;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isExtremePerf() {
		return this.isExtremePerf;
	}

	private boolean _deleteSessionXml = false;
	private File _sessionFile;

	public void setDeleteSessionXML(boolean deletesessionxml) {
		_deleteSessionXml = deletesessionxml;
		SessionData.getInstance().saveDataObject();
	}

	public boolean getDeleteSessionXML() {
		return _deleteSessionXml;
	}

	public File getSessionFile() {
		return _sessionFile;
	}

	public void setSessionFile(File sessionfile) {
		_sessionFile = sessionfile;
		SessionData.getInstance().saveDataObject();
	}

	private String isSqlPatchAvailable = "";

	public void setSqlPatchAvailable(boolean isSqlPatchAvailable) {
		this.isSqlPatchAvailable = String.valueOf(isSqlPatchAvailable);
		SessionData.getInstance().saveDataObject();
	}

	public String isSqlPatchAvailable() {
		return this.isSqlPatchAvailable;
	}

	public boolean isValidationCompleted() {
		return validationCompleted;
	}

	public void setValidationCompleted(boolean validationCompleted) {
		this.validationCompleted = validationCompleted;
		SessionData.getInstance().saveDataObject();
	}

	public boolean getIsSIDBDown() {
		return isSIDBDown;
	}

	public void setIsSIDBDown(boolean isSIDBDown) {
		this.isSIDBDown = isSIDBDown;
		SessionData.getInstance().saveDataObject();
	}

	public boolean getListenerDown() {
		return isListenerDown;
	}

	public void setListenerDown(boolean listenerdown) {
		this.isListenerDown = listenerdown;
		SessionData.getInstance().saveDataObject();

	}

	private boolean lastNode = false;

	public void setLastNode(boolean lastNode) {
		this.lastNode = lastNode;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isLastNode() {
		return this.lastNode;
	}

	/**
	 * Holds a whole option fragment with surrounding spaces rather than a number. setDrainTimeout
	 * replaces the entire fragment, so a new value needs its own option name and spacing.
	 */
	private String drainTimeout = " -drain_timeout 300 ";

	public void setDrainTimeout(String dt) {
		this.drainTimeout = dt;
		SessionData.getInstance().saveDataObject();
	}

	public String getDrainTimeout() {
		return this.drainTimeout;
	}

	private String twoStageRollingPatching = "";

	public void setTwoStageRollingPatching(boolean twoStageRollingPatching) {
		this.twoStageRollingPatching = String.valueOf(twoStageRollingPatching);
		SessionData.getInstance().saveDataObject();
	}

	public String isTwoStageRollingPatching() {
		return this.twoStageRollingPatching;
	}

	private boolean remoteStateUnknown = false;

	public void setRemoteStateUnknown(boolean remoteStateUnknown) {
		this.remoteStateUnknown = remoteStateUnknown;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isRemoteStateUnknown() {
		return this.remoteStateUnknown;
	}

	private boolean crsStateValidated = false;

	public void setCrsStateValidated(boolean crsStateValidated) {
		this.crsStateValidated = crsStateValidated;
		SessionData.getInstance().saveDataObject();
	}

	public boolean isCrsStateValidated() {
		return this.crsStateValidated;
	}

	public String getWalletLoc() {
		return walletLoc;
	}

	public void setWalletLoc(String walletLoc) {
		this.walletLoc = walletLoc;
		SessionData.getInstance().saveDataObject();
	}

	public char[] getWalletPwd() {
		return this.walletPwd;
	}

	/**
	 * The stored array is the caller's own reference.
	 */
	public void setWalletPwd(char[] walletPwd) {
		this.walletPwd = walletPwd;
		SessionData.getInstance().saveDataObject();
	}

	/**
	 * Takes the first home in graph order whose type is "crs" or "siha". With neither present (or no graph yet),
	 * crsHome stays "" and crsType stays null.
	 */
	public void collectCrsInfo() {
		// Runs from getInstance on first creation, so it depends on the planner's graph existing
		// at that moment. It can also be called again later to refresh the values.
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		if (configGraph == null) {
			// no system instance read yet: collected again once the topology is built
			return;
		}
		List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
		String crsHome = null;
		// The first home in getTargets order that is either "crs" or "siha" wins. A "siha" home
		// listed before a "crs" home is therefore chosen. getHomeType must be non-null for every
		// home visited before a match.
		for (OracleHome oh : oracleHomes) {
			if (oh.getHomeType().equals("crs")) {
				crsHome = oh.getPath();
				break;
			}
			if (oh.getHomeType().equals("siha")) {
				crsHome = oh.getPath();
				break;
			}
		}
		// With no match, the existing crsHome and crsType are kept unchanged and nothing is saved.
		if(crsHome != null) {
			this.setCrsHome(crsHome);
			// The type comes from ClusterInformationLoader, not from the matched home. setCrsHome
			// saves first and setCrsType saves again, so each of the two values is persisted once.
			this.crsType = ClusterInformationLoader.getInstance().getCRSType();
			setCrsType(crsType);
		}
	}
}
