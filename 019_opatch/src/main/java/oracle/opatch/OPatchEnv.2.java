package oracle.opatch;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Properties;
import oracle.opatch.fmwclient.FMWClient;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

// The purpose of this "Env" class is to keep the environment and command-line
// settings in one place, away from the raw functions.
public class OPatchEnv
{
    /**
     * All state is held in plain statics with no synchronization, so every value is shared by all
     * callers in the JVM until it is overwritten.
     */
    private static long totalTimeSpentOnUserInput = 0 ;
    /**
     * For the three Oracle home fields, "" means unset. getOracleHome relies on equals("") and
     * would fail on a null.
     */
    private static String envOracleHome = "";
    private static String cmdOracleHome = "";
    private static String oracleHome = "";
    /**
     * Empty until getOPatchHome resolves it from the class's code source.
     */
    private static String opatchHome = "";
    private static boolean trans_patch = false;
    private static boolean isSortByBugsFixed = false;
    private static String updateComponent = null;
    private static String updateVersion = null;
    private static String userInputVersion = null;
    private static FMWClient allClients[];
    private static OneOffEntry patchesToRoll[] = null;
    private static OneOffEntry conflictPatches[] = null;
    private static boolean LoadPoh = false;
    private static Rac.RacType racType = null;
    private static String originalCommand;

    private static boolean needProductXMLCreation = false;

    //for opatch auto rollback backup
    private static boolean isAutoRollback = false;
    private static String autoRollbackCookedPatchID = null;
    private static OneOffEntry autoRollbackList[] = null;

    private static boolean isNApply = false;
    private static boolean isNRollback = false;

    private static boolean isCompositeRollback = false;

    private static String ptlSchema = null;
    private static String ptlPassword = null;
    private static String ptlConnect = null;
    private static HashSet sidInfo = null;
    private static String portalPatchID = null;

    private static boolean isSqlPatch = false;
    private static boolean isFMWRollingPatch = false;
    private static boolean isFMWFeatureBearingPatch = false;
    private static boolean isRollingPatch = false;

    private static boolean isPortalPatch = false;

    private static boolean isOnlinePatch = false;

    private static boolean isOnline = false;

    private static boolean isComponent = false;

    private static boolean isBaseBug = false;

    private static boolean isAutoPatch = false;

    private static boolean isTranslatablePatch = false;

    private static boolean isPatchModel = false;

    private static boolean isPatchLanguage = false;

    private static boolean isGetProductFamily = false;

    private static boolean isOs = false;

    private static boolean isDate = false;

    private static boolean isSqlAction = false;

    private static boolean isQueryAll = false;

    private static boolean isGetPatchType = false;

    private static boolean isEngSystemPatch = false;

    private static boolean isPatchsetUpdate = false;
    private static boolean isUpdateComponent = false;

    private static boolean javaLog = false;

    private static int consoleLogLevel = 0;
    private static int fileLogLevel = 0;
    private static boolean isNeedToRollback = false;

    private static boolean isOPatchSDKApplyRollback = false;

    private static boolean isRunTimeExecMessageNeeded = false;

    /**
     * Null until the setter below runs. getMiddlewareHome needs both middleware home fields set
     * first.
     */
    private static String envMiddlewareHome;
    private static String cmdMiddlewareHome;

    private static boolean isAuto = false;
    private static boolean interactive = false;
    private static boolean norestart = false;
    private static boolean nonrolling = false;
    private static boolean generatesteps = false;
    private static boolean gipatchingAll = false;

    //Commandline parameter for "DB name" or "RAC DB name"
    private static HashSet     selectedDBs;
    //Flag to indicate that command line has database option set
    private static boolean isCmdDatabase = false;

    private static HashSet targetList = null;
    private static String cmdTargetType;
    private static String compositeName = null;
    private static String compositeRev = null;
    private static String domainname = null;
    private static String domaindir = null;
    private static String wlsHome = null;
    private static boolean baseConfigPlan = false;

    private static boolean symbolResolveEnabled;

    /**
     * Never instantiated, because every member is static.
     */
    private OPatchEnv() {
    }

    /**
     * Gets the obfuscatePsEnable property
     */
   public static boolean isObfuscatePsEnable() {
	if (obfuscatePsEnable != null)
	    return obfuscatePsEnable;
	//property not read yet
	getObfuscatePsProp();
	return obfuscatePsEnable;
    }

    /**
     * Gets the RETAIN_INACTIVE_PATCHES property
     */
    public static int getInactivePatchesKeep()
      throws Exception {
	// Null means the property has not been read yet. A failed read leaves it null, so the next
	// call reads opatch.properties again instead of caching the failure.
	if (inactiveKeep == null) {
	    getInactiveKeepProp();
	}
	return inactiveKeep;
     }

    /**
     * These act as lazy caches, and null means the property has not been loaded yet.
     */
    private static Boolean obfuscatePsEnable = null;
    private static Integer inactiveKeep = null;

    private static void getInactiveKeepProp() throws Exception {
	try {

	    // The path depends on getOPatchHome. A missing file raises FileNotFoundException, which
	    // the outer catch handles as an IOException.
	    FileReader reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);

	    // reading retain inactive patches value
	    String inactiveNumber =
		p.getProperty( "RETAIN_INACTIVE_PATCHES" );

	    // A missing key is an error, not a default. An empty value reaches Integer.valueOf and
	    // fails there. Properties.load strips leading but not trailing blanks, so "3" and "  3"
	    // parse but "3 " does not. A sign is accepted, so "-1" is stored as -1.
	    if( inactiveNumber != null ) {
	        try {
		    inactiveKeep = Integer.valueOf( inactiveNumber );
		}
		catch(NumberFormatException e) { /*invalid value*/
		    OLogger.justlog(OLogger.SEVERE,"RETAIN_INACTIVE_PATCHES param in opatch.properties file is not a valid number, " + e.getMessage());
		    // Rethrown after logging, so the caller gets the NumberFormatException and
		    // inactiveKeep stays null.
		    throw e;
		}
            } else {
                OLogger.justlog(OLogger.SEVERE,"RETAIN_INACTIVE_PATCHES required value is not set in opatch.properties");
                // This RuntimeException is not an IOException, so the catch below does not handle
                // it and it goes straight to the caller.
                throw new RuntimeException("RETAIN_INACTIVE_PATCHES required value is not set in opatch.properties");
            }
	    // This logs the raw property text, which has already parsed as a number at this point.
	    OLogger.printlnOnLog("Number of inactive patches to keep is " + inactiveNumber + "(configured param set in opatch.properties");

	} catch (IOException e) {
	    // Every IOException ends up here, including a failure to locate the OPatch home or to read
	    // the file, and each one is logged with this same missing-file text.
	    OLogger.justlog(OLogger.SEVERE,"ERROR: OPatch does not have opatch.properties file under OPatch/config");
            throw e;
	}
    }

    /**
     * Defaults to false until the setter runs.
     */
    private static boolean isDeleteInactivePatches;
    public static void setDeleteInactivePatches(boolean b) { isDeleteInactivePatches = b; }
    public static boolean isDeleteInactivePatches() { return isDeleteInactivePatches; }

    public static boolean isNextGenHome()
    {
       // The property is read on every call and not cached. Only the exact lowercase "true"
       // enables it, so "TRUE" or " true" gives false.
       Properties properties = System.getProperties();
       String NextGenHome = properties.getProperty("OPatch.NEXTGEN_HOME_CHECK");
       boolean isNextGenHome = false;
       if (null != NextGenHome && NextGenHome.equals("true")){
         isNextGenHome = true;
       }
       else{
         isNextGenHome = false;
       }
       return isNextGenHome;
    }

    ///////////////////////////////////////////////
    //
    //   Interim Inventory related
    //
    ///////////////////////////////////////////////
    public static String getInterimInventoryFileLoc(String oracleHomePath) {
        // Builds <patch storage dir>/interim_inventory.txt for the given home.
        StringBuffer fInterim = new StringBuffer();
        fInterim.append(getPatchStorageDirectoryPath(oracleHomePath));
        fInterim.append(File.separator);
        fInterim.append("interim_inventory.txt");
        return fInterim.toString();
    }

    public static String getRecordInventoryFileLoc(String oracleHomePath) {
        // Same layout as the interim inventory file, named record_inventory.txt.
        StringBuffer fInterim = new StringBuffer();
        fInterim.append(getPatchStorageDirectoryPath(oracleHomePath));
        fInterim.append(File.separator);
        fInterim.append("record_inventory.txt");
        return fInterim.toString();
    }

    // -----------------------------------------------------------------------
    //
    //  FMW Part
    //
    // -----------------------------------------------------------------------

    public static void setFMWClients(FMWClient clients[])
    {
        // The array is stored as given, so later changes by the caller are seen here.
        allClients = clients;
    }

    public static FMWClient[] getFMWClients()
    {
        return allClients;
    }

    public static void setJavaLog(boolean javaLog)
    {
        OPatchEnv.javaLog = javaLog;
    }

    public static boolean isBaseConfigPlanForDeploy()
    {
        return baseConfigPlan;
    }

    public static boolean isJavaLog()
    {
        return javaLog;
    }

    public static boolean isNeedToRollback()
    {
        return isNeedToRollback;
    }

    public static void setNeedToRollback(boolean needToRollback)
    {
        isNeedToRollback = needToRollback;
    }

    protected static int getConsoleLogLevel() {
        return consoleLogLevel;
    }

    protected static void setConsoleLogLevel(int logLevel){
        consoleLogLevel = logLevel;
    }

    protected static int getFileLogLevel() {
        return fileLogLevel;
    }

    protected static void setFileLogLevel(int logLevel){
        fileLogLevel = logLevel;
    }

    /**
     * A bare file name with no directory, so callers must resolve it against a location
     * themselves.
     */
    public static String getModeFileName() {
        return "mode.txt";
    }

    public static String getOriginalCommand()
    {
        return originalCommand;
    }

    public static void setOriginalCommand( String s )
    {
        originalCommand = s;
    }

    protected static void setAutoMode()
    {
        isAuto = true;
    }

    protected static void resetAutoMode()
    {
        isAuto = false;
    }

    protected static void setSelectedDatabases(HashSet targetList)
    {
        // The database flag is raised even when the set passed in is empty or null, so
        // isSetCmdDatabase reports that the option was given, not that the set has entries.
        isCmdDatabase = true;
        selectedDBs = targetList;
    }

    protected static void setGIPatchingAll(boolean b)
    {
        gipatchingAll = b;
    }

    public static boolean isGIPatchingAll()
    {
        return gipatchingAll;
    }
    /**
     * Global flag to read whether to restart or not
     * Set from command line
     */
    protected static void setNoRestart()
    {
        norestart = true;
    }

    protected static void setNonrolling()
    {
        nonrolling = true;
    }

    protected static void setInteractive()
    {
        interactive = true;
    }

    protected static void setGenerateSteps( boolean b )
    {
        generatesteps = b;
    }

    public static void setRacType(Rac.RacType racType)
    {
        OPatchEnv.racType = racType;
    }

    public static Rac.RacType getRacType()
    {
        return racType;
    }

    protected static void setFMWTargetList(HashSet targets)
    {
        targetList = targets;
    }

    protected static void setFMWCmdTargetType(String cmdTargetType)
    {
        OPatchEnv.cmdTargetType = cmdTargetType;
    }

    protected static void setFMWCompositeName(String compositeName)
    {
        OPatchEnv.compositeName = compositeName;
    }

    protected static void setFMWCompositeRevision(String compositeRev)
    {
        OPatchEnv.compositeRev = compositeRev;
    }

    public static void setFMWDomainName(String domainname )
    {
        OPatchEnv.domainname = domainname;
    }

    protected static void setFMWDomainDir(String domaindir)
    {
        OPatchEnv.domaindir = domaindir;
    }

    public static void setOneOffToRoll( OneOffEntry oEntry[] )
    {
        // The array is stored as given, and null is allowed.
        patchesToRoll = oEntry;
    }

    public static OneOffEntry[] getOneOffToRoll( )
    {
        return patchesToRoll;
    }

    public static OneOffEntry[] getConflictPatches( )
    {
        return conflictPatches;
    }

    public static void setConflictPatches( OneOffEntry oEntry[] )
    {
        conflictPatches = oEntry;
    }

    public static boolean isLoadPoh()
    {
        return LoadPoh;
    }

    public static void setLoadPoh(boolean loadPoh)
    {
        LoadPoh = loadPoh;
    }

    protected static void setUserInputVersion(String version)
    {
        userInputVersion = version;
    }

    public static String getUserInputVersion()
    {
        return userInputVersion;
    }

    protected static void setWlsHome(String webLogicHome)
    {
        String tmpS = webLogicHome;
        tmpS = tmpS.trim();
        // Trailing separators are removed, so "/u01/wls//" becomes "/u01/wls", and a bare "/"
        // becomes "". A null argument throws NullPointerException on trim.
        while( tmpS.endsWith(File.separator) )
        {
            tmpS = tmpS.substring(0, tmpS.length() - 1);
        }
        wlsHome = tmpS;
    }

    protected static void setBaseConfigPlan(boolean isBaseConfig)
    {
        baseConfigPlan = isBaseConfig;
    }

    protected static void setCmdMiddlewareHome(String cmdMiddlewareHome)
    {
        // The value is normalized the same way as in setWlsHome, so getMiddlewareHome compares
        // trimmed values with no trailing separator.
        String tmpS = cmdMiddlewareHome;
        tmpS = tmpS.trim();
        while( tmpS.endsWith(File.separator) )
        {
            tmpS = tmpS.substring(0, tmpS.length() - 1);
        }
        OPatchEnv.cmdMiddlewareHome = tmpS;
    }

    protected static void setEnvMiddlewareHome(String envMiddlewareHome)
    {
        // The value is normalized the same way as the command-line value, and the same null rule
        // applies.
        String tmpS = envMiddlewareHome;
        tmpS = tmpS.trim();
        while( tmpS.endsWith(File.separator) )
        {
            tmpS = tmpS.substring(0, tmpS.length() - 1);
        }
        OPatchEnv.envMiddlewareHome = tmpS;
    }

    public static HashSet getFMWTargetList()
    {
        return targetList;
    }

    static String getFMWCmdTargetType()
    {
        return cmdTargetType;
    }

    static String getFMWCompositeName()
    {
        return compositeName;
    }

    static String getFMWCompositeRevision()
    {
        return compositeRev;
    }

    protected static String getCmdMiddlewareHome()
    {
        return cmdMiddlewareHome;
    }

    protected static String getEnvMiddlewareHome()
    {
        return envMiddlewareHome;
    }

    public static String getMiddlewareHome()
    {
        // Both middleware home setters must run before this call. These fields have no initial
        // value, and a null would throw NullPointerException on trim. Precedence is command line,
        // then environment, then the OPatch.MW_HOME system property, and "" when none is set. The
        // property value is returned without trimming or separator stripping.
        if (!cmdMiddlewareHome.trim().equals(""))
        {
            return cmdMiddlewareHome;
        }
        if (!envMiddlewareHome.trim().equals(""))
        {
            return envMiddlewareHome;
        }
        String sysPropMwHome =
		System.getProperty("OPatch.MW_HOME");
        if (sysPropMwHome == null) {
            sysPropMwHome = "";
        }
        return sysPropMwHome;
    }

    public static String getFMWDomainDir()
    {
        return domaindir;
    }

    public static String getFMWDomainName()
    {
        return domainname;
    }

    public static String getWlsHome()
    {
        return wlsHome;
    }

    public static boolean getisAuto()
    {
        return isAuto;
    }

    public static boolean isNoRestart()
    {
        return norestart;
    }

    public static boolean isNonrolling()
    {
        return nonrolling;
    }

    public static boolean isInteractive()
    {
        return interactive;
    }

    public static boolean isGenerateSteps()
    {
        return generatesteps;
    }

    public static HashSet getSelectedDatabases()
    {
        return selectedDBs;
    }

    public static boolean isSetCmdDatabase()
    {
        return isCmdDatabase;
    }

    public static String getTmpDir() {
        // These are fixed paths and are never read from java.io.tmpdir or from the environment.
        String tmpDir = "/tmp";
        if( isWindows() )
        tmpDir = "C:\\temp";
        return tmpDir;
    }

// -----------------------------------------------------------------------
//
//  Checker Part
//
// -----------------------------------------------------------------------
    protected static boolean isTransPatch()
    {
        return trans_patch;
    }

    protected static void setTransPatch(boolean in)
    {
        trans_patch = in;
    }
    protected static void queryAll(boolean in)
    {
        isQueryAll = in;
    }

    protected static boolean isQueryAll()
    {
        return isQueryAll;
    }

    protected static boolean isComponent()
    {
        return isComponent;
    }

    protected static void showComponent(boolean in)
    {
        isComponent = in;
    }

    protected static boolean isBaseBug()
    {
        return isBaseBug;
    }

    protected static void showBaseBug(boolean in)
    {
        isBaseBug = in;
    }

    protected static boolean isAutoPatch()
    {
        return isAutoPatch;
    }

    protected static void setAutoPatch(boolean in)
    {
        isAutoPatch = in;
    }

    protected static boolean isTranslatablePatch()
    {
        return isTranslatablePatch;
    }

    protected static void setTranslatablePatch(boolean in)
    {
        isTranslatablePatch = in;
    }

    protected static boolean isPatchModel()
    {
        return isPatchModel;
    }

    protected static void setPatchModel(boolean in)
    {
        isPatchModel = in;
    }

    protected static boolean isPatchLanguage()
    {
        return isPatchLanguage;
    }

    protected static void setPatchLanguage(boolean in)
    {
        isPatchLanguage = in;
    }

    protected static boolean isDate()
    {
        return isDate;
    }

    protected static void showDate(boolean in)
    {
        isDate = in;
    }

    protected static boolean isOS()
    {
        return isOs;
    }

    protected static void showOS(boolean in)
    {
        isOs = in;
    }

    protected static boolean isSqlPatch()
    {
        return isSqlPatch;
    }

    protected static void showSqlPatch(boolean in)
    {
        isSqlPatch = in;
    }

    protected static boolean isFMWRollingPatch()
    {
        return isFMWRollingPatch;
    }

    protected static void showFMWRollingPatch(boolean in)
    {
        isFMWRollingPatch = in;
    }

    protected static boolean isFMWFeatureBearingPatch()
    {
        return isFMWFeatureBearingPatch;
    }

    protected static void showFMWFeatureBearingPatch(boolean in)
    {
        isFMWFeatureBearingPatch = in;
    }

    protected static boolean isRollingPatch()
    {
        return isRollingPatch;
    }

    protected static void showRollingPatch(boolean in)
    {
        isRollingPatch = in;
    }

    protected static boolean isPatchType()
    {
        return isGetPatchType;
    }

    protected static void showPatchType(boolean in)
    {
        isGetPatchType = in;
    }

    protected static boolean isEngSystemPatch()
    {
        return isEngSystemPatch;
    }

    protected static void showEngSystemPatch(boolean in)
    {
        isEngSystemPatch = in;
    }

    protected static boolean isProductFamily()
    {
        return isGetProductFamily;
    }

    protected static void showProductFamily(boolean in)
    {
        isGetProductFamily = in;
    }

    protected static boolean isOnlinePatch()
    {
        return isOnlinePatch;
    }

    protected static void showOnlinePatch(boolean in)
    {
        isOnlinePatch = in;
    }

    public static boolean isOnline()
    {
        return isOnline;
    }

    public static void setOnline(boolean in)
    {
        isOnline = in;
    }

    protected static boolean isPortalPatch()
    {
        return isPortalPatch;
    }

    protected static void showPortalPatch(boolean in)
    {
        isPortalPatch = in;
    }

    protected static boolean isSqlAction()
    {
        return isSqlAction;
    }

    protected static void showSqlPresence(boolean in)
    {
        isSqlAction = in;
    }

    protected static boolean isPatchsetUpdate()
    {
        return isPatchsetUpdate;
    }

    protected static void setPatchsetUpdate(boolean in)
    {
        isPatchsetUpdate = in;
    }

    protected static boolean isUpdateComponent()
    {
        return isUpdateComponent;
    }

    protected static void setUpdateComponent(boolean in)
    {
        isUpdateComponent = in;
    }

    protected static boolean isSortByBugsFixed()
    {
        return isSortByBugsFixed;
    }

    protected static void setSortByBugsFixed(boolean in)
    {
        isSortByBugsFixed = in;
    }

// -----------------------------------------------------------------------
//
//  OPatchSDK part
//
// -----------------------------------------------------------------------

    public static void setOPatchSDKMode(boolean in)
    {
        isOPatchSDKApplyRollback = in;
    }

    public static boolean isOPatchSDKMode()
    {
        return isOPatchSDKApplyRollback;
    }

    public static String getUpdateComponent()
    {
        return updateComponent;
    }

    static void setUpdateComponent(String in)
    {
        updateComponent = in;
    }

    public static String getUpdateVersion()
    {
        // Reads OPatchSession.getVersion rather than the updateVersion field.
        return OPatchSession.getVersion();
    }

    static void setUpdateVersion(String in)
    {
        updateVersion = in;
    }

    public static boolean isRunTimeExecMessageNeeded()
    {
        return isRunTimeExecMessageNeeded;
    }

    public static void setRunTimeExecMessageNeeded(boolean in)
    {
        isRunTimeExecMessageNeeded = in;
    }

    public static boolean isSymbolResolveEnabled()
    {
        return symbolResolveEnabled;
    }

    public static void setSymbolResolveEnabled(boolean enabled)
    {
        symbolResolveEnabled = enabled;
    }

    public static String getOnlinePropertyFilePath(String oracleHomePath)
    {
        // Builds <patch storage dir>/OnlinePatch.properties, with one file per home and not per
        // patch.
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath);

        StringBuffer buff = new StringBuffer(patchStorage);
        buff.append(File.separator);
        buff.append("OnlinePatch.properties");
        return buff.toString();
    }

    public static String getSqlPropertyFilePath(String oracleHomePath,String cookedPatchID)
    {
        // Built under the cooked patch's own storage directory, so each patch has its own
        // sqlproperties file.
        String cookedDirPath = getPatchStorageDirectoryPath(oracleHomePath,cookedPatchID);
        StringBuffer sqlPropertyFilePath = new StringBuffer(cookedDirPath);
        sqlPropertyFilePath.append(File.separator);
        sqlPropertyFilePath.append("sqlproperties");
        return sqlPropertyFilePath.toString();
    }

    /**
     * Path of the backup_sqlproperties file in the patch storage
     * directory of the given cooked patch ID.
     */
    public static String getBackupSqlPropertyFilePath(String oracleHomePath,String cookedPatchID)
    {
        String cookedDirPath = getPatchStorageDirectoryPath(oracleHomePath,cookedPatchID);
        StringBuffer backupSqlPropertyFilePath = new StringBuffer(cookedDirPath);
        backupSqlPropertyFilePath.append(File.separator);
        backupSqlPropertyFilePath.append("backup_sqlproperties");
        return backupSqlPropertyFilePath.toString();
    }

    protected static void setPortalPatchID(String patchID)
    {
        portalPatchID = patchID;
    }

    public static String getPortalPatchID()
    {
        return portalPatchID;
    }

    public static void setSidInformation(HashSet in)
    {
        sidInfo = in;
    }

    public static HashSet getSidInformation()
    {
        return sidInfo;
    }

    protected static long getTotalTimeSpentOnUserInput()
    {
        return totalTimeSpentOnUserInput;
    }

    /**
     * Resolution order: the cached runtime value, then the command line, then the environment,
     * then the OPatch.ORACLE_HOME system property. It throws NoSuchElementException only when all
     * of the last three are empty.
     */
    public static String getOracleHome()
    throws NoSuchElementException {
        //trailing slash be removed
        String oraHome =
                System.getProperty("OPatch.ORACLE_HOME");

        if ( oraHome == null ) {
            oraHome = "";
        }
        else {
            // The system property value is trimmed and stripped of trailing separators, so
            // "/u01/app/oh//" becomes "/u01/app/oh".
            String tmpS = oraHome;
            tmpS = tmpS.trim();
            while (tmpS.endsWith(File.separator)) {
                tmpS = tmpS.substring(0, tmpS.length() - 1);
            }
            oraHome = tmpS;
        }

        //priority 1. using runtime
        if( !oracleHome.equals("") ) {
           return oracleHome;
        }

        //priority 2. using cmd, env, sysproperties
        if( cmdOracleHome.equals("") && envOracleHome.equals("") && oraHome.equals("") ){
           // This is thrown only before any value has been cached, since a cached oracleHome
           // returns first.
           throw new NoSuchElementException("Cannot get any Oracle Home from cmd-line or environment");
        }
        if( !cmdOracleHome.equals("") ) {
           oracleHome = cmdOracleHome;
        }
        // The environment value is used only when the command line gave none.
        if( oracleHome.equals("") && !envOracleHome.equals("") ) {
           oracleHome = envOracleHome;
        }
        // The system property value is returned without being stored, so it is read and normalized
        // again on each call.
        return oracleHome.equals("") ? oraHome : oracleHome;
    }

    public static String getOPatchHome() throws IOException {
        // Cached after the first success. The class's code source is taken to be a jar two levels
        // below the OPatch home, so a location of /u01/oh/OPatch/jlib/opatch.jar gives
        // /u01/oh/OPatch.
        if (opatchHome == null || opatchHome.isEmpty()) {
            try {
                // This throws if the protection domain has no code source, and that exception is
                // caught below.
                String path = OPatch.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                opatchHome = (new File(path)).getParentFile().getParentFile().getCanonicalPath();
            } catch (Exception e) {
                OLogger.debug("Fail to get the loc of the OPatch home.");
                throw new IOException(e.getMessage());
            }
        }
        return opatchHome;
   }

    public static String getOPatchPropertiesFile() throws IOException {
        // Resolves to <OPatch home>/config/opatch.properties and throws IOException if the OPatch
        // home cannot be found.
        Path propFile = WrapperFactory.getNioServiceWrapper().getPath(getOPatchHome(),
                "config","opatch.properties");
	return propFile.toString();
    }

    public static boolean isAutoRollbackBackup()
    {
        return isAutoRollback;
    }

    public static void setAutoRollbackBackup(boolean in)
    {
        isAutoRollback = in;
    }

    public static String getAutoRollbackCookedPatchID()
    {
        return autoRollbackCookedPatchID;
    }

    public static void setAutoRollbackList(OneOffEntry oneOffEntries[])
    {
        autoRollbackList = oneOffEntries;
    }

    public static OneOffEntry[] getAutoRollbackList()
    {
        return autoRollbackList;
    }

    public static void setAutoRollbackPatchID(String in)
    {
        autoRollbackCookedPatchID = in;
    }


    public static void setNApply(boolean in)
    {
        isNApply = in;
    }

    public static boolean isNApply()
    {
        return isNApply;
    }

    public static void setNRollback(boolean in)
    {
        isNRollback = in;
    }

    public static boolean isNRollback()
    {
        return isNRollback;
    }

    public static void setCompositeRollback(boolean in)
    {
        isCompositeRollback = in;
    }

    public static boolean isCompositeRollback()
    {
        return isCompositeRollback;
    }

    protected static boolean isProductXMLCreationNeeded()
    {
        return needProductXMLCreation;
    }

    protected static void setProductXMLCreationNeeded(boolean input)
    {
        needProductXMLCreation = input;
    }

    public static String getPtlSchema()
    {
        return ptlSchema;
    }

    public static String getPtlPassword()
    {
        return ptlPassword;
    }

    public static String getPtlConnect()
    {
        return ptlConnect;
    }

    public static void setPtlSchema(String in)
    {
        ptlSchema = in;
    }
}// end of OPatchEnv class
