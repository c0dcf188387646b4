package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import oracle.opatch.ipm.IPM;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * A simple abstraction to fetch properties.
 */

public class OPatchEnv {

    /**
     * All settings are static, so they are shared by the whole process and persist until set
     * again.
     */
    private static String hProductLoc = "";

    private static boolean isPatchStorageCreatedBySession = false;

    private static String sessionName = null;
    private static String specifiedOLoggerPatchLoc = null;
    private static String specifiedOLoggerPatchID = null;
    private static boolean logFileLocationSpecified = false;
    private static String specifiedLogFileLocation = null;
    private static String cmdlineSessionLogFileLocation = null;
    private static NApplyData napplyData = null;

    private static int delay = 0;
    private static int retry = 0;
    private static int maxLockingWait;

    private static String saSelectedProduct = null;
    private static String saSelectedVersion = null;

    private static boolean local;

    private static boolean patchChecksum = false;

    private static String[] user_specified_nodes = null;
    private static String[] remoteNodes = null;

    private static String[] patchIDs = null;

    private static ArrayList ToBeRolledBackPatchIDs = null;

    private static boolean isPlatformSkipValueValid = false;

    private static String localNode;
    private static String detectedLocalNode;

    private static boolean isCFS = false;

    private static Properties opatchProperties = null;

    private static Properties envVariables = null;
    
    private static boolean ocmResponseFile = false;
    private static String ocmResponseFileLoc = null;
    private static boolean isOcmRespFileDelete = false;
    private static boolean isEmOcmSkip = false;
    
    private static String[] databaseUserNames = null;
    private static String[] databasePasswds = null;
    private static String[] databaseSIDs = null;
    private static String[] databaseNodes = null;
    private static Boolean[] SIDStatus = null;
    private static boolean runSql;
    private static boolean sqlMigrate = false;
    private static boolean isPlatformValidationByPlatformXML = false;
    private static boolean isSqlScript = false;
    private static String sqlScriptFile = null;
    private static String ptlPassword = null;
    private static String ptlConnect = null; 
    
    public static void setPtlPassword (String in) {
    	ptlPassword = in;
    }
    public static void setPtlConnect (String in) {
    	ptlConnect = in;
    }

    protected static void setEnvInfo(Properties p) {
        envVariables = p;
    }

    protected static Properties getEnvInfo() {
        return envVariables;
    }

    protected static boolean getPatchStoragePresentValid() {
        return isPatchStorageCreatedBySession;
    }

    public static boolean isPlatformValidationFromPlatformXML() {
    	return isPlatformValidationByPlatformXML;
    }
    
    public static void setPlatformValidationFromPlatformXML(boolean input) {
    	isPlatformValidationByPlatformXML = input;
    }

    /**
     * For example "/oh" gives "/oh/platform.xml" on a '/' platform.
     */
    public static String getPlatformXMLLocation(String oracleHomePath) {
    	StringBuffer platformXMLLocation = new StringBuffer(oracleHomePath);
    	platformXMLLocation.append(File.separator);
    	platformXMLLocation.append("platform.xml");
    	return platformXMLLocation.toString();
    }
    
    /**
     * A null location is ignored and leaves the previous state; once set, isOCMResponseFile()
     * stays true.
     */
    protected static void setOCMResponseFileLoc(String loc) {
        if(loc != null) {
            ocmResponseFileLoc = loc;
            ocmResponseFile = true;
        }
    }
    
    public static String getOCMResponseFileLoc() {
        return ocmResponseFileLoc;
    }
    
    public static boolean isOCMResponseFile() {
        return ocmResponseFile;
    }
    
    protected static void setEmOcmFlag(boolean in) {
    	isEmOcmSkip = in;
    }
    
    protected static boolean isEmOcmSkip() {
    	return isEmOcmSkip;
    }
    
    protected static void setOcmResponseFileDelete(boolean in) {
        isOcmRespFileDelete = in;
    }
    
    public static boolean isOcmRespFileDelete() {
        return isOcmRespFileDelete;
    }
    
    protected static void setPatchStoragePresentValid(boolean val) {
        isPatchStorageCreatedBySession = val;
    }

    protected static boolean isPatchChecksum() {
        return patchChecksum;
    }

    protected static void setPatchChecksum(boolean val) {
        patchChecksum = val;
    }

    /* Has user supplied a cfs boolean flag on command line */
    public static boolean isUserSuppliedCFS() {
        return isCFS;
    }

    protected static void setUserSuppliedCFS(boolean b) {
        isCFS = b;
    }

    /**
     * Null and "" both count as no local node supplied.
     */
    public static boolean isUserSuppliedLocalNode() {
        if ((localNode != null) && (!(localNode.equals("")))) {
            return true;
        }
        return false;
    }

    protected static String getProductLoc() {
        return hProductLoc;
    }

    protected static void setProductLoc(String productLoc) {
        hProductLoc = productLoc;
    }

    protected static String getSelectedProduct() {
        return saSelectedProduct;
    }

    protected static String getSelectedVersion() {
        return saSelectedVersion;
    }

    protected static void setSelectedProductVersion(String product, String version) {
        saSelectedProduct = product;
        saSelectedVersion = version;
    }

    /* returns node name */
    public static String getUserSuppliedLocalNode() {
        return localNode;
    }

    protected static void setUserSuppliedLocalNode(String node) {
        localNode = node;
    }

    /**
     * Only the first entry is inspected; a null first entry counts as no nodes supplied.
     */
    public static boolean isUserSuppliedRemoteNodes() {
        if (remoteNodes == null)
            return false;
        if (remoteNodes.length == 0)
            return false;
        if (remoteNodes[0] == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns a lower-cased copy, e.g. "NodeA" becomes "nodea". Call only after
     * isUserSuppliedRemoteNodes() returns true; every entry must be non-null.
     */
    public static String[] getUserSuppliedRemoteNodes() {
        String[] retVal = new String[remoteNodes.length];
        for (int i = 0; i < remoteNodes.length; ++i) {
            retVal[i] = remoteNodes[i].toLowerCase();
        }
        return retVal;
    }

    /**
     * Stores a copy, so later changes to the caller's array have no effect; null clears the
     * setting.
     */
    protected static void setUserSuppliedRemoteNodes(String[] nodes) {
        if (nodes == null) {
            remoteNodes = null;
        } else {
            remoteNodes = new String[nodes.length];
            for (int i = 0; i < nodes.length; ++i) {
                remoteNodes[i] = nodes[i];
            }
        }
    }

    protected static void setUserSuppliedNodes(String[] nodes) {
        if (nodes == null) {
            user_specified_nodes = null;
        } else {
            user_specified_nodes = new String[nodes.length];
            for (int i = 0; i < nodes.length; ++i) {
                user_specified_nodes[i] = nodes[i];
            }
        }
    }

    public static String[] getUserSuppliedNodes() {
        return user_specified_nodes;
    }

    /**
     * A null or empty first entry counts as no nodes supplied, which allows an empty command-line
     * value.
     */
    public static boolean isUserSuppliedNodes() {
        if (user_specified_nodes == null)
            return false;
        if (user_specified_nodes.length == 0)
            return false;
        if (user_specified_nodes[0] == null) {
            return false;
        }
        if (user_specified_nodes[0].equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Strips a trailing "_en" and writes the result back into patchIDs, so later calls also see
     * the stripped IDs; for example "12345_en" becomes "12345". Call only after
     * isUserSuppliedPatchIDs() returns true.
     */
    public static String[] getUserSuppliedPatchIDs() {
        String[] retVal = new String[patchIDs.length];
        for (int i = 0; i < patchIDs.length; ++i) {
            String subStr = "_en";
            if (patchIDs[i].endsWith(subStr)) {
                int lastIndex = patchIDs[i].lastIndexOf(subStr);
                if (lastIndex != -1) {
                    patchIDs[i] = patchIDs[i].substring(0, lastIndex);
                }
            }

            retVal[i] = patchIDs[i];
        }
        return retVal;
    }

    public static void setUserSuppliedPatchIDs(String[] ids) {
        patchIDs = ids;
    }

    public static boolean isUserSuppliedPatchIDs() {
        if (patchIDs == null)
            return false;
        if (patchIDs.length == 0)
            return false;
        return true;
    }

    public static void setToBeRolledBackPatchIDs(ArrayList ids) {
        ToBeRolledBackPatchIDs = ids;
    }

    public static ArrayList getToBeRolledBackPatchIDs() {
        return ToBeRolledBackPatchIDs;
    }

    /**
     * Read from JVM system properties, not opatchProperties; unset and empty both return "".
     */
    protected static String getUserDefinedPlatformID() {
        // This method returns the platform ID value that is specified by the caller
        // as the value to be used for validation of platform.
        String id = System.getProperties().getProperty("OPatch.PLATFORM_ID");
        if ((id == null) || id.equals(""))
            return "";
        else
            return id;
    }

    /**
     * Returns -1 and clears isPlatformSkip() when the property is absent, empty or not an integer;
     * the catch also covers opatchProperties not yet being set. For example "12" gives 12 and sets
     * the flag, "abc" gives -1.
     */
    protected static int getSkipPlatformId() {
        String platformString = null;
        try {
            platformString = opatchProperties.getProperty("OPatch.SKIP_VERIFY_PLATFORM");
        } catch (Exception e) {
            isPlatformSkipValueValid = false;
            return -1;
        }

        if ((platformString == null) || (platformString.equals(""))) {
            isPlatformSkipValueValid = false;
            return -1;
        } else {
            int platformSkipId;
            try {
                StringBuffer buff = new StringBuffer("OPatchEnv::getSkipPlatformId() parse the string ");
                buff.append(platformString);
                OLogger.debug(buff);
                platformSkipId = Integer.parseInt(platformString);
            } catch (NumberFormatException e) {
                isPlatformSkipValueValid = false;
                return -1;
            }
            isPlatformSkipValueValid = true;
            return platformSkipId;
        }

    }

    protected static boolean isPlatformSkip() {
        return isPlatformSkipValueValid;
    }

    protected static void setLocalNode(String localNode) {
        detectedLocalNode = localNode;
    }

    /**
     * An empty cached value triggers a lookup through IPM, whose result is cached for later calls.
     */
    public static String getLocalNode() {
        if (!detectedLocalNode.equals("")) {
            return detectedLocalNode;
        }

        detectedLocalNode = IPM.INSTANCE.getReadServices().getLocalNode();
        return detectedLocalNode;
    }

    /**
     * Read from JVM system properties; only a case-insensitive "true" enables it, any other value
     * means false.
     */
    public static boolean isOPATCH_NO_FUSER() {
        String setStr = System.getProperties().getProperty("OPatch.NO_FUSER");
        if (setStr == null) {
            return false;
        }
        return (setStr.compareToIgnoreCase("true") == 0);
    }

    /**
     * Read from opatchProperties; only a case-insensitive "true" enables it.
     */
    protected static boolean isOPATCH_SKIP_VERIFY() {
        String setStr = opatchProperties.getProperty("OPatch.SKIP_VERIFY");
        if (setStr == null) {
            return false;
        }
        return (setStr.compareToIgnoreCase("true") == 0);
    }

    protected static boolean isOPATCH_SKIP_VERIFY_SPACE() {
        String setStr = opatchProperties.getProperty("OPatch.SKIP_VERIFY_SPACE");
        if (setStr == null) {
            return false;
        }
        return (setStr.compareToIgnoreCase("true") == 0);
    }

    /**
     * Absent or unparsable values yield 0; for example "1048576" yields 1048576.
     */
    public static long getSpaceNeeded() {
        long spaceNeeded = 0;
        String setStr = opatchProperties.getProperty("OPatch.SPACE_NEEDED");
        if (setStr != null) {
            try {
                spaceNeeded = Long.valueOf(setStr).longValue();
            } catch (Throwable t) {
                // ignore
            }
        }
        return spaceNeeded;
    }

    public static int getRetry() {
        return retry;
    }

    public static int getMaxLockingWait() {
        return maxLockingWait;
    }

    protected static void setMaxLockingWait(int i) {
        maxLockingWait = i;
    }

    public static int getDelay() {
        return delay;
    }

    /**
     * The database getters return copies and the setters store copies, so callers cannot change
     * the stored arrays; each setter must run before its getter.
     */
    public static String[] getDBSIDs() {
        String[] retVal = new String[databaseSIDs.length];
        for (int i = 0; i < databaseSIDs.length; i++) {
            retVal[i] = databaseSIDs[i];
        }
        return retVal;
    }

    protected static void setDBSids(String[] sids) {
        databaseSIDs = new String[sids.length];
        for (int i = 0; i < sids.length; i++) {
            databaseSIDs[i] = sids[i];
        }
    }

    public static Boolean[] getSIDStatus() {
        Boolean[] retVal = new Boolean[SIDStatus.length];
        for (int i = 0; i < SIDStatus.length; i++) {
            retVal[i] = SIDStatus[i];
        }
        return retVal;
    }

    public static void setSIDStatus(Boolean[] status) {
        SIDStatus = new Boolean[status.length];
        for (int i = 0; i < status.length; i++) {
            SIDStatus[i] = status[i];
        }
    }

    public static String[] getDBUsers() {
        String[] retVal = new String[databaseUserNames.length];
        for (int i = 0; i < databaseUserNames.length; i++) {
            retVal[i] = databaseUserNames[i];
        }
        return retVal;
    }

    public static boolean isRunSql() {
        return runSql;
    }

    public static boolean isSqlScript() {
        return isSqlScript;
    }

    public static String getSqlScriptFilePath() {
        return sqlScriptFile;
    }

    protected static void setRunSql(boolean value) {
        runSql = value;
    }

    protected static void setSqlScriptPresence(boolean in) {
        isSqlScript = in;
    }

    protected static void setSqlScriptFilePath(String in) {
        sqlScriptFile = in;
    }

    public static boolean isSqlMigrate() {
        return sqlMigrate;
    }

    /**
     * Only true is stored, so once migration is enabled it cannot be turned off through this
     * setter.
     */
    protected static void setSqlMigrate(boolean value) {
        if (value) {
            sqlMigrate = value;
        }
    }

    protected static void setDBUsers(String[] dbUnames) {
        databaseUserNames = new String[dbUnames.length];
        for (int i = 0; i < dbUnames.length; i++) {
            databaseUserNames[i] = dbUnames[i];
        }
    }

    public static String[] getDBPasswds() {
        String[] retVal = new String[databasePasswds.length];
        for (int i = 0; i < databasePasswds.length; i++) {
            retVal[i] = databasePasswds[i];
        }
        return retVal;
    }

    protected static void setDBPasswds(String[] dbPasswds) {
        databasePasswds = new String[dbPasswds.length];
        for (int i = 0; i < dbPasswds.length; i++) {
            databasePasswds[i] = dbPasswds[i];
        }
    }

    public static String[] getDBNodes() {
        String[] retVal = new String[databaseNodes.length];
        for (int i = 0; i < databaseNodes.length; i++) {
            retVal[i] = databaseNodes[i];
        }
        return retVal;
    }

    protected static void setDBNodes(String[] dbNodes) {
        databaseNodes = new String[dbNodes.length];
        for (int i = 0; i < dbNodes.length; i++) {
            databaseNodes[i] = dbNodes[i];
        }
    }

    /**
     * Any existing marker is removed first so createFile does not fail on an existing file. Every
     * failure is reported as false rather than thrown.
     */
    public static boolean createNewOnlineRollbackFile(String oracleHomePath, String pchFile, String sid) {
        String deleteFilePath = getOnlineRollbackDeleteFile(oracleHomePath, pchFile, sid);
        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(deleteFilePath);
        try {
            if (Files.exists(f)) {
                Files.deleteIfExists(f);
            }
            Files.createDirectories(f.getParent().toAbsolutePath().normalize());
            boolean ok = true;
            try {
                Files.createFile(f);
            } catch (Exception e) {
                ok = false;
            }
            return ok;
        } catch (Throwable t) {
            return false;
        }

    }

    /**
     * pchFile and sid are joined with no separator; for example "/oh", "p1.pch" and "orcl" give
     * "/oh/hpatch/p1.pchorcl.remove" on a '/' platform.
     */
    public static String getOnlineRollbackDeleteFile(String oracleHomePath, String pchFile, String sid) {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append("hpatch"); // ohome/hpatch
        buff.append(File.separator);

        buff.append(pchFile);
        buff.append(sid);
        buff.append(".");
        buff.append("remove");

        return buff.toString();
    }

    /**
     * True for any retry count of zero or more, including the initial value 0.
     */
    public static boolean isRetry() {
        return getRetry() >= 0;
    }
    
    /**
     * Always reports a read-only session.
     */
    protected static boolean  isReadOnlySession(){
        return true;
    }

    public static boolean isLocal() {
        return local;
    }

    public static String getCallerName() {
        return "OPatch";
    }

    public static String getCallerVersion() {
        return OPatchSession.getVersion();
    }
    
    /**
     * Returns "" on Windows; elsewhere the owner of oraInst.loc under the Oracle Home is taken as
     * the Oracle Home owner.
     */
    public static String getOHOwner(String oracleHomePath)
    {
      String invPtrFile = oracleHomePath + File.separator + "oraInst.loc" ;
      String ohOwner = "";
      if(!isWindows())
          ohOwner = OUIReplacer.getFileOwnerInfo(invPtrFile);  
      return ohOwner;
    }
    
    /**
     * Get the location of the logs in central location, creating the directory if it is missing.
     * @param oracleHomePath the Oracle Home path
     * @return the log directory
     */
    public static String getLogFileLocation(String oracleHomePath) {
        StringBuffer logFileLoc = new StringBuffer(oracleHomePath);
        logFileLoc.append(File.separator);
        logFileLoc.append(StringResource.CENTRAL_LOG_DIR);

        // A non-empty custom log directory replaces the Oracle Home path entirely; the result is
        // then customLogDir + separator + "opatch".
        String customLogDir = getCustomLogDir();
        if (customLogDir != null && !customLogDir.equals("")) {
            logFileLoc.setLength(0);
            logFileLoc.append(customLogDir);
            logFileLoc.append(File.separator);
            logFileLoc.append("opatch");
        }

        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(logFileLoc.toString());

        // Directory creation and the 0750 permission change happen only when the directory is
        // missing; an existing directory keeps its permissions.
        if (!Files.exists(f)) {
            boolean isRoot = false;
            try {
                // Failure to determine root access is fatal here, unlike failure to create the
                // directory, which is only logged.
                isRoot = OUIReplacer.isRootAccess(oracleHomePath);

            } catch (Exception e1) {
            	OLogger.printStackTrace(e1);
            	throw(new RuntimeException("Failed to check if user is root user.", e1));
              }
            // As root, the directory is made with "mkdir -p" run as the Oracle Home owner so that
            // it is owned by that user rather than root.
            if(isRoot) {
              // create the directory as the Oracle Home owner
              String ohOwner = getOHOwner(oracleHomePath) ;
              String mkdirCmd = "mkdir -p " + logFileLoc.toString();
              SystemCall.process(mkdirCmd, ohOwner);
            }
            else {
              try {
                Files.createDirectories(f);
              } catch (IOException e) {
            	  OLogger.debug(e.getMessage());
              }
            }
            // 0750 is an octal literal: owner rwx, group r-x, others none.
            OUIReplacer.changePermission(logFileLoc.toString(), 0750);
        }
        return logFileLoc.toString();
    }
    
    /**
     * Computes the same path as getLogFileLocation() without creating anything; both methods and
     * getHistoryFile() must build the path the same way.
     */
    protected static String getLogFileLocationName(String oracleHomePath)
    {
        StringBuffer logFileLoc = new StringBuffer(oracleHomePath);
        logFileLoc.append(File.separator);
        logFileLoc.append(StringResource.CENTRAL_LOG_DIR);

        String customLogDir = getCustomLogDir();
        if (customLogDir != null &&  ! customLogDir.equals("") ) {
            logFileLoc.setLength(0);
            logFileLoc.append(customLogDir);
            logFileLoc.append(File.separator);
            logFileLoc.append("opatch");
        }
        return logFileLoc.toString();
    }

    protected static String getHistoryFile(String oracleHomePath) {
       
        
        StringBuffer logDir = new StringBuffer(oracleHomePath);
        logDir.append(File.separator);
        logDir.append(StringResource.CENTRAL_LOG_DIR);

        String customLogDir = getCustomLogDir();
        if (customLogDir != null && !customLogDir.equals("")) {
            logDir.setLength(0);
            logDir.append(customLogDir);
            logDir.append(File.separator);
            logDir.append("opatch");
        }
        
        // The log directory is created only when logging is enabled; the history file path is
        // returned either way.
        if(!isLogDisabled()) {
            java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(logDir.toString());
            if (!Files.exists(f)) {
                try {
                    Files.createDirectories(f);
                } catch (IOException e) {
                	OLogger.debug(e.getMessage());
                } 
                OUIReplacer.changePermission(logDir.toString(), 0750);
            }
        }

        logDir.append(File.separator);
        logDir.append("opatch_history.txt");

        return logDir.toString();
    }


    /**
     * Builds the path only; the lsinv location is not created here.
     */
    protected static String getLsInvOutputFileLocation(String baseDir) {
        StringBuffer fileLoc = new StringBuffer(getLogFileLocationName(baseDir));
        fileLoc.append(File.separator);
        fileLoc.append("lsinv");

        return fileLoc.toString();
    } // end of getLsInvOutputFileLocation
   
    
 
    

    protected static String getLogFileNameAndLocation(String baseDir) {

        // An explicitly specified log file wins outright and skips the lookup, root check and
        // cmdlineSessionLogFileLocation update below.
        if (logFileLocationSpecified)
            return specifiedLogFileLocation;

        String logFileLoc = getLogFileLocationName(baseDir);
        String fileName = "";

        try {
            // The log file name comes from OLogger through a reflective call via OPatchACL; an
            // access failure is rethrown unchecked, keeping only its message.
            fileName = OPatchACL.invokeOLogger(new OPatchEnv(), "getLogFileName", null).toString();
        } catch (IllegalAccessException e1) {
        	throw(new RuntimeException(e1.getMessage()));
        }

        StringBuffer fileNamePath = new StringBuffer(logFileLoc);

        boolean isRoot = false;
        try { 
            isRoot = OUIReplacer.isRootAccess(baseDir);
        } catch (Exception e1) {
        	OLogger.printStackTrace(e1);
        	throw(new RuntimeException("Failed to check if user is root user.", e1));
          }

        fileNamePath.append(File.separator);
        fileNamePath.append(fileName);
        // Side effect: records the computed path as the command-line session log, even when no
        // file is created below.
        cmdlineSessionLogFileLocation = fileNamePath.toString();
        
        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(fileNamePath.toString());
        
        // The file is pre-created only when running as root, it is missing and logging is enabled,
        // so the Oracle Home owner owns it rather than root.
        if ((!Files.exists(f)) && isRoot && !isLogDisabled() ) {
            // create the log file as the Oracle Home owner
            String ohOwner = getOHOwner(baseDir) ;
            String newFileCmd = "touch " + fileNamePath.toString();    
            SystemCall.process(newFileCmd, ohOwner);
        }
        
        return fileNamePath.toString();
    }

    /**
     * Has the same side effects as getLogFileNameAndLocation(), including recording the session
     * log path.
     */
    protected static String getLogFileForJavaLog(String baseDir) {

        String logFile = getLogFileNameAndLocation(baseDir);
        StringBuffer javaLog = new StringBuffer(logFile);

        return javaLog.toString();
    }

    public static String getOUILocation() {
        String ouiLoc = System.getProperty("oracle.installer.oui_loc");
        if (ouiLoc == null)
            return "n/a";
        else
            return ouiLoc;
    }

    /**
     * Points both the OUI location and startup location properties at <home>/oui; getOUILocation()
     * returns "n/a" until this runs.
     */
    protected static void setOUILocation(String oracleHomePath, String invPtrLoc) {
        StringBuffer ouiLocation = new StringBuffer(oracleHomePath);
        ouiLocation.append(File.separator);
        ouiLocation.append("oui");
        StringBuffer buff = new StringBuffer("OPatchEnv.setOUILocation() to ");
        buff.append(ouiLocation.toString());
        OLogger.debug(buff);
        System.setProperty("oracle.installer.oui_loc", ouiLocation.toString());
        System.setProperty("oracle.installer.startup_location", ouiLocation.toString());
    }    
    
   
    public static String getSpecifiedOLoggerPatchLoc() {
        return specifiedOLoggerPatchLoc;
    }

    public static void setSpecifiedOLoggerPatchLoc(String specifiedOLoggerPatchLoc) {
        OPatchEnv.specifiedOLoggerPatchLoc = specifiedOLoggerPatchLoc;
    }

    public static String getSpecifiedOLoggerPatchID() {
        return specifiedOLoggerPatchID;
    }

    public static void setSpecifiedOLoggerPatchID(String specifiedOLoggerPatchID) {
        OPatchEnv.specifiedOLoggerPatchID = specifiedOLoggerPatchID;
    }

    public static String getSessionName() {
        return sessionName;
    }

    public static void setSessionName(String sessionName) {
        OPatchEnv.sessionName = sessionName;
    }

    /**
     * Case-insensitive match on "apply" or "napply"; setSessionName() must have been called first.
     */
    public static boolean isApplyOrNApplySession() {
        return (getSessionName().equalsIgnoreCase("apply") || getSessionName().equalsIgnoreCase("napply")) ? true : false;
    }

    public static boolean isLogFileLocationSpecified() {
        return logFileLocationSpecified;
    }

    public static void setLogFileLocationSpecified(boolean in) {
        logFileLocationSpecified = in;
    }

    public static String getSpecifiedLogFileLocation() {
        return specifiedLogFileLocation;
    }

    public static void setSpecifiedLogFileLocation(String specifiedLogFileLocation) {
        OPatchEnv.specifiedLogFileLocation = specifiedLogFileLocation;
    }

    public static String getCmdlineSessionLogFileLocation() {
        return cmdlineSessionLogFileLocation;
    }

    public static void setCmdlineSessionLogFileLocation(String cmdlineSessionLogFileLocation) {
        OPatchEnv.cmdlineSessionLogFileLocation = cmdlineSessionLogFileLocation;
    }

    public static NApplyData getNapplyData() {
        return napplyData;
    }

    public static void setNapplyData(NApplyData napplyData) {
        OPatchEnv.napplyData = napplyData;
    }
}
