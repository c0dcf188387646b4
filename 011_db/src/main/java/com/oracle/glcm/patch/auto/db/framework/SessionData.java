/*
 * Keeps the state of one patching session as a lazily created singleton and mirrors it to a
 * serialized file, so a later run on the same host can reload it. The file path is built from the
 * static config directory, a session-info subdirectory and the host name, so setConfigDir has to
 * run before any save or load to point at the intended place. Most setters store their value and
 * then call saveDataObject on the singleton, which rewrites the whole object each time.
 * getSerializedInstance can replace the singleton with the stored copy, and cleanup deletes the
 * file and drops the singleton. Creating the singleton also reads the patch planner's
 * configuration graph to record the CRS home and type.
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
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class SessionData implements Serializable {
	private static final long serialVersionUID = 1L;

	private String sessionID = "";

	/**
	 * Maps an Oracle home to the patches analyzed for it; a second addToAnalyzedResultsMap call
	 * for the same home replaces the earlier list.
	 */
	private Map<String, ArrayList<OPatchPatchInfo>> analyzedResultsMap = new HashMap<String, ArrayList<OPatchPatchInfo>>();
	private HashMap<String, HashMap<String, String>> homePatchDataMap = new HashMap<String, HashMap<String, String>>();

	/**
	 * Static, so it is not part of the serialized object: each process has to set it again through
	 * setConfigDir before getSerializedLocation can find the stored file.
	 */
	private static String customConfigDir = "";

	private boolean validationCompleted = false;
	private boolean isSIDBDown = false; // Oracle SID is down
	private boolean isListenerDown = false; // Listener is down
	private String crsHome = "";
	private String strSID = "";
	private ClusterInformationLoader.CrsType crsType;
	
	private String walletLoc = "";
	/**
	 * Marked transient, so standard Java serialization leaves it out of the saved object, even
	 * though setWalletPwd triggers a save; a reloaded session would need the password supplied
	 * again.
	 */
	private transient char[] walletPwd;
	
	/**
	 * Private, so instances come only from getInstance or from deserializing a stored session.
	 */
	private SessionData() {
	}

	/**
	 * The instance that every setter saves: setters call getInstance().saveDataObject(), so a
	 * change made on some other instance updates that object's fields, but what gets written is
	 * this singleton.
	 */
	private static SessionData data;

	/**
	 * Not synchronized. On the first call data is assigned before collectCrsInfo runs, so the
	 * getInstance calls made by its setters return the same object instead of recursing, and they
	 * save the still partly filled singleton.
	 */
	public static SessionData getInstance() {
		if (data == null) {
			data = new SessionData();
			data.collectCrsInfo();
		}
		return data;
	}

	/**
	 * Returns null without touching the current singleton when the file is missing, the stored ID
	 * does not match, or anything throws, including a failed deserialization.
	 */
	public static SessionData getSerializedInstance(String sessionID) {
		try {
			String location = getSerializedLocation();
			File f = new File(location);
			if (!f.exists())
				return null;
			SessionData oldSession = (SessionData) FileUtility
					.deserializeDataObj(location);
			// A null sessionID accepts whatever is stored; otherwise the IDs must be equal, e.g.
			// stored "abc" and requested "xyz" gives null and data stays as it was.
			if (sessionID == null) {
				data = oldSession;
			} else if (oldSession.getSessionID() == null
					|| !oldSession.getSessionID().equals(sessionID)) {
				return null;
			} else {
				data = oldSession;
			}
		} catch (Exception e) {
			// Do not print anything here.
			// We do not know if session data exist
			// for cases like analyze
			return null;
		}
		return data;
	}

	/**
	 * A null dir triggers detection under the Oracle base. Unless a session is already stored
	 * there, the result is saved at once, which may create the singleton and collect CRS info. If
	 * detection fails, the directory is reset to empty.
	 */
	public static void setConfigDir(String dir) {
		if (null != dir) {
			customConfigDir = dir;
		} else {
			try {
				customConfigDir = HelperUtility.detectOraBaseConfig() + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR;
				// Save sessionObj, unless a stored session is there to be loaded
				if (false == new File(getSerializedLocation()).exists()) {
					getInstance().saveDataObject();
				}
			} catch (OPatchAutoException e) {
				customConfigDir = "";
			}
		}
	}

	public static String getConfigDir() {
		return customConfigDir;
	}

	/**
	 * The result is config dir + session-info subdir + "sessionData_" + the host name after
	 * extractHostName, so each host gets its own file name.
	 */
	private static String getSerializedLocation() {
		return customConfigDir + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "sessionData_" + 
				OUIDriver.extractHostName(OPatchAutoHelper.getOPatchAutoHost());
	}

	/**
	 * Serialize session data to disk
	 */
	public void saveDataObject() {
		// A failed write is only logged as a warning and callers are not told, so the in-memory
		// state and the file can differ afterwards.
		String location = getSerializedLocation();
		Logger logger = Logger.getLogger(SessionData.class.getName());
		try {
			FileUtility.persistDataObj(location, this, true);
			logger.fine("Session ID: "+getSessionID());
			logger.fine("Config Dir: "+customConfigDir);
			// getRunningHosts and getInitiatedHosts create empty values on demand, so these log
			// lines never see null; string flags that were never set log as an empty string.
			logger.fine("CRS running on: "+getRunningHosts().toString());
			logger.fine("Remote Nodes list: "+getRemoteList().toString());
			logger.fine("Hosts with a session already initiated: "+Arrays.asList(getInitiatedHosts()).toString());
			logger.fine("Local CRS running: "+isLocalCRSUp());
			logger.fine("Validation completed: "+isCrsStateValidated());
			logger.fine("RHP Patching session: "+isRHPPatching());
			logger.fine("Two Stage Rolling Patch session: "+isTwoStageRollingPatching());
			logger.fine("OOP Apply switch Patch session: "+isOOPApplySwitch());
			logger.fine("SQL Patch in session: "+isSqlPatchAvailable());
			logger.fine("Last node of patching "+isLastNode());
			logger.fine("Oracle SID "+getSID());
		} catch (IOException e) {
			logger.warning(e.toString());
			logger.warning("Failed to serialize session data");
		}
	}

	/**
	 * After this, the next getInstance builds a fresh object and runs collectCrsInfo again instead
	 * of reusing old fields.
	 */
	public void cleanup() {
		String location = getSerializedLocation();
		File f = new File(location);
		if (f.exists()) {
			f.delete();
		}
		// To avoid some wierd cases, purge the data as well
		data = null;
	}

	public String getCrsHome() {
		return crsHome;
	}

	private void setCrsHome(String crsHome) {
		this.crsHome = crsHome;
		getInstance().saveDataObject();
	}
	
	public String getSID() {
		return strSID;
	}

	public void setSID(String strSID) {
		this.strSID = strSID;
		getInstance().saveDataObject();
	}
	
	public ClusterInformationLoader.CrsType getCrsType() {
		return crsType;
	}

	private void setCrsType(ClusterInformationLoader.CrsType crsType) {
		this.crsType = crsType;
		getInstance().saveDataObject();
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
		getInstance().saveDataObject();
	}

	/**
	 * A null list throws at the loop after the put has already happened, so the map changes but
	 * nothing is saved. The SQL flag is only ever raised here, never cleared, and each SQL patch
	 * causes an extra save before the final one.
	 */
	public void addToAnalyzedResultsMap(String home,
			ArrayList<OPatchPatchInfo> opatchpatchinfo) {
		analyzedResultsMap.put(home, opatchpatchinfo);
		Logger logger = Logger.getLogger(SessionData.class.getName());
		logger.finest("analyzed results map size : "
				+ analyzedResultsMap.size());
		logger.finest("Target Home: " + home);
		for (OPatchPatchInfo info : opatchpatchinfo) {
			logger.finest("analyzed patch Id: " + info.getPatchID());
			logger.finest("analyzed patch Location: "+info.getPatchLocation());
			if(info.isSQLPatch()){
				setSqlPatchAvailable(true);
				logger.finest("Identified as a SQL patch");
			}
		}
		getInstance().saveDataObject();
	}

	public void addToHomePatchDataMap(String Home,
			HashMap<String, String> hostPatchMap) {
		Logger logger = Logger.getLogger(SessionData.class.getName());
		// Key: home, Value: Hosts Map (for home key)
		// Hosts Map (for home key), key: host , value: stage patch location (for host key)
		homePatchDataMap.put(Home, hostPatchMap);
		// The save comes before the log, so the logged map matches what was just written.
		getInstance().saveDataObject();
		logger.info("HomePatchDataMap: "+homePatchDataMap);
	}

	public ArrayList<OPatchPatchInfo> getAnalyzedPatchList(String home) {
		return analyzedResultsMap.get(home);
	}
	
	public HashMap<String, String> getHostPatchDataMap(String home) {
		return homePatchDataMap.get(home);
	}
	
	/**
	 * Throws NullPointerException when the home has no entry; returns null when the home is known
	 * but the host is not.
	 */
	public String getHostPatchList(String host, String home) {
		return homePatchDataMap.get(home).get(host);
	}
	
	public HashMap<String, HashMap<String, String>> getHomePatchDataMap() {
		return homePatchDataMap;
	}

	/**
	 * Public, so code can replace or fill this list directly, which skips the save the setter
	 * performs.
	 */
	public ArrayList<String> autoRollbackPatchIDs = new ArrayList<String>();

	public ArrayList<String> getAutoRollbackPatchIDs() {
		return autoRollbackPatchIDs;
	}

	public void setAutoRollbackPatchIDs(ArrayList<String> autoRollbackPatchIDs) {
		this.autoRollbackPatchIDs = autoRollbackPatchIDs;
		getInstance().saveDataObject();
	}
	
	private ArrayList<String> runningHosts = null;
	public void setRunningHosts(ArrayList<String> runningHosts) {
		this.runningHosts = runningHosts;
		getInstance().saveDataObject();
	}
	public  ArrayList<String> getRunningHosts() {
		if (runningHosts == null) {
			runningHosts = new ArrayList<String>();
		}
		// The list itself is returned, so adding to it changes the session in memory, but nothing
		// reaches disk until some setter saves.
		return runningHosts;
	}
	
	private String [] initiatedHosts = null;
	public void setInitiatedHosts(String [] initiatedHosts) {
		this.initiatedHosts = initiatedHosts;
		getInstance().saveDataObject();
	}
	public  String [] getInitiatedHosts() {
		if (initiatedHosts == null) {
			initiatedHosts = new String [0];
		}
		// An empty array stands in for null so callers can iterate without a null check.
		return initiatedHosts;
	}

	private ArrayList<String> remoteList = new ArrayList<String>();
    private boolean localCRSStatus;
	
	public ArrayList<String> getRemoteList() {
		return remoteList;
	}
	
    public void setRemoteList(ArrayList<String> remoteList) {
        this.remoteList = remoteList;
        getInstance().saveDataObject();
	}

	/**
	 * Unlike most setters this does not save, so the value reaches the file only with the next
	 * save that another setter triggers.
	 */
	public void setLocalCRSStatus(boolean localCRSStatus) {
		this.localCRSStatus = localCRSStatus;
	}
	
	public boolean isLocalCRSUp() {
		return localCRSStatus;
	}
	
	/**
	 * Flag held as a String: "" means it was never set, otherwise it holds "true" or "false" from
	 * String.valueOf; e.g. setRHPPatching(true) makes isRHPPatching() return "true". The other
	 * String flags below follow the same rule.
	 */
	private String RHPPatching = "";
	public void setRHPPatching(boolean RHPPatching) {
		this.RHPPatching = String.valueOf(RHPPatching);
		getInstance().saveDataObject();
	}
	public  String isRHPPatching() {
		return RHPPatching;
	}

	private String OOPApplySwitch = "";
	public void setOOPApplySwitch(boolean OOPApplySwitch) {
		this.OOPApplySwitch = String.valueOf(OOPApplySwitch);
		getInstance().saveDataObject();
	}
	public  String isOOPApplySwitch() {
		return OOPApplySwitch;
	}
	
	private boolean isOOPSQLPatch = false;
	public void setOOPSQLPatch(boolean isOOPSQLPatch) {
		this.isOOPSQLPatch = isOOPSQLPatch;
		getInstance().saveDataObject();
	}
	public  boolean isOOPSQLPatch() {
		return isOOPSQLPatch;
	}

	private boolean _deleteSessionXml = false;
	private File _sessionFile;
	public  void setDeleteSessionXML(boolean deletesessionxml) {
		_deleteSessionXml = deletesessionxml;
		getInstance().saveDataObject();
	}
	public  boolean getDeleteSessionXML() {
		return _deleteSessionXml;
	}
	
	public  File getSessionFile() {
		return _sessionFile;
	}
	public  void setSessionFile(File sessionfile) {
		_sessionFile = sessionfile;
		getInstance().saveDataObject();
	}

	private  String isSqlPatchAvailable = "";
	public  void setSqlPatchAvailable(boolean isSqlPatchAvailable) {
		this.isSqlPatchAvailable = String.valueOf(isSqlPatchAvailable);
		getInstance().saveDataObject();
	}
	public  String isSqlPatchAvailable() {
		return isSqlPatchAvailable;
	}
	
	public boolean isValidationCompleted() {
		return validationCompleted;
	}

	public void setValidationCompleted(boolean validationCompleted) {
		this.validationCompleted = validationCompleted;
		getInstance().saveDataObject();
	}
	public boolean getIsSIDBDown() {
		return isSIDBDown;
	}
	public void setIsSIDBDown(boolean isSIDBDown) {
		this.isSIDBDown = isSIDBDown;
		getInstance().saveDataObject();
	}
	public boolean getListenerDown() {
		return isListenerDown;
	}
	public void setListenerDown(boolean listenerdown) {
		this.isListenerDown = listenerdown;
		getInstance().saveDataObject();
	}
	
	private String lastNode ="";
	public  void setLastNode(boolean lastNode) {
		this.lastNode = String.valueOf(lastNode);
		getInstance().saveDataObject();
	}
	
	public String isLastNode() {
		return lastNode;
	}
	
	private String twoStageRollingPatching = "";
	public void setTwoStageRollingPatching(boolean twoStageRollingPatching) {
		this.twoStageRollingPatching = String.valueOf(twoStageRollingPatching);
		getInstance().saveDataObject();
	}
	public String isTwoStageRollingPatching() {
		return twoStageRollingPatching;
	}
	
	private boolean remoteStateUnknown = false;
	public void setRemoteStateUnknown(boolean remoteStateUnknown) {
		this.remoteStateUnknown = remoteStateUnknown;
		getInstance().saveDataObject();
	}
	public boolean isRemoteStateUnknown() {
		return remoteStateUnknown;
	}
	
	private boolean crsStateValidated = false;
	public void setCrsStateValidated(boolean crsStateValidated) {
		this.crsStateValidated = crsStateValidated;
		getInstance().saveDataObject();
	}
	public boolean isCrsStateValidated() {
		return crsStateValidated;
	}

	public String getWalletLoc() {
		return walletLoc;
	}

	public void setWalletLoc(String walletLoc) {
		this.walletLoc = walletLoc;
		getInstance().saveDataObject();
	}

	public char[] getWalletPwd() {
		return walletPwd;
	}

	public void setWalletPwd(char[] walletPwd) {
		this.walletPwd = walletPwd;
		getInstance().saveDataObject();
	}

	/**
	 * Used to collect Grid Home and type of CRS - Rac/Sihas
	 */
	public void collectCrsInfo() {
		ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
		String crsHome = null;
		for (OracleHome oh : oracleHomes) {
			if (oh.getHomeType().equals("crs")) {
				crsHome = oh.getPath();
				break;
			} else if (oh.getHomeType().equals("siha")) {
				crsHome = oh.getPath();
				break;
			}
		}
		if (crsHome != null) {
			setCrsHome(crsHome);
			crsType = ClusterInformationLoader.getInstance().getCRSType();
			setCrsType(crsType);
		}
	}
}
