/*
 * Keeps the state of one OPatch run in static fields shared by every caller in the JVM:
 * command-line flags, the Oracle home and inventory pointer, log locations, CAS and CUP switches,
 * and the current exit code. Getters often resolve a value on first use and then cache it, so the
 * first call decides the answer. Examples are getOracleHome, getInvPtrLoc, getPatchloc and
 * getPatchingFlow. Path builders derive every .patch_storage, inventory and log location from a
 * home path. Some of them also create the directory they name. Other methods read console answers,
 * print the session header and write the restore script.
 */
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
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.NoSuchElementException;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;
import java.nio.file.Files;
import oracle.opatch.ipm.IPM;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Paths;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import oracle.sysman.oii.oiip.oiipg.OiipgPropertyLoader;
import java.util.ResourceBundle;
import oracle.sysman.oii.oiii.OiiiVersion;
import com.oracle.cie.nextgen.common.logging.OUILogManager;
import com.oracle.cie.nextgen.common.logging.OUILogManagerFactory;
import java.io.BufferedWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.StringTokenizer;
import oracle.opatch.ipm.IPMUtil;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.HomeOperationsProviderNotFoundException;
import oracle.opatch.opatchsdk.OPatchMSIDTimestamp;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;

/**
 *  This Class represents the OPatch Environment: the locations, command line
 *  options and per-session flags of the OPatch utility.
 *
 * The purpose of this "Env" class is to keep the environment and command-line
 * settings in one place, away from the raw functions.
 *
 * A simple abstraction to fetch properties.
 *
 *  OPatchEnv class manages OPatch's work environment, such as oracle home
 *  location.
 *
 * Path builders and setup helpers for a home's patch storage. The state is static and shared by
 * every caller in the process.
 *
 * Process-wide static state for one OPatch run: home and inventory locations, property sources,
 * the exit code and the values shown in the header.
 *
 * <p/>
 * OPatchEnv: OPatchEnv class represents the OPatch Env.
 */

public class OPatchEnv
{
    // One reader for every prompt, so what it has read ahead of one answer is there for the next.
    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

    /**
     * separate prompt timing from overall timing
     *
     * All state is held in plain statics with no synchronization, so every value is shared by all
     * callers in the JVM until it is overwritten.
     *
     * Milliseconds spent blocked in waitForUserInput, summed over all prompts.
     */
    private static long totalTimeSpentOnUserInput = 0;

    /**
     * Every field in this class is static, so the whole JVM shares one copy, and each value
     * persists across operations until reassigned. Strings default to "" rather than null, so
     * calling methods on them does not throw before they are set.
     *
     * For the three Oracle home fields, "" means unset. getOracleHome relies on equals("") and
     * would fail on a null.
     *
     * All state in this class is static and shared across the JVM. A value stays until a setter
     * overwrites it. The four oracle home fields start as "" rather than null.
     */
    private static String envOracleHome = "";
    /**
     * Filled by setCmdOracleHome, which trims it and strips trailing separators. getOracleHome
     * prefers this value over the environment value and the OPatch.ORACLE_HOME system property.
     */
    private static String cmdOracleHome = "";

    /**
     * Only the getter and getToString read this value. getOracleHome never looks at it when it
     * resolves the home.
     */
    private static String rspOracleHome = "";
    /**
     * Once this is non-empty, getOracleHome returns it at once and never checks the command-line
     * or environment values again. getOracleHome itself copies the command-line or environment
     * home into this field on first resolution, so the first answer sticks until setOracleHome or
     * setCasRepoPath replaces it.
     */
    private static String oracleHome = "";
    /**
     * Filled lazily by getOPatchHome from where the OPatch class was loaded, then reused. A null
     * or empty value makes the next call work it out again.
     */
    private static String opatchHome = "";

    /**
     * Created once, when the class loads. getApplicationVersionApplyTS formats this instant when
     * the invoke timestamp cannot be parsed, so that fallback shows class-load time, not the time
     * of the call.
     */
    private static Date msidDate = new Date();

    private static boolean isNApplySDKSession = false;

    /**
     * Captured once, at class initialization; a later change to the os.name system property is not
     * reflected here.
     *
     * Read once when the class is initialized. getOSName returns this snapshot.
     *
     * Read once, when the class loads; later changes to the os.name property are not seen.
     */
    private static String osName = System.getProperties().getProperty("os.name");

    // remember these in case they are not set as properties you get later.
    /**
     * Variables for the Host OH variables
     */
    protected static String hOracleHome = "";
    /**
     * printOPatchHeader is the only writer of these values, together with hOracleHome. Until the
     * header has been printed they stay "", so readers must not rely on them earlier in the run.
     */
    protected static String hCentralInv = "";
    protected static String hOPatchVer = "";
    protected static String hOUIVer = "";
    protected static String hOUILoc = "";
    protected static String hLogLoc = "";

    /* Product location */
    private static String hProductLoc = "";

    /**
     * setupPatchStorage(oracleHomePath, phID) sets this to true only when it has just created
     * .patch_storage itself. The one-argument setupPatchStorage never changes it.
     */
    private static boolean isPatchStorageCreatedBySession = false;
    /**
     * Unlike most string fields here, this starts as null, so callers must check for null before
     * dereferencing it.
     *
     * null means the inventory pointer has not been resolved yet. After setInvPtrLoc runs it is
     * either "" or a path that existed and was readable at that moment.
     */
    private static String oraInstLoc = null;

    /**
     * Runs at class initialization and overwrites any oracle.installer.clusterEnabled value passed
     * with -D. dumpEnvironmentVariables therefore always reports false unless some later code sets
     * it again.
     */
    static
    {
        System.getProperties().setProperty("oracle.installer.clusterEnabled", "false");
    }

    /**
     * Read once, at class initialization, so OPatch.MAKE must already be set as a system property
     * by then; later changes are not seen. Properties.getProperty returns null when the key is
     * absent, so this field can be null, unlike most strings here.
     *
     * All state here is static, so one value is shared by every caller in the JVM.
     */
    private static String applyMake = System.getProperties().getProperty("OPatch.MAKE");

    /**
     * Names of the patch storage tree. The path builders below spell the same names as string
     * literals rather than reading these constants, so a rename has to be made in both places.
     */
    private static final String PATCH_STORAGE_DIRECTORY = ".patch_storage";
    public static final String BACKUP_DIRECTORY = "backup";
    private static final String FILES_DIRECTORY = "files";
    private static final String FILES_ONLINE_DIRECTORY = "files_online";
    private static final String PATCH_BACKUP = "original_patch";

    /**
     * Public scratch directory name. getPatchScratchDirectoryPath appends the same literal
     * "scratch" under .patch_storage/<phID>.
     */
    public static final String PATCH_SCRATCH = "scratch";

    /**
     * Same values as getRacSubdirName and getModeFileName return, and the same names
     * getPatchStorageRacModeFile appends.
     */
    private static final String PATCH_RAC = "rac";
    private static final String PATCH_RAC_FILE = "mode.txt";
    /**
     * getPatchStorageVerifyDirectoryPath picks one of these subdirectory names from the
     * PatchAction type and falls back to "generic".
     */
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
    /**
     * Same strings that getNApplySessionName and getNRollbackSessionName return.
     */
    public static final String N_ROLLBACK_SESSION_NAME = "NRollback";

    /**
     * Under <OH>/.patch_storage, patch_unzip is where getPatchloc extracts a zipped patch, and
     * unzip_action is the base for getTmpUnzipLocation. unchanged_files.txt sits in each
     * .patch_storage/<phID> directory.
     */
    public static final String PATCH_UNZIP_LOCATION = "patch_unzip";
    public static final String UNCHANGED_FILES_LOCATION = "unchanged_files.txt";
    public static final String NEW_DIRS_LOCATION = "newdirs.txt";
    public static final String UNZIP_ACTION_TMP_LOCATION = "unzip_action";
    public static final String TEMP_DIRECTORY = "temp";

    /**
     * getPatchloc tests for the literal ".zip" suffix itself and does not read this field.
     */
    public static final String zipExt = ".zip";
    public static final String newZipExt = "+";
    // unsupport utils under CAS environment
    public static final String[] UTIL_CAS_UNSUPPORTED = {"archive", "unarchive", "cleanuparchives"};

    /**
     * Codes meant for patchFormat. setPatchFormat stores any int without checking it against these
     * four.
     */
    public static final int COMPOSITE = 1;
    public static final int NAPPLY_BUNDLE = 2;
    public static final int COMBO = 3;
    public static final int ESYS = 4;

    /* Variables for the different command line options */
    private static String sessionType = "";
    /**
     * isApplyOrNApplySession compares this case-insensitively with "apply" and "napply", so
     * "NApply" counts as well.
     */
    private static String sessionName = "";
    private static  String specifiedOLoggerPatchLoc = "";
    private static String specifiedOLoggerPatchID = "";
    /**
     * When true, getLogFileNameAndLocation returns specifiedLogFileLocation at once. In that case
     * it neither builds a name nor updates cmdlineSessionLogFileLocation.
     */
    private static boolean logFileLocationSpecified = false;

    private static String specifiedLogFileLocation = "";
    /**
     * getLogFileNameAndLocation overwrites this on every call that builds a file name, so it holds
     * the most recent path that call computed.
     */
    private static String cmdlineSessionLogFileLocation = "";
    /**
     * destroyObject sets this back to null, so callers must handle a null after cleanup.
     */
    private static NApplyData napplyData = null;

    private static boolean help = false;
    private static boolean fmwHelp = false;
    private static String jreLoc = "";
    private static String ignorePrereq = "";
    private static boolean jreOptionSpecified = false;
    private static boolean ignorePrereqSpecified = false;
    /**
     * "" means no JDK was given. isJdkOptionSpecified and getJarCommandLoc both test against "",
     * and getJarCommandLoc appends the jar command's relative path to this value.
     */
    private static String jdkLoc = "";
    private static boolean verbose = false;
    private static boolean silent = false;
    private static String oopStartMode = "";
    private static boolean oopStatus = false;
    // command line information
    private static boolean isBeaHome = false;
    private static boolean isDesiredHome = false;
    private static int delay = 120;
    private static int retry = 30;
    /**
     * Computed once at class initialization from the defaults: 120 * 30 = 3600. setDelay and
     * setRetry do not recompute it, so only setMaxLockingWait changes it afterwards.
     */
    private static int maxLockingWait = delay * retry;

    /**
     * When non-empty, the log path builders use <customLogDir>/opatch in place of
     * <OH>/CENTRAL_LOG_DIR. canOhWriteLog also treats a non-empty value as writable without
     * checking it.
     */
    private static String customLogDir = "";
    private static String nextgenLogFile = "";
    private static boolean isCleanupCmdLine = false;

    //disable logging
    private static boolean disableLog = false;

    // Variables to hold the potential different arguments in the command line
    private static boolean force = false;
    private static boolean force_conflict = false;
    /**
     * setOptimize(true) also turns on force and force_conflict. setOptimize(false) clears only
     * this flag and leaves those two as they were.
     */
    private static boolean optimize = false;
    private static boolean nonrollbackable = false;

    private static boolean autoRollbackSubsets = false;

    private static boolean ohInstanceUp = false;

    private static boolean continueOnPrereqFailure = false;

    /* -invPtrLoc <location for InventoryPointerLocation file (oraInst.loc)> */
    // flag that indicates whether user passed
    // -invPtrLoc as an option.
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
    // used by util -deleteInactivePatches
    private static boolean deleteInactivePatches= false;

    /*util list ordered inactive patches*/
    // used by util -listOrderedInactivePatches
    private static boolean listOrderedInactivePatches= false;

    // used by util -deobfuscateXMLFile and util -obfuscateXMLFile
    private static ArrayList<String> patchesForUtilObfuscation = new ArrayList<String>();
    // this list stores the patches which needs to be zipped/unzipped for util:archive/util:unArchive.
    private static ArrayList<String> patchesForUtilArchive = new ArrayList<String>();;
    private static ArrayList<String> patchesForUtilUnArchive = new ArrayList<String>();
    /**
     * Target directory for util archive operations. "" until setPatchArchiveDir is called.
     */
    private static String patchArchiveDir = "";

    /**
     * Written together with saSelectedVersion, only by setSelectedProductVersion, which
     * promptUserSelections calls once the user picks a numbered product.
     */
    private static String saSelectedProduct = "";
    private static String saSelectedVersion = "";

    /**
     * Plain holder. Nothing in this class reads or checks the path.
     */
    private static String configFile = "";

    private static boolean local = false;
    private static boolean minDowntime = false;
    //user_allNode: flag for user specified option

    private static boolean allNode = false;
    /**
     * Kept apart from allNode so code can tell an explicit user choice from a value OPatch set on
     * its own.
     */
    private static boolean user_allNode = false;

    /**
     * setNoPreScriptOpt and setNoPostScriptOpt store the flags, and isNoPreScript and
     * isNoPostScript expose them publicly.
     */
    private static boolean noPreScriptOpt = false;
    private static boolean noPostScriptOpt = false;

    private static String preopt = "";
    private static String initopt = "";
    private static String postopt = "";

    // Relink Binaries by default
    private static boolean nolink = false;
    /**
     * Public setter and getter, so SDK callers can change this as well as command-line parsing.
     */
    private static boolean nopatchgen = false;
    private static boolean isReboot = false;
    private static boolean restarted = false;

    private static boolean patchChecksum = false;

    /**
     * setPatchloc stores whatever OnlinePatchProcessor.handleOnlinePatch leaves here. getPatchloc
     * may later replace a zip path with the directory it extracted.
     */
    private static String patchloc = "";
    /**
     * Pattern text kept for the lsinv match option. It is stored as given and never compiled or
     * checked here.
     */
    private static String lsInvRegExpression = "";
    // cooked patch id
    private static String cookedPatchID = "";

    // options for lsinv command
    private static boolean version_all = false;
    /**
     * version_v2c stays "" until set. version_ohs stays null until setVersionOhs gets a non-null,
     * non-empty array, so readers must check for null.
     */
    private static String version_v2c = "";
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
     * Sort orders start as "desc" for patches, "asc" for patch IDs and "desc" for bugs. Setters
     * store any string without checking it.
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
    /**
     * setSyntaxError(boolean, String) sets the flag and this message together. getToString prints
     * the message.
     */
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
    /**
     * Plain holder of the active composite ID. "" until setCompositeActiveID is called.
     */
    private static String activeCompositeID = "";
    /**
     * No initializer, so it starts at 0, which matches none of the COMPOSITE, NAPPLY_BUNDLE, COMBO
     * or ESYS codes.
     *
     * 0 until setPatchFormat stores another value.
     */
    private static int patchFormat;
    /**
     * Path of the composite XML. "" until set, and no existence check is done here.
     */
    private static String compositeXMLPath = "";

    private static String utilOption = "";
    // for prereq command
    private static String prereqOption = "";
    /**
     * getBeaHomePath falls back to getMiddlewareHome when this is null or "".
     */
    private static String beaHome = "";
    private static String profileMask = "";
    private static String bsuOutput = "";
    /**
     * Raw list. The getter returns a fresh array copy, but the setter keeps the caller's list by
     * reference, so destroyObject's clear() empties that same list.
     */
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
     * These arrays start empty, not null. The node setters copy what they are given, and a null
     * argument stores null.
     */
    private static String[] user_specified_nodes = {};
    private static String[] remoteNodes = {};
    /**
     * Held by reference from setUserSuppliedPatchIDs. getUserSuppliedPatchIDs and
     * getRollbackPatchid strip a trailing "_en" back into this array.
     */
    private static String[] patchIDs = {};

    /**
     * Held by reference. setFMWClients does not copy the array.
     */
    private static FMWClient[] allClients = {};
    /**
     * Raw list held by reference. destroyObject clears the list object itself.
     */
    private static ArrayList ToBeRolledBackPatchIDs = new ArrayList();
    /**
     * Written only by getSkipPlatformId, so isPlatformSkip is meaningful only after that method
     * has run.
     */
    private static boolean isPlatformSkipValueValid = false;

    /**
     * Node name the user gave. isUserSuppliedLocalNode treats both null and "" as not given.
     */
    private static String localNode = "";
    /**
     * Cache for getLocalNode. "" means not yet detected, which makes the next call ask IPM again.
     */
    private static String detectedLocalNode = "";
    private static boolean isCFS = false;
    /**
     * Starts true, so the rac mode file is created unless setCreateRacFile(false) runs.
     */
    private static boolean createRacFile = true;
    /**
     * property file for the OPatch session.
     */
    private static String propertyFile = "";

    /**
     * Plain holder with a public getter and a protected setter.
     */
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
    /**
     * setOCMResponseFileLoc ignores null, so this keeps its old value and ocmResponseFile stays
     * false.
     */
    private static String ocmResponseFileLoc = "";
    private static boolean   isOcmRespFileDelete = false;

    /**
     * null until setRacType runs. Readers must handle null.
     */
    private static Rac.RacType racType = null;

    private static boolean isEmOcmSkip = false;

    //To store the exit code
    private static int  opatchExitCode = 0;

    /**
     * Starts true, so an inventory is assumed present until setInvExists(false) says otherwise.
     */
    private static boolean inventoryExists = true;

    /**
     * Only a setter is shown here. It records whether the home is treated as standalone.
     */
    private static boolean saHome = false;

    // Unzipped Flag
    private static boolean patchUnzipped = false;
    // -nastaging dir.
    private static String nApplyBaseDir = "";

    // Store original command
    private static String originalCommand = "";

    // database credential list
    private static String[] databaseUserNames = {};
    /**
     * Like the user names and SIDs, the setter and getter copy these arrays, so outside edits do
     * not reach the stored values. A null argument to the setter throws NullPointerException on
     * .length.
     */
    private static String[] databasePasswds = {};
    private static String[] databaseSIDs = {};
    private static String[] databaseNodes = {};
    /**
     * Boxed flags copied in and out like the other database arrays. The elements themselves may be
     * null.
     */
    private static Boolean[] SIDStatus = {};

    /**
     * Set through setRunSql and read by isRunSql. No other method here changes it.
     */
    private static boolean runSql = false;
    /**
     * One-way: setSqlMigrate stores only true, and a later false does not clear it.
     */
    private static boolean sqlMigrate = false;

    private static boolean needProductXMLCreation = false;

    // specified by the user
    private static String userSpecifiedInvPtrLoc = "";

    //flag to make platform validation based on the platform.xml.
    private static boolean  isPlatformValidationByPlatformXML=false;

    // flags for auto rollback
    //for opatch auto rollback backup
    private static boolean  isAutoRollback = false;
    // compositeID to be rollbacked.
    private static String autoRollbackCookedPatchID = "";
    // A list of subPatch need to rollback
    private static OneOffEntry[] autoRollbackList = {};
    /**
     * Public setter and getter. Nothing in this class sets it by itself.
     */
    private static boolean  dbError = false;

    /**
     * setSIDSubsetValue appends to this with two spaces before each entry. Passing "" resets it.
     */
    private static String subsetSIDInfo = "";

    // Variables used by OPatch for tracking input and operations
    private static boolean isNApply = false;
    /**
     * Set only through setNRollback. setNApply is separate, so both flags can be true at once.
     */
    private static boolean isNRollback = false;

    private static boolean isCompositeRollback = false;

    private static boolean isSqlScript = false;
    /**
     * "" until setSqlScriptFilePath runs. It is not checked against the file system here.
     */
    private static String sqlScriptFile ="";

    /* variables for portal schema, password and connect string */
    private static String ptlSchema = "";
    /**
     * Kept in memory as given. getToString does not print it.
     */
    private static String ptlPassword = "";
    private static String ptlConnect = "";

    /**
     * Replaced as a whole by setSidInformation. The getter returns the stored set itself.
     */
    private static HashSet sidInfo = new HashSet();

    /**
     * Plain holder. "" until setPortalPatchID runs.
     */
    private static String portalPatchID = "";

    // flags that track the patch
    private static boolean isSqlPatch = false;
    private static boolean isFMWRollingPatch = false;
    private static boolean isFMWFeatureBearingPatch = false;
    private static boolean isRollingPatch = false;
    private static boolean isPortalPatch = false;
    //Variables for Online Patch
    private static boolean isOnlinePatch = false;
    /**
     * isOnlinePatch records what the lsinv query asked for. isOnline decides whether
     * getPatchFilesDirectoryPath uses files_online, and checkAndSetCupFlag disables CUP when
     * either flag is true.
     */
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
     * Starts true, unlike the other lsinv query flags next to it.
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

    /**
     * isOPatchCLIMode is simply the negation of this flag.
     */
    private static boolean isOPatchSDKApplyRollback = false;

    /**
     * Starts true. Nothing in this class reads it apart from the getter.
     */
    private static boolean isRunTimeExecMessageNeeded = true;

    private static boolean symbolResolveEnabled = true;

    private static boolean isAuto = false;

    // whether it is an interactive opatch session.
    private static boolean interactive = false;

    // indicates if -norestart is specified in the command
    private static boolean norestart = false;

    /**
     * One-way: setNonrolling, like setNoRestart and setInteractive, can only set the flag to true.
     */
    private static boolean nonrolling = false;
    private static boolean generatesteps = false;
    private static boolean checkstackstatus = false;

    // GI patching
    private static boolean gipatchingmode = false;
    /**
     * Public getter, protected setter. Defaults to false.
     */
    private static boolean gipatchingAll = false;

    //Commandline parameter for "DB name" or "RAC DB name"
    private static HashSet selectedDBs = null;

    //Flag to indicate that command line has database option set
    private static boolean isCmdDatabase = false;
    /**
     * null until setFMWTargetList runs. The getter returns the stored set itself.
     */
    private static HashSet targetList = null;
    /**
     * null until setFMWCmdTargetType runs.
     */
    private static String cmdTargetType = null;

    // weblogic command line options
    private static String compositeName = null;
    private static String compositeRev = null;
    private static String domaindir = null;
    private static String domainname = null;
    private static String wlsHome = null;
    /**
     * These three start as "" while the other WebLogic fields start as null. getMiddlewareHome
     * tests the first two with trim().equals(""), which would fail on a null.
     */
    private static String cmdMiddlewareHome = "";
    private static String envMiddlewareHome = "";
    private static String theMiddlewareHome = "";

    /**
     * Starts false and becomes true the first time any proceedWithOperation call gets a negative
     * answer. Nothing in this class sets it back to false.
     */
    private static boolean exitWithUserReq = false;

    /**
     * Public setter and getter. Defaults to false.
     */
    private static boolean delayCleanUp = false;

    //place holder for tempPatch location.
    private static String tempPatchLocation = null;

    /**
     * Read by isBaseConfigPlanForDeploy. Defaults to false.
     */
    private static boolean    baseConfigPlan = false;

    //Patch to be rolled back
    // list of patches to roll
    private static OneOffEntry[] patchesToRoll = {};

    // list of conflict patches
    private static OneOffEntry[] conflictPatches = {};

    /**
     * Starts as null, while patchesToRoll and conflictPatches start as empty arrays.
     *
     * null until setPi stores an array. The array is held by reference.
     */
    private static OneOffEntry[]  pi = null;

    /**
     * Set by setHashMatch and cleared by unsetHashMatch. Defaults to false.
     */
    private static boolean hmatch = false;

    /**
     * getPrereqResult maps both null and "" to "".
     */
    private static String prereqResult = null;
    /**
     * setFATwoPhase turns it on and unsetFATwoPhase turns it off.
     */
    private static boolean twoPhase = false;
    //CAS details
    private static boolean casflow = false;
    /**
     * Both start true. setCASPhase1 clears CASPhase2 and setCASPhase2 clears CASPhase1. For
     * example, after setCASPhase1 only isCASPhase1 is true, and unsetCASPhase1 makes CASPhase2
     * true again.
     */
    private static boolean CASPhase1 =true;
    private static boolean CASPhase2 = true;
    /**
     * Public setter and getter. Defaults to false.
     */
    private static boolean needCASCleanup = false;
    private static boolean needConflictMapReload = false;
    /**
     * Plain counter changed by increment and decrement calls. It is not bounded here, so it can go
     * below zero.
     */
    private static int CASInitCounter = 0;

    private static boolean scriptsforCAS = false;
    private static boolean prePostMakePresent = false;

    /**
     * Read by isRunWithScriptsforCAS, and separate from scriptsforCAS.
     */
    private static boolean runWithScripts = false;


    /**
     * "" means unset. unsetBranchKey restores "".
     */
    private static String branchKey = "";
    // This variable is used to indicate whether rollback of the active PSU patch
    // needs to rollback the latest inactive PSU train.
    private static boolean rollbackInactivePsu = false;

    /**
     * No initializer, so it is false until setLoadPoh runs.
     */
    private static boolean LoadPoh;

    // string pool
    public static StringPool stringPool = new StringPool();


    // key is the application name, value is its working directory, for custom actions
    public static Map<String,String> applicationWorkingDirectory=new HashMap<String,String>();

    // custom action results for MSID
    private static Map<String, ICustomizedActionResults> msidAIRst = new HashMap<String, ICustomizedActionResults>();

    /**
     * Public setter and getter. Defaults to false.
     */
    private static boolean isSparseCopy = false;

    // files already copied
    private static Set<String> alreadyCopiedFileSet = new HashSet<String>();



    // holds application version
    // this is to store the application version string for MSID deployment
    private static String applicationVersion;

    // to hold opatch.jar timestamp
    private static FileTime jarFileTS;

    /**
     * checkAndSetCupFlag sets this and isCup2Supported from what HomeOperationsFactory gives back.
     */
    private static  boolean isCupSupported = false;

    /**
     * True only when the HomeOperations object reports getApplyInventoryComponents as implemented.
     */
    private static boolean isCup2Supported = false;
    /**
     * Replaced as a whole by setFirstAppDirMap. The getter returns the live map.
     */
    private static Map<String, Boolean>firstAppDirMap = new HashMap<String, Boolean>();

    // caches whether an oracle home is a DB home
    private static Map<String, Boolean> isDBHomeCache = new HashMap<String, Boolean>();
    /**
     * Three-state: null means not yet known, as distinct from false.
     */
    private static Boolean isInventoryConverted = null;
    /**
     * null means not yet known. Readers of the boxed value must check for null before unboxing.
     */
    private static Integer platformID = null;

    // patching model (platform|generic|family|universal).
    private static Integer patchingModel = null;

    /**
     * Holds the property name that isNextGenHome reads. That method spells the same name as a
     * literal.
     */
    private static final String nextGenHome="OPatch.NEXTGEN_HOME_CHECK";

    /**
     * Public setter and getter. Defaults to false.
     */
    private static boolean isFullDBCasRepo = false;

    /**
     * null until getPatchingFlow or setPatchingFlow runs, after which getPatchingFlow keeps
     * returning the first value computed.
     */
    private static PatchingFlow patchingFlow;

    /**
     * Shared single instances that all callers in the process use.
     */
    public static final PatchMementoWrapper PATCH_MEMENTO_WRAPPER = new PatchMementoWrapper();
    public static final CommitAbortWrapper COMMIT_ABORT_WRAPPER = new CommitAbortWrapper();

    // if set to true on a non next-gen home, the CAS_REPO patching flow is used
    /**
     * turn on/turn off the new inventory mechanic
     */
    private static boolean legacyNioEnable = false;

    // boolean variable to hold the value of PS_OBFUSCATION flag in opatch.properties file
    /**
     * explicitly enable/disable the obfuscation records.
     *
     * These act as lazy caches, and null means the property has not been loaded yet.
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
     *
     * Defaults to false until the setter runs.
     */
    private static boolean isDeleteInactivePatches=false;

    // This variable is used to indicate whether r library installation was successful or not.
    /**
     * rollback library operation is successful or not
     */
    private static boolean isRLibSuccess=true;
    // This variable is used to backup the pre-request r packages.
    /**
     * rollback library backup directory
     */
    private static String rLibBackupDir="";

    // This variable is used to indicate whether regeneration is needed to be run.
    /**
     * flag to check if regeneration is needed
     */
    private static boolean isRegenerationNeeded=false;

    // This variable is used to make sure that the patch includes release specific r packages or not.
    /**
     * stores arbPatchObjects for rlib
     */
    private static PatchObject[] arbPatchObjectsForRLib = {};

    /**
     * null until setSwLibraryDir runs.
     */
    private static String swLibraryDir = null;


    // Triplet ID is needed to search.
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

    /**
     * Public setter and getter. Defaults to false.
     */
    private static boolean pruneSpace = false;

    /**
     * Default heap size string kept as given. setMaxMem stores any string without checking its
     * format.
     */
    private static String maxMem = "768m";

    /**
     * field to save cas repo path.
     */
    private static String casRepoPath = null;

    /**
     * timestamp when OPatch was invoked.
     */
    private static String invokeTs = null;


    /**
     * The class is not meant to be instantiated by callers. Instances are made inside this class
     * only to pass to OPatchACL.invokeOLogger and to look up the version resource.
     */
    private OPatchEnv() {
    }

    /**
     * Gets the obfuscatePsEnable property
     */
   public static boolean isObfuscatePsEnable() {
	// Cached after the first read, so later edits to opatch.properties are not seen. Every normal
	// return of the loader sets the field, including when the file is missing, so the unboxing
	// below sees a value.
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
	// Loaded on first use. If loading throws, the field stays null, so the next call reads the
	// file again.
	if (inactiveKeep == null) {
	    getInactiveKeepProp();
	}
	return inactiveKeep;
     }

    private static void getInactiveKeepProp() throws Exception {
	// Reads opatch.properties on each call. A missing key or a non-numeric value throws rather
	// than falling back to a default.
	try {

	    FileReader reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);

	    // reading retain inactive patches value
	    String inactiveNumber =
		p.getProperty( "RETAIN_INACTIVE_PATCHES" );

	    if( inactiveNumber != null ) {
	        try {
		    // For example, "RETAIN_INACTIVE_PATCHES=3" gives 3, while "three" throws
		    // NumberFormatException, which is logged as SEVERE and rethrown.
		    inactiveKeep = Integer.valueOf( inactiveNumber );
		}
		catch(NumberFormatException e) { /*invalid value*/
		    OLogger.justlog(OLogger.SEVERE,"RETAIN_INACTIVE_PATCHES param in opatch.properties file is not a valid number, " + e.getMessage());
		    throw e;
		}
            } else {
                OLogger.justlog(OLogger.SEVERE,"RETAIN_INACTIVE_PATCHES required value is not set in opatch.properties");
                // Throws when the key is absent, so the caller has no default count to fall back
                // on.
                throw new RuntimeException("RETAIN_INACTIVE_PATCHES required value is not set in opatch.properties");
            }
	    OLogger.printlnOnLog("Number of inactive patches to keep is " + inactiveNumber + "(configured param set in opatch.properties");

	} catch (IOException e) {
	    // A missing or unreadable opatch.properties is logged and rethrown as the original
	    // IOException.
	    OLogger.justlog(OLogger.SEVERE,"ERROR: OPatch does not have opatch.properties file under OPatch/config");
            throw e;
	}
    }

    public static void setDeleteInactivePatches(boolean b) { isDeleteInactivePatches = b; }

    public static boolean isDeleteInactivePatches() { return isDeleteInactivePatches; }

    public static boolean isNextGenHome()
    {
       // Only the exact lowercase "true" counts here. isNextGen, by contrast, uses
       // Boolean.valueOf, which ignores case.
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
        // Gives <OH>/.patch_storage/interim_inventory.txt. Nothing is created or checked on disk.
        StringBuffer fInterim = new StringBuffer();
        fInterim.append(getPatchStorageDirectoryPath(oracleHomePath));
        fInterim.append(File.separator);
        fInterim.append("interim_inventory.txt");
        return fInterim.toString();
    }

    public static String getRecordInventoryFileLoc(String oracleHomePath) {
        // Gives <OH>/.patch_storage/record_inventory.txt. Nothing is created or checked on disk.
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
        // Stores the caller's array itself, so later changes to that array are visible to
        // getFMWClients.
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

    public static String getModeFileName() {
        // Same name as PATCH_RAC_FILE, the mode file kept in .patch_storage/<phID>/rac.
        return "mode.txt";
    }

    public static String getOriginalCommand()
    {
        return originalCommand;
    }

    public static void setOriginalCommand( String s )
    {
        // Stored as given. This class keeps it only for getOriginalCommand.
        originalCommand = s;
    }

    protected static void setAutoMode()
    {
        // setAutoMode and resetAutoMode toggle the flag that getisAuto reads.
        isAuto = true;
    }

    protected static void resetAutoMode()
    {
        isAuto = false;
    }

    protected static void setSelectedDatabases(HashSet targetList)
    {
        // Marks that a database option was given on the command line, even when the set passed in
        // is empty or null.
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
        // One-way: no method in this class sets norestart back to false.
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
        // Stored by reference. destroyObject later swaps in a new empty array and leaves the
        // caller's array untouched.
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
        // Precondition: the argument must not be null, or trim throws NullPointerException.
        tmpS = tmpS.trim();
        // Strips every trailing separator. On Unix, "/u01/wls//" becomes "/u01/wls", and a lone
        // "/" becomes "".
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
        String tmpS = cmdMiddlewareHome;
        // Same normalization as setWlsHome. A value made only of separators ends up as "", which
        // getMiddlewareHome treats as not set.
        tmpS = tmpS.trim();
        while( tmpS.endsWith(File.separator) )
        {
            tmpS = tmpS.substring(0, tmpS.length() - 1);
        }
        OPatchEnv.cmdMiddlewareHome = tmpS;
    }

    protected static void setEnvMiddlewareHome(String envMiddlewareHome)
    {
        String tmpS = envMiddlewareHome;
        // Same trimming as the command-line setter, so the two values can be compared as they are.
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
        // Both middleware home fields start as "", so neither setter has to run before this
        // call. Precedence is command line,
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
        // Returns one of two fixed paths chosen by isWindows. The java.io.tmpdir property is not
        // consulted.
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

    /** OPatch runs from its command line, not through the SDK. */
    public static boolean isOPatchCLIMode()
    {
        return !isOPatchSDKMode();
    }

    /** Notes on loading the cluster ID support for lsinventory, kept for the log. */
    public static StringBuffer printCLIDMsgs = new StringBuffer();

    /** True when the jar holds a class of that simple name, in any package; false if unreadable. */
    public static boolean checkExistenceOfClassInJar(String jarPath, String className)
    {
        try (java.util.jar.JarFile jar = new java.util.jar.JarFile(jarPath))
        {
            java.util.Enumeration<java.util.jar.JarEntry> entries = jar.entries();
            // Scans every entry, so the cost grows with the jar size.
            while (entries.hasMoreElements())
            {
                String name = entries.nextElement().getName();
                // The "/" prefix stops "BarFoo.class" from matching "Foo". "Foo" matches both
                // "Foo.class" at the root and "a/b/Foo.class".
                if (name.equals(className + ".class") || name.endsWith("/" + className + ".class"))
                    return true;
            }
        }
        catch (IOException e)
        {
            // A jar that cannot be opened is logged at debug level and reported as false, not
            // thrown.
            OLogger.debug("Cannot read jar " + jarPath + ": " + e.getMessage());
        }
        return false;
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
        // The properties file sits directly in <OH>/.patch_storage, not in a per-patch directory.
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath);

        StringBuffer buff = new StringBuffer(patchStorage);
        buff.append(File.separator);
        buff.append("OnlinePatch.properties");
        return buff.toString();
    }

    public static String getSqlPropertyFilePath(String oracleHomePath,String cookedPatchID)
    {
        // Gives <OH>/.patch_storage/<cookedPatchID>/sqlproperties, the file that
        // setupSqlPropertyFile creates or backs up.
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
        // Sum in milliseconds of the time measured around each readLine in waitForUserInput. A
        // read that failed adds nothing.
        return totalTimeSpentOnUserInput;
    }

    public static String getOracleHome()
    throws NoSuchElementException {
        //trailing slash be removed
        String oraHome =
                System.getProperty("OPatch.ORACLE_HOME");

        // The system property gets the same trim and trailing-separator stripping as the setters,
        // so "/u01/db/ " becomes "/u01/db".
        if ( oraHome == null ) {
            oraHome = "";
        }
        else {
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
           // Only when all three sources are empty and nothing is cached. Callers of the header
           // and path helpers see this NoSuchElementException.
           throw new NoSuchElementException("Cannot get any Oracle Home from cmd-line or environment");
        }
        // The command-line value wins and is cached in oracleHome. Later changes to envOracleHome
        // are then ignored.
        if( !cmdOracleHome.equals("") ) {
           oracleHome = cmdOracleHome;
        }
        // Used only when the command line gave nothing. For example, cmd "" with env "/u01/db"
        // caches "/u01/db".
        if( oracleHome.equals("") && !envOracleHome.equals("") ) {
           oracleHome = envOracleHome;
        }
        // The system property value is returned without being cached, so it is read again on each
        // call until cmd or env is set.
        return oracleHome.equals("") ? oraHome : oracleHome;
    }

    public static String getOPatchHome() throws IOException {
        // Worked out once and cached. An empty or null value makes it work it out again.
        if (opatchHome == null || opatchHome.isEmpty()) {
            try {
                String path = OPatch.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                // Goes two levels up from the loaded code location. For a class loaded from
                // ".../OPatch/jlib/opatch.jar" this gives the canonical ".../OPatch".
                opatchHome = (new File(path)).getParentFile().getParentFile().getCanonicalPath();
            } catch (Exception e) {
                OLogger.debug("Fail to get the loc of the OPatch home.");
                // Any failure, including a null code source, is turned into an IOException that
                // carries only the message.
                throw new IOException(e.getMessage());
            }
        }
        return opatchHome;
   }

    public static String getOPatchPropertiesFile() throws IOException {
        // Always <opatchHome>/config/opatch.properties. Every property reader in this class opens
        // this file.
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

    public static String getPlatformXMLLocation(String oracleHomePath) {
    	StringBuffer platformXMLLocation = new StringBuffer(oracleHomePath);
    	platformXMLLocation.append(File.separator);
    	platformXMLLocation.append("platform.xml");
    	return platformXMLLocation.toString();
    }

    protected static void setOCMResponseFileLoc(String loc) {
        // A null location is ignored, so ocmResponseFile can only move from false to true.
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

    public static boolean isUserSuppliedLocalNode() {
        // Both null and "" mean no local node was given.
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

    public static boolean isUserSuppliedRemoteNodes() {
        // Looks only at the first element. A null array, an empty array or a null first entry all
        // count as not supplied.
        if (remoteNodes == null)
            return false;
        if (remoteNodes.length == 0)
            return false;
        if (remoteNodes[0] == null) {
            return false;
        }
        return true;
    }

    public static String[] getUserSuppliedRemoteNodes() {
        // Lower-cases each name into a new array. Precondition: remoteNodes is non-null with no
        // null entries, which isUserSuppliedRemoteNodes only partly checks.
        String[] retVal = new String[remoteNodes.length];
        for (int i = 0; i < remoteNodes.length; ++i) {
            retVal[i] = remoteNodes[i].toLowerCase();
        }
        return retVal;
    }

    protected static void setUserSuppliedRemoteNodes(String[] nodes) {
        if (nodes == null) {
            remoteNodes = null;
        } else {
            // Copies the array, so later edits to the caller's array do not change the stored
            // nodes.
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

    public static boolean isUserSuppliedNodes() {
        // Unlike the remote-node check, this also treats an empty first name as not supplied.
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

    public static String[] getUserSuppliedPatchIDs() {
        String[] retVal = new String[patchIDs.length];
        for (int i = 0; i < patchIDs.length; ++i) {
            String subStr = "_en";
            // Strips one trailing "_en" and writes the result back into patchIDs, so "12345_en"
            // becomes "12345" both in the returned array and in the stored array.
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

    protected static String getUserDefinedPlatformID() {
        // This method returns the platform ID value that is specified by the caller
        // as the value to be used for validation of platform.
        String id = System.getProperties().getProperty("OPatch.PLATFORM_ID");
        if ((id == null) || id.equals(""))
            return "";
        else
            return id;
    }

    protected static int getSkipPlatformId() {
        String platformString = null;
        try {
            // Reads opatchProperties, not a system property, so it only sees the file's value
            // after setOPatchProperties has run.
            platformString = opatchProperties.getProperty("OPatch.SKIP_VERIFY_PLATFORM");
        } catch (Exception e) {
            isPlatformSkipValueValid = false;
            return -1;
        }

        // Missing or empty gives -1 and marks the skip value invalid.
        if ((platformString == null) || (platformString.equals(""))) {
            isPlatformSkipValueValid = false;
            return -1;
        } else {
            int platformSkipId;
            try {
                StringBuffer buff = new StringBuffer("OPatchEnv::getSkipPlatformId() parse the string ");
                buff.append(platformString);
                OLogger.debug(buff);
                // For example, "226" returns 226 and marks the value valid, while "abc" returns -1
                // and marks it invalid.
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

    public static String getLocalNode() {
        // Cached once found. An empty answer from IPM makes the next call ask IPM again.
        if (!detectedLocalNode.equals("")) {
            return detectedLocalNode;
        }

        detectedLocalNode = IPM.INSTANCE.getReadServices().getLocalNode();
        return detectedLocalNode;
    }

    public static boolean isOPATCH_NO_FUSER() {
        // Reads a JVM system property, case-insensitive, unlike the SKIP_VERIFY checks below,
        // which read opatchProperties.
        String setStr = System.getProperties().getProperty("OPatch.NO_FUSER");
        if (setStr == null) {
            return false;
        }
        return (setStr.compareToIgnoreCase("true") == 0);
    }

    protected static boolean isOPATCH_SKIP_VERIFY() {
        // Only "true" in any case enables it. A missing key, "", or "yes" all give false.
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

    public static long getSpaceNeeded() {
        long spaceNeeded = 0;
        // Reads opatchProperties. The amount is returned as stored, with no unit conversion.
        String setStr = opatchProperties.getProperty("OPatch.SPACE_NEEDED");
        if (setStr != null) {
            try {
                // A missing key and an unparsable value both give 0, because every Throwable is
                // swallowed. For example, "1024" gives 1024 and "1k" gives 0.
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
        // Overrides the value derived as delay * retry. setDelay and setRetry do not update it.
        maxLockingWait = i;
    }

    public static int getDelay() {
        return delay;
    }

    public static String[] getDBSIDs() {
        // Returns a copy, so callers cannot change the stored SIDs through it.
        String[] retVal = new String[databaseSIDs.length];
        for (int i = 0; i < databaseSIDs.length; i++) {
            retVal[i] = databaseSIDs[i];
        }
        return retVal;
    }

    protected static void setDBSids(String[] sids) {
        // Precondition: sids must not be null. The array is copied element by element.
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

    protected static void setSqlMigrate(boolean value) {
        // One-way: false is ignored, so once migration is requested it stays on.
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

    public static boolean createNewOnlineRollbackFile(String oracleHomePath, String pchFile, String sid) {
        // Builds <OH>/hpatch/<pchFile><sid>.remove.
        String deleteFilePath = getOnlineRollbackDeleteFile(oracleHomePath, pchFile, sid);
        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(deleteFilePath);
        try {
            // A leftover file is deleted first, so the new file always starts empty.
            if (Files.exists(f)) {
                Files.deleteIfExists(f);
            }
            // Creates any missing parent directories before the file itself.
            Files.createDirectories(f.getParent().toAbsolutePath().normalize());
            boolean ok = true;
            try {
                // Only the createFile failure is tracked in ok. Any other failure lands in the
                // outer catch and also returns false.
                Files.createFile(f);
            } catch (Exception e) {
                ok = false;
            }
            return ok;
        } catch (Throwable t) {
            return false;
        }

    }

    public static String getOnlineRollbackDeleteFile(String oracleHomePath, String pchFile, String sid) {
        // No separator goes between pchFile and sid. For example, pchFile "p1" and sid "orcl" give
        // <OH>/hpatch/p1orcl.remove.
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

    public static boolean isRetry() {
        // True for any retry count of zero or more. With the default of 30 it is true.
        return getRetry() >= 0;
    }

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

    public static String getOHOwner(String oracleHomePath)
    {
      // The owner is taken from <OH>/oraInst.loc. The file and directory creation in the log
      // helpers run as this user when OPatch runs as root.
      String invPtrFile = oracleHomePath + File.separator + "oraInst.loc" ;
      String ohOwner = "";
      // On Windows no owner lookup is done and "" is returned.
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
        // Builds <OH>/CENTRAL_LOG_DIR, or <customLogDir>/opatch when a custom directory is set.
        // Unlike getLogFileLocationName, it also creates the directory.
        StringBuffer logFileLoc = new StringBuffer(oracleHomePath);
        logFileLoc.append(File.separator);
        logFileLoc.append(StringResource.CENTRAL_LOG_DIR);

        String customLogDir = getCustomLogDir();
        if (customLogDir != null && !customLogDir.equals("")) {
            logFileLoc.setLength(0);
            logFileLoc.append(customLogDir);
            logFileLoc.append(File.separator);
            logFileLoc.append("opatch");
        }

        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(logFileLoc.toString());

        // Directory creation, including the permission change, happens only when the path does not
        // exist yet.
        if (!Files.exists(f)) {
            boolean isRoot = false;
            try {
                // A failed root check is rethrown as a RuntimeException, so no log directory is
                // made.
                isRoot = OUIReplacer.isRootAccess(oracleHomePath);

            } catch (Exception e1) {
            	OLogger.printStackTrace(e1);
            	throw(new RuntimeException("Failed to check if user is root user.", e1));
              }
            // As root, the directory is made with "mkdir -p" run as the Oracle home owner, so the
            // owner keeps access to the logs.
            if(isRoot) {
              // create the directory as the Oracle Home owner
              String ohOwner = getOHOwner(oracleHomePath) ;
              String mkdirCmd = "mkdir -p " + logFileLoc.toString();
              SystemCall.process(mkdirCmd, ohOwner);
            }
            else {
              try {
                // A creation failure is only logged, and the path is returned all the same.
                Files.createDirectories(f);
              } catch (IOException e) {
            	  OLogger.debug(e.getMessage());
              }
            }
            // 0750 gives rwxr-x---: full rights for the owner, read and enter for the group,
            // nothing for others.
            OUIReplacer.changePermission(logFileLoc.toString(), 0750);
        }
        return logFileLoc.toString();
    }

    protected static String getLogFileLocationName(String oracleHomePath)
    {
        // Same path as getLogFileLocation, but with no creation or permission change, so it is
        // safe to call just to get a name.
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
       
        
        // The history file sits in the same directory the log builders use, including when a
        // custom log directory is set.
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
        
        // When logging is disabled, the directory is not created, but the path is still returned.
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

        // Gives <logdir>/opatch_history.txt, for example <OH>/CENTRAL_LOG_DIR/opatch_history.txt.
        logDir.append(File.separator);
        logDir.append("opatch_history.txt");

        return logDir.toString();
    }

    protected static String getLsInvOutputFileLocation(String baseDir) {
        // Gives <logdir>/lsinv without creating it.
        StringBuffer fileLoc = new StringBuffer(getLogFileLocationName(baseDir));
        fileLoc.append(File.separator);
        fileLoc.append("lsinv");

        return fileLoc.toString();
    } // end of getLsInvOutputFileLocation

    protected static String getLogFileNameAndLocation(String baseDir) {

        // A log location given by the user is returned as is, with no name generation and no file
        // creation.
        if (logFileLocationSpecified)
            return specifiedLogFileLocation;

        String logFileLoc = getLogFileLocationName(baseDir);
        String fileName = "";

        try {
            // OLogger supplies the file name through OPatchACL by reflection. An access failure is
            // rethrown as a RuntimeException.
            fileName = OPatchACL.invokeOLogger(new OPatchEnv(), "getLogFileName", null).toString();
        } catch (IllegalAccessException e1) {
        	throw(new RuntimeException(e1.getMessage()));
        }

        StringBuffer fileNamePath = new StringBuffer(logFileLoc);

        boolean isRoot = false;
        try { 
            // A failed root check aborts with a RuntimeException before any file is touched.
            isRoot = OUIReplacer.isRootAccess(baseDir);
        } catch (Exception e1) {
        	OLogger.printStackTrace(e1);
        	throw(new RuntimeException("Failed to check if user is root user.", e1));
          }

        fileNamePath.append(File.separator);
        fileNamePath.append(fileName);
        // Records the full path for getCmdlineSessionLogFileLocation before any file exists.
        cmdlineSessionLogFileLocation = fileNamePath.toString();
        
        java.nio.file.Path f = WrapperFactory.getNioServiceWrapper().getPath(fileNamePath.toString());
        
        // As root, the empty file is made with touch as the Oracle home owner, unless logging is
        // disabled. Otherwise the file is left for the logger to create.
        if ((!Files.exists(f)) && isRoot && !isLogDisabled() ) {
            // create the log file as the Oracle Home owner
            String ohOwner = getOHOwner(baseDir) ;
            String newFileCmd = "touch " + fileNamePath.toString();    
            SystemCall.process(newFileCmd, ohOwner);
        }
        
        return fileNamePath.toString();
    }

    protected static String getLogFileForJavaLog(String baseDir) {

        // Same path as the session log. The buffer adds nothing to it.
        String logFile = getLogFileNameAndLocation(baseDir);
        StringBuffer javaLog = new StringBuffer(logFile);

        return javaLog.toString();
    }

    public static String getOUILocation() {
        // Reads the system property that setOUILocation sets, and reports "n/a" when it is unset.
        String ouiLoc = System.getProperty("oracle.installer.oui_loc");
        if (ouiLoc == null)
            return "n/a";
        else
            return ouiLoc;
    }

    protected static void setOUILocation(String oracleHomePath, String invPtrLoc) {
        // Always <OH>/oui. The invPtrLoc argument does not affect the result.
        StringBuffer ouiLocation = new StringBuffer(oracleHomePath);
        ouiLocation.append(File.separator);
        ouiLocation.append("oui");
        StringBuffer buff = new StringBuffer("OPatchEnv.setOUILocation() to ");
        buff.append(ouiLocation.toString());
        OLogger.debug(buff);
        // Both installer properties get the same <OH>/oui value.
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

    public static boolean isApplyOrNApplySession() {
        // Case-insensitive, so "APPLY" and "NApply" both count.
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

    public static String getSessionType() {
		return sessionType;
	}

	public static void setSessionType(String sessionType) {
		OPatchEnv.sessionType = sessionType;
	}

	/**
      * Is inventory okay.
      */
     protected static boolean isInvExists()
     {
          return inventoryExists;
     }

     public static void setInvExists(boolean value) {
		inventoryExists=value;
	}

	protected static String getJdkLoc()
     {
          return jdkLoc;
     }

     protected static boolean isJdkOptionSpecified()
     {
          // True as soon as any non-empty JDK location was stored. No existence check is done
          // here.
          return !(jdkLoc.equals(""))?true:false;
     }

     protected static String getJarCommandLoc()
     {
		  // No JDK location means there is no jar command path to build.
		  if(jdkLoc== null || jdkLoc.equals(""))
	  		  return "";
          // The bin/jar suffix comes from StringResource and is appended to jdkLoc with no
          // separator added here.
          StringBuffer cmd = new StringBuffer(jdkLoc);

          if( isWindows() )
          {
               cmd.append(StringResource.JDK_BIN_JAR_CMD_WINDOWS);
          }
          else                // UNIX, LINUX
          {
               cmd.append(StringResource.JDK_BIN_JAR_CMD_UNIX);
          }

          Path f = WrapperFactory.getNioServiceWrapper().getPath(cmd.toString());

          // Returns the absolute path only when the jar binary exists. Otherwise the result is "".
          if( Files.exists(f) )
          {
               return f.toAbsolutePath().toString();
          }
		  return "";

     }

		/**
		 * Assuming the base_dir contains a jar command in it's jdkloc/bin, this will return True
		 */
		protected static boolean isJarCommandAvailable(String baseDir)
		{
			if(baseDir==null)
				return false;
			StringBuffer jar = new StringBuffer( baseDir);
			if( isWindows() )
			{
				jar.append(StringResource.JDK_BIN_JAR_CMD_WINDOWS);
			}
			else                // UNIX, LINUX
			{
				jar.append(StringResource.JDK_BIN_JAR_CMD_UNIX);
			}
			Path f = WrapperFactory.getNioServiceWrapper().getPath(jar.toString());

            if( Files.exists(f) )
			{
	            return true;
			}
			return false;
		}

     protected static boolean isJarCommandAvailable()
     {
		 String jar = null;
		 OPatchProperty opp = new OPatchProperty();
		 try {
			 // Resolves the jar command for the current home. getOracleHome failing is also caught
			 // and reported as false.
			 jar = opp.getJarCommand(OPatchEnv.getOracleHome());
		 } catch (Exception e) {
			 StringBuffer buff = new StringBuffer(
			     "OPatchProperty::getJarCommand() raised exception");
			 buff.append(" so returning false");
			 OLogger.debug(buff);
			 return false;
		 }
		 
		 // A null or empty command means no jar command is available.
		 if ((jar == null) || jar.equals(""))
	    	return false;
        else
			return true;
     }

	 protected static String getJarCommand_ExtractOption()
     {
         // The jar command is looked up twice: once here through the availability check and again
         // below.
         if( isJarCommandAvailable() )
         {
		     String jar = null;
		     OPatchProperty opp = new OPatchProperty();
		     try {
				 jar = opp.getJarCommand(OPatchEnv.getOracleHome());
			 } catch (Exception e) {
				 StringBuffer buff = new StringBuffer("OPatchProperty::getJarCommand() raised exception");
				 buff.append(" so returning empty string");
				 OLogger.debug(buff);
				 return "";
			 }

			 // The trailing space lets the caller append the archive path. For example,
			 // "/jdk/bin/jar" becomes "/jdk/bin/jar -xf ".
			 StringBuffer jarCmd_XF = new StringBuffer(jar);
			 jarCmd_XF.append(" -xf ");

			 StringBuffer buff = new StringBuffer("getJarCommand_ExtractOption(): \"");
			 buff.append(jarCmd_XF.toString());
			 buff.append("\"");
			 OLogger.debug(buff);
	         return jarCmd_XF.toString();
		 }
		 else
		 {
			 return "";
		 }

     }

    protected static String getJarCommand_UpdateOption()
    {
        // Same two-step lookup as the extract variant, giving "<jar> -uf ".
        if( isJarCommandAvailable() )
        {
			String jar = null;
		    OPatchProperty opp = new OPatchProperty();
		    try {
				jar = opp.getJarCommand(OPatchEnv.getOracleHome());
			} catch (Exception e) {
				StringBuffer buff = new StringBuffer("OPatchProperty::getJarCommand() raised exception");
				buff.append(" so returning empty string");
				OLogger.debug(buff);
				return "";
			}

			// The trailing space lets the caller append the archive to update.
			StringBuffer jarCmd_UF = new StringBuffer(jar);
			jarCmd_UF.append(" -uf ");

			StringBuffer buff = new StringBuffer("getJarCommand_UpdateOption(): \"");
			buff.append(jarCmd_UF.toString());
			buff.append("\"");
			OLogger.debug(buff);
	        return jarCmd_UF.toString();
		}
		else
		{
			return "";
		}

    }

     protected static void setJdkLoc(String jdkloc )
     {
          jdkLoc = jdkloc;
     }

    /* Methods related to JRE Option */

    /**
    *  Check if -jre option is specified
    *
    *  @return  <code> Boolean </code>
    */
    public static boolean
    isJreOptionSpecified()
    {
         return jreOptionSpecified;
    }

    /**
    *  Set if -jre option is specified
    *  @param jreOption - true or false
    */
    public static void
    setJreOptionSpecified(boolean jreOption)
    {
         jreOptionSpecified = jreOption;
    }

    /**
    *  Get the user specified JRELoc
    *
    *  @return  <code> String </code>
    */
    protected static String
    getJreLoc()
    {
         return jreLoc;
    }

    /**
     *  Set the user specified JRELoc
     */
    protected static void setJreLoc(String jreLoc) {
        OPatchEnv.jreLoc = jreLoc;
    }

    public static boolean isignorePrereqSpecified() {
		return ignorePrereqSpecified;
	}

	public static void setignorePrereqSpecified(boolean ignorePrereq) {
		ignorePrereqSpecified = ignorePrereq;
	}

	public static String getignorePrereq() {
		return ignorePrereq;
	}

	public static void setignorePrereq(String ignorePrereq) {
		OPatchEnv.ignorePrereq = ignorePrereq;
	}

     // trims the value and strips trailing separators
     protected static void setOracleHome( String oracleHome )
     {
          // Precondition: the argument must not be null. The value replaces whatever getOracleHome
          // had resolved and cached.
          String tmpS = oracleHome;
          tmpS = tmpS.trim();
          // Strips every trailing separator, so "/u01/db///" is stored as "/u01/db".
          while( tmpS.endsWith( java.io.File.separator) )
          {
               tmpS = tmpS.substring( 0, tmpS.length() - 1);
          }

          OPatchEnv.oracleHome = tmpS;
     }

	/*getCMDOHome  setCMDOHome   getEnvOhome   setEnvOhome   getRspOhome  setRsp Ohomes   */
	protected static String getCmdOracleHome()
	{
	  return cmdOracleHome;
	}

	protected static void setCmdOracleHome( String cmdOracleHome )
	{
	  // Normalized the same way as setOracleHome, so getOracleHome can copy it as it is.
	  String tmpS = cmdOracleHome;
	  tmpS = tmpS.trim();
	  while( tmpS.endsWith( java.io.File.separator) )
	  {
	      tmpS = tmpS.substring( 0, tmpS.length() - 1);
	  }
	  OPatchEnv.cmdOracleHome = tmpS;
	}

	protected static String getEnvOracleHome()
	{
	  return envOracleHome;
	}

	protected static void setEnvOracleHome( String envOracleHome )
	{
	    String tmpS = envOracleHome;
	    tmpS = tmpS.trim();
	    while( tmpS.endsWith( java.io.File.separator) )
	    {
	        tmpS = tmpS.substring( 0, tmpS.length() - 1);
	    }
	    OPatchEnv.envOracleHome = tmpS;
	}

	protected static String getRspOracleHome()
	{
	  return rspOracleHome;
	}

	protected static void setRspOracleHome( String rspOracleHome )
	{
	    String tmpS = rspOracleHome;
	    tmpS = tmpS.trim();
	    while( tmpS.endsWith( java.io.File.separator) )
	    {
	        tmpS = tmpS.substring( 0, tmpS.length() - 1);
	    }
	    OPatchEnv.rspOracleHome = tmpS;
	}

     /**
      *  Is -invpointer is specified?
      */
     protected static boolean isInvPtrLocSpecified()
     {
          return invPtrLocSpecified;
     }

     protected static void setInvPtrLocSpecified()
     {
          invPtrLocSpecified = true;
     }

     public static String getUserSpecifiedInvPtrLoc()
     {
          return userSpecifiedInvPtrLoc;
     }

     public static void setUserSpecifiedInvPtrLoc(String input)
     {
          userSpecifiedInvPtrLoc = input;
     }

     /**
      * Resolves the default oraInst.loc on the first call only. Afterwards the stored value, even
      * "", is returned without looking again.
      */
     public static String getInvPtrLoc()
     {
          // if not set before

          if( oraInstLoc == null )
               setInvPtrLoc(getDefault_OraInst());

          return oraInstLoc;
     }

     public static String getAbsoluteInvPtrLoc()
     {
		 // The path comes from the wrapper, which may return null. That case is reported as "".
		 Path f = WrapperFactory.getNioServiceWrapper().getPath(getInvPtrLoc());

		 if (f == null)
			return "";

		 String absOraInstLoc = "";
		 // Resolves against the working directory and removes "." and ".." segments.
		 absOraInstLoc = f.toAbsolutePath().normalize().toString();
		 return absOraInstLoc;
     }

     /**
      *  Sets the inventory pointer location; an empty, missing or unreadable
      *  location results in an empty value.
      */
     protected static void setInvPtrLoc(String invPtrLoc)
     {
          // null and "" both store "" and skip the user-specified record.
          if( invPtrLoc == null || invPtrLoc.equals("") )
          {
	       oraInstLoc = "";
          }

          else
          {
               // Records the location even when it later proves unreadable, so the header can name
               // what was asked for. Default lookups through getInvPtrLoc also land here.
               setUserSpecifiedInvPtrLoc(invPtrLoc);
			   Path f = WrapperFactory.getNioServiceWrapper().getPath(invPtrLoc);

	       // Only a location that exists and is readable at this moment is kept. Otherwise
	       // oraInstLoc becomes "".
	       if(Files.exists(f) && Files.isReadable(f))
	       {
                    oraInstLoc = invPtrLoc;
               }
	       else
               {
	    		oraInstLoc = "";
               }
          }

          // Publishes the result to the installer property on every call, including "" when the
          // location was rejected.
          System.setProperty("oracle.installer.invPtrLoc", oraInstLoc);
     }

     protected static boolean isVerbose()
     {
	 return verbose;
     }

     protected static void setVerbose( boolean verbose )
     {
                 OPatchEnv.verbose = verbose;
     }

     public static String getOOPStartMode()
     {
          return oopStartMode;
     }

     public static void setOOPStartMode(String oopStartMode)
     {
          OPatchEnv.oopStartMode = oopStartMode;
     }

     public static boolean getOOPStatus()
     {
          return oopStatus;
     }

     public static void setOOPStatus(boolean oopStatus)
     {
          OPatchEnv.oopStatus = oopStatus;
     }

     public static boolean isSilent()
     {
          return silent;
     }

     protected static void setSilent(boolean silent)
     {
          OPatchEnv.silent = silent;
     }

     /**
      * isForce - to indicate force install.
      */
     public static boolean isForce()
     {
          return force;
     }

     protected static void setForce(boolean force)
     {
          OPatchEnv.force = force;
     }

     public static boolean isForceConflict()
     {
          return force_conflict;
     }

     public static void setForceConflict( boolean force_conflict )
     {
          OPatchEnv.force_conflict = force_conflict;
     }

     public static boolean isOptimize()
     { 
    	 return optimize;
	 }

	public static void setOptimize(boolean optimize) {
		// If -optimize is set we force to force_conflict and force
		if (optimize==true) {
			// Turning optimize on forces both conflict and general force. These are not undone
			// when optimize is turned off.
			setForceConflict(true);
			setForce(true);	
		}
		OPatchEnv.optimize = optimize;
	}

	public static boolean isNonrollbackable() { return nonrollbackable; }

	public static void setNonrollbackable(boolean nonrollable) { nonrollbackable = nonrollable; }

     public static boolean isOhInstanceUp()
     {
          return ohInstanceUp;
     }

     public static void setOhInstanceUp( boolean ohInstanceUp )
     {
          OPatchEnv.ohInstanceUp = ohInstanceUp;
     }

    /**
    *  Gets flag to check whether OPatch should process the patch even when prerequisite checks fail
    *  @return  <code> Boolean </code>
    */
    public static boolean isContinueOnPrereqFailure() {
        return continueOnPrereqFailure;
    }

    /**
    *  Sets flag to check whether OPatch should process the patch even when prerequisite checks fail
    *  @param  _continueOnPrereqFailure true or false
    */
    public static void setContinueOnPrereqFailure(boolean _continueOnPrereqFailure) {
        continueOnPrereqFailure = _continueOnPrereqFailure;
    }

     public static void setLocal(boolean local)
     {
          OPatchEnv.local = local;
     }

     public static String getPatchIdForApplySql() {
          // Same result as getRollbackPatchid, including its removal of "_en".
          return getRollbackPatchid();
     }

     /**
      * Returns the first patch id without a trailing "_en", or an empty string.
      */
     public static String getRollbackPatchid()
     {
	  // Takes only the first ID. For example, {"12345_en", "678"} returns "12345" and rewrites the
	  // first entry.
	  if (patchIDs.length > 0) {
    	       String subStr = "_en";    	       
    	       if (patchIDs[0].endsWith(subStr)){
    	    	   int lastIndex = patchIDs[0].lastIndexOf(subStr);
    	    	   if (lastIndex != -1){
    	    		   // Writes the stripped ID back into patchIDs, so later reads see it without
    	    		   // the suffix.
    	    		   patchIDs[0] = patchIDs[0].substring(0, lastIndex);
    	    	   }
    	       }
	       return patchIDs[0];
	  }
	  else
	    return "";
     }

     protected static void setRollbackPatchid( String givenID )
     {
	  // An empty value clears the IDs, so isUserSuppliedPatchIDs reports false afterwards.
	  if (givenID == null || givenID.equals("")) {
	    patchIDs = new String[0];
	  }
	  else {
	    // Replaces any earlier list with a single entry.
	    patchIDs = new String[1];
	    patchIDs[0] = givenID;
	  }
     }

     protected static void setPatchloc(String patchloc)
     {
                 // A one-element array lets handleOnlinePatch replace the location in place.
                 String[] documentLoc = new String[1];
                 documentLoc[0] = patchloc;

                 OnlinePatchProcessor.handleOnlinePatch(documentLoc);
                 // Stores whatever the handler left in the slot, which may differ from the
                 // argument.
                 OPatchEnv.patchloc = documentLoc[0];
     }

     public static String getCookedPatchID()
     {
          return cookedPatchID;
     }

     protected static void initCookedPatchID(String cookedPatchID)
     {
          OPatchEnv.cookedPatchID = cookedPatchID;
     }

     protected static String getPostopt()
     {
          return postopt;
     }

     public static boolean isNoPreScript()
     {
             return noPreScriptOpt;
     }

     protected static void setNoPreScriptOpt(boolean noPreScriptOpt)
     {
             OPatchEnv.noPreScriptOpt = noPreScriptOpt;
     }

     public static boolean isNoPostScript()
     {
             return noPostScriptOpt;
     }

     protected static void setNoPostScriptOpt(boolean noPostScriptOpt)
     {
             OPatchEnv.noPostScriptOpt = noPostScriptOpt;
     }

     protected static void setPostopt(String postopt)
     {
          OPatchEnv.postopt = postopt;
     }

     public static String getPreopt()
     {
          return preopt;
     }

     protected static void setPreopt(String preopt)
     {
          OPatchEnv.preopt = preopt;
     }

     protected static String getInitopt()
     {
          return initopt;
     }

     protected static void setInitopt(String initopt)
     {
          OPatchEnv.initopt = initopt;
     }

     protected static void setVersionAll(boolean versionAll) {
	      version_all = versionAll;
     }

     protected static boolean isVersionAll()
     {
	         return version_all;
     }

     protected static void setVersionV2c(String v2c) {
          	version_v2c = v2c;
     }

     protected static void setVersionOhs(String [] ohs) {
	         // A null or empty array is ignored, so an earlier value stays in place.
	         if (ohs!= null && ohs.length!= 0) {
        	     	version_ohs = new String[0];
                 	version_ohs = ohs;
		 }
     }

     protected static String getVersionV2c() {
                 return version_v2c;
     }

     protected static String[] getVersionOhs() {
     	return version_ohs;
     }

	public static OneOffEntry[] getPi() { return pi; }

	public static void setPi(OneOffEntry[] val) { pi=val; }

     protected static boolean isLsinv_all()
     {
          return lsinv_all;
     }

     protected static boolean isLsinv_detail()
     {
          return lsinv_detail;
     }

     protected static boolean isLsinv_last_update_checked()
     {
          return lsinv_last_update;
     }

     protected static void setLsinv_last_update_checked( boolean lsinv_last_update )
     {
          OPatchEnv.lsinv_last_update = lsinv_last_update;
     }

     protected static boolean isLsinv_inactive()
     {
          return lsinv_inactive;
     }

     protected static void setLsinv_inactive( boolean lsinv_inactive )
     {
          OPatchEnv.lsinv_inactive = lsinv_inactive;
     }

	protected static boolean isLsinv_patch()
     {
          return lsinv_patch;
     }

	protected static boolean isLsinv_patch_id()
     {
          return lsinv_patch_id;
     }

     protected static boolean isLsinv_xml()
     {
          return lsinv_xml;
     }

     static void setLsinv_xml(boolean b) {
		lsinv_xml=b;
     }

     static String getLsinv_xml_loc() {
		return lsinv_xml_loc;
	}

	static void setLsinv_xml_loc(String s) {
		lsinv_xml_loc=s;
	}

     protected static boolean isXMLCompare()
     {
          return xmlCompare;
     }

     static void setXMLCompare(boolean b)
     {
          xmlCompare=b;
     }

     static String getXMLCompare_loc1() {
		return xmlCompare_loc1;
	}

	static void setXMLCompare_loc1(String s) {
		xmlCompare_loc1=s;
	}

     static String getXMLCompare_loc2() {
		return xmlCompare_loc2;
	}

	static void setXMLCompare_loc2(String s) {
		xmlCompare_loc2=s;
	}

     static void setNoBugSuperset(boolean b) {
          noBugSuperSet=b;
     }

     public static boolean isNoBugSuperset() {
          return noBugSuperSet;
     }

     public static void setIgnoreConflict(boolean b) {
          ignoreConflict=b;
     }

     public static boolean isIgnoreConflict() {
          return ignoreConflict;
     }

     static void setIgnoreMissingComponent(boolean b) {
          ignoreMissingComponent=b;
     }

     public static boolean isIgnoreMissingComponent() {
          return ignoreMissingComponent;
     }

     static void setGroupByDate(boolean b) {
          groupByDate=b;
     }

     public static boolean isGroupByDate() {
          return groupByDate;
     }

     public static boolean isSkipSubset() {
          return skipSubset;
     }

     public static void setSkipSubset(boolean b) {
          skipSubset=b;
     }

     public static boolean isSkipDuplicate() {
          return skipDuplicate;
     }

     public static void setSkipDuplicate(boolean b) {
          skipDuplicate=b;
     }

     /**
      * return the complete path for the Base Directory of NApplyStaging Area
      */
     public static String getNApplyBaseDir()
     {
             return nApplyBaseDir;
     }

     /**
      * @param completePath complete path to suffix Base Directory of NApplyStaging Area
      */
     protected static void setNApplyBaseDir(String completePath)
     {
             nApplyBaseDir = completePath;
     }

     protected static boolean isLsinv_match()
     {
          return lsinv_match;
     }

     static void setLsInv_match( boolean b)
     {
          lsinv_match = b;
     }

     protected static String  getLsInvRegExpression()
     {
          return lsInvRegExpression;
     }

     protected static void setLsInvRegExpression( String exp)
     {
          lsInvRegExpression = exp;
     }

     protected static void setLsinv_all(boolean lsinv_all)
     {
          OPatchEnv.lsinv_all = lsinv_all;
     }

     protected static void setUtil_all(boolean util_all)
     {
          OPatchEnv.util_all = util_all;
     }

     protected static boolean isutil_all()
     {
          return util_all;
     }

     protected static void setIsSrvmUtil(boolean in)
     {
          isSrvmUtil = in;
     }

     public static boolean isSrvmUtil()
     {
          return isSrvmUtil;
     }

     protected static void setLsinv_detail(boolean lsinv_detail)
     {
          OPatchEnv.lsinv_detail = lsinv_detail;
     }

     protected static void setLsinv_patch(boolean lsinv_patch)
     {
          OPatchEnv.lsinv_patch = lsinv_patch;
     }

     protected static void setLsinv_patch_order(String order)
     {
          lsinv_patch_order = order;
     }

     protected static String getLsinv_patch_order()
     {
          return lsinv_patch_order;
     }

     protected static void setLsinv_patch_id(boolean lsinv_patch_id)
     {
          OPatchEnv.lsinv_patch_id = lsinv_patch_id;
     }

     protected static void setLsinv_patch_id_order(String order)
     {
          lsinv_patch_id_order = order;
     }

     protected static String getLsinv_patch_id_order()
     {
          return lsinv_patch_id_order;
     }

     protected static void setLsinv_bug_order(String order)
     {
          lsinv_bug_order = order;
     }

     protected static String getLsinv_bug_order()
     {
          return lsinv_bug_order;
     }

	public static String getLsp_queryfile()
	{
		return lsp_queryfile;
	}

     protected static void setLsp_queryfile(String lspQueryfile)
     {
          lsp_queryfile = lspQueryfile;
     }

     protected static boolean isLsp_Required()
     {
          return lsp_Required;
     }

     protected static void setLsp_Required(boolean lspRequired)
     {
          lsp_Required = lspRequired;
     }

     protected static boolean isLsp_Verified()
     {
          return lsp_Verified;
     }

     protected static void setLsp_Verified(boolean lspVerified)
     {
          lsp_Verified = lspVerified;
     }

     protected static boolean isLsp_bugs()
     {
          return lsp_bugs;
     }

     protected static void setLsp_bugs(boolean lspBugs)
     {
          lsp_bugs = lspBugs;
     }

	protected static int getPatchFormat() {
		return patchFormat;
	}

	protected static void setPatchFormat(int inPatchFormat) {
		patchFormat=inPatchFormat;
	}

	protected static String getCompositeXMLPath() {
		return compositeXMLPath;
	}

	protected static void setCompositeXMLPath(String compositeXMLFilePath) {
		compositeXMLPath=compositeXMLFilePath;
	}

	public static String getCompositeActiveID() {
		return activeCompositeID;
	}

	public static void setCompositeActiveID(String compositeID) {
		activeCompositeID = compositeID;
	}

    public static boolean isAll_Subpatches() {
        return all_Subpatches;
    }

    public static void setAll_Subpatches(boolean allSubpatches) {
        all_Subpatches=allSubpatches;
    }

     protected static boolean isHelp() {
          return help;
     }

     protected static void setHelp(boolean help) {
          OPatchEnv.help = help;
     }

     protected static void setFmwHelp(boolean help) {
          OPatchEnv.fmwHelp = help;
     }

     protected static boolean isFmwHelp() {
          return OPatchEnv.fmwHelp;
     }

     public static void setRetry(int retry) {
          OPatchEnv.retry = retry;
     }

     protected static void setDelay(int delay) {
          OPatchEnv.delay = delay;
     }

     public static boolean isReport() {
          return report;
     }

     public static void setReport(boolean b)
     {
          report = b;
     }

     protected static String getOSName()
     {
          return osName;
     }

    protected static boolean isLinux()
    {
        // Uses the os.name snapshot taken at class load.
        String osName = getOSName();
        // Whole-name, case-insensitive match, so "Linux" is true and "GNU/Linux" is false.
        return osName.equalsIgnoreCase("linux");
    }

    public static boolean isWindows()
    {//[w] matches both upper and lower case character w
        // matches() checks the whole os.name. Names such as "Windows Server 2019" or "windows 10"
        // match, and "Linux" does not.
        return osName.matches("[W|w]indows*.*");
    }

    public static String getPatchStorageName(){
        return ".patch_storage";
    }

    public static String getPatchStorageScriptPath(String oracleHomePath, String phID){
    	StringBuffer buff = new StringBuffer(oracleHomePath);
        // Gives <OH>/.patch_storage/<phID>/dbScripts. setupScriptStorage creates this same
        // directory.
        buff.append(File.separator).append(getPatchStorageName()).append(File.separator).append(phID);
        buff.append(File.separator).append("dbScripts");
        return buff.toString();
    }

    public static String getPatchStorageDirectoryPath(String oracleHomePath){
    	StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(getPatchStorageName());
        return buff.toString();
    }

        public static String getStringSubsVarPropertiesFilePath(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer();
        // The base comes from getPrereqResultFileLoc, which creates <OH>/inventory/oneoffs if it
        // is missing. Building this path therefore has that side effect.
        buff.append(getPrereqResultFileLoc(oracleHomePath));
        buff.append(File.separator).append("var.properties");
        return buff.toString();
    }

    public static String getPatchStorageVeirifyDirectoryPathForJar(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        String actionType = "jar";
        buff.append(File.separator).append(getPatchStorageName());
        buff.append(File.separator).append("verify");
        buff.append(File.separator).append(actionType);
        return buff.toString();
    }

    public static String getPatchStorageVeirifyDirectoryPathForArchive(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        String actionType = "archive";
        buff.append(File.separator).append(getPatchStorageName());
        buff.append(File.separator).append("verify");
        buff.append(File.separator).append(actionType);
        return buff.toString();
    }

    public static String getPatchStorageVerifyDirectoryPath(String oracleHomePath, PatchAction pa){
        StringBuffer buff = new StringBuffer(oracleHomePath);
        String actionType = "generic";
        // Types are tested in the order written, so the first matching check decides the
        // subdirectory. Any other action type uses "generic".
        if (pa instanceof CopyAction)
            actionType = "copy";
        else if (pa instanceof JarAction)
            actionType = "jar";
        else if (pa instanceof DeleteJarAction)
            actionType = "jar";
        else if (pa instanceof ArchiveAction)
            actionType = "archive";
        else if (pa instanceof MakeAction)
            actionType = "make";
        else if (pa instanceof PreScriptAction)
            actionType = "pre";
        else if (pa instanceof PostScriptAction)
            actionType = "post";
        
        // For example, a CopyAction gives <OH>/.patch_storage/verify/copy.
        buff.append(File.separator).append(getPatchStorageName());
        buff.append(File.separator).append("verify");
        buff.append(File.separator).append(actionType);
        return buff.toString();
        
    }

    // patchstorage/<phID>
    public static String getPatchStorageDirectoryPath(String oracleHomePath, String phID){
        StringBuffer buff = new StringBuffer(oracleHomePath);
        // Gives <OH>/.patch_storage/<phID>. The backup, files, original_patch and scratch builders
        // all start from this.
        buff.append(File.separator).append(".patch_storage").append(File.separator).append(phID);
        return buff.toString();
        
    }

    /**
     * Returns the subdirectory name used to store rac mode info.
     */
    public static String getRacSubdirName(){
        return "rac";
    }

    public static String getNApplySessionName(){
        return "NApply";
    }

    public static String getNRollbackSessionName(){
        return "NRollback";
    }

    public static String getPatchStorageRacDirectoryPath(String oracleHomePath, String phID){
        // Gives <OH>/.patch_storage/<phID>/rac, without creating it.
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(".patch_storage");
        buff.append(File.separator).append(phID).append(File.separator);
        buff.append(getRacSubdirName());
        return buff.toString();
        
    }

    /* mode.txt in patchstorage/<phID>/rac/ folder. */
    protected static String getPatchStorageRacModeFile(String oracleHomePath, String phID){
        // Gives <OH>/.patch_storage/<phID>/rac/mode.txt.
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append(".patch_storage");
        buff.append(File.separator).append(phID).append(File.separator);
        buff.append(getRacSubdirName());
        buff.append(File.separator).append("mode.txt");
        return buff.toString();
    }

    /**
     * Returns the file path of the mode.txt in patchstorage/phID/<racsubdir>/mode.txt.
     */
    public static String getPatchStorageRacModeFile(String patchStorageRacDir){
        // Appends mode.txt to a rac directory the caller already has.
        StringBuffer buff = new StringBuffer(patchStorageRacDir);
        buff.append(File.separator);
        buff.append("mode.txt");
        return buff.toString();
    }

    public static boolean isCreateRacFile()
    {
        return createRacFile;
    }

    protected static void setCreateRacFile(boolean b)
    {
        createRacFile = b;
    }

    /** 
     * returns the directory where the backed up stuff is stored.
     *  
     */
    public static String getBackupDirectoryPath(String oracleHomePath, String phID){
        // Gives <OH>/.patch_storage/<phID>/backup. The restore script copies from here back into
        // the home.
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("backup");
        return buff.toString();
    }

    public static String getUnchangedFilePath(String oracleHomePath, String phID){
        // Gives <OH>/.patch_storage/<phID>/unchanged_files.txt.
        String cookedPhDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(cookedPhDir);
        buff.append(File.separator).append("unchanged_files.txt");
        return buff.toString();
    }

    /**
     * Returns the product.xml's backup location in storage 
     */
    public static String getBackupProductXMLPath(String oracleHomePath, String phID){
    	 // Gives <OH>/.patch_storage/<phID>/backup/product.xml.
    	 String productXMLBackup = getBackupDirectoryPath(oracleHomePath, phID);
         StringBuffer buff = new StringBuffer(productXMLBackup);
         buff.append(File.separator).append("product.xml");
         return buff.toString();
    }

    /** 
     * returns the directory where the original patch is stored.
     */
    public static String getPatchBackupDirectoryPath(String oracleHomePath, String phID){
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("original_patch");
        return buff.toString();
    }

    public static String getPatchScratchDirectoryPath(String oracleHomePath, String phID) {
        // Gives <OH>/.patch_storage/<phID>/scratch.
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("scratch");
        Path fileScratch = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        if (!Files.exists(fileScratch)) {
			  try {
				// Creates the directory when it is missing. A failure is only logged, and the path
				// is returned all the same.
				Files.createDirectories(fileScratch);
			} catch (IOException e) {
				OLogger.debug(e.getMessage());
			} 
        }
        return buff.toString();
    }

    public static String getArchiveRunPath(String oracleHomePath, String phID) {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        // Gives <OH>/.cas/temp/<phID>/scratch. Unlike the other builders it sits under .cas, not
        // .patch_storage.
        buff.append(File.separator).append(".cas").append(File.separator).append("temp").append(File.separator).append(phID).append(File.separator).append("scratch");
        // Uses Paths.get directly rather than the NIO service wrapper.
        Path fileScratch = Paths.get(buff.toString());
        try {
			// createDirectories does nothing when the path already exists. Any failure is only
			// logged.
			Files.createDirectories(fileScratch);
		} catch (Exception e) {
			OLogger.debug(e.getMessage());
		}
        return buff.toString();
    }

    protected static boolean setupPatchBackup(String oracleHomePath,
                String phID)
    {
        //patch storage check.
        String patchStorage = getPatchBackupDirectoryPath(oracleHomePath, phID);
        // Creates <OH>/.patch_storage/<phID>/original_patch when it is missing.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        // Returns true when the directory already exists or was created. Returns false only when
        // creation throws.
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				} 
        }
        return ok;
    }

        public static boolean setupScriptStorage(String oracleHomePath, String phID)
        {
        //patch storage check.
        boolean ok = true;
        //patch storage is the parent dir, so it has to be there first.
        ok = setupPatchStorage(oracleHomePath,  phID);
        // setupPatchStorage creates .patch_storage/<phID>/backup, so the <phID> parent of
        // dbScripts exists by this point.
        if(!ok){
        	return false;
        }

        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer scriptStorage = new StringBuffer(patchStorage);
        // Creates <OH>/.patch_storage/<phID>/dbScripts.
        scriptStorage.append(File.separator).append("dbScripts");
            Path f = WrapperFactory.getNioServiceWrapper().getPath(scriptStorage.toString());
        ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				}
        }
        return ok;
    }

    protected static boolean setupPatchRestore(String oracleHomePath,
                String phID)
    {
        //patch storage check.
        String patchStorage = getBackupDirectoryPath(oracleHomePath, phID);
        // Creates <OH>/.patch_storage/<phID>/backup when it is missing. Returns false only when
        // creation fails.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				} 
        }
        
        return ok;
    }

    public static String getRollbackDirectoryPath(String oracleHomePath, String phID){
        // Gives <OH>/.patch_storage/<phID>/files. The restore script deletes this tree before and
        // after copying.
        String backupDir = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer buff = new StringBuffer(backupDir);
        buff.append(File.separator).append("files");
        return buff.toString();
    }

    /**
     * Returns the location of the jars and files contained in
     * the patch.
     */
    public static String getPatchFilesDirectoryPath(String patchLocation){
        StringBuffer buff = new StringBuffer(patchLocation);
        buff.append(File.separator);
        // Follows the session-wide online flag, not anything in the patch, so every patch read in
        // an online session uses files_online.
        if (isOnline) {
        	OLogger
			.printlnOnLog("This is online patch , hence looking the files under files_online");
        	buff.append("files_online");
        }else {
        	
        	buff.append("files");
        }
       
        return buff.toString();
    }

    /**
     * Returns the location of the var.properties file under
     * files/stringsubs of the patch.
     */
    public static String getPatchPropertiesFilePath(String patchLocation){
        // Always under files/stringsubs, even in an online session.
        StringBuilder buff = new StringBuilder(patchLocation);
        buff.append(File.separator).append("files").append(File.separator).append("stringsubs");
        buff.append(File.separator).append("var.properties");
        return buff.toString();
    }

    protected static String getRestoreFileLPath(String oracleHomePath,
                String phID)
    {
        boolean isWindow = isWindows();
        String rbFileLoc = getPatchStorageDirectoryPath(oracleHomePath,
                    phID);
        StringBuffer rtFilePath = new StringBuffer(rbFileLoc);
        rtFilePath.append(File.separator);
        // The script file name matches what createRestoreFile writes: restore.bat on Windows,
        // restore.sh elsewhere.
        if (isWindow)
            rtFilePath.append("restore.bat");
        else
            rtFilePath.append("restore.sh");
        return rtFilePath.toString();
    }

    public static String getRestoreOHCommand(String oracleHomePath){
         // Gives "<OH>/opatch util restoreOH", a command line that is not a file path.
         StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator);
        buff.append("opatch util restoreOH");
        return buff.toString();
    }

    /**
     * Returns the manual make.txt path.
     * @param oracleHomePath ORACLE_HOME 
     * @return /path/to/ORACLE_HOME/.patch_storage/phID/make.txt
     */
    public static String getManualMakeFile(String oracleHomePath,String phID){
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath, phID);
        StringBuffer makeFile = new StringBuffer(patchStorage);
        makeFile.append(File.separator).append("make.txt");
        return makeFile.toString();
    }

    /**
     * Returns the manual make_autorb_<rbPhID>.txt path.
     * @param oracleHomePath ORACLE_HOME 
     * @return /path/to/ORACLE_HOME/.patch_storage/phID/make_autorb_rbPhID.txt
     */
    protected static String getManualAutoRollbackMakeFile(String oracleHomePath, String rbPhID, String phID){
    	String patchStorage = getPatchStorageDirectoryPath(oracleHomePath, phID);
    	StringBuffer makeFile = new StringBuffer(patchStorage);
    	// For example, rbPhID "111" and phID "222" give
    	// <OH>/.patch_storage/222/make_autorb_111.txt.
    	makeFile.append(File.separator).append("make_autorb_").append(rbPhID).append(".txt");
    	return makeFile.toString();
    }

    public static boolean setupPatchStorage(String oracleHomePath)
    {
        //patch storage check.
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath);
        // Unlike the two-argument overload, this one never marks the storage as created by the
        // session.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        // Returns true when .patch_storage already exists or was just created.
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					ok = false;
				} 
        }

        return ok;
    }

    /**
     * Setup the file to store the property needed for online patch.
     * @param oracleHomePath
     * @return true if seutp is OK. false if not.
     */
    public static boolean setupOnlinePropertyFile(String oracleHomePath) {
        // .patch_storage must exist before the file can be created in it.
        boolean ok = setupPatchStorage(oracleHomePath);
        if (!ok){
            return false; //Failed to setup patch_storage.
        }
        
        String onlinePropertyFilePath = getOnlinePropertyFilePath(oracleHomePath);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(onlinePropertyFilePath);
    

        // An existing file is kept as it is, with no reset of PATCH_ID.
        if ( Files.exists(f)) {
            //file exists. no operation is needed.
            return true;
        } else {
            try {
				// createFile fails if another process created the file after the existence check,
				// and that case returns false.
				Files.createFile(f);
			} catch (Exception e) {
				OLogger.debug(e.getMessage());
                return false; //failed to create file.
			}
            //file has been created successfully.
        }

        Properties prop = new Properties();
        // Only a newly created file is seeded with PATCH_ID=unknown.
        prop.setProperty("PATCH_ID", "unknown");


        try
        {
            // Properties.store also writes a timestamp comment line.
            OutputStream fout = Files.newOutputStream(f);
            prop.store(fout, null);
            fout.close();
        }
        catch (Exception e)
        {
            OLogger.printStackTrace(e);
            return false;
        }

        return true;
    }

    /**
     * Setup the file to store the property need for user input sql statements.
     * @param oracleHomePath ohPath
     * @param phID patchID
     * @return true if seutp is OK. false if not.
     */
    public static boolean setupSqlPropertyFile(String oracleHomePath, String phID) {
        boolean ok = setupPatchStorage(oracleHomePath, phID);
        String cookedDirPath = "";
        if (ok) {
            cookedDirPath = getPatchStorageDirectoryPath(oracleHomePath, phID);
            StringBuffer sqlPropertyFilePath = new StringBuffer(cookedDirPath);
            sqlPropertyFilePath.append(File.separator).append("sqlproperties");
            Path f = WrapperFactory.getNioServiceWrapper().getPath(sqlPropertyFilePath.toString());
            // An existing file is copied to backup_sqlproperties and then kept without resetting
            // its values.
            if (Files.exists(f)) {
                //back up the current file.
                StringBuffer backupFile = new StringBuffer(cookedDirPath);
                backupFile.append(File.separator).append("backup_sqlproperties");
                Path bf = WrapperFactory.getNioServiceWrapper().getPath(backupFile.toString());
                try {
                    // A failed backup returns false. The method does not go on to create a new
                    // file.
                    SystemCall.backupFile(f, bf);
                } catch (RuntimeException e) {
                	OLogger.printStackTrace(e);
                    return false;
                }
                return true;
            } else {
                //file doesn't exist.
                try {
                    // A new file is seeded below with RUNSQL and SID both set to "unknown".
                    Files.createFile(f);
                } catch (IOException e) {
                	OLogger.debug(e.getMessage());
                    return false;  //file cannot be created.
                }
            }
            Properties prop = new Properties();
            prop.setProperty("RUNSQL", "unknown");
            prop.setProperty("SID", "unknown");
            try
            {
                OutputStream fout = Files.newOutputStream(f);
                prop.store(fout, null);
                fout.close();
            }
            catch (Exception e)
            {
                OLogger.printStackTrace(e);
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    protected static boolean setupPatchStorage(String oracleHomePath,
                String phID)
    {
        //patch storage check.
        String patchStorage = getPatchStorageDirectoryPath(oracleHomePath);
        // Checks .patch_storage first. Only a failure to create it makes the method return false.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchStorage);
        boolean ok = true;
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					return false;
				} 
                // Marks the storage as created by this session, and only when this call made the
                // directory.
                setPatchStoragePresentValid(true);
            
        
        }

        // createDirectories also makes the missing <phID> directory above backup.
        String backup = getBackupDirectoryPath(oracleHomePath, phID);
        f = WrapperFactory.getNioServiceWrapper().getPath(backup);
        if (!Files.exists(f)) {
				try {
					Files.createDirectories(f);
				} catch (IOException e) {
					// A backup creation failure is only logged, so the method still returns true.
					OLogger.debug(e.getMessage());
				}
        }

        return ok;
    }

    /**
     * Returns String array containing ALinvLoc and patchID as below arr[0] =
     * alinvLoc arr[1] = patchID
     * If isFirstPattern is false , then the return value is same as
     * getPatchFilemapInfoLoc(oracleHomePath, patchID). If it is true and
     * that location does not exist, the first directory beside it whose
     * name starts with patchID is returned.
     * @param oracleHomePath Oracle home Path
     * @param patchID Patch Id
     * @param isFirstPattern should the pattern for finding conflict be used
     * @return String array which contains ALInvLoc and PatchID.
     */
    public static String[] getPatchFilemapInfoLoc(String oracleHomePath,
                String patchID, boolean isFirstPattern)
    {

        String alInvLoc = getPatchFilemapInfoLoc(oracleHomePath, patchID);
        // Without the pattern search, the result is the plain path with the original patchID.
        if (!isFirstPattern)
        {
            return new String[]{alInvLoc, patchID};
        }
        Path f = WrapperFactory.getNioServiceWrapper().getPath(alInvLoc);
        // Siblings are searched only when the exact directory is missing.
        if (!Files.exists(f)) {
            Path fParent = f.getParent();
            if(fParent == null){
				return new String[]{alInvLoc, patchID};
			}
			if(Files.exists(fParent)){
				String parentPath = "";
				parentPath = fParent.toAbsolutePath().normalize().toString();
				try(DirectoryStream<Path> stream = Files.newDirectoryStream(fParent)){
					// DirectoryStream order is unspecified, so when several entries match, which
					// one is returned depends on the listing. The test compares each entry's file
					// name against patchID.
					for(Path entry: stream){
						String fullPath = entry.toString();
						Path fp = WrapperFactory.getNioServiceWrapper().getPath(fullPath);
						// Matches by prefix on directory names, so patchID "1234" matches both
						// "1234_a" and "12345". The first directory the listing yields wins.
						if(Files.isDirectory(fp) && (entry.getFileName().toString().startsWith(patchID))){
							//this is conflict patch
							patchID = entry.getFileName().toString();
							// The second element is the matched entry's name, not the patchID
							// passed in.
							return new String[]{fullPath, patchID};
						}
					}
				}catch(IOException e){
					OLogger.debug(e.getMessage());
				}
			}
        } 

        // if it reaches here, no folder starting with patchID is found.
        return new String[]{alInvLoc, patchID};

    }

    /**
     * Get the information path for a specific one-offs patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @param patchId id of the patch
     * @return the information path for the one-offs
     */
    public static String getPatchFilemapInfoLoc(String oracleHome, String patchId)
    {
        String oh = null;
        // A null home becomes "", so the result is "/inventory/oneoffs/<patchId>" on Unix.
        if (oracleHome == null)
            oh = "";
        else
            oh = oracleHome;
        // Gives <OH>/inventory/oneoffs/<patchId>.
        StringBuffer buff = new StringBuffer(oh);
        buff.append(File.separator);
        buff.append("inventory").append(File.separator);
        buff.append("oneoffs").append(File.separator).append(patchId);
        return buff.toString();

    }

    /**
     * Get the information path for a Maintenance Alias patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @return the information path for the Maintenance Alias Patches
     */
    public static String getMaintenanceAliasInfoFileLoc(String oracleHome)
    {
        // A null home falls back to getOracleHome, which may throw NoSuchElementException.
        if (oracleHome == null)
            oracleHome = getOracleHome();
        StringBuffer buff = new StringBuffer(oracleHome);
        buff.append(File.separator);

        buff.append(StringResource.MAINTENANCE_ALIAS_INFO_XML_PATH);
        return buff.toString();

    }

    /**
     * Get the information path for a Maintenance Alias patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @return the information path for the Maintenance Alias Patches
     */
    public static String getMaintenanceAliasPatchFileLoc(String oracleHome)
    {
        if (oracleHome == null)
            oracleHome = getOracleHome();
        StringBuffer buff = new StringBuffer(oracleHome);
        // Appends the alias patch XML path from StringResource to the home.
        buff.append(File.separator).append(StringResource.MAINTENANCE_ALIAS_PATCH_XML_PATH);
        return buff.toString();

    }

    /**
     * Get the patch (product.xml like file) associated with a NG patch
     * @param oracleHome path to the oracle home OPatch is patching
     * @param patchId id of the patch
     * @return the information path for the one-offs
     */
    public static String getNGPatchXmlLoc(String oracleHome, String patchId)
    {
        String oh = null;
        if (oracleHome == null)
            oh = "";
        else
            oh = oracleHome;
        // Gives <OH>/inventory/patches/<patchId>.xml. A null home becomes "" as in
        // getPatchFilemapInfoLoc.
        StringBuffer buff = new StringBuffer(oh);
        buff.append(File.separator);
        buff.append("inventory").append(File.separator);
        buff.append("patches").append(File.separator).append(
                patchId).append(".xml");
        return buff.toString();

    }

    /**
     * return the patch location. If the patch location specified is a zip,
     * then the zip file is unzipped and the location of the unzipped
     * location is returned
     * @return the patch location
     */
    public static String getPatchloc()
    {
        // An empty location, or a zip already extracted, is returned without touching the disk.
        if (patchUnzipped || patchloc.equals(""))
            return patchloc;
        Path f = WrapperFactory.getNioServiceWrapper().getPath(patchloc);
        RuntimeException re;
        // A directory is returned as is. patchUnzipped stays false, so the check runs again on
        // each call.
        if (!Files.isDirectory(f)) {
            // Anything that is not a directory must end in ".zip", or the call throws.
            if (!patchloc.endsWith(".zip"))
            {
                StringBuffer tBuff = new StringBuffer("The location \"");
                tBuff.append(patchloc);
                tBuff
                            .append(
                                        "\" is not a directory or a valid patch zip file. ");
                OLogger.println(tBuff.toString());
                re = new RuntimeException("Invalid patch location.");
                throw re;
            } else
            {
                // Extracts under <OH>/.patch_storage/patch_unzip, so an Oracle home must be
                // resolvable.
                String extractLoc = getPatchUnzipLocation();
                String topLevelDir = null;
                try
                {
                    // ZipUtilities returns the name of the top-level directory inside the zip.
                    // Extraction failures are logged and rethrown.
                    topLevelDir = ZipUtilities.unzip(patchloc, extractLoc);
                } catch (RuntimeException re1)
                {
                    StringBuffer buff = new StringBuffer(
                                "Unable to extract the zip file : ");
                    buff.append(patchloc);
                    OLogger.println(buff.toString());
                    throw re1;
                }
                StringBuilder tmpBuff = new StringBuilder(extractLoc);
                // For example, "/stage/p123.zip" whose top directory is "123" becomes
                // <OH>/.patch_storage/patch_unzip/123.
                tmpBuff.append(File.separator).append(topLevelDir);
                String fullPath = tmpBuff.toString();
                f = WrapperFactory.getNioServiceWrapper().getPath(fullPath);
                if (Files.exists(f) && Files.isDirectory(f)) {
                    // Replaces the zip path, so later calls and getToString see the extracted
                    // directory.
                    patchloc = tmpBuff.toString();
                } else {
                    StringBuffer tBuff = new StringBuffer("The location \"");
                    tBuff.append(patchloc);
                    tBuff
                                .append(
                                            "\" is not a valid patch zip file. Its extraction ");
                    tBuff.append("did not create a directory.");
                    OLogger.println(tBuff.toString());
                    re = new RuntimeException(tBuff.toString());
                    throw re;
                }
            }
                // Reached only after a successful extraction, because every other branch above
                // throws.
                patchUnzipped = true;
        }

        return patchloc;
    }

    /**
     * Proceed with operation.
     * @param buff StringBuffer to display
     */
    public static boolean proceedWithOperationDefaultNo(StringBuffer buff)
    {
        // In silent mode the answer is fixed to no. Otherwise the user is asked to choose between
        // y and n.
        return proceedWithOperation(buff, false);
    }

    public static boolean proceedWithOperationDefaultYes(StringBuffer buff)
    {
        return proceedWithOperation(buff, true);
    }

    /**
     * Proceed with the operation
     * @param question question to ask
     */
    public static boolean proceedWithOperationDefaultNo(String question)
    {
        return proceedWithOperation(question, false);
    }

    public static boolean proceedWithOperationDefaultYes(String question)
    {
        return proceedWithOperation(question, true);
    }

    /**
     * Used only in promptUserSelections. The proceedWithOperation methods declare a local of the
     * same name with different text.
     */
    private static final String autoAns  = " (auto-answered by -force, -silent)";

    private static boolean proceedWithOperation(StringBuffer buff, boolean silentResult)
    {
        boolean result = false;
        // Wraps the question in message OUI-67057 with "[y|n]" added.
        String str = OLogger.getString("OUI-67057",new Object[]{buff.toString(),"[y|n]"});
        OLogger.println(str);
        // In silent mode the caller's default is taken and echoed, and stdin is never read.
        if (isSilent()) {
            result = silentResult;
            String autoAns = result? "Y (auto-answered by -silent)" : "N (auto-answered by -silent)";
            OLogger.println(autoAns);
        }
        else {
            // StringBuffer questions always use the y/n loop, even in interactive sessions.
            result = waitForUserYesNo();
        }
        if (result) {
            buff = new StringBuffer("User Responded with: Y");
            OLogger.log(OLogger.INFO, buff.toString());
        }
        else {
            buff = new StringBuffer("User Responded with: N");
            OLogger.log(OLogger.INFO, buff.toString());
        }

        if(exitWithUserReq == false){
            // A negative answer makes exitWithUserReq true. A later positive answer does not clear
            // it.
            exitWithUserReq = ( result)? false : true;
        }

        return result;
    }

    private static boolean proceedWithOperation(String question, boolean silentResult)
    {
        boolean result = false;
        StringBuffer buff = null;
        OLogger.println(question);
        // String questions are printed as given, with no message wrapping.
        if (isSilent()) {
            result = silentResult;
            String autoAns = result? "Y (auto-answered by -silent)" : "N (auto-answered by -silent)";
            OLogger.println(autoAns);
        }
        else if (isInteractive()) {
            // Interactive sessions accept Y or Q, and a Q answer is logged as "Q".
            result = waitForUserYesQuit();
        }
        else {
            result = waitForUserYesNo();
        }

        if (result) {
            buff = new StringBuffer("User Responded with: Y");
            OLogger.log(OLogger.INFO, buff.toString());
        }
        else {
            // The log line says Q or N according to which loop produced the negative answer.
            if(isInteractive())
            {
                buff = new StringBuffer("User Responded with: Q");
                OLogger.log(OLogger.INFO, buff.toString());
            }
            else
            {
                buff = new StringBuffer("User Responded with: N");
                OLogger.log(OLogger.INFO, buff.toString());
            }
        }

        if(exitWithUserReq == false){
            exitWithUserReq = (result)? false : true;
        }

        return result;
    }

    /**
     * wait for user input from the console. The method does not terminate until a
     * CR is entered.
     *
     * @return String -- The input from the user
     */
    protected static String waitForUserInput()
    {
        String result = "";
        // In silent mode this returns "" at once without blocking.
        if (isSilent()) {
            return  result;
        }
        StringBuffer ts = null;
        try {
            ts = new StringBuffer("Start to wait for user-input at ");
            OLogger.logTime(ts);
            long then = System.currentTimeMillis();
            // Reads from the shared STDIN reader, so anything read ahead stays buffered for the
            // next prompt.
            result = STDIN.readLine();
            long now = System.currentTimeMillis();
            ts = new StringBuffer("Finish waiting for user-input at ");
            OLogger.logTime(ts);
            // Only the blocked time is counted, and getTotalTimeSpentOnUserInput reports the sum.
            long elapsedTime = now - then;
            totalTimeSpentOnUserInput += elapsedTime;
        } catch (IOException e) {
            // A read failure logs OUI-67016 and returns the "" set above, and no time is added.
            OLogger.error("OUI-67016");
        }
        return result;
    }

    protected static boolean waitForUserYesNo() {
        while (true) {
            // Callers check isSilent first, as proceedWithOperation does. In silent mode the empty
            // answer never matches, so this loop would keep asking.
            String result = (OPatchEnv.waitForUserInput()).toUpperCase().trim();
            // Matching ignores case and surrounding spaces, so " yes " counts as yes.
            if ((result.equals("Y")) || (result.equals("YES"))) {
                return true;
            }
            else if ((result.equals("N")) || (result.equals("NO"))) {
                break;
            }
            // Any other answer, including an empty line, prompts again.
            OLogger.println("Could not recognize input. Please re-enter.");
        }
        return false;
    }

    protected static boolean waitForUserYesQuit() {
        String result = "";
        while(true) {
            // Same loop as waitForUserYesNo, but the negative answers are Q and QUIT.
            result = (OPatchEnv.waitForUserInput()).toUpperCase().trim();
            if ((result.equals("Y")) || (result.equals("YES"))) {
                return true;
            }
            else if ((result.equals("Q")) || (result.equals("QUIT"))) {
                break;
            }
            OLogger.println("Could not recognize input. Please re-enter.");
        }
        return false;
    }

    protected static boolean waitForUserEnter() {
        // The line typed is discarded. Only the Enter key matters.
        OPatchEnv.waitForUserInput();
        return true;
    }

   public static boolean isSqlDBError(){
       return dbError;
   }

   public static void setSqlDBError(boolean in){
       dbError = in;
   }

   public static String getSIDSubsetValue(){
       return subsetSIDInfo;
   }

   public static void setSIDSubsetValue(String in){
       StringBuffer buff = new StringBuffer();
       // "" clears the accumulated list.
       if(in.equals("")){
           subsetSIDInfo = in;
       }
       else{
           // Each entry is added after two spaces. For example, "A" then "B" gives "  A  B".
           buff.append(subsetSIDInfo);
           buff.append("  ");
           buff.append(in);
           subsetSIDInfo = buff.toString();
       }
   }

    protected static boolean promptUserSelections(ArrayList product, ArrayList version,
        String oracleHomePath) throws RuntimeException
    {
        // -1 marks that no choice has been read yet.
        String input = "";
        int intInput = -1;
        String msg = "";
        StringBuffer buff = new StringBuffer("OPatchEnv::promptUserSelections called");
        OLogger.debug(buff);
        // Prints the OUI-67238 message before the numbered table.
        msg = OLogger.getString("OUI-67238");
        OLogger.println(msg);
        OLogger.println("\nChoice\t\t\t\tProduct\t\t\t\tVersion");
        OLogger.println("------\t\t\t\t-------\t\t\t\t-------");
        int i = 0;
        int choiceSize = 6;
        int productSize = 7;
        // product and version are read by the same index, so version must be at least as long as
        // product.
        for (i = 0; i < product.size(); i++) {
            int newLengthC = 0;
            int newLengthP = 0;
            String p = (String) product.get(i);
            String v = (String) version.get(i);
            // Choices are numbered from 1.
            String choice = (new Integer(i + 1)).toString();

            int tabSize = 26;
            // Pads the choice column so product names line up. Choice "1" gets 6 - 1 + 26 = 31
            // spaces.
            if (choice.length() < choiceSize) {
                newLengthC = choiceSize - choice.length() + tabSize;
            }
            else if (choice.length() > choiceSize) {
                // A choice longer than 6 characters gets fewer spaces, and never fewer than none.
                newLengthC = (tabSize - (choice.length() - choiceSize));
            }
            else {
                newLengthC = tabSize;
            }

            tabSize = 25;
            // A product of length 2 gets 7 - 2 + 25 = 30 spaces before the version.
            if (p.length() < productSize) {
                newLengthP = productSize - p.length() + tabSize;
            }
            else if (p.length() > productSize) {
                // A product longer than 32 characters gives a negative count, and getSpaceString
                // then adds no spaces.
                newLengthP = (tabSize - (p.length() - productSize));
            }
            else {
                newLengthP = tabSize;
            }

            // i is product.size() after the loop, so the extra option below is numbered one past
            // the last product.
            OLogger.println((i + 1) + getSpaceString(newLengthC) + p
                + getSpaceString(newLengthP) + v);
        }
        OLogger.println("");

        msg = OLogger.getString("OUI-67240");
        // The extra option is shown with number i + 1 and the OUI-67240 text.
        OLogger.println((i + 1) + ". " + msg);

        msg = OLogger.getString("OUI-67239", new Object[]{
            (new Integer(i + 1)).toString()});
        OLogger.println(msg);

        try {
            buff = new StringBuffer("");
            // When Rules.shouldCreateProductByForceSilent returns false, the extra option is
            // chosen without reading input.
            if (!Rules.shouldCreateProductByForceSilent()) {
                msg = OLogger.getString("OUI-67247");
                OLogger.log(OLogger.FINE, msg);
                // The automatic choice is the last option, so the flow goes on to the confirmation
                // below.
                intInput = i + 1;
                buff.append(autoAns);
            }
            else {
                // When Rules.shouldCreateProductBySilent returns false, there is no way to ask, so
                // OUI-67234 naming <OH>/product.xml is thrown.
                if (!Rules.shouldCreateProductBySilent()) {
                    StringBuffer silentMsg = new StringBuffer(oracleHomePath);
                    silentMsg.append(File.separator);
                    silentMsg.append("product.xml");
                    msg = OLogger.getString("OUI-67234", new Object[]{silentMsg.toString()});
                    throw new RuntimeException(msg);
                }
                // End of input gives null, which parseInt rejects with NumberFormatException. That
                // lands in the catch below and returns false.
                input = STDIN.readLine();
                intInput = Integer.parseInt(input);
            }

            OLogger.println("User Responded with: " + intInput + buff.toString());

            // With two products, valid choices are 1 to 3. 0 or 4 prints OUI-67242 and returns
            // false.
            if ((intInput < 1) || (intInput > (i + 1))) {
                msg = OLogger.getString("OUI-67242");
                OLogger.println(msg);
                return false;
            }

            // The last option asks for confirmation with default yes, so in silent mode it is
            // accepted.
            if (intInput == (i + 1)) {
                msg = OLogger.getString("OUI-67259", new Object[]{"[y|n]"});
                // Confirmation goes through the String prompt, which uses Y/Q in interactive
                // sessions.
                boolean result = OPatchEnv.proceedWithOperationDefaultYes(msg);

                if (result) {
                    msg = OLogger.getString("OUI-67249");
                    OLogger.println(msg);
                    return true;
                }
                else {
                    return false;
                }
            }

            // Choice n maps to index n - 1 in both lists.
            String selProduct = (String) product.get(intInput - 1);
            String selVersion = (String) version.get(intInput - 1);

            buff = new StringBuffer("Selected product : ");
            buff.append(selProduct);
            buff.append("\nSelected version : ");
            buff.append(selVersion);
            OLogger.debug(buff);

            // Stores the pick for getSelectedProduct and getSelectedVersion.
            OPatchEnv.setSelectedProductVersion(selProduct, selVersion);
            return true;
        } catch (IOException e) {
            buff = new StringBuffer("Unable to parse the input given");
            buff.append("\n");
            buff.append(e.getMessage());
            OLogger.debug(buff);
            // A read failure becomes a RuntimeException that keeps the cause.
            RuntimeException re = new RuntimeException(buff.toString(), e);
            throw re;
        } catch (NumberFormatException e) {
            // Non-numeric input prints OUI-67242 and returns false, so the caller decides whether
            // to ask again.
            OLogger.println("User Responded with: " + input);
            msg = OLogger.getString("OUI-67242");
            OLogger.println(msg);
            return false;
        }
    }

    protected static String getSpaceString(int size)
    {
        StringBuffer buff = new StringBuffer("");
        // Zero or a negative size gives "", which keeps the column padding above from failing.
        for (int i = 0; i < size; i++) {
            buff.append(" ");
        }

        return buff.toString();
    }

    protected static boolean isSyntaxError()
    {
        return syntaxError;
    }

    protected static String getSyntaxErrorMsg()
    {
        return syntaxErrorMsg;
    }

    protected static boolean isArgumentError() {
        return argError;
    }

    protected static String getArgumentErrorMsg() {
        return argErrorMsg;
    }

    protected static void setSyntaxError(boolean syntaxError) {
        OPatchEnv.syntaxError = syntaxError;
    }

    protected static void setSyntaxErrorMsg(String msg) {
        OPatchEnv.syntaxErrorMsg = msg;
    }

    protected static void setSyntaxError(boolean syntaxError, String msg) {
        // Sets the flag and the message in one call.
        setSyntaxError(syntaxError);
        setSyntaxErrorMsg(msg);
    }

    protected static void setArgumentError(boolean argError) {
        OPatchEnv.argError = argError;
    }

    protected static void setArgumentErrorMsg(String msg) {
        OPatchEnv.argErrorMsg = msg;
    }

    protected static void setArgumentError(boolean argError, String msg) {
        setArgumentError(argError);
        setArgumentErrorMsg(msg);
    }

    public static boolean isNolink() {
        return nolink;
    }

    protected static void setNolink(boolean b) {
        nolink = b;
    }

    public static boolean isNoPatchgen() {
        return nopatchgen;
    }

    public static void setNoPatchgen(boolean b) {
        nopatchgen = b;
    }

    public static boolean isReboot() {
        return isReboot;
    }

    protected static void setReboot(boolean reboot) {
        isReboot = reboot;
    }

    public static boolean isRestarted() {
        return restarted;
    }

    protected static void setRestarted(boolean isRestarted) {
        restarted = isRestarted;
    }

    public static boolean isMinDowntime() {
        return minDowntime;
    }

    protected static void setMinDowntime(boolean b) {
        minDowntime = b;
    }

    public static boolean isAllNode() {
        return allNode;
    }

    protected static void setAllNode(boolean b) {
        allNode = b;
    }

    public static boolean isUser_allNode() {
        return user_allNode;
    }

    public static void setUser_allNode(boolean user_allNode) {
        OPatchEnv.user_allNode = user_allNode;
    }

    protected static void setUtilOption(String option) {
        utilOption = option;
    }

    public static String getUtilOption() {
        return utilOption;
    }

    public static boolean isBeaHome() {
        return isBeaHome;
    }

    public static void setBeaHome(boolean in){
       isBeaHome = in;
    }

    public static boolean isCleanupCmdLine() {
        return isCleanupCmdLine;
    }

    public static void setCleanupCmdLine(boolean in) {
        isCleanupCmdLine = in;
    }

    public static boolean isDesiredHome() {
        return isDesiredHome;
    }

    public static void setDesiredHome(boolean b) {
        isDesiredHome = b;
    }

    public static String getBeaHomePath(){
        // With no BEA home set, the middleware home is used instead, which may itself be "".
        if (beaHome == null || beaHome.equals("")){
             return getMiddlewareHome();
        }
        return beaHome ;
    }

    public static void setBeaHomePath(String in)
    {
        beaHome = in;
    }

    public static void setProfileMask(String s) {
        profileMask = s;
    }

    public static String getProfileMask() {
        return profileMask;
    }

    public static String getBsuCommandPath()
    {
        // Builds the bsu path from getBeaHomePath.
        StringBuffer buff = new StringBuffer(getBeaHomePath());
        return  getBsuCommandPath(buff.toString());

    }

    public static String getBsuCommandPath(String middlewareHome)
    {
        Path f = null;
        // Gives <MW>/utils/bsu/bsu.cmd on Windows, <MW>/utils/bsu/bsu.sh elsewhere.
        StringBuffer buff = new StringBuffer(middlewareHome);
        buff.append(File.separator);
        buff.append("utils");
        buff.append(File.separator);
        buff.append("bsu");
        buff.append(File.separator);

        if (isWindows()) {
            buff.append("bsu.cmd");
        }
        else {
            buff.append("bsu.sh");
        }

        f = WrapperFactory.getNioServiceWrapper().getPath(buff.toString());
        // Returns the path only when the script exists. Otherwise the result is "".
        if (Files.exists(f))
            return buff.toString();
        else
            return "";
    }

    public static String getBsuCommandDirectoryPath()
    {
        // Gives <MW>/utils/bsu with no existence check.
        StringBuffer buff = new StringBuffer(getBeaHomePath());
        buff.append(File.separator);
        buff.append("utils");
        buff.append(File.separator);
        buff.append("bsu");
        return buff.toString();
    }

    public static String getBsuOutput()
    {
        return bsuOutput;
    }

    public static Object[] getWlsPrereqOneOffsList()
    {
        // Returns a new array, so callers cannot add to the stored list through it.
        return wlsPrereqOneOffsList.toArray();
    }

    public static void setWlsPrereqOneOffsList(ArrayList in)
    {
        wlsPrereqOneOffsList = in;
    }

    protected static void setPrereqOption(String option) {
        prereqOption = option;
    }

    protected static String getPrereqOption() {
        return prereqOption;
    }

    @Override
    public String toString() {
        // Same text as the static getToString, and it has the same side effects.
        return getToString();
    }

    protected static String getToString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[OPatchEnv: ");
        sb.append("OracleHome=\"");
        // Building this string resolves the home and may throw NoSuchElementException.
        sb.append(getOracleHome());
        sb.append("\"");
        sb.append(", force= ");
        sb.append(isForce());
        sb.append(", report= ");
        sb.append(isReport());
        sb.append(", local mode= ");
        sb.append(isLocal());
        sb.append(", lsinv all= ");
        sb.append(isLsinv_all());
        sb.append(", lsinv detail= ");
        sb.append(isLsinv_detail());
        sb.append(", lsinv patch= ");
        sb.append(isLsinv_patch());
        sb.append(", nolink= ");
        sb.append(isNolink());
        sb.append(", Retry=");
        sb.append(getRetry());
        sb.append(", Delay=");
        sb.append(getDelay());
        sb.append(", CallerName=");
        sb.append(getCallerName());
        sb.append(", CallerVersion=");
        sb.append(getCallerVersion());
        sb.append(", SessionType=");
        sb.append(getSessionType());
        sb.append(", JdkLoc=");
        sb.append(getJdkLoc());
        sb.append(", JreLoc=");
        sb.append(getJreLoc());
        sb.append(", ignorePrereq=");
        sb.append(getignorePrereq());
        sb.append(", OracleHome via -oh=");
        sb.append(getCmdOracleHome());
        sb.append(", OracleHome via env.=");
        sb.append(getEnvOracleHome());
        sb.append(", OracleHome via response file=");
        sb.append(getRspOracleHome());
        sb.append(", OPatch recognised InvPtrLoc=");
        // May resolve and publish the default inventory pointer if nothing has been set yet.
        sb.append(OPatchEnv.getInvPtrLoc());
        sb.append(", User specified InvPtrLoc=");
        sb.append(getUserSpecifiedInvPtrLoc());
        sb.append(", No relink=");
        sb.append(isNolink());
        sb.append(", Patch ID used in Rollback=");
        sb.append(getRollbackPatchid());
        sb.append(", Patch ID with OPack timestamp=");
        sb.append(getCookedPatchID());
        sb.append(", PreOpt=");
        sb.append(getPreopt());
        sb.append(", PostOpt=");
        sb.append(getPostopt());
        sb.append(", OSName=");
        sb.append(getOSName());
        sb.append(", IsWindows=");
        sb.append(isWindows());
        sb.append(", .patch_storage=");
        sb.append(getPatchStorageDirectoryPath(getOracleHome()));
        sb.append(", .patch_storage/<ID>=");
        sb.append(getPatchStorageDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", Whole patch is saved to=");
        sb.append(getPatchBackupDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", Backup for Restore path=");
        sb.append(getBackupDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", Backup for Rollback path=");
        sb.append(getRollbackDirectoryPath(getOracleHome(), getCookedPatchID()));
        sb.append(", FilesMap info from=");
        sb.append(getPatchFilemapInfoLoc(getOracleHome(), "<Patch_ID>"));
        sb.append(", PatchLoc=");
        // getPatchloc may extract a zipped patch or throw for an invalid location, so printing the
        // environment can change the disk.
        sb.append(getPatchloc());
        sb.append(", SyntaxErrorMsg=");
        sb.append(getSyntaxErrorMsg());
        sb.append(" ]");
        return sb.toString();
    }

    protected static String getDefault_OraInst() {
        String oraInstLoc = "";
        try {
            // Windows skips the lookup and falls through to "n/a" at the end.
            if (!isWindows()) {
                // platform ids as reported by OUIReplacer.Platform
                switch (OUIReplacer.Platform.getCurrentPlatform()) {
                // The listed platform IDs use /etc/oraInst.loc.
                case 46:
                    oraInstLoc = "/etc/oraInst.loc";
                    break;
                case 198:
                case 227:
                case 610:
                    oraInstLoc = "/etc/oraInst.loc";
                    break;
                default:
                    // Every other Unix platform ID uses /var/opt/oracle/oraInst.loc.
                    oraInstLoc = "/var/opt/oracle/oraInst.loc";
                }

                if (oraInstLoc == null)
                    return "";
                // A default that is missing or unreadable gives "".
                Path f = WrapperFactory.getNioServiceWrapper().getPath(oraInstLoc);
                if (!Files.exists(f) || !Files.isReadable(f)) {
                    return "";
                }
                return oraInstLoc;
            }
        }
        catch (Exception e) {
            OLogger.printlnOnLog("Exception occured while getting the default oraInst.loc");
            return "";
        }
        // On Windows, getInvPtrLoc passes "n/a" to setInvPtrLoc. That records "n/a" as the
        // user-specified location and then stores "" because no such file exists.
        oraInstLoc = "n/a";
        return oraInstLoc;
    }

    public static String getCentralInvLoc() {
        // Both calls run first, so a missing home throws before any inventory lookup.
        String oracleHomePath = getOracleHome();
        String oraInstLoc = getInvPtrLoc();
        String centralInvLoc = null;

        try {
            // Looks up the next-gen inventory utility by reflection, so the class is optional at
            // run time.
            Class<?> ngInvUtil = Class.forName("oracle.sysman.nextgen.utils."
                    + "NextGenInventoryUtil");

            Method getInvLocMethod = ngInvUtil.getMethod("getInventoryLocation",
                    String.class);
            // Invoked only when the method declares no checked exceptions. Otherwise the fallback
            // below is used.
            if (getInvLocMethod.getExceptionTypes().length == 0) {
                centralInvLoc = getInvLocMethod.invoke(ngInvUtil.newInstance(),
                        oracleHomePath).toString();
            }
        } catch (Throwable e) {
            // Any failure, including a missing class, is only logged at debug level.
            OLogger.debug("Could not get central inventory using NGOUI; "
                    + e.getMessage());
        }

        if (centralInvLoc == null || centralInvLoc.equals("")) {
            // Falls back to reading inventory_loc from the oraInst.loc file.
            centralInvLoc = OPatchEnv.getCentralInvLoc(oraInstLoc);
        }

        if (centralInvLoc == null || centralInvLoc.equals("")) {
            // "n/a" is what the header compares against to flag a missing central inventory.
            centralInvLoc = "n/a";
        }

        return centralInvLoc;
    }

    /**
     * getCentralInvLoc to get the location of Central Inventory from oraInst.loc
     * @param oraInstLocFile - Path to the oraInst.loc file
     */
    public static String getCentralInvLoc(String oraInstLocFile) {
        // The loader is only used on Windows. On Unix the given file is read directly.
        OiipgPropertyLoader loader = new OiipgPropertyLoader();
        String centralInvLoc = "n/a";

        try {
            if(isWindows())
            {
                // On Windows the location comes from the installer loader by reflection, and
                // oraInstLocFile is not used.
                Method method = loader.getClass().getMethod("getLocationFileLoc");
                centralInvLoc = (String)method.invoke(loader);
            } else
            {
                Properties prop = new Properties();

                Path oraInstLocFilePath;
                InputStream fis = null;

                oraInstLocFilePath = WrapperFactory.getNioServiceWrapper().getPath(oraInstLocFile);
                // A missing oraInst.loc throws, which the catch below turns into "n/a".
                if(Files.exists(oraInstLocFilePath)) {
                    fis = Files.newInputStream(oraInstLocFilePath);
                } else {
                    throw new Exception("Cannot access oraInst.loc from " + oraInstLocFile);
                }
                // The file is read as Java properties, so "inventory_loc=/u01/app/oraInventory"
                // gives "/u01/app/oraInventory".
                prop.load(fis);

                String key = "inventory_loc";
                // A missing key leaves null. That path ends as "n/a" after the catch and the check
                // below.
                centralInvLoc = prop.getProperty(key);
                if(centralInvLoc.length() > 0){
                    // Publishes a non-empty location for the installer libraries.
                    System.setProperty("oracle.installer.inventory_location", centralInvLoc);
                }
                fis.close();
            }
        }
        catch (Throwable t) {
            // Every failure is logged. The caller only sees "n/a".
            OLogger.printlnOnLog("Exception occured while getting the central inventory location.");
        }

        if (centralInvLoc == null || centralInvLoc.equals("")) {
           centralInvLoc = "n/a";
        }

        return centralInvLoc;
    }

    protected static String getSaProductXMLLocation(String oracleHomePath)
    {
        // Gives <OH>/product.xml, or "" when that file is missing or unreadable.
        StringBuffer productXMLLocation = new StringBuffer("");
        productXMLLocation.append(oracleHomePath);
        productXMLLocation.append(File.separator);
        productXMLLocation.append("product.xml");
        Path f = WrapperFactory.getNioServiceWrapper().getPath(productXMLLocation.toString());
        if (Files.exists(f) && Files.isReadable(f)) {
            return productXMLLocation.toString();
        }
        return "";
    }

    /*
     * Environment dump.
     *
     * -- format --
     *
     * Environment:
     *   <dumped env var_name = env var_value>
     */
    protected static void dumpEnvironmentVariables()
    {
        // Absent properties print as "null", because appending a null String adds the text "null".
        Properties prop  = System.getProperties();
        if (prop != null)
        {
            String oh        = (String)prop.getProperty("OPatch.ORACLE_HOME");
            String invPtrLoc = (String)prop.getProperty("oracle.installer.invPtrLoc");
            String loc       = (String)prop.getProperty("oracle.installer.oui_loc");
            String libLoc    = (String)prop.getProperty("oracle.installer.library_loc");
            String startup   = (String)prop.getProperty("oracle.installer.startup_location");
            String id        = (String)prop.getProperty("OPatch.PLATFORM_ID");
            String os        = (String)prop.getProperty("os.name");
            String noFuser   = (String)prop.getProperty("OPatch.NO_FUSER");
            String skipVerify= (String)prop.getProperty("OPatch.SKIP_VERIFY");
            String skipVerifySpace= (String)prop.getProperty("OPatch.SKIP_VERIFY_SPACE");
            String clusterAble=(String)prop.getProperty("oracle.installer.clusterEnabled");
            String tracingEnabled = (String)prop.getProperty("TRACING.ENABLED");
            String tracingLevel   = (String)prop.getProperty("TRACING.LEVEL");
            String debug     = (String)prop.getProperty("OPatch.DEBUG");
            String mwHome    = (String)prop.getProperty("OPatch.MW_HOME"); // Get the middleware home from the system properties.
            String wlHome    = (String)prop.getProperty("OPatch.WL_HOME");
            String mwCommonHome   = (String)prop.getProperty("OPatch.COMMON_COMPONENTS_HOME");

            // One "   name=value" line per entry, with a blank line at the end.
            StringBuffer buff = new StringBuffer("Environment:\n");
            String h = "   ";
            buff.append(h);buff.append("OPatch.ORACLE_HOME");                buff.append("=");buff.append(oh);             buff.append("\n");
            buff.append(h);buff.append("oracle.installer.invPtrLoc");        buff.append("=");buff.append(invPtrLoc);      buff.append("\n");
            buff.append(h);buff.append("oracle.installer.oui_loc");          buff.append("=");buff.append(loc);            buff.append("\n");
            buff.append(h);buff.append("oracle.installer.library_loc");      buff.append("=");buff.append(libLoc);         buff.append("\n");
            buff.append(h);buff.append("oracle.installer.startup_location"); buff.append("=");buff.append(startup);        buff.append("\n");
            buff.append(h);buff.append("OPatch.PLATFORM_ID");                buff.append("=");buff.append(id);             buff.append("\n");
            buff.append(h);buff.append("os.name");                           buff.append("=");buff.append(os);             buff.append("\n");
            buff.append(h);buff.append("OPatch.NO_FUSER");                   buff.append("=");buff.append(noFuser);        buff.append("\n");
            buff.append(h);buff.append("OPatch.SKIP_VERIFY");                buff.append("=");buff.append(skipVerify);     buff.append("\n");
            buff.append(h);buff.append("OPatch.SKIP_VERIFY_SPACE");buff.append("="); buff.append(skipVerifySpace);buff.append("\n");
            buff.append(h);buff.append("oracle.installer.clusterEnabled");   buff.append("=");buff.append(clusterAble);    buff.append("\n");
            buff.append(h);buff.append("TRACING.ENABLED");                   buff.append("=");buff.append(tracingEnabled);      buff.append("\n");
            buff.append(h);buff.append("TRACING.LEVEL");                     buff.append("=");buff.append(tracingLevel);        buff.append("\n");
            buff.append(h);buff.append("OPatch.DEBUG");                      buff.append("=");buff.append(debug);          buff.append("\n");
            buff.append(h);buff.append("OPATCH_VERSION");    buff.append("=");buff.append(OPatchSession.getVersion());       buff.append("\n");
            buff.append(h);buff.append("Bundled OPatch Property File");       buff.append("=");buff.append("properties"); buff.append("\n");
            buff.append(h);buff.append("Minimum OUI version: ");                        buff.append("10.2"); buff.append("\n");
            buff.append(h);buff.append("OPatch.PATH");          buff.append("=");
                // OPatch.PATH comes from opatchProperties, while the other entries are JVM system
                // properties.
                buff.append(opatchProperties.getProperty("OPatch.PATH"));       buff.append("\n");
            buff.append(h);buff.append("OPatch.MW_HOME");     buff.append("=");buff.append(mwHome);         buff.append("\n");
            buff.append(h);buff.append("OPatch.WL_HOME");      buff.append("=");buff.append(wlHome);         buff.append("\n");
            buff.append(h);buff.append("OPatch.COMMON_COMPONENTS_HOME");buff.append("="); buff.append(mwCommonHome);
            buff.append("\n\n");

            boolean isDebug = false;

            try {
                // Asks OLogger for its debug state by reflection. An access failure leaves isDebug
                // false.
                isDebug = Boolean.valueOf(OPatchACL.invokeOLogger(new OPatchEnv(), "isDebug", null).toString()).booleanValue();
            } catch(IllegalAccessException iae) {
                // ignored; debug output stays off.
            }

            // In debug mode the dump goes to the console. Otherwise it is logged at FINE.
            if (isDebug) // debug mode: print the dump, otherwise log it at FINE.
                OLogger.println(buff.toString());
            else
                OLogger.log(OLogger.FINE,buff.toString());
        }
    }

    private static boolean checkNeededHeaderValidation()
    {
        String sessionType = getSessionType();
        String prereqOption = "";

        // Only prereq sessions can skip validation.
        if(sessionType != null && sessionType.equals("prereq"))
        {
            // Lower-cased before the comparison, so "CheckApplicableProduct" also turns validation
            // off.
            prereqOption = getPrereqOption().toLowerCase();

            // This is the only case where the header errors below are logged instead of thrown.
            if(prereqOption != null && prereqOption.equals("checkapplicableproduct"))
                return false;
        }

        return true;
    }

    // Print header
    public static void printOPatchHeader()
      throws RuntimeException
    {
        // A missing home throws NoSuchElementException before anything is printed.
        String oracleHomePath = getOracleHome();
        // Building the log file name also records it for the session and may create the file as
        // the home owner.
        String patchUID       = getLogFileNameAndLocation(oracleHomePath);
        String opatchVer      = OPatchSession.getVersion();
        String ouiLoc         = getOUILocation();

        boolean needValidation = checkNeededHeaderValidation();

        // History path as printed in the header, with a newline already appended.
        String historyLoc     = getLogFileLocationName(oracleHomePath) + File.separator + "opatch_history.txt" + "\n";
        String customLogDir   = getCustomLogDir();

        // With a custom log directory, both the history path and the log file are rebuilt from it.
        if(customLogDir != null && !customLogDir.equals("")) {
            historyLoc = getLogFileLocationName(customLogDir) +
                File.separator + "opatch_history.txt" + "\n";
            patchUID = getLogFileNameAndLocation(customLogDir);
        }


        // Saves the header values in the h* fields for later readers.
        hOracleHome = oracleHomePath;
        hOPatchVer  = opatchVer;
        hLogLoc     = patchUID;
        hOUILoc     = ouiLoc;

        // first dump the environment variables.
        dumpEnvironmentVariables();

        OiiiVersion ver = null;

        // The OUI version is read from the OUIVersion resource bundle. Any failure leaves "n/a".
        try {
            ResourceBundle oResBundle = ResourceBundle.getBundle("OUIVersion");
            ver = new OiiiVersion(oResBundle.getString("INSTALLER_VERSION"));
        } catch(Throwable t) {
            OLogger.printlnOnLog("Exception occured while getting the OUI version.");
        }
 
        // oui version
        String ouiVer = (ver != null) ? ver.getVerString() : "n/a";

        hOUIVer       = ouiVer;

        // Resolves the inventory pointer, which may apply the platform default.
        String oraInstLoc     = getInvPtrLoc();
        boolean areWeInPain   = false;

        String centralInvLoc = "";
        StringBuffer centralInvDisplay = null;

        // The user passed -invPtrLoc, but the location was rejected by setInvPtrLoc.
        if(isInvPtrLocSpecified() && oraInstLoc.equals(""))
        {
            String userSupply = getUserSpecifiedInvPtrLoc();
            String error = OLogger.getString("OUI-67106", new Object[] { userSupply });

            // Fatal unless this is a prereq checkapplicableproduct run.
            if(needValidation) {
                OLogger.error("OUI-67106", new Object [] { userSupply });
                throw new RuntimeException(error);
            } else
                OLogger.printlnOnLog(OLogger.INFO, error);
        }

        // On Unix with no usable oraInst.loc, the central inventory cannot be found.
        if (!isWindows() && (oraInstLoc == null || oraInstLoc.equals("")))
        {
            // on Unix platform if there's no oraInst.loc then
            // if the user hasn't given -invPtrLoc sa dir, then it's an
            // error if it's a central inventory patch.
            areWeInPain = true;
            centralInvDisplay = new StringBuffer("n/a");

            // The log file is shown as "n/a" only when validation will raise OUI-67104 below.
            if(needValidation == true)
                patchUID   = "n/a";
        }
        else
        {
            // On Windows, or with a pointer present, the location is looked up, and "n/a" still
            // counts as missing.
            centralInvLoc = getCentralInvLoc();
            centralInvDisplay = new StringBuffer(centralInvLoc);
            if (centralInvLoc.equals("n/a"))
                areWeInPain = true;
        }
        // Kept for later header readers.
        hCentralInv = centralInvDisplay.toString();


        String mwHome     = "n/a";
        // A middleware home is looked up only for BEA homes. Otherwise it stays "n/a" and is not
        // printed.
        if(isBeaHome()) {
          mwHome          = getMiddlewareHome();
          Path mwHomeDir  = WrapperFactory.getNioServiceWrapper().getPath(mwHome);

          try {
              // Normalized to an absolute path. A failure keeps the raw value.
              mwHome = mwHomeDir.toAbsolutePath().normalize().toString();
          }
          catch(Exception e) {
              // ignore.
          }
        }

        // Disabled logging replaces the log file name shown in the header.
        if(isLogDisabled())
            patchUID = "null (since log is disabled.)";

        // The log line includes the OUI location. The console line below leaves it out.
        OLogger.justlog(OLogger.INFO, OLogger.getString("OUI-67077", new Object [] {
            oracleHomePath, centralInvDisplay.toString(), oraInstLoc, opatchVer, ouiVer, ouiLoc, patchUID}));

        // always print to screen.
        OLogger.printlnOnConsole(OLogger.getString("OUI-67918", new Object [] {
                        oracleHomePath, centralInvDisplay.toString(), oraInstLoc, opatchVer, ouiVer, patchUID}));

        // print out the patch history file location.
        OLogger.printlnOnLog("Patch history file: "+ historyLoc);

        // print out the middleware home if one was detected
        if(!mwHome.equals("n/a")){
            // Printed only when a BEA home produced a middleware path.
            OLogger.println("");
            OLogger.println("OPatch detects the Middleware Home as \"" + mwHome + "\"\n");
        }

        // when central inventory information is missing.
        if(areWeInPain)
        {
            // A missing central inventory is fatal unless validation is off.
            String msg = OLogger.getString("OUI-67104");
            if(needValidation) {
                OLogger.error("OUI-67104");
                throw new RuntimeException(msg);
            } else
                OLogger.printlnOnLog(OLogger.INFO, msg);
        }

        return;
    }

    /*
     * OPatchException exit code  -> Opatch Exception gets printed out by Installer and
     *                               somebody still has to set opatch exit code to non-zero.
     *                               This method is for that purpose.
     */
    public static int getOpatchExitCode()
    {
        // With java logging on and a state whose order is not 0, the state manager's error code
        // replaces the stored exit code.
        return (javaLog &&
                OPatchStateManagerFactory.getInstance().getCurrentState().getStateOrder() != 0) ?
                        OPatchStateManagerFactory.getInstance().getCurrentState().getCurrentErrorCode() :
                            			opatchExitCode;
    }

    public static void setOpatchExitCode(int opatchExitCode)
    {
        // Once the state order is not 0, the argument is ignored and the state's error code is
        // stored instead.
        if (OPatchStateManagerFactory.getInstance().getCurrentState().getStateOrder() == 0) {
            OPatchEnv.opatchExitCode = opatchExitCode;
        } else {
            OPatchEnv.opatchExitCode =
                OPatchStateManagerFactory.getInstance().getCurrentState().getCurrentErrorCode();
        }
    }

    public static String getConfigFile()
    {
        return configFile;
    }

    protected static void setConfigFile(String configFile)
    {
        OPatchEnv.configFile = configFile;
    }

    protected static String getPropertyFile()
    {
        return propertyFile;
    }

    protected static void setPropertyFile(String propertyFile)
    {
        OPatchEnv.propertyFile = propertyFile;
    }

    public static String getFileLoc()
    {
        return fileLocation;
    }

    protected static void setFileLoc(String f)
    {
        fileLocation = f;
    }

    public static Properties getOPatchProperties() { return opatchProperties; }

    protected static void setOPatchProperties(Properties opatchProperty)
    {
        // Replaces the properties every opatchProperties reader uses. Before this runs they see an
        // empty set.
        opatchProperties = opatchProperty;
    }

    protected static void setStandAloneHome(boolean homeType)
    {
        saHome = homeType;
    }

    public static String getPatchUnzipLocation()
    {
        // Gives <OH>/.patch_storage/patch_unzip, the extraction root used by getPatchloc.
        StringBuffer buff = new StringBuffer(getPatchStorageDirectoryPath(getOracleHome()));
        buff.append(File.separator);
        buff.append("patch_unzip");

        return buff.toString();
    }

    public static String getSessionProperties(String oracleHomePath)
    {
        StringBuffer buff = new StringBuffer(getPatchStorageDirectoryPath(oracleHomePath));
        buff.append(File.separator);
        buff.append("LatestOPatchSession.properties");

        return buff.toString();
    }

    public static boolean getOhWritePermission()
    {
        // Checks whether the resolved Oracle home directory itself is writable.
        Path ohPathFile       = WrapperFactory.getNioServiceWrapper().getPath(getOracleHome());
        return Files.isWritable(ohPathFile);
    }

    public static boolean getLogWritePermission()
    {
        // Always tests <OH>/CENTRAL_LOG_DIR and ignores any custom log directory.
        StringBuffer logFileLoc = new StringBuffer(getOracleHome());
        logFileLoc.append(File.separator);
        logFileLoc.append(StringResource.CENTRAL_LOG_DIR);

        Path logLocFile       = WrapperFactory.getNioServiceWrapper().getPath(logFileLoc.toString());
        return Files.isWritable(logLocFile);
    }

    public static boolean getPatchStorageWritePermission()
    {
        String oh = getOracleHome();
        String patchStorageDirPath = getPatchStorageDirectoryPath(oh);
        Path patchStorage       = WrapperFactory.getNioServiceWrapper().getPath(patchStorageDirPath);
        // When .patch_storage does not exist yet it would be created under the home, so the home's
        // write permission decides.
        boolean dirExist        = Files.exists(patchStorage);
        if(!dirExist)
          return getOhWritePermission();

        return (Files.isReadable(patchStorage) && Files.isWritable(patchStorage));
    }

    public static boolean canOhWriteLog()
    {
        String customLogDir = getCustomLogDir();
        // A custom log directory counts as writable without any check.
        if((customLogDir != null && !customLogDir.equals("")) || getLogWritePermission())
            return true;

        return false;
    }

    protected static void createRestoreFile(String oracleHomePath, String cookedPatchID)
    throws IOException
    {
        // Same script, with no inventory patch directories to remove.
        createRestoreFile(oracleHomePath, cookedPatchID, null);
    }

    protected static void createRestoreFile(String oracleHomePath,
                                            String cookedPatchID, String[] patchesToBeRemoved) throws IOException {
        StringBuffer buff = new StringBuffer("OPatchEnv::createRestoreFile() ");
        OLogger.debug(buff);
        // Writes restore.bat or restore.sh into .patch_storage/<cookedPatchID>, replacing any
        // earlier script.
        String rtFilePath = getRestoreFileLPath(oracleHomePath, cookedPatchID);
        buff = new StringBuffer("  creating file ");
        buff.append(rtFilePath);
        OLogger.debug(buff);

        buff = new StringBuffer("Creating script \"");
        buff.append(rtFilePath);
        buff.append("\"...");
        OLogger.log(OLogger.FINE, buff.toString());

        Path rbFile = WrapperFactory.getNioServiceWrapper().getPath(rtFilePath);
        boolean isWindow = isWindows();
        try {
            // Creating the writer truncates an existing script.
            BufferedWriter fw = Files.newBufferedWriter(rbFile, Charset.forName("UTF-8"));
            StringBuffer restoreArea = new StringBuffer(
                    getBackupDirectoryPath(oracleHomePath, cookedPatchID));
            StringBuffer rollbackArea = new StringBuffer(
                    getRollbackDirectoryPath(oracleHomePath, cookedPatchID));
            String varOH = null;
            // The script refers to the home as %OH% or $OH, so it follows ORACLE_HOME when it
            // runs.
            if (isWindow) {
                varOH = "%OH%";
            } else {
                varOH = "$OH";
            }

            // Strips one trailing slash or backslash so the home matches inside the storage paths.
            if (oracleHomePath.endsWith("/") || oracleHomePath.endsWith("\\")) {
                oracleHomePath = oracleHomePath.substring(0, oracleHomePath
                        .length() - 1);
            }

            // For example, "/u01/oh/.patch_storage/123/backup" becomes
            // "$OH/.patch_storage/123/backup".
            int index = restoreArea.indexOf(oracleHomePath);
            if (index != -1) {
                restoreArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = restoreArea.indexOf(oracleHomePath, index);
            }
            // Further occurrences are replaced only when they follow a space or a newline.
            while (index != -1
                    && (restoreArea.charAt(index - 1) == ' '
                    || restoreArea.charAt(index - 1) == '\n')) {
                restoreArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = restoreArea.indexOf(oracleHomePath, index);
            }

            // Same replacement for the rollback files area.
            index = rollbackArea.indexOf(oracleHomePath);
            if (index != -1) {
                rollbackArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = rollbackArea.indexOf(oracleHomePath, index);
            }
            while (index != -1
                    && (rollbackArea.charAt(index - 1) == ' '
                    || rollbackArea.charAt(index - 1) == '\n')) {
                rollbackArea.replace(index, index + oracleHomePath.length(),
                        varOH);
                index = rollbackArea.indexOf(oracleHomePath, index);
            }

            String ohLiteral = "";
            StringBuffer dateAndTime = new StringBuffer("Date   Time : ");
            StringBuffer ohPath = new StringBuffer("Oracle Home : ");
            StringBuffer commandLine = new StringBuffer("Command     : ");

            if (isWindows()) {
                ohLiteral = "%OH%";
                ohPath.append(ohLiteral);
                commandLine.append("restore.bat");
                dateAndTime.append("%date% %time%");
            } else {
                ohLiteral = "$OH";
                ohPath.append(ohLiteral);
                commandLine.append("restore.sh");
                dateAndTime.append("`date`");
            }

            // The script writes its history to $OH/CENTRAL_LOG_DIR even when a custom log
            // directory is set.
            StringBuffer historyFilename = new StringBuffer();
            historyFilename.append(ohLiteral);
            historyFilename.append(File.separator);
            historyFilename.append(StringResource.CENTRAL_LOG_DIR);
            historyFilename.append(File.separator);
            historyFilename.append("opatch_history.txt");
            // These lines add the time, the home and the script name to the history file when the
            // script runs.
            StringBuffer hBuff = new StringBuffer("\necho ");
            hBuff.append(dateAndTime);
            hBuff.append(" >> ");
            hBuff.append(historyFilename.toString());
            hBuff.append("\necho ");
            hBuff.append(ohPath);
            hBuff.append(" >> ");
            hBuff.append(historyFilename.toString());
            hBuff.append("\necho ");
            hBuff.append(commandLine);
            hBuff.append(" >> ");
            hBuff.append(historyFilename.toString());
            hBuff.append("\n\n");

            // The Windows and shell scripts follow the same steps: check ORACLE_HOME, confirm
            // unless -silent, log history, remove the files area, copy the backup back, and remove
            // the files area again.
            if (isWindow) {
                buff = new StringBuffer("@echo off\n");
                buff.append("REM ");
                buff.append(OLogger.getString("OUI-67213", new Object[]{StringResource.COPY_RIGHT_YEAR}));
                buff.append("\n\n");
                buff.append("echo This script is going to restore the Oracle Home to the previous state.\n");
                buff.append("echo It does not perform any of the following:\n");
                buff.append("echo - Running init/pre/post scripts\n");
                buff.append("echo - Customized steps performed manually by user\n");
                buff.append("echo Please use this script with supervision from Oracle Technical Support.\n\n");
                buff.append("\n\n");
                // Batch text that stops when ORACLE_HOME is empty. It skips the prompt when the
                // first argument is -silent and exits 0 unless the answer is Y or y.
                buff.append("REM # Get ORACLE_HOME from environment variable \"ORACLE_HOME\"\nset OH=%ORACLE_HOME%\n\nREM # Error out if OH is not set\nif NOT \"%OH%\" == \"\"  goto MODIFY_FILES\n    echo Oracle Home is not set.\n    echo Please set env. variable ORACLE_HOME and try again.\n    echo Script failed to proceed.\n    set %ERROR_LEVEL% = 1\n    exit %ERROR_LEVEL%\n\n:MODIFY_FILES\n\necho About to modify Oracle Home( %OH% )\necho Do you want to proceed? [Y/N]\nif \"%1\" == \"-silent\" goto PROCEED\nset /p response= ^>\n\nif \"%response%\" == \"Y\" goto PROCEED\nif \"%response%\" == \"y\" goto PROCEED\necho User responded with : %response%\nexit 0;\n\n:PROCEED\necho User responded with : Y\n\n");
                buff.append("\n\n");
                buff.append(hBuff);
                // Deletes the rollback area before the restore copy.
                buff.append("rmdir /S /Q ");
                buff.append(rollbackArea.toString());
                buff.append("\n\n");
                // Each patch named is removed from the inventory one-offs location.
                if (patchesToBeRemoved != null) {
                    buff.append("\n");
                    for (String patchToRemoved : patchesToBeRemoved) {
                        buff.append("rmdir /S /Q ");
                        buff.append(IPMUtil.getOneoffsLocation(oracleHomePath));
                        buff.append(File.separator);
                        buff.append(patchToRemoved);
                        buff.append("\n\n");
                    }
                }
                // xcopy copies the whole backup tree back into %OH%.
                buff.append("xcopy ");
                buff.append(restoreArea.toString());
                buff.append(File.separator);
                buff.append("*.*");

                buff.append(" ");
                buff.append(varOH);
                buff.append(" /E /Y /C /F /I \n");
                // Stops the script with xcopy's error level when the copy fails.
                buff.append("IF %ERRORLEVEL% NEQ 0 EXIT /B %ERRORLEVEL% \n");
                buff.append("\n\n");
                // The rollback area is removed a second time after the copy.
                buff.append("rmdir /S /Q ");
                buff.append(rollbackArea.toString());
                buff.append("\n");
            } else {
                // Shell version of the same steps.
                buff = new StringBuffer("#!/bin/sh\n");
                buff.append("# ");
                buff.append(OLogger.getString("OUI-67213", new Object[]{StringResource.COPY_RIGHT_YEAR}));
                buff.append("\n\n");

                buff.append("echo This script is going to restore the Oracle Home to the previous state.\n");
                buff.append("echo It does not perform any of the following:\n");
                buff.append("echo - Running init/pre/post scripts\n");
                buff.append("echo - Oracle binary re-link\n");
                buff.append("echo - Customized steps performed manually by user\n");
                buff.append("echo Please use this script with supervision from Oracle Technical Support.\n\n");
                buff.append("\n\n");
                // ORACLE_HOME must be set, or the script exits with 1.
                buff.append("# Get ORACLE_HOME from environment variable \"ORACLE_HOME\"\n");
                buff.append("OH=${ORACLE_HOME}\n\n");
                buff.append("# Error out if OH is not set\n");
                buff.append("if [ \"$OH\" = \"\" ]; then\n");
                buff.append("    echo Oracle Home is not set.\n");
                buff
                        .append("    echo Please set env. variable ORACLE_HOME and try again.\n");
                buff.append("    echo Script failed to proceed.\n");
                buff.append("    exit 1\n");
                buff.append("fi\n\n");
                buff.append("echo \"About to modify Oracle Home( $OH )\"\n");
                buff.append("echo \"Do you want to proceed? [Y/N]\"\n");
                // The first argument -silent answers Y. Anything but y or Y exits 0 without
                // changes.
                buff.append("if [ \"$1\" = \"-silent\" ]; then\n");
                buff.append("   response=\"Y\"\n");
                buff.append("else\n");
                buff.append("    read response;\n");
                buff.append("fi\n\n");
                buff
                        .append("if [ $response = \"y\" ] || [ $response = \"Y\" ]; then\n");
                buff.append("    echo \"User responded with : Y\"\n");
                buff.append("else\n");
                buff
                        .append("    echo \"User responded with : $response\"\n");
                buff.append("    exit 0\n");
                buff.append("fi\n\n");

                buff.append("\n\n");
                buff.append(hBuff);
                // The leading backslash stops any shell alias for rm from being used.
                buff.append("\\rm -rf ");
                buff.append(rollbackArea.toString());
                buff.append("\n\n");

                // Changes into the one-offs location so each patch directory can be removed by
                // name.
                if (patchesToBeRemoved != null) {
                    buff.append("cd ");
                    buff.append(IPMUtil.getOneoffsLocation(oracleHomePath));
                    buff.append("\n");
                    for (String patchToRemoved : patchesToBeRemoved) {
                        buff.append("\\rm -rf ");
                        buff.append(patchToRemoved);
                        buff.append("\n\n");
                    }
                }

                // Copies each entry of the backup area into $OH.
                buff.append("cd ");
                buff.append(restoreArea.toString());
                buff.append("\n");
                buff
                        .append("for dname in \"`\\ls -1A`\" ; do");
                buff.append("\n");
                buff.append("    echo \"copy $dname to $OH\"");
                buff.append("\n");
                // The leading backslash stops any shell alias for cp from being used.
                buff.append("    \\cp -fR $dname ");
                buff.append(varOH);
                buff.append(" ;");
                buff.append("\n");
                buff.append("    exitCode=$?");
                buff.append("\n");
                buff.append("    if [ $exitCode -ne 0 ]; then");
                buff.append("\n");
                buff.append("        echo \" Error copying $dname to $OH\"");
                buff.append("\n");
                buff.append("    fi");
                buff.append("\n");
                buff.append("    exit $exitCode");
                buff.append("\n");
                buff.append("done");
                buff.append("\n\n");
                // Removes the rollback area after the copy, as in the Windows script.
                buff.append("\\rm -rf ");
                buff.append(rollbackArea.toString());
                buff.append("\n");
            }

            // Every script ends by echoing "Restore script completed."
            fw.write(buff.toString());
            fw.write("\necho Restore script completed.\n");
            fw.flush();
            fw.close();
            // 0710 gives rwx--x---: the owner can read, write and run it, the group can only run
            // it, and others have no access.
            OUIReplacer.changePermission(rtFilePath, 0710);
        } catch (IOException e) {
            throw e;
        }
    }

    protected static boolean isExitWithUserReq() {
        // Reports whether any confirmation prompt in this session was answered no.
        return OPatchEnv.exitWithUserReq;
    }

    public static boolean isDelayCleanUp() {
        return delayCleanUp;
    }

    public static void setDelayCleanUp(boolean in) {
        delayCleanUp = in;
    }

    public static boolean isNextGen() {
        // Case-insensitive system property, default false. isNextGenHome, by contrast, needs the
        // exact "true".
        return Boolean.valueOf(System.getProperty("isNextGen", "false"));
    }

    protected static String getTempPatchLocation() {
        return tempPatchLocation;
    }

    protected static void setTempPatchLocation(String in) {
        OPatchEnv.tempPatchLocation = in;
    }

    public static boolean isRLibSuccess() {
        return OPatchEnv.isRLibSuccess;
    }

    protected static void setRLibSuccess(boolean isRLibSuccess) {
        OPatchEnv.isRLibSuccess = isRLibSuccess;
    }

    protected static PatchObject[] getArbPatchObjectsForRLib() {
        return arbPatchObjectsForRLib;
    }

    protected static void setArbPatchObjectsForRLib(PatchObject[] arbPatchObjectsForRLib) {
        OPatchEnv.arbPatchObjectsForRLib = arbPatchObjectsForRLib;
    }

    public static void setRLibBackupDir(String rLibBackupDir) {
        OPatchEnv.rLibBackupDir = rLibBackupDir;
    }

    public static String getRLibBackupDir() {
        return OPatchEnv.rLibBackupDir;
    }

    public static void setRegenerationNeeded() {
        isRegenerationNeeded = true;
    }

    public static boolean isRegenerationNeeded() {
        return isRegenerationNeeded;
    }

    public static void setSwLibraryDir(String swLibraryDir) {
        OPatchEnv.swLibraryDir = swLibraryDir;
    }

    public static String getSwLibraryDir() {
        return OPatchEnv.swLibraryDir;
    }

    public static void setCustomLogDir(String logDir) {
        OPatchEnv.customLogDir = logDir;
    }

    public static String getCustomLogDir() {
        return OPatchEnv.customLogDir;
    }

    public static void setNextgenLogFile() {
        // Does nothing on homes that are not next-gen.
        if (isNextGenHome()) {
            String logDir = "";
            String oracleHomePath = getOracleHome();
            logDir = getLogFileLocationName(oracleHomePath);
            try{
                // The file name uses OLogger's formatted timestamp, giving nextgen_<timestamp>.log
                // in the log directory.
                String invokeTime = OLogger.getFormatTimeStamp();
                String filename = logDir + File.separator + "nextgen_" + invokeTime + ".log";
                // The level comes from the NEXTGEN_LOG_LEVEL environment variable, or INFO when it
                // is unset.
                String nextGenLogLevel = System.getenv("NEXTGEN_LOG_LEVEL");
                if (nextGenLogLevel == null) {
                    nextGenLogLevel = "INFO";
                }
                OUILogManager manager = OUILogManagerFactory.getInstance();
                manager.setupLogging(nextGenLogLevel, filename);
                // Recorded only after the logging setup succeeds, so a failure keeps the earlier
                // value.
                nextgenLogFile = filename;

                if (!isWindows()) {
                    // rw-r-----: owner read and write, group read, no access for others. This is
                    // skipped on Windows.
                    Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r-----");
                    Files.setPosixFilePermissions(Paths.get(filename), perms);
                }
                OLogger.debug("setNextgenLogfile " + filename);
            }catch (Exception e) {
                OLogger.printlnOnLog("OPatch is unable to set OUILogManager path for nextgen logging: " + e.getMessage());
            }
        }
    }

    public static String getNextgenLogFile() {
       return nextgenLogFile;
    }

    public static void setDisableLog(boolean b) {
        OPatchEnv.disableLog = b;
    }

    public static boolean isLogDisabled() {
        return OPatchEnv.disableLog;
    }

    // Reads the OPATCH_VERSION entry from the embedded version file.
    private static String retrieveOPatchVersion() {
        // Reads version.txt from the class's package on the classpath, and gives "n/a" when it is
        // missing or unreadable.
        String fileName = "version.txt";
        String ver = "n/a";

        try {
            InputStream is = new OPatchEnv().getClass()
                    .getResourceAsStream("version.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String entry = null;
            while ((entry = br.readLine()) != null) {
                // Only the first line starting with OPATCH_VERSION is used.
                if (entry.startsWith("OPATCH_VERSION")) {
                    // The text is split on ":", and the second token, trimmed, is the version.
                    // "OPATCH_VERSION: x.y" gives "x.y", and a value with its own ":" is cut at
                    // it.
                    StringTokenizer st = new StringTokenizer(entry, ":");

                    if (st.hasMoreTokens()) {
                        st.nextToken();

                        if (st.hasMoreTokens()) {
                            ver = st.nextToken();
                            ver = ver.trim();

                            break;
                        }
                    }
                }
            }
            br.close();
            return ver;
        } catch (Throwable t) {
            // A missing resource surfaces here as an exception, and the result is "n/a".
            StringBuffer buff = new StringBuffer(
                    "OPatchEnv::getOPatchVersion() cannot read embed version file ");
            buff.append(fileName);
            OLogger.debug(buff);
            return ver;
        }
    }

    public static boolean needSearchTripletID() {
        return needSearchTripletID;
    }

    public static void needSearchTripletID(boolean needSearchTripletID) {
        OPatchEnv.needSearchTripletID = needSearchTripletID;
    }

    private static String getOsName() {
        // Reads os.name live, unlike osName, which is a snapshot taken at class load.
        return System.getProperty("os.name", "");
    }

    public static boolean isAIXPlatform() {
        String osname = getOsName();
        // Whole-name, case-insensitive match, as in isHPUXPlatform.
        if (osname.equalsIgnoreCase("AIX"))
            return true;
        return false;
    }

    public static boolean isHPUXPlatform() {
        String osname = getOsName();
        if (osname.equalsIgnoreCase("HP-UX"))
            return true;
        return false;
    }

    public static String getOLRLocation() {
        String olrLoc = "";
        // Windows has no OLR location, so "n/a" is returned.
        if (isWindows()) {
            olrLoc = "n/a";
        } else {
            String osname = getOsName();
            // Linux and AIX use /etc/oracle/olr.loc.
            if (osname.equalsIgnoreCase("Linux")
                    || osname.equalsIgnoreCase("AIX")) {
                olrLoc = "/etc/oracle/olr.loc";
            } else if (osname.equalsIgnoreCase("HP-UX")
                    || osname.equalsIgnoreCase("SunOS")) {
                // HP-UX and SunOS use /var/opt/oracle/olr.loc. Any other OS gives "n/a".
                olrLoc = "/var/opt/oracle/olr.loc";
            } else {
                olrLoc = "n/a";
            }
        }
        return olrLoc;
    }

    public static long getProcessID() {
        long pid = (long) 0;

        try {
            // The runtime name usually has the form "pid@host", for example "4242@host" gives
            // 4242.
            RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
            String jvmName = runtimeBean.getName();
            // A name in another form fails to parse, and 0 is returned.
            pid = Long.valueOf(jvmName.split("@")[0]);
        } catch (Exception e) {
            pid = 0;
        }
        return pid;
    }

    public static boolean isApplyMake() {
        // OPatch.MAKE was read at class load. Only "true" in any case enables it.
        if (OPatchEnv.applyMake == null)
            return false;
        if (OPatchEnv.applyMake.equalsIgnoreCase("true"))
            return true;
        return false;
    }

    public static boolean hashMatches() {
        return OPatchEnv.hmatch;
    }

    public static void setHashMatch() {
        OPatchEnv.hmatch = true;
    }

    public static void unsetHashMatch() {
        OPatchEnv.hmatch = false;
    }

    public static String getPrereqResult() {
        // null and "" both give "".
        if (prereqResult == null || prereqResult.equals("")) {
            return "";
        }
        return prereqResult;
    }

    /*
     * Returns the inventory oneoffs directory of the given home,
     * creating it if it does not exist yet.
     */
    public static String getPrereqResultFileLoc(String oracleHomePath) {
        StringBuffer buff = new StringBuffer(oracleHomePath);
        buff.append(File.separator).append("inventory");
        buff.append(File.separator).append("oneoffs");
        String loc = buff.toString();
        Path f = WrapperFactory.getNioServiceWrapper().getPath(loc);
        boolean ok = true;
        // A creation failure is only logged, and the path is returned all the same.
        if (!Files.exists(f)) {
            try {
                Files.createDirectories(f);
            } catch (IOException e) {
                OLogger.debug(e.getMessage());
            }
        }
        return loc;
    }

    public static void setPrereqResult(String in) {
        prereqResult = in;
    }

    public static boolean isFATwoPhase() {
        return twoPhase;
    }

    public static void setFATwoPhase() {
        twoPhase = true;

    }

    public static void unsetFATwoPhase() {
        twoPhase = false;
    }

    public static void setCASPhase1() {
        // Entering phase 1 clears the phase 2 flag, so only isCASPhase1 stays true.
        CASPhase2 = false;
    }

    public static void setCASPhase2() {
        // Entering phase 2 clears the phase 1 flag.
        CASPhase1 = false;
    }

    public static void unsetCASPhase1() {
        CASPhase2 = true;
    }

    public static void unsetCASPhase2() {
        CASPhase1 = true;
    }

    public static boolean isCASPhase1() {
        return CASPhase1;
    }

    public static boolean isCASPhase2() {
        return CASPhase2;
    }

    public static boolean isCASFlow() {
        return casflow;
    }

    public static void setCASFlow(boolean b) {
        casflow = b;
    }

    public static boolean isCASCleanupNeeded() {
        return needCASCleanup;
    }

    public static void setNeedCASCleanup(boolean b) {
        needCASCleanup = b;
    }

    public static boolean isConflictMapReloadNeeded() {
        return needConflictMapReload;
    }

    public static void setNeedConflictMapReload(boolean b) {
        needConflictMapReload = b;
    }

    public static void incrementCASInitCounter() {
        // Not synchronized and not bounded, like the other static state here.
        CASInitCounter = CASInitCounter + 1;
    }

    public static void decrementCASInitCounter() {
        CASInitCounter = CASInitCounter - 1;
    }

    public static int getCASInitCounter() {
        return CASInitCounter;
    }

    public static void setBranchKey(String bKey) {
        branchKey = bKey;
    }

    public static String getBranchKey() {
        return branchKey;
    }

    public static void unsetBranchKey() {
        branchKey = "";
    }

    public static boolean isScriptsEnabledforCAS() {
        // A DB home always enables scripts, whatever the flag says. Resolving the home may throw
        // NoSuchElementException.
        return (isDBHome(getOracleHome())) ? true : scriptsforCAS;
    }

    public static void setScriptsEnabledforCAS(boolean b) {
        scriptsforCAS = b;
    }

    public static boolean isRunWithScriptsforCAS() {
        return runWithScripts;
    }

    public static void setRunWithScriptsforCAS(boolean b) {
        runWithScripts = b;
    }

    /*
     * This method sets a flag which indicates that rollback of the
     * active PSU train patch needs to rollback the latest inactive PSU train.
     * @param rollback - boolean
     */
    public static void setInactivePSUTrainRollback(boolean rollback) {
        rollbackInactivePsu = rollback;
    }

    /*
     * This method returns whether the latest inactive PSU bundle needs to be
     * rolled-back or not.
     * @return rollbackInactivePsu - boolean
     */
    public static boolean needRollbackInactivePSUTrain() {
        return rollbackInactivePsu;
    }

    public static String getCasRepoPath() {
        return casRepoPath;
    }

    public static void setCasRepoPath(String casRepoPath) {
        // Precondition: the path must not be null, because setOracleHome trims it.
        OPatchEnv.casRepoPath = casRepoPath;
        // The repo path becomes the Oracle home, so getOracleHome and every home-based path point
        // into the repo from now on.
        OPatchEnv.setOracleHome(OPatchEnv.casRepoPath);
    }

    public static String getCasViewId() {
        return casViewId;
    }

    public static void setCasViewId(String casViewId) {
        OPatchEnv.casViewId = casViewId;
    }

    public static String getCasTagId() {
        return casTagId;
    }

    public static void setCasTagId(String casTagId) {
        OPatchEnv.casTagId = casTagId;
    }

    public static String getCasViewPath() {
        return casViewPath;
    }

    public static void setCasViewPath(String casViewPath) {
        OPatchEnv.casViewPath = casViewPath;
    }

    public static boolean isCasRepoEnabled() {
        // Read from the environment on each call. Only "true" in any case enables it.
        String enableCasRepo = System.getenv("ENABLE_CAS_REPO");
        if (enableCasRepo != null && enableCasRepo.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    public static void setPatchingFlow() {
        // Without CAS support the legacy flow is always used.
        if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)){
            // With CAS support but no ENABLE_CAS_REPO, the two-phase flow is used.
            if (isCasRepoEnabled()) {
                if (isNextGenHome()) {
                    // A next-gen home uses the CAS repo flow only when the NIO wrapper supports
                    // the repo file system.
                    if (WrapperFactory.getNioServiceWrapper().isRepoFileSystemSupported()){
                        patchingFlow = PatchingFlow.CAS_REPO;
                    } else {
                        patchingFlow = PatchingFlow.TWO_PHASE;
                    }
                } else {
                    // A home that is not next-gen uses the CAS repo flow only when legacyNioEnable
                    // is set.
                    if (isLegacyNioEnable()) {
                        patchingFlow = PatchingFlow.CAS_REPO;
                    } else {
                        patchingFlow = PatchingFlow.TWO_PHASE;
                    }
                }
            } else {
                patchingFlow = PatchingFlow.TWO_PHASE;
            }
        } else {
            patchingFlow = PatchingFlow.LEGACY;
        }
    }

    public static PatchingFlow getPatchingFlow() {
        // Computed on first use and kept, so later changes to the environment or flags do not
        // change it.
        if (patchingFlow == null) {
            setPatchingFlow();
        }
        return patchingFlow;
    }

    public static boolean isPruneSpace() {
        return OPatchEnv.pruneSpace;
    }

    public static void setPruneSpace(boolean pruneSpace) {
        OPatchEnv.pruneSpace = pruneSpace;
    }

    public static String getMaxMem() {
        return OPatchEnv.maxMem;
    }

    public static void setMaxMem(String maxMem) {
        OPatchEnv.maxMem = maxMem;
    }

    public static void setInvokeTimeStamp(String ts) {
        invokeTs = ts;
    }

    public static String getInvokeTimeStamp() {
        return invokeTs;
    }

    public static boolean isParallelPatching() {
        // Case-insensitive system property, default false.
        return Boolean.valueOf(System.getProperty("OPatch.PARALLEL_ON_FMW_OH", "false"));
    }

    public static Path getLatestFileWtihStartString(String oracleHomePath, String appDir, String startStr) {
        // Looks in <OH>/<appDir> for file names that begin with startStr.
        Path appPath = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath + File.separator + appDir);
        OLogger.printlnOnLog("OPatch searches latest/prior pointer file in the path: " + appPath.toAbsolutePath().toString());
        Path latestFile = null;
        long timestamp = 0;
        // A missing or unreadable directory is logged, and the result is null.
        if (Files.isDirectory(appPath)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(appPath)) {
                for (Path f : stream) {
                    String fileName = f.getFileName().toString();
                    // For example, startStr "latest_" with "latest_100.txt" and "latest_250" picks
                    // "latest_250".
                    if (fileName.startsWith(startStr)) {
                        // only the part before the first "." is the timestamp
                        String appVer = fileName.substring(startStr.length());
                        String timeStampString = appVer;
                        if (appVer.contains(".")) {
                            timeStampString = appVer.split("\\.")[0];
                        }
                        // Only a strictly larger number replaces the current pick, so ties keep
                        // the first file listed. A non-numeric remainder throws
                        // NumberFormatException out of the method.
                        if (Long.parseLong(timeStampString) > timestamp) {
                            timestamp = Long.parseLong(timeStampString);
                            latestFile = f;
                        }
                    }
                }
            } catch (IOException e) {
                // A listing error is logged and returns whatever was found so far.
                OLogger.debug(e.getMessage());
            }
        } else {
            OLogger.printlnOnLog("Application path doesn't exist or not readable.");
        }
        return latestFile;
    }

    public static boolean isObrepo() {
        // Case-insensitive OPatch.OBREPO system property. A missing property gives false.
        return Boolean.parseBoolean(System.getProperties().getProperty("OPatch.OBREPO"));
    }

    public static Map<String, String> getApplicationWorkingDirectory() {
        return applicationWorkingDirectory;
    }

    public static void setApplicationWorkingDirectory(Map<String, String> applicationWorkingDirectory) {
        OPatchEnv.applicationWorkingDirectory = applicationWorkingDirectory;
    }

    public static void addMSIDCustomResults( Map<String, ICustomizedActionResults> map){
        // Entries are merged in, and a later result replaces an earlier one with the same key.
        msidAIRst.putAll(map);
    }

    public static Map<String, ICustomizedActionResults> getMSIDCustomResults(){
        return msidAIRst;
    }

    public static boolean isSparseCopy() {
        return isSparseCopy;
    }

    public static void setSparseCopy(boolean isSparseCopy) {
        OPatchEnv.isSparseCopy = isSparseCopy;
    }

    public static boolean isAutoRollbackSubsets() {
        return autoRollbackSubsets;
    }

    public static void setAutoRollbackSubsets(boolean autoRollbackSubsets) {
        OPatchEnv.autoRollbackSubsets = autoRollbackSubsets;
    }

    public static String getTmpUnzipLocation(String zipName) {
        // Gives <OH>/.patch_storage/unzip_action/<zipName> without creating it.
        StringBuffer buff = new StringBuffer(getPatchStorageDirectoryPath(getOracleHome()));
        buff.append(File.separator);
        buff.append("unzip_action");
        buff.append(File.separator);
        buff.append(zipName);
        return buff.toString();
    }

    public static String getUnzipActionLocation() {
        StringBuffer buff = new StringBuffer(getPatchStorageDirectoryPath(getOracleHome()));
        buff.append(File.separator);
        buff.append("unzip_action");
        return buff.toString();
    }

    /*
    * This API sets Application verison for MSID deployment.
    * The highest fa_deploy timestamp (yyyyMMddHHmmss) under the oracle home, plus 10 seconds, is used.
    * If there is none, the apply timestamp is used instead.
    * Application Version is the timestamp followed by "." and its last 8 digits.
    * */
    public static void setApplicationVersion(String patchId) {
        String newTimeStr = "";
        String highestTimeStampDir = "";
        String msidUpi = "";
        // Highest deploy timestamps and the result share this 14-digit yyyyMMddHHmmss pattern.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        // Looks for <OH>/<FA_DEPLOY_PATH>. Without that directory the apply timestamp is used.
        Path f = WrapperFactory.getNioServiceWrapper().getPath(getOracleHome(), StringResource.FA_DEPLOY_PATH);
        if (Files.isDirectory(f)){
            OPatchMSIDTimestamp msidHTS = new OPatchMSIDTimestamp();
            // OPatchMSIDTimestamp finds the highest timestamp under the deploy path.
            highestTimeStampDir = msidHTS.getHighestTimestampForAll(getOracleHome(), StringResource.FA_DEPLOY_PATH);
            if(highestTimeStampDir != null && !highestTimeStampDir.equals("")){
                // Adding 10 seconds keeps the new version above the highest existing one.
                int secToAdd = 10;
                try {
                    Date dateForAppVer = dateFormatter.parse(highestTimeStampDir);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateForAppVer);
                    cal.add(Calendar.SECOND, secToAdd);
                    // Calendar carries the 10 seconds into the minute, hour or day as needed.
                    newTimeStr = dateFormatter.format(cal.getTime());
                }
                catch (ParseException e){
                    OLogger.printlnOnLog("HighestTimeStampDir not in yyyyMMddHHmmss format. Failed to parse HighestTimeStampDir.");
                }
            }
        }
        // Any earlier failure leaves "", which selects the apply timestamp.
        if (newTimeStr == null || newTimeStr.equals("")) {
            OLogger.printlnOnLog("Failed to get HighestTimeStampDir, Default to Apply TimeStamp");
            // The apply timestamp comes from the invoke timestamp, or from msidDate when that
            // cannot be parsed.
            newTimeStr = getApplicationVersionApplyTS();
            OLogger.printlnOnLog("APPLY TimeStamp: " + newTimeStr);
        }
        // UPI is the last 8 digits of the timestamp
        msidUpi = newTimeStr.substring(newTimeStr.length() - 8);
        // The last 8 digits of yyyyMMddHHmmss are ddHHmmss, so the version reads <14
        // digits>.<ddHHmmss>.
        applicationVersion = newTimeStr + "." + msidUpi;
        OLogger.printlnOnLog("MSID APPLICATION VERSION SET: " + applicationVersion);
    }

    private static String getApplicationVersionApplyTS(){
        String timeStr = "";
        SimpleDateFormat dateFormatter = null;
        try {
            dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // The invoke timestamp is expected in this log-file form, with an underscore between
            // the date and the time.
            SimpleDateFormat dateFormatterLogFile = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa", Locale.ENGLISH);
            String invokedTS = getInvokeTimeStamp();
            // A null or mismatched invoke timestamp throws, and the catch below uses msidDate.
            Date dateForLogFile = dateFormatterLogFile.parse(invokedTS);
            timeStr = dateFormatter.format(dateForLogFile);
        }
        catch(Throwable t) {
            // msidDate is the class-load time, not the time of this call.
            timeStr = dateFormatter.format(msidDate);
        }
        // Guards against an empty result by using msidDate as well.
        if(timeStr == null || "".equals(timeStr.trim())) {
            timeStr = dateFormatter.format(msidDate);
        }
        return timeStr;
    }

    public static String getApplicationVersion() {
        return applicationVersion;
    }

    public static boolean isNApplySDKSession() {
        return isNApplySDKSession;
    }

    public static void setNApplySDKSession(boolean isNApplySDKSession) {
        OPatchEnv.isNApplySDKSession = isNApplySDKSession;
    }

    // results are cached per oracle home
    public static boolean isDBHome(String oracleHomePath) {
        // Keys are compared as exact strings, so "/u01/oh" and "/u01/oh/" are looked up and cached
        // separately.
        if (isDBHomeCache.containsKey(oracleHomePath)) {
            return isDBHomeCache.get(oracleHomePath);
        }
        // The first answer for a path is cached for the rest of the process.
        Boolean db = IPMUtil.isDBHome(oracleHomePath);
        isDBHomeCache.put(oracleHomePath, db);
        return db;
    }

    public static boolean isSnowBall() {
             try {
                 if (getOracleHome() == null) {
                     return false;
                 }

                 // Any exception while getting the model code, including a missing home, gives
                 // false.
                 int modelCode = PatchingModel.returnModelCode(getOracleHome());

                 // Only a model code of exactly 2 returns true.
                 if (modelCode != 2) {
                     return false;
                 }
               } catch (Exception ex) {
                    return false;
               }
             return true;
           }

    public static boolean isNextGenUpgradePatchingSupported() {
        return IPMUtil.isNextGenUpgradePatchingSupported();
    }

    public static boolean isCUPSupported() {
        return isCupSupported;
    }

    public static void setIsCupSupported(boolean flag) {
        isCupSupported = flag;
    }

    public static boolean isCUP2Supported() {
        return isCup2Supported;
    }

    public static void setIsCup2Supported(boolean flag) {
        isCup2Supported = flag;
    }

    public static Boolean getIsInventoryConverted() {
        return isInventoryConverted;
    }

    public static void setIsInventoryConverted(Boolean isInventoryConverted) {
        OPatchEnv.isInventoryConverted = isInventoryConverted;
    }

    public static Integer getPlatformID() {
        return OPatchEnv.platformID;
    }

    public static void setPlatformID (Integer platformID) {
        OPatchEnv.platformID = platformID;
    }

    public static Integer getPatchingModel() {
        return OPatchEnv.patchingModel;
    }

    public static void setPatchingModel (Integer patchingModel) {
        OPatchEnv.patchingModel = patchingModel;
    }

    public static void destroyObject() {
        // Resets only the per-operation lists, arrays and the string pool. Flags, caches and
        // alreadyCopiedFileSet are kept.
        napplyData = null;
        wlsPrereqOneOffsList.clear();
        ToBeRolledBackPatchIDs.clear();
        autoRollbackList = new OneOffEntry[0];
        patchesToRoll = new OneOffEntry[0];
        conflictPatches = new OneOffEntry[0];
        pi = null;
        // Replaces the public pool, so references to the old pool held elsewhere are not reset.
        stringPool = new StringPool();

    }

    public static boolean isFileAlreadyCopied(String file){
        boolean result = false;
        // Exact string match, so two spellings of the same file count as different entries.
        result = alreadyCopiedFileSet.contains(file);
        return result;
    }

    public static void addFileAlreadyCopied(String file){
        alreadyCopiedFileSet.add(file);
    }

    public static void printCASDynamicLoadingToLog(String msg, boolean printConsole) {
            if(printConsole){
                System.out.println("CAS Dynamic Loading :" +msg);
            }
            else {
                OLogger.printlnOnLog("CAS Dynamic Loading :" + msg);
            }
    }

    public static void checkAndSetCupFlag(String oracleHomePath){
        // Online sessions and online patches turn both CUP flags off and never load
        // HomeOperations.
        if (!isOnline() && !isOnlinePatch()) {
            // An existing HomeOperations for the same home, compared without regard to case, is
            // reused and the CUP flags are left as they were.
            if (IPM.INSTANCE.getReadServices().getHomeOperations() == null ||
                    !IPM.INSTANCE.getReadServices().getHomeOperations().getHomeDir().equalsIgnoreCase(oracleHomePath)) {
                OLogger.printlnOnLog("CUP_LOG: Trying to load HomeOperations object");
                HomeOperationsExt homeOp = null;
                try {
                    // Asks the factory for HomeOperations for this home.
                    homeOp = HomeOperationsFactory.getInstance().getHomeOperations(oracleHomePath);
                } catch (Throwable t) {
                    // A missing provider just means no CUP support.
                    if (t instanceof HomeOperationsProviderNotFoundException) {
                        setIsCupSupported(false);
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations provider not available");
                    } else {
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations provider available, but failed to create HomeOperation object. Error! " + t.getMessage());
                        // Any other failure is fatal, and the new exception keeps the original
                        // stack trace.
                        RuntimeException re = new RuntimeException("Exception when creating HomeOperations.", t);
                        re.setStackTrace(t.getStackTrace());
                        throw re;
                    }
                }

                // A created object enables CUP and is shared through IPM's read services.
                if (homeOp != null) {
                    setIsCupSupported(true);
                    IPM.INSTANCE.getReadServices().setHomeOperations(homeOp);
                    // CUP 2.0 needs getApplyInventoryComponents to be implemented. Otherwise the
                    // session runs as CUP 1.0.
                    if (homeOp.isMethodImplemented("getApplyInventoryComponents")) {
                        setIsCup2Supported(true);
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations object created. CUP2.0 is enabled");
                    } else {
                        setIsCup2Supported(false);
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations object created. CUP1.0 is enabled");
                    }
                } else {
                    // A factory that returns null without throwing also disables CUP.
                    setIsCupSupported(false);
                    OLogger.printlnOnLog("CUP_LOG: This is unusual state. HomeOperations object is null, but it should not be null " +
                            "if HomeOperations create went thru. CUP is not available");
                }
            }
        } else{
            setIsCupSupported(false);
            setIsCup2Supported(false);
            OLogger.printlnOnLog("Online Patching is not supported on CUP enabled environment.Hence, opatch executes in legacy flow");
        }
    }

    public static Map<String, Boolean> getFirstAppDirMap() {
        return firstAppDirMap;
    }

    public static void setFirstAppDirMap(Map<String, Boolean> firstAppDirMap) {
        OPatchEnv.firstAppDirMap = firstAppDirMap;
    }

    public static boolean isFullDBCasRepo() {
        return isFullDBCasRepo;
    }

    public static void setFullDBCasRepo(boolean isFullDBCasRepo) {
        OPatchEnv.isFullDBCasRepo = isFullDBCasRepo;
    }

    public static void setPrePostMakePresent(boolean prePostMake) {
        prePostMakePresent = prePostMake;
    }

    public static boolean isPrePostMakePresent() {
        return prePostMakePresent;
    }

    // Below are the flags used to enable legacy and new flow of CASMetadataRepo
    public static boolean isLegacyNioEnable(){
        return legacyNioEnable;
    }

    public static void setLegacyNioEnable(boolean legacyNioEnable){
        OPatchEnv.legacyNioEnable = legacyNioEnable;
    }

    public static boolean iscleanupArchives(){
         return cleanuparchives;
    }

    public static void setutilCleanupArchivesSpecified(final boolean cleanuparchives){
         OPatchEnv.cleanuparchives = cleanuparchives;
    }

    public static boolean isLsArchives(){
        return lsarchives;
    }

    public static void setutilLsArchivesSpecified(final boolean lsarchives){
        OPatchEnv.lsarchives = lsarchives;
    }

    public static boolean isutilUnArchive(){
        return unarchive;
    }

    public static void setutilUnArchiveSpecified(final boolean unarchive){
        OPatchEnv.unarchive = unarchive;
    }

    public static void setutilObfuscateSpecified(final boolean obfuscate){
        OPatchEnv.unarchive = obfuscate;
    }

    public static void setutilDeobfuscateSpecified(final boolean deobfuscate){
        OPatchEnv.unarchive = deobfuscate;
    }

    public static String getPatchArchiveDir() {
        return patchArchiveDir;
    }

    public static void setPatchArchiveDir(String patchArchiveDir) {
        OPatchEnv.patchArchiveDir = patchArchiveDir;
    }

    public static ArrayList<String> getPatchesForUtilArchive() {
        return patchesForUtilArchive;
    }

    public static ArrayList<String> getPatchesForUtilObfuscation(){
      return patchesForUtilObfuscation;
    }

    public static void setPatchesForUtilObfuscation(final ArrayList<String> patchesForUtilObfuscation){
        OPatchEnv.patchesForUtilObfuscation = patchesForUtilObfuscation;
    }

    public static void setPatchesForUtilArchive(ArrayList<String> patchesForUtilArchive) {
        OPatchEnv.patchesForUtilArchive = patchesForUtilArchive;
    }

    public static List<String> getExcludeJarListFromOPatchProp(){
        FileReader reader;
        String exclJarList [];
        exclJarList = new String[0];
        try {
            // Reads opatch.properties again on each call.
            reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);
            // OPATCH_EXCLUDE_JAR_LIST holds comma-separated names.
            String opatchCasExclJars = p.getProperty("OPATCH_EXCLUDE_JAR_LIST");

            OLogger.printlnOnLog("Found OPATCH_ENV_EXCLUDE_JAR_LIST variable: " + opatchCasExclJars);

            if(opatchCasExclJars != null && !opatchCasExclJars.isEmpty()){
                // Split on commas with no trimming, so "a.jar, b.jar" gives "a.jar" and " b.jar".
                exclJarList  = opatchCasExclJars.split(",");
            }
        } catch( IOException e ){
            OLogger.printlnOnLog(
                    "Error: OPatch does not have opatch.properties file under OPatch/config. Please check OPatch is unzipped properly");
        }
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it. A
        // missing file or key gives an empty list.
        return Arrays.asList(exclJarList);
    }

    static void getObfuscatePsProp() {
        FileReader reader;
        try {
            reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);
            String psObfuscation = p.getProperty("PS_OBFUSCATION");
            // Only the exact lowercase "false" turns the flag off. "False", a missing key or a
            // missing file all leave it on.
            if((psObfuscation != null) && psObfuscation.equals("false")){
                OLogger.printlnOnLog("Patch Storage obfuscation is set to false (flag was set in opatch.properties");
                obfuscatePsEnable = new Boolean("false");
            } else {
                OLogger.printlnOnLog("Patch Storage obfuscation is set to true by default (flag false was not set in opatch.properties");
                obfuscatePsEnable = new Boolean("true");
            }
        } catch( IOException e ){
            OLogger.printlnOnLog(
                    "Warning: OPatch does not have opatch.properties file under OPatch/config. Set PS_OBFUSCATION to true by derault");
            // A missing or unreadable properties file defaults the flag to true.
            obfuscatePsEnable = new Boolean("true");
        }
    }

    public static boolean getSkipFuserWarningsProp() {
        FileReader reader;
        try {
            // Reads the file on every call, with no caching.
            reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);
            String skipFuser = p.getProperty("SKIP_FUSER_WARNINGS");
            // "true" in any case returns true.
            if((skipFuser != null) && skipFuser.equalsIgnoreCase("true")){
                OLogger.printlnOnLog("SKIP_FUSER_WARNINGS is set to true (flag was set in opatch.properties)");
                return true;
            } else if (skipFuser != null && skipFuser.equalsIgnoreCase("false")) {
                OLogger.printlnOnLog("SKIP_FUSER_WARNINGS is set to false (flag was set in opatch.properties)");
                return false;
            } else {
                // A missing key or any value other than true or false returns true.
                OLogger.printlnOnLog("SKIP_FUSER_WARNINGS is set to true (default)");
                return true;
            }
        } catch( IOException e ){
            OLogger.printlnOnLog(
                    "Warning: OPatch does not have opatch.properties file under OPatch/config.");
            // A missing properties file also returns true.
            return true;
        }
    }

    public static void setutilDeleteInactivePatches(boolean deleteInactivePatches) {
        OPatchEnv.deleteInactivePatches = deleteInactivePatches;
    }

    public static boolean getutilDeleteInactivePatches() {
        return deleteInactivePatches;
    }

    public static void setutilListOrderedInactivePatches(boolean listOrderedInactivePatches) {
        OPatchEnv.listOrderedInactivePatches = listOrderedInactivePatches;
    }

    public static boolean getutilListOrderedInactivePatches() {
        return listOrderedInactivePatches;
    }

    public static void setJarFileTS(Path f) throws IOException {
        // Stores the last-modified time of the given file. A read failure propagates as
        // IOException and leaves the old value.
        BasicFileAttributes attr = Files.readAttributes(f, BasicFileAttributes.class);
        jarFileTS = attr.lastModifiedTime();
    }

    public static FileTime getJarFileTS(){
        return jarFileTS;
    }
}// end of OPatchEnv class
