package oracle.opatch;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import oracle.opatch.fmwclient.FMWClient;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.nio.CommitAbortWrapper;
import oracle.opatch.nio.PatchMementoWrapper;

/**
 *  This Class represents the OPatch Environment: the locations, command line
 *  options and per-session flags of the OPatch utility.
 */

public class OPatchEnv
{
    /**
     * separate prompt timing from overall timing
     */
    private static long totalTimeSpentOnUserInput = 0;

    /**
     * Every field in this class is static, so the whole JVM shares one copy, and each value
     * persists across operations until reassigned. Strings default to "" rather than null, so
     * calling methods on them does not throw before they are set.
     */
    private static String envOracleHome = "";
    private static String cmdOracleHome = "";

    private static String rspOracleHome = "";
    private static String oracleHome = "";
    private static String opatchHome = "";

    /**
     * Holds the time this class was initialized, not the time any later operation starts. It stays
     * fixed unless reassigned.
     */
    private static Date msidDate = new Date();

    private static boolean isNApplySDKSession = false;

    /**
     * Captured once, at class initialization; a later change to the os.name system property is not
     * reflected here.
     */
    private static String osName = System.getProperties().getProperty("os.name");

    /**
     * Variables for the Host OH variables
     */
    protected static String hOracleHome = "";
    protected static String hCentralInv = "";
    protected static String hOPatchVer = "";
    protected static String hOUIVer = "";
    protected static String hOUILoc = "";
    protected static String hLogLoc = "";

    /* Product location */
    private static String hProductLoc = "";

    private static boolean isPatchStorageCreatedBySession = false;
    /**
     * Unlike most string fields here, this starts as null, so callers must check for null before
     * dereferencing it.
     */
    private static String oraInstLoc = null;

    /**
     * Runs during class initialization, before the initializer for applyMake below, because static
     * initializers run in textual order. From then on this JVM-wide property reads "false" for
     * every caller, whatever value it held before.
     */
    static
    {
        System.getProperties().setProperty("oracle.installer.clusterEnabled", "false");
    }

    /**
     * Read once, at class initialization, so OPatch.MAKE must already be set as a system property
     * by then; later changes are not seen. Properties.getProperty returns null when the key is
     * absent, so this field can be null, unlike most strings here.
     */
    private static String applyMake = System.getProperties().getProperty("OPatch.MAKE");

    private static final String PATCH_STORAGE_DIRECTORY = ".patch_storage";
    public static final String BACKUP_DIRECTORY = "backup";
    private static final String FILES_DIRECTORY = "files";
    private static final String FILES_ONLINE_DIRECTORY = "files_online";
    private static final String PATCH_BACKUP = "original_patch";

    public static final String PATCH_SCRATCH = "scratch";

    private static final String PATCH_RAC = "rac";
    private static final String PATCH_RAC_FILE = "mode.txt";
    public static final String VERIFY_DIRECTORY = "verify";
    private static final String VERIFY_JAR_SUBDIR = "jar";
    private static final String VERIFY_AR_SUBDIR = "archive";
    private static final String VERIFY_COPY_SUBDIR = "copy";
    private static final String VERIFY_MAKE_SUBDIR = "make";
    private static final String VERIFY_PRE_SUBDIR = "pre";
    private static final String VERIFY_POST_SUBDIR = "post";
    private static final String VERIFY_GENERIC_SUBDIR = "generic";

    // Session names for nApply/nRollback operations
    public static final String N_APPLY_SESSION_NAME = "NApply";
    public static final String N_ROLLBACK_SESSION_NAME = "NRollback";

    public static final String PATCH_UNZIP_LOCATION = "patch_unzip";
    public static final String UNCHANGED_FILES_LOCATION = "unchanged_files.txt";
    public static final String NEW_DIRS_LOCATION = "newdirs.txt";
    public static final String UNZIP_ACTION_TMP_LOCATION = "unzip_action";
    public static final String TEMP_DIRECTORY = "temp";

    public static final String zipExt = ".zip";
    public static final String newZipExt = "+";
    // unsupport utils under CAS environment
    public static final String[] UTIL_CAS_UNSUPPORTED = {"archive", "unarchive", "cleanuparchives"};

    /**
     * Format codes 1 to 4. They must stay distinct, and none of them is 0, the value an unassigned
     * int field holds.
     */
    public static final int COMPOSITE = 1;
    public static final int NAPPLY_BUNDLE = 2;
    public static final int COMBO = 3;
    public static final int ESYS = 4;

    /* Variables for the different command line options */
    private static String sessionType = "";
    private static String sessionName = "";
    private static  String specifiedOLoggerPatchLoc = "";
    private static String specifiedOLoggerPatchID = "";
    private static boolean logFileLocationSpecified = false;

    private static String specifiedLogFileLocation = "";
    private static String cmdlineSessionLogFileLocation = "";
    private static NApplyData napplyData = null;

    private static boolean help = false;
    private static boolean fmwHelp = false;
    private static String jreLoc = "";
    private static String ignorePrereq = "";
    private static boolean jreOptionSpecified = false;
    private static boolean ignorePrereqSpecified = false;
    private static String jdkLoc = "";
    private static boolean verbose = false;
    private static boolean silent = false;
    private static String oopStartMode = "";
    private static boolean oopStatus = false;
    private static boolean isBeaHome = false;
    private static boolean isDesiredHome = false;
    private static int delay = 120;
    private static int retry = 30;
    /**
     * Computed once, when the class is initialized, from the starting values: 120 * 30 = 3600.
     * Later assignments to delay or retry leave this value unchanged unless it is recomputed and
     * assigned again.
     */
    private static int maxLockingWait = delay * retry;

    private static String customLogDir = "";
    private static String nextgenLogFile = "";
    private static boolean isCleanupCmdLine = false;

    //disable logging
    private static boolean disableLog = false;

    // Variables to hold the potential different arguments in the command line
    private static boolean force = false;
    private static boolean force_conflict = false;
    private static boolean optimize = false;
    private static boolean nonrollbackable = false;

    private static boolean autoRollbackSubsets = false;

    private static boolean ohInstanceUp = false;

    private static boolean continueOnPrereqFailure = false;

    /* -invPtrLoc <location for InventoryPointerLocation file (oraInst.loc)> */
    private static boolean invPtrLocSpecified = false;

    /* util cleanuparchives */
    private static boolean cleanuparchives = false;

    /* util lsarchives and unarchive*/
    private static boolean lsarchives = false;
    private static boolean unarchive = false;

    /*Obfuscation options*/
    private static boolean obfuscate = false;
    private static boolean deobfuscate = false;
    private static boolean obfuscateVerify = false;
    private static boolean obfuscateFile = false;
    private static boolean deobfuscateFile = false;

    /*util delete inactive patches*/
    private static boolean deleteInactivePatches= false;

    /*util list ordered inactive patches*/
    private static boolean listOrderedInactivePatches= false;

    /**
     * These lists are created once per class load and never replaced here. Entries added to them
     * persist for the life of the JVM unless removed.
     */
    private static ArrayList<String> patchesForUtilObfuscation = new ArrayList<String>();
    private static ArrayList<String> patchesForUtilArchive = new ArrayList<String>();;
    private static ArrayList<String> patchesForUtilUnArchive = new ArrayList<String>();
    private static String patchArchiveDir = "";

    private static String saSelectedProduct = "";
    private static String saSelectedVersion = "";

    private static String configFile = "";

    private static boolean local = false;
    private static boolean minDowntime = false;
    //user_allNode: flag for user specified option

    private static boolean allNode = false;
    private static boolean user_allNode = false;

    private static boolean noPreScriptOpt = false;
    private static boolean noPostScriptOpt = false;

    private static String preopt = "";
    private static String initopt = "";
    private static String postopt = "";

    private static boolean nolink = false;
    private static boolean nopatchgen = false;
    private static boolean isReboot = false;
    private static boolean restarted = false;

    private static boolean patchChecksum = false;

    private static String patchloc = "";
    private static String lsInvRegExpression = "";
    private static String cookedPatchID = "";

    // options for lsinv command
    private static boolean version_all = false;
    private static String version_v2c = "";
    /**
     * Starts as null, unlike the empty arrays used for the other array fields. Test for null
     * before reading its length.
     */
    private static String[] version_ohs = null;
    private static boolean lsinv_all = false;
    private static boolean lsinv_detail = false;
    private static boolean lsinv_xml = false;
    private static boolean xmlCompare = false;
    private static boolean trans_patch = false;
    private static String lsinv_xml_loc = "";
    private static String xmlCompare_loc1 = "";
    private static String xmlCompare_loc2 = "";
    private static boolean lsinv_patch = false;
    /**
     * Sort orders are held as strings. The defaults are "desc" here, "asc" for
     * lsinv_patch_id_order and "desc" for lsinv_bug_order.
     */
    private static String lsinv_patch_order = "desc";
    private static boolean lsinv_patch_id = false;
    private static String lsinv_patch_id_order = "asc";
    private static boolean lsinv_last_update = false;
    private static boolean lsinv_inactive = false;
    private static boolean isSortByBugsFixed = false;
    private static String lsinv_bug_order = "desc";
    private static boolean lsinv_match = false;
    private static boolean report = false;

    //Error flags for the args parsing
    private static boolean syntaxError = false;
    private static String syntaxErrorMsg = "";
    private static boolean argError = false;
    private static String argErrorMsg = "";

    // for update command
    private static String updateComponent = "oracle.swd.opatch";
    private static String updateVersion = "";

    // for util command
    private static boolean util_all = false;
    private static boolean isSrvmUtil = false;
    private static String  lsp_queryfile = "";
    private static boolean lsp_Required = false;
    private static boolean lsp_Verified = false;
    private static boolean lsp_bugs = false;
    private static boolean all_Subpatches = false;
    private static String activeCompositeID = "";
    /**
     * No initializer, so it starts at 0, which matches none of the COMPOSITE, NAPPLY_BUNDLE, COMBO
     * or ESYS codes.
     */
    private static int patchFormat;
    private static String compositeXMLPath = "";

    private static String utilOption = "";
    // for prereq command
    private static String prereqOption = "";
    private static String beaHome = "";
    private static String profileMask = "";
    private static String bsuOutput = "";
    private static ArrayList wlsPrereqOneOffsList = new ArrayList();
    private static boolean noBugSuperSet = false;
    private static boolean skipSubset = false;
    private static boolean skipDuplicate = false;
    private static boolean  ignoreConflict = false;
    private static boolean ignoreMissingComponent = false;

    private static String userInputVersion= "";

    //Groups the patches by date
    private static boolean groupByDate = false;
    /**
     * Empty arrays rather than null, so loops over them run zero times and need no null check.
     */
    private static String[] user_specified_nodes = {};
    private static String[] remoteNodes = {};
    private static String[] patchIDs = {};

    private static FMWClient[] allClients = {};
    private static ArrayList ToBeRolledBackPatchIDs = new ArrayList();
    private static boolean isPlatformSkipValueValid = false;

    private static String localNode = "";
    private static String detectedLocalNode = "";
    private static boolean isCFS = false;
    /**
     * Defaults to true.
     */
    private static boolean createRacFile = true;
    /**
     * property file for the OPatch session.
     */
    private static String propertyFile = "";

    private static String fileLocation = "";

    /* OPatch properties */
    private static Properties opatchProperties = new Properties();
    /**
     * save environment variable
     */
    private static Properties envVariables = null;

    /**
     * OCM response file
     */
    private static boolean ocmResponseFile = false;
    private static String ocmResponseFileLoc = "";
    private static boolean   isOcmRespFileDelete = false;

    /**
     * Null until a RAC type is assigned.
     */
    private static Rac.RacType racType = null;

    private static boolean isEmOcmSkip = false;

    //To store the exit code
    private static int  opatchExitCode = 0;

    /**
     * Defaults to true; only an explicit assignment sets it to false.
     */
    private static boolean inventoryExists = true;

    private static boolean saHome = false;

    // Unzipped Flag
    private static boolean patchUnzipped = false;
    private static String nApplyBaseDir = "";

    // Store original command
    private static String originalCommand = "";

    // database credential list
    private static String[] databaseUserNames = {};
    private static String[] databasePasswds = {};
    private static String[] databaseSIDs = {};
    private static String[] databaseNodes = {};
    private static Boolean[] SIDStatus = {};

    private static boolean runSql = false;
    private static boolean sqlMigrate = false;

    private static boolean needProductXMLCreation = false;

    private static String userSpecifiedInvPtrLoc = "";

    //flag to make platform validation based on the platform.xml.
    private static boolean  isPlatformValidationByPlatformXML=false;

    // flags for auto rollback
    private static boolean  isAutoRollback = false;
    // compositeID to be rollbacked.
    private static String autoRollbackCookedPatchID = "";
    // A list of subPatch need to rollback
    private static OneOffEntry[] autoRollbackList = {};
    private static boolean  dbError = false;

    private static String subsetSIDInfo = "";

    // Variables used by OPatch for tracking input and operations
    private static boolean isNApply = false;
    private static boolean isNRollback = false;

    private static boolean isCompositeRollback = false;

    private static boolean isSqlScript = false;
    private static String sqlScriptFile ="";

    /* variables for portal schema, password and connect string */
    private static String ptlSchema = "";
    private static String ptlPassword = "";
    private static String ptlConnect = "";

    private static HashSet sidInfo = new HashSet();

    private static String portalPatchID = "";

    // flags that track the patch
    private static boolean isSqlPatch = false;
    private static boolean isFMWRollingPatch = false;
    private static boolean isFMWFeatureBearingPatch = false;
    private static boolean isRollingPatch = false;
    private static boolean isPortalPatch = false;
    //Variables for Online Patch
    private static boolean isOnlinePatch = false;
    private static boolean isOnline = false;
    //customized 'lsinv'
    private static boolean isComponent = false;
    private static boolean isBaseBug = false;
    private static boolean isAutoPatch = false;

    private static boolean isTranslatablePatch = false;
    private static boolean isPatchModel = false;
    private static boolean isPatchLanguage = false;
    private static boolean isGetProductFamily = false;

    private static boolean isOs= false;
    private static boolean isDate = false;

    private static boolean isSqlAction = false;
    /**
     * Defaults to true, unlike the neighbouring flags.
     */
    private static boolean isQueryAll = true;
    private static boolean isGetPatchType = false;

    private static boolean isEngSystemPatch= false;

    private static boolean isPatchsetUpdate = false;
    private static boolean isUpdateComponent= false;

    /*
     * Flags for java logging
     */

    // to check whether java logging is enabled or not
    private static boolean javaLog = true;
    // Console logging level
    private static int consoleLogLevel = 0;
    // File logging level
    private static int fileLogLevel = 0;

    //Use for rollback
    private static boolean isNeedToRollback = false;

    private static boolean isOPatchSDKApplyRollback = false;

    /**
     * This flag and symbolResolveEnabled both default to true.
     */
    private static boolean isRunTimeExecMessageNeeded = true;

    private static boolean symbolResolveEnabled = true;

    private static boolean isAuto = false;

    // whether it is an interactive opatch session.
    private static boolean interactive = false;

    // indicates if -norestart is specified in the command
    private static boolean norestart = false;

    private static boolean nonrolling = false;
    private static boolean generatesteps = false;
    private static boolean checkstackstatus = false;

    // GI patching
    private static boolean gipatchingmode = false;
    private static boolean gipatchingAll = false;

    /**
     * Null until assigned, unlike sidInfo, which starts as an empty set. Check for null before
     * use.
     */
    private static HashSet selectedDBs = null;

    private static boolean isCmdDatabase = false;
    private static HashSet targetList = null;
    private static String cmdTargetType = null;

    // weblogic command line options
    private static String compositeName = null;
    private static String compositeRev = null;
    private static String domaindir = null;
    private static String domainname = null;
    private static String wlsHome = null;
    private static String cmdMiddlewareHome = "";
    private static String envMiddlewareHome = "";
    private static String theMiddlewareHome = "";

    private static boolean exitWithUserReq = false;

    private static boolean delayCleanUp = false;

    //place holder for tempPatch location.
    private static String tempPatchLocation = null;

    private static boolean    baseConfigPlan = false;

    //Patch to be rolled back
    private static OneOffEntry[] patchesToRoll = {};

    private static OneOffEntry[] conflictPatches = {};

    /**
     * Starts as null, while patchesToRoll and conflictPatches start as empty arrays.
     */
    private static OneOffEntry[]  pi = null;

    private static boolean hmatch = false;

    private static String prereqResult = null;
    private static boolean twoPhase = false;
    //CAS details
    private static boolean casflow = false;
    /**
     * Both phases default to true; CASInitCounter starts at 0.
     */
    private static boolean CASPhase1 =true;
    private static boolean CASPhase2 = true;
    private static boolean needCASCleanup = false;
    private static boolean needConflictMapReload = false;
    private static int CASInitCounter = 0;

    private static boolean scriptsforCAS = false;
    private static boolean prePostMakePresent = false;

    private static boolean runWithScripts = false;


    private static String branchKey = "";
    private static boolean rollbackInactivePsu = false;

    /**
     * No initializer, so it starts as false.
     */
    private static boolean LoadPoh;

    // string pool
    public static StringPool stringPool = new StringPool();


    public static Map<String,String> applicationWorkingDirectory=new HashMap<String,String>();

    private static Map<String, ICustomizedActionResults> msidAIRst = new HashMap<String, ICustomizedActionResults>();

    private static boolean isSparseCopy = false;

    // files already copied
    private static Set<String> alreadyCopiedFileSet = new HashSet<String>();



    // holds application version
    private static String applicationVersion;

    // to hold opatch.jar timestamp
    private static FileTime jarFileTS;

    private static  boolean isCupSupported = false;

    private static boolean isCup2Supported = false;
    private static Map<String, Boolean>firstAppDirMap = new HashMap<String, Boolean>();

    private static Map<String, Boolean> isDBHomeCache = new HashMap<String, Boolean>();
    /**
     * Boxed types, so null can stand apart from false or 0. Unboxing one while it is still null
     * throws NullPointerException, so readers must test for null first.
     */
    private static Boolean isInventoryConverted = null;
    private static Integer platformID = null;

    // patching model (platform|generic|family|universal).
    private static Integer patchingModel = null;

    private static final String nextGenHome="OPatch.NEXTGEN_HOME_CHECK";

    private static boolean isFullDBCasRepo = false;

    private static PatchingFlow patchingFlow;

    /**
     * The references are final, so these instances are shared for the life of the JVM; only their
     * internal state can change.
     */
    public static final PatchMementoWrapper PATCH_MEMENTO_WRAPPER = new PatchMementoWrapper();
    public static final CommitAbortWrapper COMMIT_ABORT_WRAPPER = new CommitAbortWrapper();

    /**
     * turn on/turn off the new inventory mechanic
     */
    private static boolean legacyNioEnable = false;

    /**
     * explicitly enable/disable the obfuscation records.
     */
    private static Boolean obfuscatePsEnable = null;

    /**
     * Skip fuser warnings
     */
    private static Boolean skipfuserWarnings = null;

    /**
     * Inactive to keep.
     */
    private static Integer inactiveKeep = null;

    /**
     * Delete the files in rollback library backup directory
     */
    private static boolean isDeleteInactivePatches=false;

    /**
     * rollback library operation is successful or not
     */
    private static boolean isRLibSuccess=true;
    /**
     * rollback library backup directory
     */
    private static String rLibBackupDir="";

    /**
     * flag to check if regeneration is needed
     */
    private static boolean isRegenerationNeeded=false;

    /**
     * stores arbPatchObjects for rlib
     */
    private static PatchObject[] arbPatchObjectsForRLib = {};

    private static String swLibraryDir = null;


    private static boolean needSearchTripletID = true;
    /**
     * Save cas viewID for cas rules.
     */
    private static String casViewId = null;

    /**
     * Save cas view path for cas rules.
     */
    private static String casViewPath = null;

    /**
     * field to save cas tag id.
     */
    private static String casTagId = null;

    private static boolean pruneSpace = false;

    private static String maxMem = "768m";

    /**
     * field to save cas repo path.
     */
    private static String casRepoPath = null;

    /**
     * timestamp when OPatch was invoked.
     */
    private static String invokeTs = null;

}
