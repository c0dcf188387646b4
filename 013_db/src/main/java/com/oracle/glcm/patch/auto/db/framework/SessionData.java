/*
 * Holds per-session patching state in one shared instance that is written to a host-specific file
 * under a config directory after most changes, so a later run can reload it and continue.
 * getInstance creates the instance on first use and fills the CRS home and type from the config
 * graph. getSerializedInstance instead replaces the shared instance with the stored one when its
 * session ID matches. The config directory must be set before any save or load, because the file
 * path is built from that static field, which is never serialized. Most setters write their field
 * and then save the shared instance; cleanup deletes the file and drops the instance so the next
 * getInstance starts fresh.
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

/**
 * 
 * This class will keep track of the data which is reused across the session.
 * 
 * The data is persisted to a file in the config directory so that it can be
 * restored later to continue the OPatchAuto command. Java logging is used
 * for tracing.
 * 
 * This data is a singleton and persists across sessions. Any new object creation
 * of this class is disallowed.  
 *
 */
public class SessionData implements Serializable
{
    /**
     * The serialVersionUID for this serializable class.
     */
    private static final long serialVersionUID = 1L;

    // Constructor
    private SessionData()
    {

    }

    // Public method to get the instance to the instance of this singleton object
    // This will also create the instance, if not created
    public static SessionData getInstance()
    {
        // The instance is assigned to data before collectCrsInfo runs because that method's
        // setters call getInstance again; assigning it afterwards would make that inner call
        // create yet another instance and recurse without end.
        if(data == null) {
            data = new SessionData();
            data.collectCrsInfo();
        }

        return data;
    }

    // This is to get the serialized instances of session Data for restore mode
    // We will be checking the session ID also
    public static SessionData getSerializedInstance(String sessionID)
    {
        // Any failure while reading or casting the file is swallowed and reported as null, the
        // same result as a missing file or a session ID mismatch.
        try {
            String location = getSerializedLocation();
            File f = new File(location);
            if(!f.exists()) {
                return null;
            }
            SessionData oldSession = (SessionData)FileUtility.deserializeDataObj(location);

            if (sessionID == null) {
                // Without a session ID the serialized instance is returned as is
                data = oldSession;
                return data;
            }

            // A stored session whose ID is null never matches a given ID; the shared instance is
            // replaced only on a match, so a mismatch leaves any current instance in place.
            if (oldSession.getSessionID() != null && oldSession.getSessionID().equals(sessionID)) {
                data = oldSession;
                return data;
            } else
                return null;
        } catch (Exception e) {
            return null;
        }
    }

    // Use this method to set the config directory. When no directory is given, the Oracle base
    // config directory is used and the session data is saved there
    public static void setConfigDir(String dir)
    {
        // A given directory is only recorded and nothing is saved. Unless a session is already
        // stored there, the detected default also writes the singleton at once, which creates it
        // and collects CRS information if it does not exist yet.
        if (null != dir) {
            customConfigDir = dir;
        }
        else {
            try {
                // The DB directory constant is appended directly to the detected base, so the full
                // session path is base, then OATCHAUTOCFG_DB_DIR, then CONFIG_SESSIONINFO_DIR,
                // then the file name.
                customConfigDir = HelperUtility.detectOraBaseConfig() + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR;
                if (!new File(getSerializedLocation()).exists()) {
                    SessionData.getInstance().saveDataObject();
                }
            } catch (OPatchAutoException e) {
                // No config directory could be detected
                customConfigDir = "";
            }
        }
    }

    public static String getConfigDir()
    {
        return customConfigDir;
    }

    private static String getSerializedLocation()
    {
        // Parts are joined with no separator added, and the file name ends with the host name
        // extracted from the current host, so each host keeps its own file in the same directory.
        return customConfigDir + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR + "sessionData_"
                + OUIDriver.extractHostName(OPatchAutoHelper.getOPatchAutoHost());
    }

    // This will save the session data to a file
    // Every time you update an element in the singleton object of the class, you must call this method to update the file
    public void saveDataObject()
    {
        // The location is computed on every save, so changing the config directory between saves
        // changes where later saves go.
        String location = getSerializedLocation();

        Logger logger = Logger.getLogger(SessionData.class.getName());

        try {
            // Writes this object, not necessarily the shared instance; walletPwd is transient and
            // is not written, and static fields such as the config directory are never part of the
            // file.
            FileUtility.persistDataObj(location, this, true);

            // Details are logged only after a successful write and only at fine level; on
            // IOException the change stays in memory and the caller is not told.
            logger.fine("Session ID: " + getSessionID());
            logger.fine("Config Dir: " + customConfigDir);
            logger.fine("CRS running on: " + getRunningHosts().toString());
            logger.fine("Remote Nodes list: " + getRemoteList().toString());
            logger.fine("Hosts with a session already initiated: " + Arrays.asList(getInitiatedHosts()).toString());
            logger.fine("Local CRS running: " + isLocalCRSUp());
            logger.fine("Validation completed: " + isCrsStateValidated());
            logger.fine("RHP Patching session: " + isRHPPatching());
            logger.fine("Two Stage Rolling Patch session: " + isTwoStageRollingPatching());
            logger.fine("OOP Apply switch Patch session: " + isOOPApplySwitch());
            logger.fine("RHP Server Running: " + isRHPServerRunning());
            logger.fine("RHP Client Running: " + isRHPClientRunning());
            logger.fine("SQL Patch in session: " + isSqlPatchAvailable());
            logger.fine("Last node of patching " + isLastNode());
            logger.fine("Oracle SID " + getSID());
        } catch(IOException e) {
            logger.warning(e.toString());
            logger.warning("Failed to serialize session data");
        }
    }

    // This method will clear the session info and corresponding file
    public void cleanup()
    {
        String location = getSerializedLocation();
        File f = new File(location);
        if(f.exists()) {
            // The delete result is not checked; the shared reference is dropped regardless, so the
            // next getInstance builds a new instance and collects CRS info again.
            f.delete();
        }
        data = null;
    }

    public String getCrsHome()
    {
        return this.crsHome;
    }

    /**
     * Only called from collectCrsInfo; like most setters it saves through getInstance, which
     * persists the shared instance rather than this one if the two differ.
     */
    private void setCrsHome(String crsHome)
    {
        this.crsHome = crsHome;
        SessionData.getInstance().saveDataObject();
    }

    public String getSID()
    {
        return this.strSID;
    }

    public void setSID(String strSID)
    {
        this.strSID = strSID;
        SessionData.getInstance().saveDataObject();
    }

    public ClusterInformationLoader.CrsType getCrsType()
    {
        return this.crsType;
    }

    private void setCrsType(ClusterInformationLoader.CrsType crsType)
    {
        this.crsType = crsType;
        SessionData.getInstance().saveDataObject();
    }

    public String getSessionID()
    {
        return this.sessionID;
    }

    public void setSessionID(String sessionID)
    {
        this.sessionID = sessionID;
        SessionData.getInstance().saveDataObject();
    }

    public void addToAnalyzedResultsMap(String home, ArrayList<OPatchPatchInfo> opatchpatchinfo)
    {
        // An existing list for the same home is replaced. A null list is stored and then fails in
        // the loop below with NullPointerException before anything is saved.
        this.analyzedResultsMap.put(home, opatchpatchinfo);

        Logger logger = Logger.getLogger(SessionData.class.getName());

        logger.finest("analyzed results map size : " + analyzedResultsMap.size());
        logger.finest("Target Home: " + home);
        for(OPatchPatchInfo info : opatchpatchinfo) {
            logger.finest("analyzed patch Id: " + info.getPatchID());
            logger.finest("analyzed patch Location: " + info.getPatchLocation());
            // Each SQL patch sets the flag and saves once more; the flag is only raised here,
            // never reset to false when a later list has no SQL patch.
            if (info.isSQLPatch()) {
                setSqlPatchAvailable(true);
                logger.finest("Identified as a SQL patch");
            }
        }
        SessionData.getInstance().saveDataObject();
    }

    public void addToHomePatchDataMap(String Home, HashMap<String, String> hostPatchMap)
    {
        Logger logger = Logger.getLogger(SessionData.class.getName());
        
        // Replaces any earlier map for the home; the map is logged at info level after saving.
        this.homePatchDataMap.put(Home, hostPatchMap);
        SessionData.getInstance().saveDataObject();
        logger.info("HomePatchDataMap: " + this.homePatchDataMap);
    }

    // Will give the last executed analyze results for the given target home
    public ArrayList<OPatchPatchInfo> getAnalyzedPatchList(String home)
    {
        return this.analyzedResultsMap.get(home);
    }

    // Returns the host to patch list map stored for the given home
    public HashMap<String, String> getHostPatchDataMap(String home)
    {
        return this.homePatchDataMap.get(home);
    }

    // Returns the patch list stored for the given host of the given home
    public String getHostPatchList(String host, String home)
    {
        // A home with no entry makes this lookup throw NullPointerException; a missing host
        // returns null.
        return this.homePatchDataMap.get(home).get(host);
    }

    public HashMap<String, HashMap<String, String>> getHomePatchDataMap()
    {
        // Returns the live map, so changes made through it are not written until saveDataObject is
        // called.
        return this.homePatchDataMap;
    }

    /**
     * Public and mutable; edits made directly on the list or the field skip the save done by the
     * setter.
     */
    public ArrayList<String> autoRollbackPatchIDs = new ArrayList<String>();

    public ArrayList<String> getAutoRollbackPatchIDs()
    {
        return this.autoRollbackPatchIDs;
    }

    public void setAutoRollbackPatchIDs(ArrayList<String> autoRollbackPatchIDs){
        // Stores the caller's list itself, so later changes the caller makes to it show here but
        // reach the file only with the next save.
        this.autoRollbackPatchIDs = autoRollbackPatchIDs;
        SessionData.getInstance().saveDataObject();
    }

    private ArrayList<String> runningHosts = null;

    public void setRunningHosts(ArrayList<String> runningHosts)
    {
        this.runningHosts = runningHosts;
        SessionData.getInstance().saveDataObject();
    }

    public ArrayList<String> getRunningHosts()
    {
        // A null list, from the initial state or from setRunningHosts(null), is replaced by an
        // empty one in memory only; this replacement is not saved.
        if (runningHosts == null)
            runningHosts = new ArrayList<String>();
        return this.runningHosts;
    }

    private String[] initiatedHosts = null;

    public void setInitiatedHosts(String[] initiatedHosts)
    {
        this.initiatedHosts = initiatedHosts;
        SessionData.getInstance().saveDataObject();
    }

    public String[] getInitiatedHosts()
    {
        // Same lazy empty default as getRunningHosts, here an empty array.
        if (initiatedHosts == null)
            initiatedHosts = new String[0];
        return this.initiatedHosts;
    }

    private ArrayList<String> remoteList = new ArrayList<>();

    private boolean localCRSStatus;

    public ArrayList<String> getRemoteList()
    {
        return this.remoteList;
    }
    
    public void setRemoteList(ArrayList<String> remoteList)
    {
        this.remoteList = remoteList;
        SessionData.getInstance().saveDataObject();
    }

    public void setLocalCRSStatus(boolean localCRSStatus)
    {
        // Unlike the other setters this does not save, so the file holds this value only after
        // some later save, and a restore sees whatever was last saved.
        this.localCRSStatus = localCRSStatus;
    }

    public boolean isLocalCRSUp()
    {
        return this.localCRSStatus;
    }

    /**
     * These string flags hold "true" or "false" once set and stay empty until then, so an unset
     * flag equals neither "true" nor "false".
     */
    private String RHPPatching = "";

    public void setRHPPatching(boolean RHPPatching)
    {
        this.RHPPatching = String.valueOf(RHPPatching);
        SessionData.getInstance().saveDataObject();
    }

    public String isRHPPatching()
    {
        return this.RHPPatching;
    }

    private String TomcatPatching = "";

    public void setTomcatPatching(boolean TomcatPatching)
    {
        this.TomcatPatching = String.valueOf(TomcatPatching);
        SessionData.getInstance().saveDataObject();
    }

    public String isTomcatPatching()
    {
        return this.TomcatPatching;
    }

    private String OOPApplySwitch = "";

    public void setOOPApplySwitch(boolean OOPApplySwitch)
    {
        this.OOPApplySwitch = String.valueOf(OOPApplySwitch);
        SessionData.getInstance().saveDataObject();
    }

    public String isOOPApplySwitch()
    {
        return this.OOPApplySwitch;
    }

    private boolean isOOPSQLPatch = false;

    public void setOOPSQLPatch(boolean isOOPSQLPatch){
        this.isOOPSQLPatch = isOOPSQLPatch;
        SessionData.getInstance().saveDataObject();
    }

    public boolean isOOPSQLPatch() {
        return this.isOOPSQLPatch;
    }

    private boolean isRHPServerRunning = false;

    public void setRHPServerRunning(boolean isRunning)
    {
        this.isRHPServerRunning = isRunning;
        SessionData.getInstance().saveDataObject();
    }

    public boolean isRHPServerRunning()
    {
        return this.isRHPServerRunning;
    }

    private boolean isRHPClientRunning = false;

    public void setRHPClientRunning(boolean isRunning)
    {
        this.isRHPClientRunning = isRunning;
        SessionData.getInstance().saveDataObject();
    }

    public boolean isRHPClientRunning()
    {
        return this.isRHPClientRunning;
    }

    private boolean isExtremePerf = false;

    public void setExtremePerf(boolean extremePerf)
    {
        this.isExtremePerf = extremePerf;
        SessionData.getInstance().saveDataObject();
    }

    public boolean isExtremePerf()
    {
        return this.isExtremePerf;
    }

    private boolean _deleteSessionXml = false;

    /**
     * Not transient, so the File is written with the session and comes back on restore.
     */
    private File _sessionFile;

    public void setDeleteSessionXML(boolean deletesessionxml)
    {
        this._deleteSessionXml = deletesessionxml;
        SessionData.getInstance().saveDataObject();
    }

    public boolean getDeleteSessionXML()
    {
        return this._deleteSessionXml;
    }

    public File getSessionFile()
    {
        return this._sessionFile;
    }

    public void setSessionFile(File sessionfile)
    {
        this._sessionFile = sessionfile;
        SessionData.getInstance().saveDataObject();
    }

    private String isSqlPatchAvailable = "";

    public void setSqlPatchAvailable(boolean isSqlPatchAvailable)
    {
        // Stored as text; isSqlPatchAvailable hands it back as a String, not a boolean.
        this.isSqlPatchAvailable = String.valueOf(isSqlPatchAvailable);
        SessionData.getInstance().saveDataObject();
    }

    public String isSqlPatchAvailable()
    {
        return this.isSqlPatchAvailable;
    }

    /**
     * validationCompleted and crsStateValidated are separate fields; saveDataObject logs only the
     * latter under the label validation completed.
     */
    public boolean isValidationCompleted()
    {
        return validationCompleted;
    }

    public void setValidationCompleted(boolean validationCompleted)
    {
        this.validationCompleted = validationCompleted;
        SessionData.getInstance().saveDataObject();
    }

    public boolean getIsSIDBDown()
    {
        return this.isSIDBDown;
    }

    public void setIsSIDBDown(boolean isSIDBDown)
    {
        this.isSIDBDown = isSIDBDown;
        SessionData.getInstance().saveDataObject();
    }

    public boolean getListenerDown()
    {
        return this.isListenerDown;
    }

    public void setListenerDown(boolean listenerdown)
    {
        this.isListenerDown = listenerdown;
        SessionData.getInstance().saveDataObject();
    }

    private String lastNode = "";

    public void setLastNode(boolean lastNode)
    {
        this.lastNode = String.valueOf(lastNode);
        SessionData.getInstance().saveDataObject();
    }

    public String isLastNode()
    {
        return this.lastNode;
    }

    private String twoStageRollingPatching = "";

    public void setTwoStageRollingPatching(boolean twoStageRollingPatching)
    {
        this.twoStageRollingPatching = String.valueOf(twoStageRollingPatching);
        SessionData.getInstance().saveDataObject();
    }

    public String isTwoStageRollingPatching()
    {
        return this.twoStageRollingPatching;
    }

    private boolean remoteStateUnknown = false;

    public void setRemoteStateUnknown(boolean remoteStateUnknown)
    {
        this.remoteStateUnknown = remoteStateUnknown;
        SessionData.getInstance().saveDataObject();
    }

    public boolean isRemoteStateUnknown()
    {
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
        return this.walletLoc;
    }

    public void setWalletLoc(String walletLoc) {
        this.walletLoc = walletLoc;
        SessionData.getInstance().saveDataObject();
    }

    public char[] getWalletPwd() {
        return this.walletPwd;
    }

    /**
     * The field is transient, so this save writes everything except the password, and a restored
     * session returns null here until it is set again.
     */
    public void setWalletPwd(char[] walletPwd) {
        this.walletPwd = walletPwd;
        SessionData.getInstance().saveDataObject();
    }

    private String sessionID = "";
    private Map<String, ArrayList<OPatchPatchInfo>> analyzedResultsMap = new HashMap<String, ArrayList<OPatchPatchInfo>>();
    // key is home. Value - map of host to patch list
    private HashMap<String, HashMap<String, String>> homePatchDataMap = new HashMap<>();
    /**
     * The shared instance; being static it is not serialized. getInstance and
     * getSerializedInstance set it, and cleanup clears it.
     */
    private static SessionData data;
    // Config directory - falls back to the Oracle base config directory when none is given.
    private static String customConfigDir = "";
    private boolean validationCompleted = false;
    private boolean isSIDBDown = false;
    private boolean isListenerDown = false;
    private String crsHome = "";
    private String strSID = "";
    /**
     * Null until collectCrsInfo finds a crs or siha home.
     */
    private ClusterInformationLoader.CrsType crsType;
    private String walletLoc = "";
    private transient char[] walletPwd;

    // Looks up the CRS or SIHA home in the config graph and records it with the CRS type
    public void collectCrsInfo()
    {
        // The config graph is used without a null check, so the planner must already hold one when
        // the first getInstance runs.
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        String crsHome = null;
        for (OracleHome oh : oracleHomes) {
        // The first home in graph order whose type is exactly crs or siha wins; a home with a null
        // type throws NullPointerException here.
        if (oh.getHomeType().equals("crs")) {
            crsHome = oh.getPath();
            break;
        }
        if (oh.getHomeType().equals("siha")) {
            crsHome = oh.getPath();
            break;
        }
        }
        // With no such home nothing is recorded: crsHome stays empty, crsType stays null, and no
        // save happens from this method.
        if (crsHome != null) {
        setCrsHome(crsHome);
        // A found home causes two writes, one from each setter; the type is assigned directly and
        // then again by setCrsType.
        this.crsType = ClusterInformationLoader.getInstance().getCRSType();
        setCrsType(this.crsType);
        }
    }



}
