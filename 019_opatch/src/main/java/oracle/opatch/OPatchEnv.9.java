package oracle.opatch;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.glcm.opatch.common.api.install.HomeOperationsExt;
import oracle.glcm.opatch.common.api.install.HomeOperationsFactory;
import oracle.glcm.opatch.common.api.install.HomeOperationsProviderNotFoundException;
import oracle.opatch.ipm.IPM;
import oracle.opatch.ipm.IPMUtil;
import oracle.opatch.napplyhelper.NApplyData;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchsdk.OPatchMSIDTimestamp;
import oracle.opatch.ops.Feature;
import oracle.opatch.ops.OPS;
import oracle.opatch.wrappers.WrapperFactory;

public class OPatchEnv {

    private static Date msidDate = new Date();

    private static NApplyData napplyData;

    private static boolean isNApplySDKSession = false;

    private static boolean autoRollbackSubsets;

    private static boolean cleanuparchives;

    private static boolean lsarchives;

    private static boolean unarchive;

    // used by util -deleteInactivePatches
    private static boolean deleteInactivePatches;

    // used by util -listOrderedInactivePatches
    private static boolean listOrderedInactivePatches;

    // used by util -deobfuscateXMLFile and util -obfuscateXMLFile
    private static ArrayList<String> patchesForUtilObfuscation;

    // this list stores the patches which needs to be zipped/unzipped for util:archive/util:unArchive.
    private static ArrayList<String> patchesForUtilArchive;

    private static String patchArchiveDir;

    private static ArrayList wlsPrereqOneOffsList;
    private static ArrayList ToBeRolledBackPatchIDs;

    private static OneOffEntry[] autoRollbackList;
    private static boolean isOnlinePatch;
    private static boolean isOnline;

    private static OneOffEntry[] patchesToRoll;
        // list of patches to roll

    private static OneOffEntry[] conflictPatches;
        // list of conflict patches

    private static OneOffEntry[] pi;

    private static boolean prePostMakePresent;

    public static StringPool stringPool;

    // key is the application name, value is its working directory, for custom actions
    public static Map<String, String> applicationWorkingDirectory;

    // custom action results for MSID
    private static Map<String, ICustomizedActionResults> msidAIRst;

    private static boolean isSparseCopy;

    private static Set<String> alreadyCopiedFileSet;

    // this is to store the application version string for MSID deployment
    private static String applicationVersion;

    private static FileTime jarFileTS;

    private static boolean isCupSupported;

    private static boolean isCup2Supported;

    private static Map<String, Boolean> firstAppDirMap;

    // caches whether an oracle home is a DB home
    private static Map<String, Boolean> isDBHomeCache;

    private static Boolean isInventoryConverted;

    private static Integer platformID;

    private static Integer patchingModel;

    private static boolean isFullDBCasRepo;

    private static PatchingFlow patchingFlow;

    // if set to true on a non next-gen home, the CAS_REPO patching flow is used
    private static boolean legacyNioEnable;

    // boolean variable to hold the value of PS_OBFUSCATION flag in opatch.properties file
    private static Boolean obfuscatePsEnable;

    private static boolean pruneSpace;

    private static String maxMem;

    private static String invokeTs;

    /**
     * Chooses the flow in this order. No CAS feature gives LEGACY. CAS present but the CAS repo
     * disabled gives TWO_PHASE. On a next-gen home, CAS_REPO is used only if the repo file system
     * is supported. On any other home, legacyNioEnable decides between CAS_REPO and TWO_PHASE.
     */
    public static void setPatchingFlow() {
        if (OPS.INSTANCE.getSupportServices().isSupport(Feature.CAS)){
            if (isCasRepoEnabled()) {
                if (isNextGenHome()) {
                    if (WrapperFactory.getNioServiceWrapper().isRepoFileSystemSupported()){
                        patchingFlow = PatchingFlow.CAS_REPO;
                    } else {
                        patchingFlow = PatchingFlow.TWO_PHASE;
                    }
                } else {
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
        // The flow is worked out once, on first use. Changing legacyNioEnable or the home
        // afterwards has no effect until setPatchingFlow is called again.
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
        // The system property is read on every call. Only "true", in any case, enables parallel
        // patching.
        return Boolean.valueOf(System.getProperty("OPatch.PARALLEL_ON_FMW_OH", "false"));
    }

    /**
     * Returns the file in oracleHome/appDir whose name starts with startStr and has the largest
     * numeric suffix. The suffix is compared as a number, not as text. For example, with startStr
     * "latest_", the file "latest_100.bak" wins over "latest_15". Only the part before the first
     * "." is parsed. When two suffixes are equal, the first one listed is kept. Returns null if
     * the directory is missing or nothing matches.
     */
    public static Path getLatestFileWtihStartString(String oracleHomePath, String appDir, String startStr) {
        Path appPath = WrapperFactory.getNioServiceWrapper().getPath(oracleHomePath + File.separator + appDir);
        OLogger.printlnOnLog("OPatch searches latest/prior pointer file in the path: " + appPath.toAbsolutePath().toString());
        Path latestFile = null;
        long timestamp = 0;
        if (Files.isDirectory(appPath)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(appPath)) {
                for (Path f : stream) {
                    String fileName = f.getFileName().toString();
                    if (fileName.startsWith(startStr)) {
                        // only the part before the first "." is the timestamp
                        String appVer = fileName.substring(startStr.length());
                        String timeStampString = appVer;
                        if (appVer.contains(".")) {
                            timeStampString = appVer.split("\\.")[0];
                        }
                        // The search starts from 0, so a file whose suffix is 0 is never chosen. A
                        // suffix that is not a number makes Long.parseLong throw
                        // NumberFormatException, and this method does not catch it.
                        if (Long.parseLong(timeStampString) > timestamp) {
                            timestamp = Long.parseLong(timeStampString);
                            latestFile = f;
                        }
                    }
                }
            } catch (IOException e) {
                // A listing error is only logged. The best match found so far, or null, is still
                // returned.
                OLogger.debug(e.getMessage());
            }
        } else {
            OLogger.printlnOnLog("Application path doesn't exist or not readable.");
        }
        return latestFile;
    }

    public static boolean isObrepo() {
        // An absent property parses as false.
        return Boolean.parseBoolean(System.getProperties().getProperty("OPatch.OBREPO"));
    }

    public static Map<String, String> getApplicationWorkingDirectory() {
        return applicationWorkingDirectory;
    }

    public static void setApplicationWorkingDirectory(Map<String, String> applicationWorkingDirectory) {
        OPatchEnv.applicationWorkingDirectory = applicationWorkingDirectory;
    }

    public static void addMSIDCustomResults( Map<String, ICustomizedActionResults> map){
        // Entries for application names already present are overwritten by the new results.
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
        // Each zip gets its own directory under <patch storage>/unzip_action, the same base that
        // getUnzipActionLocation returns.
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
        // Both sources below format with yyyyMMddHHmmss, so newTimeStr is 14 digits when it is
        // used.
        String newTimeStr = "";
        String highestTimeStampDir = "";
        String msidUpi = "";
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        Path f = WrapperFactory.getNioServiceWrapper().getPath(getOracleHome(), StringResource.FA_DEPLOY_PATH);
        if (Files.isDirectory(f)){
            OPatchMSIDTimestamp msidHTS = new OPatchMSIDTimestamp();
            highestTimeStampDir = msidHTS.getHighestTimestampForAll(getOracleHome(), StringResource.FA_DEPLOY_PATH);
            if(highestTimeStampDir != null && !highestTimeStampDir.equals("")){
                // Adding 10 seconds makes the new version later than every existing fa_deploy
                // timestamp. Calendar carries the overflow, so a value ending in 235955 rolls over
                // to the next day, ending in 000005.
                int secToAdd = 10;
                try {
                    Date dateForAppVer = dateFormatter.parse(highestTimeStampDir);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateForAppVer);
                    cal.add(Calendar.SECOND, secToAdd);
                    newTimeStr = dateFormatter.format(cal.getTime());
                }
                catch (ParseException e){
                    OLogger.printlnOnLog("HighestTimeStampDir not in yyyyMMddHHmmss format. Failed to parse HighestTimeStampDir.");
                }
            }
        }
        if (newTimeStr == null || newTimeStr.equals("")) {
            OLogger.printlnOnLog("Failed to get HighestTimeStampDir, Default to Apply TimeStamp");
            newTimeStr = getApplicationVersionApplyTS();
            OLogger.printlnOnLog("APPLY TimeStamp: " + newTimeStr);
        }
        // UPI is the last 8 digits of the timestamp
        msidUpi = newTimeStr.substring(newTimeStr.length() - 8);
        applicationVersion = newTimeStr + "." + msidUpi;
        OLogger.printlnOnLog("MSID APPLICATION VERSION SET: " + applicationVersion);
    }

    /**
     * Converts the invoke timestamp from the log-file pattern yyyy-MM-dd_HH-mm-ssa into
     * yyyyMMddHHmmss. Any failure, including a null or unparsable invokeTs, falls back to
     * msidDate. msidDate is fixed when the class is loaded, so repeated fallbacks give the same
     * value.
     */
    private static String getApplicationVersionApplyTS(){
        String timeStr = "";
        SimpleDateFormat dateFormatter = null;
        try {
            dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            SimpleDateFormat dateFormatterLogFile = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ssa", Locale.ENGLISH);
            String invokedTS = getInvokeTimeStamp();
            Date dateForLogFile = dateFormatterLogFile.parse(invokedTS);
            timeStr = dateFormatter.format(dateForLogFile);
        }
        catch(Throwable t) {
            timeStr = dateFormatter.format(msidDate);
        }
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
        if (isDBHomeCache.containsKey(oracleHomePath)) {
            return isDBHomeCache.get(oracleHomePath);
        }
        Boolean db = IPMUtil.isDBHome(oracleHomePath);
        isDBHomeCache.put(oracleHomePath, db);
        return db;
    }


    /**
     * Returns true only when the home's model code is 2. A null oracle home, or any exception
     * while reading the code, gives false.
     */
    public static boolean isSnowBall() {
             try {
                 if (getOracleHome() == null) {
                     return false;
                 }

                 int modelCode = PatchingModel.returnModelCode(getOracleHome());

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


    /**
     * Resets per-session patch lists. Arrays become empty rather than null, so callers can still
     * iterate them, and a fresh StringPool is created. Flags, caches, patchingFlow and the
     * copied-file set keep their values.
     */
    public static void destroyObject() {
        napplyData = null;
        wlsPrereqOneOffsList.clear();
        ToBeRolledBackPatchIDs.clear();
        autoRollbackList = new OneOffEntry[0];
        patchesToRoll = new OneOffEntry[0];
        conflictPatches = new OneOffEntry[0];
        pi = null;
        stringPool = new StringPool();

    }
    public static boolean isFileAlreadyCopied(String file){
        boolean result = false;
        // The check is an exact string match, so the same file reached by a different path string
        // counts as not copied.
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

    /**
     * Online and online-patch modes always switch CUP and CUP2 off. Otherwise a HomeOperations
     * object is loaded only when none is set, or when the one that is set belongs to another home.
     * The home directories are compared ignoring case. When the current object already matches,
     * both flags are left as they were.
     */
    public static void checkAndSetCupFlag(String oracleHomePath){
        if (!isOnline() && !isOnlinePatch()) {
            if (IPM.INSTANCE.getReadServices().getHomeOperations() == null ||
                    !IPM.INSTANCE.getReadServices().getHomeOperations().getHomeDir().equalsIgnoreCase(oracleHomePath)) {
                OLogger.printlnOnLog("CUP_LOG: Trying to load HomeOperations object");
                HomeOperationsExt homeOp = null;
                try {
                    homeOp = HomeOperationsFactory.getInstance().getHomeOperations(oracleHomePath);
                } catch (Throwable t) {
                    // A missing provider is not an error; it only means CUP is unavailable. Any
                    // other failure stops the run.
                    if (t instanceof HomeOperationsProviderNotFoundException) {
                        setIsCupSupported(false);
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations provider not available");
                    } else {
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations provider available, but failed to create HomeOperation object. Error! " + t.getMessage());
                        RuntimeException re = new RuntimeException("Exception when creating HomeOperations.", t);
                        // Copying the cause's stack trace makes the wrapper report the original
                        // failure site.
                        re.setStackTrace(t.getStackTrace());
                        throw re;
                    }
                }

                if (homeOp != null) {
                    setIsCupSupported(true);
                    IPM.INSTANCE.getReadServices().setHomeOperations(homeOp);
                    // CUP2 is turned on only when the provider implements
                    // getApplyInventoryComponents. Otherwise the session uses CUP1.
                    if (homeOp.isMethodImplemented("getApplyInventoryComponents")) {
                        setIsCup2Supported(true);
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations object created. CUP2.0 is enabled");
                    } else {
                        setIsCup2Supported(false);
                        OLogger.printlnOnLog("CUP_LOG: HomeOperations object created. CUP1.0 is enabled");
                    }
                } else {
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

    /**
     * Reads OPATCH_EXCLUDE_JAR_LIST from opatch.properties as a comma-separated list. Entries are
     * not trimmed, so "a.jar, b.jar" yields " b.jar". A missing or empty key, or an unreadable
     * file, gives an empty list. The list comes from Arrays.asList, so it is fixed-size and cannot
     * grow or shrink.
     */
    public static List<String> getExcludeJarListFromOPatchProp(){
        FileReader reader;
        String exclJarList [];
        exclJarList = new String[0];
        try {
            reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);
            String opatchCasExclJars = p.getProperty("OPATCH_EXCLUDE_JAR_LIST");

            OLogger.printlnOnLog("Found OPATCH_ENV_EXCLUDE_JAR_LIST variable: " + opatchCasExclJars);

            if(opatchCasExclJars != null && !opatchCasExclJars.isEmpty()){
                exclJarList  = opatchCasExclJars.split(",");
            }
        } catch( IOException e ){
            OLogger.printlnOnLog(
                    "Error: OPatch does not have opatch.properties file under OPatch/config. Please check OPatch is unzipped properly");
        }
        return Arrays.asList(exclJarList);
    }

    static void getObfuscatePsProp() {
        FileReader reader;
        try {
            reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);
            String psObfuscation = p.getProperty("PS_OBFUSCATION");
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
            obfuscatePsEnable = new Boolean("true");
        }
    }

    public static boolean getSkipFuserWarningsProp() {
        FileReader reader;
        try {
            reader = new FileReader(getOPatchPropertiesFile());
            Properties p = new Properties();
            p.load(reader);
            String skipFuser = p.getProperty("SKIP_FUSER_WARNINGS");
            // The value is checked ignoring case. Anything other than "true" or "false", including
            // a missing key or an unreadable file, defaults to true.
            if((skipFuser != null) && skipFuser.equalsIgnoreCase("true")){
                OLogger.printlnOnLog("SKIP_FUSER_WARNINGS is set to true (flag was set in opatch.properties)");
                return true;
            } else if (skipFuser != null && skipFuser.equalsIgnoreCase("false")) {
                OLogger.printlnOnLog("SKIP_FUSER_WARNINGS is set to false (flag was set in opatch.properties)");
                return false;
            } else {
                OLogger.printlnOnLog("SKIP_FUSER_WARNINGS is set to true (default)");
                return true;
            }
        } catch( IOException e ){
            OLogger.printlnOnLog(
                    "Warning: OPatch does not have opatch.properties file under OPatch/config.");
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

    /**
     * Records the file's last-modified time. If reading the attributes fails, the IOException
     * propagates and the previous value is kept.
     */
    public static void setJarFileTS(Path f) throws IOException {
        BasicFileAttributes attr = Files.readAttributes(f, BasicFileAttributes.class);
        jarFileTS = attr.lastModifiedTime();
    }

    public static FileTime getJarFileTS(){
        return jarFileTS;
    }
}
