/*
 * Static helpers shared by the database patching flow. They turn command-line options into yes/no
 * answers, sort the session's patches by asking SessionPatches about each one, and place the
 * current node in a rolling order by counting how many hosts already hold each patch. Several
 * checks cache their answer in the SessionData singleton, so the first computed value is reused
 * for the rest of the process. Other helpers read the configuration graph from the PatchPlanner
 * singleton, read or update out-of-place session info through OOPSessionInfoHandler, run shell
 * commands as a chosen user through GISystemCall, and fetch cluster state from remote nodes
 * through OUIDriver. setupEnvironment writes JVM system properties and the native library
 * location, and code that reads them sees them only after it has run.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.FileUtils;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingSessionInfoStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionCookie;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfo;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.patchlevel.OracleHomePatchLevel;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.helper.util.HelperUtility;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cluster.cmdtools.SRVCTLUtil;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.gridhome.GridHomeFactory;
import oracle.cluster.util.NotExistsException;
import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.remote.HostData;
import oracle.dbsysmodel.driver.sdk.productdriver.remote.RemoteNodes;
import oracle.dbsysmodel.driver.sdk.util.FileUtility;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;
import oracle.sysman.oii.oiix.OiixPathOps;

/**
 * Utility class for helping in database patching related functional requirements
 * that can be shared across different usages.
 */

public class DBPatchingHelper {
    /**
     * The {@link Logger} instance to log from this class.
     */
    private static final Logger _logger =
        Logger.getLogger(DBPatchingHelper.class.getName());
    /**
     * Position of the current host in a patch's rolling order, as returned by
     * identifyNodeOfPatching. Apply and rollback map the same host count to opposite ends of this
     * order.
     */
    public enum NodeOfPatching {FIRST, MIDDLE, LAST};

    /**
     * Sets up the environment variables so that all the helper code can make use of them
     * at various places, based on the product-home that is being used for patching.
     *
     * @param productHome
     *     Product home that is being used for patching in the current SESSION .
     * @param invPtrStr
     *     invPtr file to be used as --invptr option.
     */
    public static void setupEnvironment(
            final String productHome, final String invPtrStr) {
        // Built as a path string that is later reused for both installer properties and as the
        // root of the native library path.
        StringBuffer ouiLocation  = null;
        // A non-blank OPatch.OUI_LOCATION system property overrides the home-based path. A
        // whitespace-only value falls through to the productHome branch.
        String cmdOuiLocation = System.getProperty(
            "OPatch.OUI_LOCATION");
        // if incoming OUI_LOCATION property is there, we just use that to set the
        // environment variables, otherwise construct the OUI_LOCATION based on product-home
        // location and write as environment variables.
        if ( cmdOuiLocation != null && cmdOuiLocation.trim().length() != 0) {
            ouiLocation = new StringBuffer (cmdOuiLocation);
        } else {
            // Example: productHome /u01/app/db with a '/' separator gives /u01/app/db/oui.
            ouiLocation  = new StringBuffer (productHome);
            ouiLocation.append(File.separator);
            ouiLocation.append("oui");
        }

        // Both installer properties get the same location, whether it came from the override or
        // from productHome.
        System.setProperty("oracle.installer.oui_loc",
                ouiLocation.toString());

        System.setProperty(
                "oracle.installer.startup_location",
                ouiLocation.toString());

        //Setup the path so that all the shared libraries will be loaded.
        String sLibraryLoc = OiixPathOps.concatPath(ouiLocation.toString(),
                "lib");
        // For the example above, the library path becomes /u01/app/db/oui/lib followed by the
        // current platform's directory name. It is converted to native form before HelperUtility
        // receives it.
        String dirName =
                OUIDriver.Platform.getCurrentPlatformDirectoryName();
        sLibraryLoc = OiixPathOps.concatPath(sLibraryLoc, dirName);
        sLibraryLoc = OiixPathOps.getNativeForm(sLibraryLoc);
        HelperUtility.setSLibLocn(sLibraryLoc);

        // The inventory pointer property is set only when a non-empty invPtrStr is given.
        // Otherwise any value already set for that property stays in place.
        if (!StringUtil.isNullOrEmpty(invPtrStr)) {
            // Set the location of oraInst.loc file
            System.setProperty(
                    "oracle.installer.invPtrLoc",
                    invPtrStr);
        }
    }


    /**
     * Finds is a particular command generate step.
     * @param options
     *        {@link OPatchAutoOptions}
     *
     * @return
     */
    public static boolean isGenerateStepCommand(OPatchAutoOptions options) {

        // Only the exact text produced by Boolean.TRUE.toString() counts, so values such as TRUE
        // or ' true' give false. Null options and a failed option lookup also give false.
        boolean isGenerateStep = false;
        try
        {
            if (options != null) {
                OPatchAutoOption generateStep =
                    options.getOption(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue());
                if ( generateStep != null && Boolean.TRUE.toString().equals(generateStep.getValue())) {
                    isGenerateStep = true;
                }
            }
        }
        catch (OPatchAutoException e)
        {
            isGenerateStep = false;
        }

        return isGenerateStep;
    }

    /**
     * Reports a static configuration when the system snapshot file option exists with a non-empty
     * value. Null options, a missing option or a lookup exception all give false.
     */
    public static boolean isStaticConfiguration(OPatchAutoOptions options){
        boolean staticConfig = false;
        try
        {
            if (options != null) {
                OPatchAutoOption snapShotFileOpt =
                    options.getOption(DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());
                if ( snapShotFileOpt != null && !StringUtil.isNullOrEmpty(snapShotFileOpt.getValue())) {
                    staticConfig = true;
                }
            }
        }
        catch (OPatchAutoException e)
        {
            staticConfig = false;
        }
        return staticConfig;
    }

    /**
     * Finds is a particular command non rolling mode.
     * @param options
     *        {@link OPatchAutoOptions}
     *
     * @return
     */
    public static boolean isNonRollingMode(OPatchAutoOptions options) {

        boolean isNonRolling = false;
        try
        {
            if (options != null) {
                OPatchAutoOption nonRollingMode =
                    options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
                if ( nonRollingMode != null ) {
                    // Unlike isGenerateStepCommand, the value is trimmed and parsed without regard
                    // to case, so ' TRUE ' counts as true here.
                    isNonRolling = Boolean.parseBoolean(nonRollingMode.getValue().trim());
                }
            }
        }
        catch (OPatchAutoException e)
        {
            isNonRolling = false;
        }

        return isNonRolling;
    }

    /**
    * Finds is a particular command norestart option enabled
    * @param options
    *        OPatchAutoOptions
    *
    * @return
    */

    public static boolean isNoRestartEnable(OPatchAutoOptions options) {
        boolean isEnable = false;
        try
        {
            if (options != null) {
                OPatchAutoOption noRestart =
                options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue());
                // The norestart switch alone is not enough to return true.
                isEnable = Boolean.parseBoolean(noRestart.getValue());
                if (isEnable) {
                    // A requested norestart is honoured only when the primary patch version from
                    // PatchPlanner is twelve or later by DBPatchingUtil's test. A lower version
                    // turns the result back to false.
                    String primarypatchVersion =
                    PatchPlanner.getInstance().getPrimaryPatchVersion();
                    boolean isTwelveVersion =
                    DBPatchingUtil.isDBVersionTweleveOrLater(primarypatchVersion);
                    isEnable = isEnable && isTwelveVersion;
                }

            }
        }
        catch (OPatchAutoException e)
        {
            isEnable = false;
        }

        return isEnable;
    }

    /**
     * Determines if home or database option is specified during db patching.
     * @param options
     *
     * @return boolean true if any one of the two option is provide
     *
     * @throws OPatchAutoException
     */
    public static boolean isOHOrDatabaseOptionSpecified(OPatchAutoOptions options) throws OPatchAutoException {

        boolean isOHOrDatabaseOptionSpecified = false;
        // The sentinel NO_OH is passed as the default to getValue, so an absent home value can be
        // told apart from any real path.
        String no_Oh = "NO_OH";
        OPatchAutoOption oh = options.getOption("home");
        String home = oh.getValue(no_Oh);
        OPatchAutoOption database = options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue());
        String db = database.getValue();

        if (!home.equals(no_Oh)) {
            isOHOrDatabaseOptionSpecified = true;
        }
        else {
            // When no home was given, the option's value is reset to null. This check therefore
            // also changes the options object that later callers see.
            oh.setValue(null);
        }

        // The database option counts only if it is non-empty under isNullOrEmpty with its second
        // flag set. Either option alone makes the result true, and a failed lookup of either one
        // propagates to the caller.
        if (!StringUtil.isNullOrEmpty(db, true)) {
            isOHOrDatabaseOptionSpecified = true;
        }

        return isOHOrDatabaseOptionSpecified;
    }


    /**
     * Retrieves the resource-bundle name to load the product specific usage, messages etc.
     *
     * @return resource-bundle name
     */
    public static Set<String> getDBResourceBundles() {
        // LinkedHashSet keeps insertion order, which is the lookup order of the bundles below, and
        // drops duplicate names.
        LinkedHashSet<String> bundles =
                new LinkedHashSet<String>();

        // Product specific bundles, in lookup order.
        bundles.add("resources/opatchautodb/usage");
        bundles.add("resources/opatchautodb/messages");
        bundles.add("resources/opatchautodb/opatchauto-db");
        bundles.add("resources/opatchautodb/Bundle");
        bundles.add("resources/opatchautodb/AutomationBundle");
        bundles.add("resources/opatchautodb/readme/Bundle");

        return bundles;


    }

    /**
     * Tests for whether a given String contains whole string or not
     * @param command  - The incoming string
     * @param word
     * @return
     */
    public static boolean findWholeWord(String command, String word)
    {
        // matches must cover the whole string, hence the lazy wildcards at both ends, and \b needs
        // a word boundary on each side of word. For example, ("datapatch -verbose", "datapatch")
        // is true and ("mydatapatch", "datapatch") is false. word is placed into the pattern as
        // written, so any regex characters in it keep their regex meaning.
        return command.matches(".*?\\b"+word+"\\b.*?");
    }

    /**
     * Finds out the version of db specific to this session
     * @param target - PatchTarget object to be processed
     * @return
     */
    public static String getDBVersion(AbstractBaseTarget target){
        // Only DBInstance and RACDatabase targets yield a version. Any other target type, like a
        // null target, gives null.
        String version = null;
        if(target == null){
            return version;
        }
        if(target instanceof DBInstance){
            DBInstance dbInstance = (DBInstance) target;
            version = dbInstance.getVersion();
        }else if(target instanceof RACDatabase){
            RACDatabase racDBInstance = (RACDatabase) target;
            version = racDBInstance.getVersion();
        }
        return version;
    }



    /**
     * Says if this session requires custom plan or not.
     */
    public static boolean isCustomPlan(OPatchAutoOptions options) throws OPatchAutoException {
        boolean isCustom = false;
        // A failed lookup of the binary option is thrown to the caller. isAutoBinaryOption below
        // runs the same test but swallows that exception and returns false.
        OPatchAutoOption binary = options.getOption("binary");
        if(Boolean.parseBoolean(binary.getValue())) {
            isCustom = true;
        }
        return isCustom;
    }
    /**
     * Says if a session specified auto-binary-operation option inside the cmd line or not.
     */
    public static boolean isAutoBinaryOption(OPatchAutoOptions options) {
        boolean isAutoBinary = false;
        try {
            OPatchAutoOption binary = options.getOption("binary");
            if (Boolean.parseBoolean(binary.getValue())) {
                isAutoBinary = true;
            }
        } catch (OPatchAutoException e) {

        }
        return isAutoBinary;
    }

    /**
     * Gets the incoming patch location: the patch location if given,
     * otherwise the patch base directory.
     * @param session
     * @return
     */
    public static String getPatchLocation(PatchSession session) {
        String patchLocation = session.getPatchLocation();
        // A blank or whitespace-only patch location falls back to the base directory, which may
        // itself be null.
        if (StringUtil.isNullOrEmpty(patchLocation, true)) {
            patchLocation = session.getPatchBaseDirectory();
        }
        return patchLocation;
    }


    public static boolean isRollbackUsingPatchId(PatchSession session) {
        boolean isPatchID = false;

        // True only for a rollback session that carries a non-empty patch id. An apply session
        // that has an id still gives false.
        if(session.isRollback() && !StringUtil.isNullOrEmpty(session.getPatchId())) {
            isPatchID = true;
        }
        return isPatchID;
    }

    /**
     * Static method to determine if we are rhp patching or not,
     * Check if rhp patching has already been identified
     * If not, check for each individual patch in patchList to determine
     *
     * @param home
     * @param session
     * @param patchList
     * @return
     */
    public static boolean isRHPPatchingSession(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList)  {
        // Starts true, so a list whose patches all pass the check leaves it true. Any patch that
        // fails turns it false.
        boolean isRHPPatchingSession = true;

        // A non-empty cached value in SessionData skips the scan entirely. The first computed
        // answer is therefore reused for later calls, whatever home or list those calls pass.
        if(!StringUtil.isNullOrEmpty(SessionData.getInstance().isRHPPatching())) {
            isRHPPatchingSession =
                    Boolean.valueOf(SessionData.getInstance().isRHPPatching());
            _logger.log(Level.INFO, "RHP Patching session: " + isRHPPatchingSession);
            return isRHPPatchingSession;
        }

        ArrayList<OPatchPatchInfo> actualPatchList = patchList;
        // A null or empty list returns false without caching anything, so a later call that has
        // patches still runs the scan.
        if(patchList == null || patchList.isEmpty()) {
            return  false;
        }
        for(OPatchPatchInfo individualPatchInfo : actualPatchList) {
            String individualPatch = individualPatchInfo.getPatchLocation();
            // Rollback identifies each patch by id against the installed home. Apply inspects the
            // patch directory given by its location.
            if (session.isRollback()) {
                _logger.log(Level.INFO, "Identifying RHP for rollback");
                String pid = individualPatchInfo.getPatchID();
                if (null == pid) {
                    _logger.log(Level.INFO, "PID is null");
                    //We have to use patch location to find out name
                    if (null == individualPatch) {
                        _logger.log(Level.INFO, "PID not found");
                        // A patch with neither an id nor a location returns false at once and
                        // skips the caching at the end of the method.
                        return false;
                    } else {
                        // Without an id, the last element of the location path serves as the id.
                        // For example, /stage/patches/12345 gives 12345.
                        File patch = new File(individualPatch);
                        pid = patch.getName();
                        _logger.log(Level.INFO, "PID from path is " + pid);
                    }
                }
                _logger.log(Level.INFO, "PID being checked : " + pid);
                try {
                    // A passing patch moves on to the next one. The first failing patch ends the
                    // scan with false.
                    if (SessionPatches.isRHPPatchForRollback(home, pid)) {
                        continue;
                    } else {
                        isRHPPatchingSession = false;
                        _logger.log(Level.INFO, "Non RHP Patches detected in rollback");
                        break;
                    }
                } catch (Exception e) {
                    // An exception marks the session non-RHP but does not stop the loop. Later
                    // patches are still checked, yet none of them can set the result back to true.
                    isRHPPatchingSession = false;
                    _logger.log(Level.INFO, "Unable to determine RHP Patch " + e.getMessage());
                }
            } else {
                //check individual patch
                try {
                    if (SessionPatches.isRHPPatchForApply(individualPatch)  ) {
                        continue;
                    } else {
                        isRHPPatchingSession = false;
                        _logger.log(Level.INFO, "Non RHP Patches detected in apply");
                        break;
                    }
                } catch (Exception e) {
                    isRHPPatchingSession = false;
                    _logger.log(Level.INFO, "Unable to determine RHP Patch " + e.getMessage());
                }
            }
        }
        // The computed answer is stored as the session-wide value that the shortcut at the top
        // reads on later calls.
        SessionData.getInstance().setRHPPatching(isRHPPatchingSession);
        _logger.log(Level.INFO, "RHP Patching session: " + isRHPPatchingSession);
        return isRHPPatchingSession;
    }

    /**
     *  Determines if home being patched is tomcat or micronaut
     * Check if tomcat/micronaut patching has already been identified
     * If not, check for each individual patch in patchList to determine
     * @param home
     * @param session
     * @param patchList
     * @return
     */
    public static boolean isTomcatPatchingSession(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList) {
        // Follows isRHPPatchingSession step for step, but with its own SessionData cache and its
        // own SessionPatches checks for apply and rollback.
        boolean isTomcatPatchingSession = true;

        if(!StringUtil.isNullOrEmpty(SessionData.getInstance().isTomcatPatching())) {
            isTomcatPatchingSession =
                    Boolean.valueOf(SessionData.getInstance().isTomcatPatching());
            _logger.log(Level.INFO, "Tomcat/Micronaut Patching session: " + isTomcatPatchingSession);
            return isTomcatPatchingSession;
        }

        ArrayList<OPatchPatchInfo> actualPatchList = patchList;
        // An empty or null list gives false and leaves the cache unset.
        if(patchList == null || patchList.isEmpty()) {
            return  false;
        }

        for(OPatchPatchInfo individualPatchInfo : actualPatchList) {
            String individualPatch = individualPatchInfo.getPatchLocation();
            if (session.isRollback()) {
                _logger.log(Level.INFO, "Identifying Tomcat/Micronaut patches for rollback");
                String pid = individualPatchInfo.getPatchID();
                if (null == pid) {
                    _logger.log(Level.INFO, "PID is null");
                    //We have to use patch location to find out name
                    if (null == individualPatch) {
                        _logger.log(Level.INFO, "PID not found");
                        return false;
                    } else {
                        File patch = new File(individualPatch);
                        pid = patch.getName();
                        _logger.log(Level.INFO, "PID from path is " + pid);
                    }
                }
                _logger.log(Level.INFO, "PID being checked : " + pid);
                try {
                    // Every patch must pass for the session to count. The first patch that fails
                    // ends the scan with false.
                    if (SessionPatches.isTomcatPatchForRollback(home, pid) ) {
                        continue;
                    } else {
                        isTomcatPatchingSession = false;
                        _logger.log(Level.INFO, "Non Tomcat/Micronaut Patches detected in rollback");
                        break;
                    }
                } catch (Exception e) {
                    isTomcatPatchingSession = false;
                    _logger.log(Level.INFO, "Unable to determine Tomcat/Micronaut Patch " + e.getMessage());
                }
            } else {
                //check individual patch
                try {
                    if (SessionPatches.isTomcatPatchForApply(individualPatch) ) {
                        continue;
                    } else {
                        isTomcatPatchingSession = false;
                        _logger.log(Level.INFO, "Non Tomcat/Micronaut Patches detected in apply");
                        break;
                    }
                } catch (Exception e) {
                    // An exception sets false without breaking, so the remaining patches are still
                    // examined.
                    isTomcatPatchingSession = false;
                    _logger.log(Level.INFO, "Unable to determine Tomcat/Micronaut Patch " + e.getMessage());
                }
            }
        }
        // Cached so that later calls return this value without scanning again.
        SessionData.getInstance().setTomcatPatching(isTomcatPatchingSession);
        _logger.log(Level.INFO, "Tomcat/Micronaut Patching session: " + isTomcatPatchingSession);
        return isTomcatPatchingSession;
    }

    /**
     * Check if patch is first stage of a two stage rolling patch
     * @param home
     * @param session
     * @param patchList
     * @return true if its two stage rolling patch
     */

    public static boolean isTwoStageRollingPatchSession(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList)  {
        // Opposite to the RHP check: it starts false, and a single passing patch sets it true and
        // stops the scan. One two-stage patch therefore marks the whole session.
        boolean isTwoStageRollingPatchingSession = false;

        // As with the other checks, a cached SessionData value is returned without scanning.
        if(!StringUtil.isNullOrEmpty(SessionData.getInstance().isTwoStageRollingPatching())) {
            isTwoStageRollingPatchingSession =
                    Boolean.valueOf(SessionData.getInstance().isTwoStageRollingPatching());
            _logger.log(Level.INFO, "Two Stage Rolling Patching session: " + isTwoStageRollingPatchingSession);
            return isTwoStageRollingPatchingSession;
        }

        ArrayList<OPatchPatchInfo> actualPatchList = patchList;
        if(patchList == null || patchList.isEmpty()) {
            return false;
        }
        for(OPatchPatchInfo individualPatchInfo : actualPatchList) {
            String individualPatch = individualPatchInfo.getPatchLocation();
            if(session.isRollback()) {
                _logger.log(Level.INFO, "Identifying Two Stage rolling patch for rollback");
                String pid = individualPatchInfo.getPatchID();
                if(null == pid) {
                    _logger.log(Level.INFO, "PID is null");
                    //We have to use patch location to find out name
                    if(null == individualPatch) {
                        _logger.log(Level.INFO, "PID not found");
                        // A patch with neither id nor location returns false at once and leaves
                        // the cache unset.
                        return false;
                    } else {
                        File patch = new File(individualPatch);
                        pid = patch.getName();
                        _logger.log(Level.INFO, "PID from path is " + pid);
                    }
                }
                _logger.log(Level.INFO, "PID being checked : " + pid);
                try {
                    // For rollback, the check uses the home and the id, or the name taken from the
                    // location.
                    if (SessionPatches.isTwoStageRPForRollback(home, pid)) {
                        isTwoStageRollingPatchingSession = true;
                        _logger.log(Level.INFO, "Two Stage Rolling Patches detected in rollback");
                        break;
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    isTwoStageRollingPatchingSession = false;
                    _logger.log(Level.INFO, "Unable to determine Two Stage rolling Patch for rollback " + e.getMessage());
                }
            } else {
                //check individual patch
                try {
                    if (SessionPatches.isTwoStageRPForApply(individualPatch)) {
                        isTwoStageRollingPatchingSession = true;
                        _logger.log(Level.INFO, "Two Stage rolling patches detected in apply");
                        break;
                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    // An exception keeps the result false for that patch, and the loop goes on to
                    // the next one.
                    isTwoStageRollingPatchingSession = false;
                    _logger.log(Level.INFO, "Unable to determine Two Stage rolling Patching session for apply " + e.getMessage());
                }
            }
        }
        // Cached even when false, so an empty-result scan is not repeated.
        SessionData.getInstance().setTwoStageRollingPatching(isTwoStageRollingPatchingSession);
        _logger.log(Level.INFO, "Two Stage Rolling Patching session: " + isTwoStageRollingPatchingSession);
        return isTwoStageRollingPatchingSession;
    }

    /**
     * Get ru version for apply operation
     * @param home
     * @return RUversion
     */
    public static String getRUVersionForApply(String home) {
        // Takes the first non-blank version among the home's analyzed patches, in list order,
        // reading each patch from its location.
        String ru ="";
        for (OPatchPatchInfo patchInfo : SessionData.getInstance().getAnalyzedPatchList(home)) {
            String patchLocation = patchInfo.getPatchLocation();
            String version = SessionPatches.getRUVersionForApply(patchLocation);
            if(!StringUtil.isNullOrEmpty(version, true)) {
                _logger.log(Level.INFO, "RU Version is " + version);
                ru = version;
                break;
            }
        }

        // Both a blank result and the literal text 'null' in any case are mapped to null, so
        // callers see a single form for a missing version.
        return (StringUtil.isNullOrEmpty(ru, true) || ru.equalsIgnoreCase("null")) ? null :  ru;
    }

    /**
     * Get ru version for rollback operation
     * @param home
     * @param patchList
     * @return RUversion
     */
    public static String getRUVersionForRollback(String home, ArrayList<OPatchPatchInfo> patchList) {
        String ru ="";
        // Same selection as for apply, but each patch is looked up by its id against the installed
        // home instead of by location.
        for (OPatchPatchInfo patchInfo : patchList) {
            String patchID = patchInfo.getPatchID();
            String version = SessionPatches.getRUVersionForRollback(home, patchID );
            if(!StringUtil.isNullOrEmpty(version, true)) {
                _logger.log(Level.INFO, "RU Version is " + version);
                ru = version;
                break;
            }
        }

        return (StringUtil.isNullOrEmpty(ru, true) || ru.equalsIgnoreCase("null")) ? null :  ru;
    }

    /**
     * Retrieves the RU version of the first patch that has one.
     *
     * @return RU version, or an empty string if none is found
     */
    public static String getRUVersion(String home, PatchSession session, ArrayList<OPatchPatchInfo> patchList)  {
        // Unlike the two methods above, returns an empty string rather than null when no patch
        // yields a version.
        String getRUVersion = "";
        ArrayList<OPatchPatchInfo> actualPatchList = patchList;

        if(patchList == null || patchList.isEmpty()) {
            return getRUVersion;
        }

        for(OPatchPatchInfo individualPatchInfo : actualPatchList) {
            String individualPatch = individualPatchInfo.getPatchLocation();
            if (session.isRollback()) {
                _logger.log(Level.INFO, "Retrieving RU version for Two Stage rolling patch for rollback");
                String pid = individualPatchInfo.getPatchID();
                if (null == pid) {
                    _logger.log(Level.INFO, "PID is null");
                    //We have to use patch location to find out name
                    if (null == individualPatch) {
                        _logger.log(Level.INFO, "PID not found");
                        // A patch with neither id nor location ends the search with the empty
                        // default.
                        return getRUVersion;
                    } else {
                        File patch = new File(individualPatch);
                        pid = patch.getName();
                        _logger.log(Level.INFO, "PID from path is " + pid);
                    }
                }
                _logger.log(Level.INFO, "PID being checked : " + pid);
                try {
                    // The version is fetched once to test it and once more to store it. The first
                    // non-empty value ends the loop.
                    if (!StringUtil.isNullOrEmpty(SessionPatches.getRUVersionForRollback(home, pid))) {
                        getRUVersion = SessionPatches.getRUVersionForRollback(home, pid);
                        _logger.log(Level.INFO, "RU version in rollback " + getRUVersion );
                        break;
                    }
                } catch (Exception e) {
                    // An exception resets the result to empty, and the search continues with the
                    // next patch.
                    getRUVersion = "";
                    _logger.log(Level.INFO, "Unable to determine RU version in rollback " + e.getMessage());
                }
            } else {
                //check individual patch
                try {
                    if (!StringUtil.isNullOrEmpty(SessionPatches.getRUVersionForApply(individualPatch))) {
                        getRUVersion = SessionPatches.getRUVersionForApply(individualPatch);
                        _logger.log(Level.INFO, "RU version in apply " + getRUVersion);
                        break;
                    }
                } catch (Exception e) {
                    getRUVersion = "";
                    _logger.log(Level.INFO, "Unable to determine RU version in apply " + e.getMessage());
                }
            }
        }
        return getRUVersion;
    }


    /**
     * This method determines if the current node being patched is the last node of the patching
     * for every patch of the session.
     *
     * @param patchTarget The patchTarget for which the check has to be performed.
     * @param isRollback Whether the session is a rollback.
     *
     * @return True if it is the last node for all patches, or if the target is shared RAC.
     */
    public static boolean isLastNodeOfPatching(final PatchTarget patchTarget, boolean isRollback) {
        String type = patchTarget.getProductType().getType();
        // A shared RAC target returns true at once, but only when the home has analyzed patches.
        boolean isSharedRAC = type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());

        String home = patchTarget.getHome().getLocation();
        patchTarget.getHost().getHost();
        HashMap<String, HashMap<String, String>> homePatchDataMap = new HashMap<String, HashMap<String, String>>();
        homePatchDataMap = SessionData.getInstance().getHomePatchDataMap();

        // Map from host name to the patch data recorded for that host in this home.
        // identifyNodeOfPatching searches its values for each patch id.
        HashMap<String, String> hostPatchDataMap = SessionData.getInstance().getHostPatchDataMap(home);
        _logger.log(Level.INFO, "hostPatchDataMap: " + hostPatchDataMap);

        ArrayList<String> patchIDList = new ArrayList<>();
        ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
        // With no analyzed patches the result is false, even for shared RAC.
        if(patchList != null && !patchList.isEmpty()) {
            if (isSharedRAC) {
                _logger.log(Level.INFO, "First node of patching for shared RAC.");
                return true;
            } else {
                for (OPatchPatchInfo patchInfo : patchList) {
                    // Every patch must be at its LAST node. The first patch at FIRST, MIDDLE or
                    // null makes the answer false. Example on apply: map {h1:'111,222', h2:'111'}
                    // gives LAST for 111 (2 of 2) but MIDDLE for 222 (1 of 2), so the result is
                    // false.
                    if (identifyNodeOfPatching(home, patchInfo.getPatchID(), hostPatchDataMap, isRollback) == NodeOfPatching.LAST) {
                        _logger.log(Level.INFO, "This is the last node for patch " + patchInfo.getPatchID());
                        patchIDList.add(patchInfo.getPatchID());
                    } else {
                        _logger.log(Level.INFO, "This is not the last node of the session.");
                        return false;
                    }
                }
                _logger.log(Level.INFO, "This is the last node of patching for the session.");
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the hosts whose stored patch text contains patchId and maps that count to a position
     * in the rolling order. home is not used in the count.
     */
    public static NodeOfPatching identifyNodeOfPatching(final String home, final String patchId, final HashMap<String, String> hostPatchDataMap, boolean isRollback) {
        int count = 0;
        // A null or empty map is treated as LAST, so with no host data each node acts as the final
        // one.
        if(hostPatchDataMap == null) {
            _logger.log(Level.INFO, "The host-patch map is null.");
            return NodeOfPatching.LAST;
        }
        int nodecount = hostPatchDataMap.size();
        if(nodecount == 0) {
            _logger.log(Level.INFO, "There are no nodes in the host-patch map.");
            return NodeOfPatching.LAST;
        }
        for(String values : hostPatchDataMap.values()){
            // A host with null data still counts toward nodecount but never toward count.
            if(values != null) {
                _logger.log(Level.INFO, "Host patch data map values are : " + values);
                // The match is a substring test on each host's stored text. For example, '111,222'
                // counts as holding 222.
                if (values.contains(patchId)) {
                    count++;
                }
            } else {
                _logger.log(Level.INFO, "There are no patches in the host-patch map values.");
            }
        }
        _logger.log(Level.INFO, "There are " + count + " nodes with this patch " + patchId + " already applied.");

        // Apply: 0 of N hosts gives FIRST and N of N gives LAST. Rollback swaps the ends: no host
        // holding the patch gives LAST, and all hosts gives FIRST. Any count in between is MIDDLE,
        // e.g. 1 of 3 in either mode.
        if(count == 0) {
            return isRollback ? NodeOfPatching.LAST : NodeOfPatching.FIRST;
        } else if(count == nodecount) {
            return isRollback ? NodeOfPatching.FIRST : NodeOfPatching.LAST;
        } else if(count < nodecount) {
            return NodeOfPatching.MIDDLE;
        } else {
            return null;
        }
    }



    /**
     * True as soon as one analyzed patch of the home is at FIRST. A null or empty patch list gives
     * false.
     */
    public static boolean isFirstNodeOfPatchingForAnyPatch(final String home, final HashMap<String, String> hostPatchMap, boolean isRollback) {
        ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
        if(patchList != null && !patchList.isEmpty()) {
            for (OPatchPatchInfo patchInfo : patchList) {
                if (identifyNodeOfPatching(home,patchInfo.getPatchID(), hostPatchMap, isRollback) == NodeOfPatching.FIRST) {
                    _logger.log(Level.INFO, "This is the first node of patching for patch " + patchInfo.getPatchID());
                    return true;
                }else {
                    _logger.log(Level.INFO, "This is not the first node of patching for patch " + patchInfo.getPatchID());
                }
            }
        } else{
            _logger.log(Level.INFO, "There are no patches in the session");
            return false;
        }
        return false;
    }

    /**
     * Same scan as the method above, but it stops on the first patch at LAST. containsLastNodeDB
     * calls it with a map limited to the hosts of a database's other instances.
     */
    public static boolean isLastNodeOfPatchingForAnyPatch(final String home, final HashMap<String, String> hostPatchMap, boolean isRollback) {
        ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
        if(patchList != null && !patchList.isEmpty()) {
            for (OPatchPatchInfo patchInfo : patchList) {
                if (identifyNodeOfPatching(home,patchInfo.getPatchID(), hostPatchMap, isRollback) == NodeOfPatching.LAST) {
                    _logger.log(Level.INFO, "This is last node of patching for patch " + patchInfo.getPatchID());
                    return true;
                }else {
                    _logger.log(Level.INFO, "This is not the last node of patching for patch " + patchInfo.getPatchID());
                }
            }
        } else{
            _logger.log(Level.INFO, "There are no patches in the session");
            return false;
        }
        return false;
    }



    /**
     * Needs every analyzed patch to be at FIRST. An empty or null list gives false rather than
     * true.
     */
    public static boolean isFirstNodeForAllPatches(final String home, final HashMap<String, String> hostPatchMap, boolean isRollback) {
        ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
        if(patchList != null && !patchList.isEmpty()) {
            for (OPatchPatchInfo patchInfo : patchList) {
                if (identifyNodeOfPatching(home, patchInfo.getPatchID(), hostPatchMap, isRollback) != NodeOfPatching.FIRST) {
                    return false;
                }
            }
        }else{
            _logger.log(Level.INFO, "There are no patches in the session");
            return false;
        }
        return true;
    }


    /**
     * Finds the RAC database behind a datapatch command from the instance name in that command. It
     * then builds a host map of that database's other instances and asks
     * isLastNodeOfPatchingForAnyPatch whether any patch is at its last node there.
     */
    private static boolean containsLastNodeDB(final PatchTarget target, final ExecutionStep step,String command, boolean isRollback) {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        String instName = DBPatchingUtil.getInstNameUsingCommand(command);
        _logger.log(Level.INFO, "Instance Name: " + instName);
        String dbname = DBPatchingUtil.getRACDBNameFromInstancename(instName,target);
        _logger.log(Level.INFO, "DB Name: " + dbname);
        // When no database name can be resolved, the step is kept. It is also kept when no RAC
        // database in the graph has the resolved name.
        if(null == dbname) {
            return true;
        }
        String home = target.getHome(true).getLocation();
        HashMap<String, String> hostPatchDataMap = SessionData.getInstance().getHostPatchDataMap(home);
        List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
        for(RACDatabase racDB : racDBs) {
            if(racDB.getDatabaseName().equals(dbname)) {
                HashMap<String, String> hostPatchMap = new HashMap<>();
                //Get DB instances
                List<RACDBInstance> instances =  racDB.getDbInstances();
                for(RACDBInstance instance : instances) {
                    // The current host is left out, so the map describes only the hosts of this
                    // database's instances on other nodes.
                    if(instance.getHost().getHostName().equals(target.getHost().getHost())) {
                        continue;
                    } else {
                        _logger.log(Level.INFO, "Checking for instance name " + instance.getInstanceName());
                        // Each other host maps to its stored patch data for this home, or to null
                        // when there is no data map at all.
                        hostPatchMap.put(instance.getHost().getHostName(), hostPatchDataMap == null ? null : hostPatchDataMap.get(instance.getHost().getHostName()));
                    }
                }
                _logger.log(Level.INFO, "Identifying last node of patching for DB "  + dbname);
                // A null map, or an empty one for a database with no instances elsewhere, yields
                // LAST, so the step is kept. Example on apply: instances on h1 (current), h2 and
                // h3, with the patch already on h2 and h3, gives a count of 2 of 2, so LAST and
                // datapatch runs here.
                return isLastNodeOfPatchingForAnyPatch(home, hostPatchDataMap == null ? null : hostPatchMap, isRollback);
            }
        }
        return true;
    }


    /**
     * Keeps only steps that carry a datapatch command whose database is at its last node. Steps
     * without such a command are dropped.
     */
    public static List<ExecutionStep> filterLastNodeSteps(final PatchTarget target, final List<ExecutionStep> steps, boolean isRollback) {
        _logger.log(Level.INFO, "Filtering datapatch steps");
        ArrayList<ExecutionStep> lastNodeDBSteps = new ArrayList<ExecutionStep>();
        String type = target.getProductType().getType();
        // For shared RAC, the same list object passed in is returned without filtering.
        if(type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) {
            _logger.log(Level.INFO, "This is shared RAC so adding all steps.");
            return steps;
        }
        for(ExecutionStep step : steps) {
            boolean containsDP = false;
            // Holds the matching command's text after the inner loop breaks. containsLastNodeDB
            // reads the instance name from it.
            String command = "";
            for(ExecutionStep.Command cmd: step.getCommand()) {
                command = cmd.getValue();
                _logger.log(Level.INFO, "datapatch related Command is : " + command);
                // A command counts as datapatch only when its text contains ORACLE_HOME=,
                // ORACLE_SID= and datapatch together.
                if(command.contains("ORACLE_HOME=") && command.contains("ORACLE_SID=") && command.contains("datapatch")) {
                    _logger.log(Level.INFO, "Found datapatch command ");
                    containsDP = true;
                    break;
                }
            }
            // Because && short-circuits, containsLastNodeDB runs only for steps in which a
            // datapatch command was found.
            if(containsDP && containsLastNodeDB(target, step, command, isRollback)) {
                _logger.log(Level.INFO, "Adding step with cmd : " + command );
                lastNodeDBSteps.add(step);
            }
        }
        return lastNodeDBSteps;
    }

    public static String getPatchPath(String patchLoc, String phBaseDir) {
        // A non-empty patchLoc wins over phBaseDir. Trailing slashes are stripped, so /stage/p1//
        // becomes /stage/p1, and a value made only of slashes becomes an empty string.
        if(patchLoc!=null&&patchLoc.length()>0){
            String patchLocation = patchLoc;
            patchLocation = patchLocation.replaceAll("/+$", "");
            return  patchLocation;
        }
        // An empty but non-null phBaseDir is returned as an empty string. Null is returned only
        // when neither value is usable.
        if (phBaseDir != null) {
            String patchLocation = phBaseDir;
            patchLocation = patchLocation.replaceAll("/+$", "");
            return  patchLocation;
        }
        return null;

    }

    /**
     * Joins the ids with commas in list order; for example, ids 111 and 222 give '111,222'. A null
     * or empty list gives null, and a null id shows up as the text null.
     */
    public static String getPatchIDList(ArrayList<OPatchPatchInfo> patchList) {
        String patchIDList = null;
        if(patchList == null || patchList.isEmpty()) {
            return patchIDList;
        }

        StringBuilder sb = new StringBuilder();
        for (OPatchPatchInfo individualPatchInfo : patchList) {
            String individualPatchID = individualPatchInfo.getPatchID();
            sb.append(individualPatchID).append(",");
        }
        // Each id is followed by a comma, so the final character is cut off to drop the trailing
        // separator.
        if (sb.toString().endsWith(",")) {
            patchIDList = sb.toString().substring(0, sb.toString().length() - 1);
        }
        return patchIDList;
    }

    /**
     * Reads the patches recorded for this home in the OOP session info's incoming patch level. It
     * returns an empty list, never null, when nothing is recorded or the lookup throws.
     */
    public static ArrayList<OPatchPatchInfo> getPatchListForOOPSwitchback(String home) {
        ArrayList<OPatchPatchInfo> patchListForSwitchback = new ArrayList<OPatchPatchInfo>();
        _logger.log(Level.INFO, "Checking patch list for home "  + home);
        try {
            OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
            OracleHomePatchLevel ohpl = oopSessionInfo.getIncomingPatchesOnNodes();

            if (ohpl != null && ohpl.getOracleHomePatchLevel().get(home) != null && ohpl.getOracleHomePatchLevel().get(home).size() != 0) {
                // Only the list is copied. The patch entries are the same objects held in the list
                // from getOracleHomePatchLevel, so the location fill-in below acts on them.
                patchListForSwitchback = new ArrayList<>(ohpl.getOracleHomePatchLevel().get(home));

                for(OPatchPatchInfo opi : patchListForSwitchback) {
                    _logger.log(Level.INFO, "Patch location : "  + opi.getPatchLocation());
                    _logger.log(Level.INFO, "Patch ID : "  + opi.getPatchID());
                    if(StringUtil.isNullOrEmpty(opi.getPatchLocation())) {
                        // An entry without a location takes its id as its location.
                        opi.setPatchLocation(opi.getPatchID());
                    }
                }
                return patchListForSwitchback;
            }else {
                _logger.log(Level.INFO, "Incoming patch data not available in cookie.");
                return patchListForSwitchback;
            }
        } catch (Exception e) {
            _logger.log(Level.INFO, "Unable to identify patches of previous session.");
        }
        return patchListForSwitchback;
    }

    /**
     * Same lookup as the switchback case, but callers pass the clone home path, as
     * getOJVMPatchPathOrID does. This is the key under which updateOOPIncomingPatches stores
     * patches.
     */
    public static ArrayList<OPatchPatchInfo> getPatchListForOOPApplySwitchClone(String home) {
        ArrayList<OPatchPatchInfo> patchListForSwitchClone = new ArrayList<OPatchPatchInfo>();
        _logger.log(Level.INFO, "Checking patch list for switching home " + home);
        try {
            OOPSessionInfo oopSessionInfo = OOPSessionInfoHandler.getInstance().getOOPSessionInfo();
            OracleHomePatchLevel ohpl = oopSessionInfo.getIncomingPatchesOnNodes();
            if (ohpl != null && ohpl.getOracleHomePatchLevel().get(home) != null && ohpl.getOracleHomePatchLevel().get(home).size() != 0) {
                patchListForSwitchClone = new ArrayList<>(ohpl.getOracleHomePatchLevel().get(home));

                for(OPatchPatchInfo opi : patchListForSwitchClone) {
                    _logger.log(Level.INFO, "Patch location : "  + opi.getPatchLocation());
                    _logger.log(Level.INFO, "Patch ID : "  + opi.getPatchID());
                    if(StringUtil.isNullOrEmpty(opi.getPatchLocation())) {
                        opi.setPatchLocation(opi.getPatchID());
                    }
                }
                return patchListForSwitchClone;
            }else {
                _logger.log(Level.INFO, "Incoming patch data not available from prepare session cookie.");
                return patchListForSwitchClone;
            }
        } catch (Exception e) {
            _logger.log(Level.INFO, "Unable to identify patches of prepare session.");
        }
        return patchListForSwitchClone;
    }

    /**
     * Chooses which patch list to pass to SessionPatches. Normally this is the home's analyzed
     * list, but OOP switchback and apply switch-clone sessions use the list recorded in the OOP
     * session info instead.
     */
    public static String getOJVMPatchPathOrID(String home, PatchSession session) {
        ArrayList<OPatchPatchInfo> actualPatchList = SessionData.getInstance().getAnalyzedPatchList(home);
        OPatchAutoOptions options = session.getOptions();
        if(session.getPatchId()!=null) {
            _logger.log(Level.INFO, "The patch ID passed is " + session.getPatchId());
        }
        if(isRollbackUsingPatchId(session)) {
            if (session.getPatchId() == null) {
                _logger.log(Level.INFO, "Unable to find patch ID for Rollback action with patch ID ");
                return null;
            }
            // A rollback by id in a switchback session replaces the analyzed list with the
            // recorded one. Other rollbacks by id keep the analyzed list.
            if(isOOPSwitchbackSession(options)) {
                actualPatchList = getPatchListForOOPSwitchback(home);
                if (actualPatchList.size() < 1) {
                    _logger.log(Level.INFO, "Patch list for switchback is empty");
                    return null;
                }
            }
        }else if(session.getPatchLocation() == null && session.getPatchBaseDirectory() == null && !isRollbackUsingPatchId(session)) {
            // Reached when the session is not a rollback by id and neither a patch location nor a
            // base directory was given.
            _logger.log(Level.INFO, "Patch location or patch base directory or Patch ID not passed for the session.");
            if(isOOPSwitchbackSession(options)) {
                actualPatchList = getPatchListForOOPSwitchback(home);
                if (actualPatchList.size() < 1) {
                    _logger.log(Level.INFO, "Patch list for switchback is empty");
                    return null;
                }
            }else if(isOOPApplySwitchCloneSession(options)) {
                // For apply switch-clone, the recorded list is keyed by the clone home path, so
                // the original home is first mapped to its clone.
                String switchHome = OOPSessionInfoHandler.getInstance().getCloneHomePath(home);
                actualPatchList = getPatchListForOOPApplySwitchClone(switchHome);
                if (actualPatchList.size() < 1) {
                    _logger.log(Level.INFO, "Patch list for switch-clone is empty");
                    return null;
                }
            }else {
                _logger.log(Level.INFO, "This is not an OOP switch-clone or switchback session.");
                // Any other session with no patch source returns null.
                return null;
            }
        }

        // Also catches an empty analyzed list in the ordinary apply and rollback cases.
        if(actualPatchList == null || actualPatchList.size() < 1) {
            _logger.log(Level.INFO, "Patch list for OJVM check is empty");
            return null;
        }
        // Two rollback flags are passed: one for a rollback by id, and one for any rollback.
        return SessionPatches.getOJVMPatchPathOrID(home, isRollbackUsingPatchId(session), session.isRollback(), session.getPatchId(), session.getPatchLocation(), session.getPatchBaseDirectory(), actualPatchList);
    }

    public static String getOJVMLibForApply(String patch) {
        // Looks up the classes.bin file within the given patch for apply.
        return SessionPatches.getFileLocationForPatchApply(patch, "classes.bin");
    }

    public static String getOJVMLibForRollback(String home, String patchIDOrPath) {
        // Accepts either an id or a path. File.getName keeps only the last element, so
        // /stage/12345 and 12345 both give the id 12345.
        File patch = new File(patchIDOrPath);
        String patchID = patch.getName();
        return SessionPatches.getFileLocationForPatchRollback(home, "classes.bin",patchID);
    }

    // Get the db target home and target stripe depending upon the product type.
    public static String getTargetHomeFromProductType (PatchTarget target) {
        String targetHome = null;
        // All three RAC types map to rac. An unmatched type leaves the result null.
        String type = target.getProductType().getType();
        if(type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue()) ||
                type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue()) ||
                type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) {
            targetHome = "rac";

        }else if(type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue())) {
            targetHome = "sidb";

        }else if(type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
            targetHome = "siha";

        }else if(type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
            targetHome = "crs";
        }
        return targetHome;
    }

    // Get the core stripe name depending upon the product type.
    public static String getStripeName (PatchTarget target) {
        String stripeName = null;
        // Uses target.getType(), whereas getTargetHomeFromProductType reads
        // getProductType().getType().
        String type = target.getType();
        if(type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue()) ||
                type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue()) ||
                type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) {
            // RAC and single-instance database types share the oracle.server stripe. Any unmatched
            // type gives null.
            stripeName =  "oracle.server";

        }else if(type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue())) {
            stripeName = "oracle.server";

        }else if(type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
            stripeName = "oracle.siha";

        }else if(type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
            stripeName = "oracle.crs";
        }
        return stripeName;
    }

    /**
     * Checks if the prodct home is a database home
     * @param target
     *
     * @return
     */
    public static boolean isDatabaseHomeTarget(PatchTarget target)  {
        boolean isDBTarget= false;
        String type = target.getType();
        // True for the three RAC types and for SIDB. SIHA and CRS are not treated as database
        // homes here.
        if(type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
                || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
                || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())
                || type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue())) {
            isDBTarget = true;
        }
        return isDBTarget;
    }

    /**
     * Unloads the unwanted aix  libraries.
     *
     * @param patchTarget AIX target
     */
    public static boolean unloadAIXfiles( PatchTarget patchTarget, byte[] password)
            throws OPatchAutoException
    {
        boolean isSuccessful = false;
        try {
            _logger.log(
                Level.INFO, "Executing command: \n/usr/sbin/slibclean");
            // Runs /usr/sbin/slibclean through GISystemCall and passes the given password through
            // unchanged.
            GISystemCall.ExecReturn er = GISystemCall.process(
                "/usr/sbin/slibclean", password);
            String normalMsg = er.getNormalMessage();
            if (!er.isOK()) {
                String errorMsg = er.getErrorMessage();
                _logger.log(Level.WARNING,
                        "\nCOMMAND EXECUTION FAILURE :\n" + normalMsg +
                        "\nERROR:\n" + errorMsg);

                StringBuffer errorBuff = new StringBuffer(
                    "Command \"/usr/sbin/slibclean\"" + " execution failed");
                if (errorMsg == null || errorMsg.equals("")) {
                    errorBuff.append(".\n");
                } else {
                    errorBuff.append(": \n");
                    errorBuff.append(errorMsg.trim() + "\n");
                }
                // The published message is looked up by the number 72042. This exception is thrown
                // inside the try, so the Throwable handler below catches it and rethrows a new
                // OPatchAutoException built from its message.
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
                    Integer.toString(72042)));
            }
            isSuccessful = true;
            _logger.log(Level.INFO, "Output from the command:");
            _logger.log(Level.INFO, normalMsg);

            _logger.log(Level.INFO,
                    "\nSuccessfully executed the command: " +
                    "\n/usr/sbin/slibclean\n");
        } catch (Throwable t) {

            _logger.log(Level.WARNING, "\nEXCEPTION CAUGHT:\n" + t.getMessage());
            _logger.log(Level.WARNING,
                    "Failed to run this command :" +
                    "\n/usr/sbin/slibclean");

            StringBuffer errorBuff = new
                    StringBuffer("Failed to run the command :\n/usr/sbin/slibclean\n");
            if (t.getMessage() != null && !t.getMessage().equals("")) {
                errorBuff.append(t.getMessage() + "\n");
            }

            // The new exception takes the caught stack trace. Every failure, runtime errors
            // included, reaches the caller as OPatchAutoException, and the method returns only
            // true.
            OPatchAutoException re = new OPatchAutoException(errorBuff.toString());
            re.setStackTrace(t.getStackTrace());
            throw re;
        }
        return isSuccessful;
    }


    public static boolean isRacOneDatabaseConfigured(PatchTarget target)
    {
        boolean isRacOneDB=false;
        // True if any RAC database in the config graph has a racone instance running from this
        // target's home on this target's host.
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        List<RACDatabase> racDBList =
            configGraph.getTargets(RACDatabase.class);

        for(RACDatabase racDB : racDBList) {
            isRacOneDB = isRacOneDatabase(racDB, target);
            if(isRacOneDB)
                break;
        }

        return isRacOneDB;
    }

    public static boolean areAllRacOneDatabase(PatchTarget target)
    {
        // Stops at the first RAC database without such an instance. With no RAC databases in the
        // graph, the starting true is returned.
        boolean isRacOneOnlyDB = true;
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        List<RACDatabase> racDBs =
            configGraph.getTargets(RACDatabase.class);

        for(RACDatabase racDB : racDBs) {
            isRacOneOnlyDB = isRacOneDatabase(racDB, target);
            if(!isRacOneOnlyDB)
                break;
        }
        _logger.info("is racone only database::" + isRacOneOnlyDB);

        return isRacOneOnlyDB;
    }

    public static boolean isRacOneDatabase(RACDatabase racDB, PatchTarget target)
    {
        boolean isRacOneDB = false;
        for ( RACDBInstance racDBInst : racDB.getDbInstances()) {
            // All three must hold: the instance's home path equals the target's home location, its
            // host name equals the target host, and the database type is exactly racone, compared
            // with case.
            if(racDBInst.getRuns_from().getPath().equals(target.getHome(true).getLocation()  )
                    && racDBInst.getHost().getHostName().equals(target.getHost().getHost())
                    && racDBInst.getDbRAC().getDatabaseType().equals("racone")) {
                isRacOneDB=true;
                break;
            }
        }
        _logger.log(Level.INFO, "Is " + racDB.getDatabaseName() + " RACOne database:"  + isRacOneDB);

        return isRacOneDB;
    }
    
    public static void createPatchDirectory(String homeLoc, String location, Credential credential,
            String permission) throws OPatchAutoException
    {
        String user = null;
        GISystemCall.ExecReturn ret = null;
        _logger.info("Permissions: " + permission);
        File patchStorage = new File(location);
        String folderOwner = null;
        String homeOwner = ""; 
        // The home owner is the owner of oraInst.loc in the home. It is compared with the
        // directory owner both before and after the command runs.
        homeOwner =  FileUtility.checkFileOwner(new File(homeLoc,"oraInst.loc"));

        // Grid homes run the directory command as root. Other homes run it as the home owner.
        if(ClusterInformationLoader.isGridHome(homeLoc)) {

            user = "root";

        } else {
            user = FileUtility.checkFileOwner(new File(homeLoc,
                    "oraInst.loc"));
            // For non-grid homes, an existing directory with a different owner is handed to the
            // home owner before chmod runs.
            if(patchStorage.exists()) {
                folderOwner  =FileUtility.checkFileOwner(new File(location));
                if(!homeOwner.equalsIgnoreCase(folderOwner)) {
                    changeOwner(homeLoc, credential, patchStorage);
                }
            }
        }

        // mkdir option does'nt allow to change the permissions if the directory already exists
        if(!patchStorage.exists()) {
            // Example: permission 775 and location /u01/stage give 'mkdir -p -m  775 /u01/stage',
            // run as the chosen user with the given credential.
            ret = GISystemCall.process(
                    "mkdir -p -m  " + permission + " " +
                            patchStorage.getAbsolutePath(),
                    user, credential);
        } else {
            ret = GISystemCall.process(
                    "chmod " + permission  + " " + patchStorage.getAbsolutePath(),
                    user, credential);
        }

        if(ret.isOK())
        {

            // The owner is checked again after success, because a directory made by root for a
            // grid home belongs to root until changeOwner runs.
            folderOwner  =FileUtility.checkFileOwner(new File(location));
            if(!homeOwner.equalsIgnoreCase(folderOwner)) {
                changeOwner(homeLoc, credential, patchStorage);
            }
            return;
        } else {
            // A failed mkdir or chmod is reported with the command's own error message.
            throw new OPatchAutoException(ret.getErrorMessage());
        }
    }
    
    /**
      * Changes the owner and group of the given location to the owner of the oracle home.
      * @param homeLoc
      * @param credential
      * @param fileLocation
      * @return
      * @throws OPatchAutoException
      */
     public static boolean changeOwner(String homeLoc, Credential credential, File fileLocation) throws OPatchAutoException{

         _logger.info("Changing owner for file : "+ fileLocation);
         // The target user is the owner of oraInst.loc in the home, and the group is that user's
         // current group.
         String currentOwner =  FileUtility.checkFileOwner(fileLocation);
         String user = FileUtility.checkFileOwner(new File(homeLoc,"oraInst.loc"));
         String group =  OiixEnvironmentOps.ssgetCurrentGroupOfUserux(user);

         // If the file already has that owner, no command runs and the group is not compared.
         if(currentOwner.equalsIgnoreCase(user)){
             return true;
         }

         // chown -R runs as root with the given credential, and its standard output is discarded.
         // Example: user dbuser, group dbgroup and path /u01/stage give ' chown -R dbuser:dbgroup
         // /u01/stage  > /dev/null'.
         GISystemCall.ExecReturn ret = GISystemCall.process(
                 " chown -R " + user+":"+group     +" " +fileLocation.getAbsolutePath() + "  > /dev/null",
                 "root", credential);

         if (ret.isOK()) {
             return true;
         }
         throw new OPatchAutoException(ret.getErrorMessage());
     }
    
    public static boolean isSidbOnlyMode(OPatchAutoOptions options)
    {
        // True when either the sidb-only switch or the sidb switch is enabled. If the sidb-only
        // option is absent, the sidb switch alone decides.
        boolean isSidbOnly = false;
        try
        {
            if (null != options) {
                // Check for --sidb-only switch
                OPatchAutoOption sidbOnlyMode = options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue());
                // Check for --sidb switch, if its enabled user wants to patch
                // sidb configurations...!! so consider as --sidb-only
                boolean sidb = options.getOption(DBProductParameterConstants.SIDB.getValue()).isSwitchEnabled();
                
                if (null != sidbOnlyMode) {
                    isSidbOnly = sidbOnlyMode.isSwitchEnabled() || sidb; 
                } else {
                    isSidbOnly = sidb;
                }
                
            }
        }
        catch (OPatchAutoException e)
        {
            // A failed lookup of either option gives false, even if the other switch was enabled.
            isSidbOnly = false;
        }

        return (isSidbOnly);
    }
    
    public static boolean isOOPPatchingSession(OPatchAutoOptions optAutoOptions) {
        boolean oopEnabled = false;
        // True for any of three OOP forms: a single apply, a prepare, or a switch.
        if(isSingleOOPPatchingSession(optAutoOptions) || isOOPPreparePatchingSession(optAutoOptions) || isOOPSwitchPatchingSession(optAutoOptions)) {
            oopEnabled = true;
        }
        _logger.info("oopEnabled: " + oopEnabled);
        return oopEnabled;
    }

    public static boolean isOOPPreparePatchingSession(OPatchAutoOptions optAutoOptions) {
        boolean prepareSession = false;
        try {
            // Depends only on the prepare-clone switch, whatever the command.
            prepareSession = optAutoOptions.getOption(DBProductParameterConstants.PREPARE_CLONE_KEY.getValue()).isSwitchEnabled();
        }catch (OPatchAutoException e) {
            prepareSession = false;
        }
        _logger.info("prepareSession: " + prepareSession);
        return prepareSession;
    }

    public static boolean isOOPApplySwitchCloneSession(OPatchAutoOptions optAutoOptions) {
        boolean switchSession = false;
        try {
            // Needs an apply command together with the switch-clone switch.
            switchSession = optAutoOptions.getCommand().isApply() && optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()).isSwitchEnabled();
        }catch (OPatchAutoException e) {
            switchSession = false;
        }
        _logger.info("Apply switch-clone Session: " + switchSession);
        return switchSession;
    }

    public static boolean isOOPRollbackSwitchCloneSession(OPatchAutoOptions optAutoOptions) {
        boolean switchSession = false;
        try {
            // Needs a rollback command together with the switch-clone switch.
            switchSession = optAutoOptions.getCommand().isRollback() && optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()).isSwitchEnabled();
        }catch (OPatchAutoException e) {
            switchSession = false;
        }
        _logger.info("Rollback switch-clone Session: " + switchSession);
        return switchSession;
    }

    public static boolean isOOPSwitchPatchingSession(OPatchAutoOptions optAutoOptions) {
        boolean switchSession = false;
        try {
            // Switch-clone qualifies with any command, while out-of-place qualifies only with
            // rollback. An out-of-place rollback therefore counts as a switch, while an
            // out-of-place apply counts as a single OOP session.
            switchSession = optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()).isSwitchEnabled() ||
                    (optAutoOptions.getCommand().isRollback() && optAutoOptions.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()).isSwitchEnabled());
        }catch (OPatchAutoException e) {
            switchSession = false;
        }
        _logger.info("switchSession: " + switchSession);
        return switchSession;
    }

    public static boolean isOOPSwitchbackSession(OPatchAutoOptions optAutoOptions) {
        boolean switchBackSession = false;
        try{
            // Switchback means a rollback command with either the out-of-place switch or the
            // switch-clone switch enabled.
            switchBackSession = optAutoOptions.getCommand().isRollback() && (optAutoOptions.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()).isSwitchEnabled() ||
                    optAutoOptions.getOption(DBProductParameterConstants.SWITCH_CLONE_KEY.getValue()).isSwitchEnabled());
        }catch (OPatchAutoException e) {
            switchBackSession = false;
        }
        _logger.info("switchBackSession: " + switchBackSession);
        return switchBackSession;
    }

    public static boolean isSingleOOPPatchingSession(OPatchAutoOptions optAutoOptions) {
        boolean isSingleSession = false;
        try{
            // A single OOP session is an apply command with the out-of-place switch enabled.
            isSingleSession = optAutoOptions.getCommand().isApply() && optAutoOptions.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()).isSwitchEnabled();
        }catch (OPatchAutoException e) {
            isSingleSession = false;
        }
        _logger.info("isSingleSession: " + isSingleSession);
        return isSingleSession;
    }

    public static boolean isSingleOOPRollbackPatchingSession(OPatchAutoOptions optAutoOptions) {
        boolean isSingleSession = false;
        try{
            // A rollback with out-of-place enabled; such a session also passes
            // isOOPSwitchbackSession.
            isSingleSession = optAutoOptions.getCommand().isRollback() && optAutoOptions.getOption(DBProductParameterConstants.OUT_OF_PLACE_KEY.getValue()).isSwitchEnabled();
        }catch (OPatchAutoException e) {
            isSingleSession = false;
        }
        _logger.info("isSingleSession: " + isSingleSession);
        return isSingleSession;
    }

    public static void updateOOPIncomingPatches(OPatchAutoOptions optAutoOptions, String orig_home, ArrayList<OPatchPatchInfo> patchSuccessList) {
        // Only single OOP apply and prepare sessions record patches. The successful patches are
        // stored under the clone home path for orig_home, the key that
        // getPatchListForOOPApplySwitchClone later reads.
        if(isSingleOOPPatchingSession(optAutoOptions) || isOOPPreparePatchingSession(optAutoOptions)) {
            OOPSessionInfoHandler instance = OOPSessionInfoHandler.getInstance();
            String home = instance.getCloneHomePath(orig_home);
            _logger.info("Updating the incoming patches in OOP session info for home " + home);
            OOPSessionInfo oopSessionInfo = instance.getOOPSessionInfo();
            // The first home creates the patch level container. Later homes are added to the
            // existing one.
            if (oopSessionInfo.getIncomingPatchesOnNodes() == null) {
                OracleHomePatchLevel ohpl = new OracleHomePatchLevel();
                ohpl.addOracleHomePatchLevel(home, patchSuccessList);
                oopSessionInfo.setIncomingPatchesOnNodes(ohpl);
            } else {
                oopSessionInfo.getIncomingPatchesOnNodes().addOracleHomePatchLevel(home, patchSuccessList);
            }
        }
    }

    /**
     * Find the incoming patch location - patch location or patch base dir used in patch session.
     * @param options
     *
     * @return String
     * 
     * @throws OPatchAutoException
     */
    public static String getPatchLocation(OPatchAutoOptions options) throws OPatchAutoException {
        String patchLoc;
        OPatchAutoOption option = options.getOption("patch.location");
        // patch.location wins when it has a value. Otherwise the value of patch.base.directory is
        // returned, which may be empty, and a failed option lookup propagates.
        if (option.hasValue()) {
            patchLoc = option.getValue();
        } else {
            patchLoc =
                    options.getOption("patch.base.directory").getValue();
        }
        return patchLoc;
    }

    public static String getWalletLocation(OPatchAutoOptions options) {
        // Returns an empty string rather than null when the wallet option has no value or the
        // lookup fails. updateSessionDataWithGIStatus passes this value to the remote CRS check.
        String walletLoc = "";
        try
        {
            OPatchAutoOption option = options.getOption("wallet");
            if (option.hasValue()) {
                walletLoc = option.getValue();
            }

        }
        catch (OPatchAutoException e)
        {
            _logger.info("Wallet location not provided or it could not be found.");
        }

        return walletLoc;

    }

    public static boolean isStandByDatabase(String dbname, OPatchAutoOptions options, String actOn) throws OPatchAutoException{
        boolean isStandByDatabase = false;
        // A missing or non-true sidb-only value parses to false.
        Boolean isSidbOnly = Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue());
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
        // The sidb-only option, or actOn equal to SIDatabase in any case, selects the
        // single-instance databases. Otherwise RAC databases are searched. Names are matched
        // without case, and any standby match makes the result true.
        if(isSidbOnly || actOn.equalsIgnoreCase("SIDatabase")){
            List<SIDatabase> dbList = systemInstance.getTargetsOfType(SIDatabase.class);

            for(SIDatabase siDatabase : dbList){
                if(dbname.equalsIgnoreCase(siDatabase.getDatabaseName()) && siDatabase.getStandby()){
                    isStandByDatabase = true;
                }
            }
        }else{
            List<RACDatabase> racDatabases = systemInstance.getTargetsOfType(RACDatabase.class);
            for (RACDatabase racDatabase : racDatabases){
                if(dbname.equalsIgnoreCase(racDatabase.getDatabaseName())
                        && racDatabase.getStandby()){
                    isStandByDatabase = true;
                }
            }
        }
        _logger.info("Is " + dbname + " standby database : " + isStandByDatabase);
        return isStandByDatabase;
    }

    /**
     * Gathers the host name, the home's owner and the JVM's user.name, then uses the four-argument
     * overload.
     */
    public static Credential getOwnerOrCurrentUserCred(PatchTarget target, CredentialManager credentialMgr){
        String host = target.getHost().getHost();
        String owner = target.getHome().getOwner();
        String currentUser = System.getProperty("user.name");
        return getOwnerOrCurrentUserCred(host, owner, currentUser, credentialMgr);
    }

    public static Credential getOwnerOrCurrentUserCred(String host, String owner, CredentialManager credentialMgr) {
        String currentUser = System.getProperty("user.name");
        return getOwnerOrCurrentUserCred(host, owner, currentUser, credentialMgr);
    }

    /**
     * Null when no manager is given or the JVM user is root. Otherwise it tries the owner's
     * credential unless the owner is null or root, then falls back to the current user. Example:
     * owner root and current user dba1 return the credential for dba1.
     */
    public static Credential getOwnerOrCurrentUserCred(String host, String owner, String currentUser, CredentialManager credentialMgr){
        Credential credential = null;
        if(credentialMgr == null){
            return null;
        }
        if(null != currentUser && "root".equals(currentUser)){
            return null;
        }
        try {
            if(null != owner && !"root".equals(owner)){
                credential = credentialMgr.getCredential(host, null, owner);
            }
            if (credential == null) {
                credential = credentialMgr.getCredential(host, null, currentUser);
            }
        } catch (OPatchAutoException e) {
            // A lookup exception ends the search. Since credential is set only by calls that
            // return, the result after an exception is null.
            _logger.severe("No credential available for host "+host);
        }
        return credential;
    }

    /**
     * Without a credential manager the command runs with a null password. Otherwise it uses the
     * credential chosen for username on the target's host, which is null when the JVM user is
     * root.
     */
    public static GISystemCall.ExecReturn process(String command, String username, PatchTarget target, CredentialManager credentialMgr, Map<String, String> envVarList){
        GISystemCall.ExecReturn er = null;
        String host  = target.getHost().getHost();
        String currentUser = System.getProperty("user.name");
        if(credentialMgr == null){
            byte[] password = null;
            er = GISystemCall.process(command, username, password,  envVarList);
        }else{
            Credential cred = getOwnerOrCurrentUserCred(host, username, currentUser, credentialMgr);
            er = GISystemCall.process(command, username, cred, envVarList);
        }
        return er;
    }

    public static String getStepOwner(ExecutionStep step){
        String owner = "";
        if(step.getStepProperties()!=null){
            if(!"root".equals(step.getUser().getValue())){
                owner = step.getUser().getValue();
            }else{
                owner = "root";
            }
        }else{
            owner = step.getUser().getValue();
        }
        return owner;
    }

    public static String getHomeOwner(String oracleHome) throws OPatchAutoException {
        // The same ownership rule used by createPatchDirectory and changeOwner: the owner of
        // oraInst.loc in the home.
        String homeOwner = FileUtility.checkFileOwner(new File(oracleHome,
                "oraInst.loc"));
        return homeOwner;
    }

    public static boolean compareFilePath(String src, String dest) {
        _logger.info("src: " + src);
        _logger.info("dest: " + dest);
        // The result is the equality of the two File objects returned by FileUtils.getFile.
        return FileUtils.getFile(src).equals(FileUtils.getFile(dest));
    }

    public static String getHostNameWithoutDomain(String hostName){
        _logger.info("requestedHostName: " + hostName);
        // Keeps the text before the first dot, e.g. db01.site becomes db01. Names without a dot
        // pass through unchanged.
        if (hostName.indexOf(".") != -1) {
            hostName = hostName.substring(0, hostName.indexOf("."));
        }
        _logger.info("formattedHostName: " + hostName);
        return hostName;
    }

    public static String getLocalHost() {
        // Lower-cased, so callers comparing against it get a case-normalised host name.
        return  OPatchAutoHelper.getOPatchAutoHost().toLowerCase();
    }

    /**
     * checks if the deploy-init is triggered or not
     * @param options
     * @param goal
     * @return
     */
    public static boolean skipDeployInitSession(OPatchAutoOptions options, Goal goal)
    {
        boolean skipAction = false;
        try
        {
            OPatchAutoOption deployOnlyOption = options.getOption(DBProductParameterConstants.DEPLOY_ONLY.getValue());
            // True only when the deploy-only value parses to true and the goal equals
            // InitPhase.Goal.init. A failed lookup leaves it false.
            if(Boolean.valueOf(deployOnlyOption.getValue()) && goal.equals(InitPhase.Goal.init)) {
                skipAction = true;
            }
        }
        catch (OPatchAutoException e)
        {
        }
        return skipAction;
    }

    public static String[] fetchPreInitiatedNodes(String homePath,  String[] clusterNodes, String crshome, String walletLoc, char[] walletPwd){
        // This and deleteRemoteStateFiles call the same OUIDriver remote routine and differ only
        // in the action, check or delete.
        return OUIDriver.fetchRemoteNodeData(homePath, clusterNodes, crshome, "check", walletLoc, walletPwd);
    }

    public static String[] deleteRemoteStateFiles(String homePath,  String[] clusterNodes, String crshome, String walletLoc, char[] walletPwd ){
        return OUIDriver.fetchRemoteNodeData(homePath, clusterNodes, crshome, "delete", walletLoc, walletPwd);
    }

    /**
     * Walks the tree depth-first, deleting zero-byte files accepted by shouldDeleteFile and then
     * any directory left empty. Children are handled before parents, so a parent emptied by the
     * removals below it is deleted too. Messages go to standard output, not the logger.
     */
    public static void deleteZeroByteFilesAndEmptyDirectories(String directoryPath) {
        File directory = new File(directoryPath);
        if (!directory.exists()) {
            System.out.println("Directory does not exist: " + directoryPath);
            return;
        }

        if (!directory.isDirectory()) {
            System.out.println("Path is not a directory: " + directoryPath);
            return;
        }

        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recursive call for subdirectory
                    deleteZeroByteFilesAndEmptyDirectories(file.getAbsolutePath());
                } else {
                    // Check if file is zero bytes and has one of the specified names
                    if (file.length() == 0 && shouldDeleteFile(file)) {
                        System.out.println("Deleting zero-byte file: " + file.getAbsolutePath());
                        // A file that stays on disk keeps its directory non-empty, so that
                        // directory is not removed.
                        file.delete();
                    }
                }
            }

            // Check if the directory is empty and delete it
            if (directory.listFiles().length == 0) {
                System.out.println("Deleting empty directory: " + directory.getAbsolutePath());
                directory.delete();
            }
        }
    }

    /**
     * The crsSessionInit_ prefix overrides every other rule, so crsSessionInit_a.lck is kept.
     * Otherwise .lck files and the four exact names qualify, matched with case.
     */
    private static boolean shouldDeleteFile(File file) {
        String fileName = file.getName();

        // Do not delete files starting with "crsSessionInit_"
        if (fileName.startsWith("crsSessionInit_")) {
            return false;
        }

        // Allow deletion of files ending with ".lck" or having specific names
        return fileName.endsWith(".lck") ||
                fileName.equals("null.tmp") ||
                fileName.equals("ApplyInstructions.txt") ||
                fileName.equals("RollbackInstructions.txt") ||
                fileName.equals("log.txt");
    }


    public static HostData checkCRSStatusOnAllNodes(String homePath,  String[] clusterNodes, String crshome, String walletLoc, char[] walletPwd){
        // The crs_status action returns HostData holding the local CRS state and a status for each
        // remote node.
        return OUIDriver.fetchRemoteHostData(homePath, clusterNodes, crshome, "crs_status", walletLoc, walletPwd);
    }

    /**
     * Checks if RHP Server is running or not
     * @return
     */
    public static boolean isRHPServerRunning() {
        // NotExistsException means not configured and gives false. SoftwareModuleException is
        // printed and also leaves false.
        boolean isRunning = false;
        try {
            GridHomeFactory ghFact = GridHomeFactory.getInstance();
            isRunning = ghFact.getGridHomeServer().isRunning();
            _logger.log(Level.INFO, "RHP server running : " + isRunning);
        } catch (NotExistsException e) {
            _logger.log(Level.INFO, "RHP server is not configured/running");
        } catch (SoftwareModuleException e) {
            e.printStackTrace();
        }
        return isRunning;
    }

    /**
     * Checks if RHP client is leftover running or not
     * @return
     */
    public static boolean isRHPClientRunning() {
        // Both handled exceptions leave the result false.
        boolean isRunning = false;
        try {
            GridHomeFactory ghFact = GridHomeFactory.getInstance();
            isRunning = ghFact.getGridHomeServer().isRunning();
            _logger.log(Level.INFO, "RHP client running : " + isRunning);
        } catch (NotExistsException e) {
            _logger.log(Level.INFO, "RHP client is not configured/running");
        } catch (SoftwareModuleException e) {
            e.printStackTrace();
        }
        return isRunning;
    }

    /**
     * Gets gimr home path using srvctl get mgmtdb
     * @return
     */
    public static String getGIMRHomePath(){
        try {
            String version = PatchPlanner.getInstance().getPrimaryPatchVersion();
            // Only primary versions whose first two characters parse to 20 through 22 go on. For
            // example, 21.3.0.0.0 gives 21 and proceeds, while a null version returns null. A
            // shorter or non-numeric prefix throws and is caught below, which also returns null.
            if (version == null || Integer.parseInt(version.substring(0, 2)) < 20 || Integer.parseInt(version.substring(0, 2)) > 22) {
                _logger.log(Level.INFO,"GIMR home will not be detected for versions less than 20 and versions 23c and above." );
                return null;
            }
            String crsHome = null;
            String gimrHome = null;
            // Each entry holds a home path and a flag. The last entry flagged IS_CRS_HOME becomes
            // crsHome.
            ArrayList<String[]> homes = OUIDriver.getHomesList();
            for(Object home : homes){
                String[] homeInfo = (String[])home;
                String homePath = homeInfo[0];
                if("IS_CRS_HOME".equals(homeInfo[1])){
                    crsHome = homePath;
                    _logger.log(Level.INFO, "crs home detected at " + crsHome);
                }
            }
            if(crsHome!=null){
                _logger.log(Level.INFO, "SRVCTL utility home path " + crsHome);
                // The SRVCTL utility of that home supplies the result. The result stays null when
                // no CRS home is listed.
                SRVCTLUtil util = new SRVCTLUtil(crsHome);
                gimrHome = util.getMgmtDBHome();
                _logger.log(Level.INFO, "GIMR configuration detected at " + gimrHome);
            }
            return gimrHome;
        }catch (Exception e){
            _logger.log(Level.INFO, "GIMR configuration not detected");
            return null;
        }
    }

    public static boolean isRemoteHost(Host host) {

        boolean isRemoteHost=false;
        String localHostName = null;
	// The local name is cut to the text before its first dot, but the model host name is not. A
	// fully qualified model name therefore differs from the short local name and counts as remote.
	try {
	     localHostName = InetAddress.getLocalHost().getHostName();
             if(localHostName != null && (localHostName.indexOf(".") != -1)) {
                 localHostName = localHostName.substring(0, localHostName.indexOf("."));
             }
	} catch (IOException e) {
	    _logger.log(Level.INFO,"Unable to detect local host information due to " + e.getMessage());
	}
	
	_logger.log(Level.INFO,"Local Hostname from InetAddress: " +  localHostName);
	// Compared without case: if local db01.site becomes db01, model host DB01 is local and db02 is
	// remote. If the local name cannot be found, every host counts as local.
	if ( null !=  localHostName && !host.getHostName().equalsIgnoreCase(localHostName)) {
	    _logger.log(Level.INFO,"Node identified as Remote: " + host.getHostName());
	    isRemoteHost = true;
	}
	return isRemoteHost;

    }

    public static OOPSessionCookie.OOPOperationType getOperationType(OPatchAutoOptions options){
        OOPSessionCookie.OOPOperationType operationType = null;
        // Order matters: single apply and prepare are tested before switch. Everything else,
        // including a session that is not OOP at all, falls to ROLLBACK.
        if (isSingleOOPPatchingSession(options)) {
            operationType = OOPSessionCookie.OOPOperationType.APPLY;
        } else if (isOOPPreparePatchingSession(options)) {
            operationType = OOPSessionCookie.OOPOperationType.PREPARE;
        } else if (isOOPSwitchPatchingSession(options)
                && options.getCommand().isApply()) {
            operationType = OOPSessionCookie.OOPOperationType.SWITCH;
        } else {
            operationType = OOPSessionCookie.OOPOperationType.ROLLBACK;
        }
        _logger.info("operationType: " + operationType.name());
        return operationType;

    }

    public static void updateSessionDataWithGIStatus(OPatchAutoOptions options){

        // Splits the graph's hosts into local and remote, fetches each remote node's CRS status,
        // and stores the remote node list, the local CRS state and the hosts running CRS in
        // SessionData.
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<Host> hostModelList = configGraph.getTargets(Host.class);
        // check crs status on all nodes
        List<String> remoteNodes = new ArrayList<String>();
        ArrayList<String> runningHosts = new ArrayList<String>();

        boolean isLocalCRSUp = false;
        String crsHome = SessionData.getInstance().getCrsHome();
        String localhost = "";
        for (Host host : hostModelList) {
            // If several hosts count as local, the last one seen is kept as localhost.
            if(!DBPatchingHelper.isRemoteHost(host)) {
                localhost = host.getHostName();
            } else {
                remoteNodes.add(host.getHostName());
            }
        }

        _logger.log(Level.INFO,"Checking the CRS status across the entire cluster");
        String walletLoc =  DBPatchingHelper.getWalletLocation(options);
        // No wallet password is supplied to the remote check.
        char[] walletPwd = null;

        HostData hostData = DBPatchingHelper.checkCRSStatusOnAllNodes(crsHome, remoteNodes.toArray(new String[0]), crsHome, walletLoc, walletPwd);

        isLocalCRSUp = hostData.isLocalCRSUp();
        if(isLocalCRSUp){
            runningHosts.add(localhost);
        }else {
            _logger.log(Level.INFO,"CRS is NOT running on the local node: " + localhost);
        }
        
        
        Map<String,ClusterInformationLoader.ClusterStatus> remoteNodesStatus = hostData.getRemoteNodesStatus();
        // Only remote nodes reported as running are added to runningHosts. Nodes missing from the
        // map, unknown or not running are only logged.
        if(null != remoteNodes && remoteNodes.size() > 0)
        {
            for(String clusterNode : remoteNodes){
                if(!remoteNodesStatus.containsKey(clusterNode)){
                    _logger.log(Level.INFO,"Note: CRS status not available in the status map for the node " + clusterNode);
                }else if(remoteNodesStatus.get(clusterNode).ordinal() == ClusterInformationLoader.ClusterStatus.CRS_STATUS_UNKNOWN.ordinal()){
                    _logger.log(Level.INFO,"Note: Unable to check CRS status on remote node " + clusterNode);
                }else if(remoteNodesStatus.get(clusterNode).ordinal() == ClusterInformationLoader.ClusterStatus.CRS_RUNNING.ordinal()){
                    _logger.log(Level.INFO,"CRS is running on the remote node: " + clusterNode);
                    runningHosts.add(clusterNode);

                }else if(remoteNodesStatus.get(clusterNode).ordinal() == ClusterInformationLoader.ClusterStatus.CRS_NOT_RUNNING.ordinal()){
                    _logger.log(Level.INFO,"CRS is NOT running on the remote node: " + clusterNode);
                }
            }
        }

        ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        // When the graph yields no remote nodes and local CRS is down on a CRS-type cluster, the
        // remote list is read back from the serialized RemoteNodes for the CRS home. This happens
        // after the status check, so those nodes never appear in runningHosts.
        if(remoteNodes.size()<1){
            // No remote nodes detected: fall back to the serialized remote node list
            if(!isLocalCRSUp && crsType.equals(ClusterInformationLoader.CrsType.CRS)){
                RemoteNodes remoteObj = RemoteNodes.getSerializedInstance(crsHome);
                if(remoteObj!=null){
                    remoteNodes = remoteObj.getRemoteNodes();
                }
            }
        }
        SessionData.getInstance().setRemoteList((ArrayList<String>) remoteNodes);
        SessionData.getInstance().setLocalCRSStatus(isLocalCRSUp);
        SessionData.getInstance().setRunningHosts(runningHosts);

    }


    /*
    Method to determine if patching of crs home has been skipped
     */

    public static boolean isCRSPatchingSkipped(Set<PatchTarget> patchTargets, boolean isRHPPatching) {
        boolean isCRSPatchingSkipped = false;
        for(PatchTarget target : patchTargets) {
            // True if any CRS target is marked to skip in PatchingSessionInfoStore. When
            // isRHPPatching is true, any CRS target is enough.
            if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) && (PatchingSessionInfoStore.getInstance().skipPatchTarget(target) || isRHPPatching)) {
                isCRSPatchingSkipped = true;
                break;
            }
        }
        _logger.log(Level.INFO, "CRS patching skipped isCRSPatchingSkipped : " + isCRSPatchingSkipped);
        return isCRSPatchingSkipped;
    }



    /*
   Method to determine if crs patches are in scope of patching
   */
    public static boolean hasCRSPatching(Set<PatchTarget> patchTargets) {
        boolean hasCRSPatching = false;
        for (PatchTarget target : patchTargets) {
            // True as soon as any target in the set has the CRS product type.
            if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                hasCRSPatching = true;
                break;
            }
        }
        return hasCRSPatching;
    }



    /*
    Method to determine if RHP patches are in scope of patching. This ensures we are on crs home
     */

    public static boolean hasRHPPatching(Set<PatchTarget> patchTargets, PatchSession session) {
        boolean hasRHPPatching = false;
        for (PatchTarget target : patchTargets) {
            if (target.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                String home_loc = target.getHome().getLocation();
                // Only the first CRS target whose home has analyzed patches is checked. Because
                // the answer comes from isRHPPatchingSession, a value already cached in
                // SessionData is returned as is.
                if (!(SessionData.getInstance().getAnalyzedPatchList(home_loc) == null || SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty())) {
                    hasRHPPatching = DBPatchingHelper.isRHPPatchingSession(target.getHome().getLocation(), session, SessionData.getInstance().getAnalyzedPatchList(target.getHome().getLocation()));
                    break;
                }
            }
        }
        return hasRHPPatching;
    }

    public static boolean isFirstNodeGIPatching(){
        // The first node is assumed when SessionData holds no initiated hosts, whether the array
        // is null or empty.
        return SessionData.getInstance().getInitiatedHosts() == null || SessionData.getInstance().getInitiatedHosts().length <1;
    }

}
