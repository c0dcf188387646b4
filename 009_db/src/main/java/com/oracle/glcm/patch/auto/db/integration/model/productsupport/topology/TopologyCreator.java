/*
 * A command-line tool that builds a system-instance description of the installed homes and writes
 * it as an XML file. main reads the OPatch.ORACLE_HOME system property and calls initalize, which
 * copies the arguments into argsList. initalize also sets up logging under the -customLogDir
 * value, records -customConfigDir and prepares the environment. process must run after initalize
 * because it relies on argsList and logDir. process validates the options, unless -sidb is given,
 * and then builds the instance in one of three ways: a dummy CRS driver reading a saved
 * non-rolling file, a CRS driver, or a single-instance driver. The process exit code is 0, or the
 * message ID of the OPatchAutoException that stopped the run.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.OPatchautoBootStrappingConstants;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.DBToOhConvertor;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CRSDummyProductDriver;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CrsProductDriver;
import com.oracle.glcm.patch.auto.db.product.driver.sidb.OUISIDBProductDriver;
import com.oracle.glcm.patch.auto.db.product.summary.AdminPolicyManagedHomeDetails;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;

import dbmodel.SystemInstance;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

/*
 * This class is a simple utility that creates system instance file for
 * multiple gi homes.
 */
public class TopologyCreator {
    /**
     * Instance logger. It is only useful after initLogFactory has called setupLogging with the
     * chosen file and level.
     */
    Logger logger = Logger.getLogger(TopologyCreator.class.getName());

    static {
        // Runs once when the class loads, before main builds any instance.
        OPatchAutoHelper.manageResourceBundles();
    }

    private static final String HOME_KEY = "-oh";
    private static final String LOG_LEVEL = "-logLevel";
    private static final String CUSTOM_LOG_DIR = "-customLogDir";
    private static final String CUSTOM_CONFIG_DIR = "-customConfigDir";
    private static final String DATABASE_KEY = "-database";
    private static final String INV_PTR_LOC_KEY = "-invPtrLoc";
    private static final String ANALYZE_KEY = "-analyze";
    private static final String VERSION_KEY = "-version";
    private static final String HELP_KEY = "-help";
    private static final String NON_ROLLING_KEY = "-nonrolling";
    private static final String PREPARE_CLONE_KEY = "-prepare-clone";
    private static final String SWITCH_CLONE_KEY = "-switch-clone";
    private static final String OOP_SINGLE_SESSION_KEY = "-outofplace";
    private static final String DEPLOY_ONLY = "-deployonly";
    private static final String OPATCH_AUTO_DB_NAMESPACE = "opatchautodb";
    private static final String SYSTEM_CONFIG_LOG = "systemconfig";
    private static final String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";
    private static final String DEFAULT_LOG_DIR = "cfgtoollogs";
    private static final String GENERATE_STEPS_KEY = "-generatesteps";
    private static final String SIDB_ONLY_KEY = "-sidbonly";

    /**
     * Defaults to INFO. initLogFactory overwrites it with the value that follows -logLevel when
     * that option is present.
     */
    private static String logLevel = Level.INFO.getName();
    /**
     * Static so that other code can read it through getCustomConfigDir. It stays null until
     * initalize has run.
     */
    private static String customConfigDir;
    private static int logDirIndex;
    /**
     * The raw -customLogDir value. getDefaultLogDirectoryLocation trims it and appends the
     * opatchautodb subdirectory to it.
     */
    private static String logDir;
    private ArrayList<String> argsList;

    public static void main(String[] args) {
        int result = 0;
        // May be null when the property is not set. It is passed unchanged to both initalize and
        // process.
        String oracleHome = System.getProperty("OPatch.ORACLE_HOME");
        TopologyCreator creator = new TopologyCreator();
        try {
            //Initializing logging
            creator.initalize(args, oracleHome);
            creator.process(args, oracleHome);
        } catch (OPatchAutoException e) {
         // The message ID becomes the exit status. 243 is the ID process throws and 247 the ID
         // validate throws; for both, the messages were reported before the throw, so they are not
         // reported twice.
         result = e.getMessageID();
         if(result == 243
            || result == 247){
           // Do nothing
         }
         else{
           // report only non validation errors as validation errors are
           // already reported
           Reporting.report(e.getMessage());
         }
        }
        // Runs after a normal finish and after an OPatchAutoException, before the JVM exits with
        // the result code.
        IOUtils.chownAllLogFiles();
        System.exit(result);
    }

    /**
     * Order matters here. The inventory pointer is checked first, then the bundles load, then
     * logging starts, then the environment is set up, and only then is the grid home queried,
     * because that query needs the logger.
     */
    private void initalize(String[] args, String oracleHome) throws OPatchAutoException {
        argsList = new ArrayList<String>();
        if (args != null) {
            argsList.addAll(Arrays.asList(args));
        }

        // Check for inventory pointer location
        int invPtrLoc = argsList.indexOf(INV_PTR_LOC_KEY);
        String invPtrStr = null;
        // The value after -invPtrLoc must exist and be a regular file. Otherwise initialisation
        // stops with an exception before any logging is set up.
        if (invPtrLoc != -1) {
            int valIndex = invPtrLoc + 1;
            if (!indexExists(valIndex) || !new File(argsList.get(valIndex)).exists()
                    || !new File(argsList.get(valIndex)).isFile()) {
                throw new OPatchAutoException(Integer.toString(72039, 245), new Object[0]);
            }
            invPtrStr = argsList.get(valIndex);
        }

        //Loading Resource Bundles
        this.loadResourceBundle();

        logDirIndex = argsList.indexOf(CUSTOM_LOG_DIR);
        // Takes the argument right after the -customLogDir key. Logging, the log directory and the
        // output XML location all depend on this value.
        logDir = argsList.get(logDirIndex + 1);

        //Initializing logging
        initLogFactory(logDir);

        // customConfigDir initialization
        int configDirIndex = argsList.indexOf(CUSTOM_CONFIG_DIR);
        // The value following -customConfigDir is kept in the static field, where
        // getCustomConfigDir exposes it.
        customConfigDir = argsList.get(configDirIndex + 1);

        //Initializing Db Patching Helper
        DBPatchingHelper.setupEnvironment(oracleHome, invPtrStr);

        // this should be invoked after logger is initialized
        if (argsList.indexOf("-sidb") != -1) {
            // do nothing, no need to initalize plugin for product related
            // functionality other than simple utility like retrieving SID,
            // PORT, ORACLE_HOME

        } else {
            // For every run except -sidb, the ORACLE_HOME system property is replaced with the
            // grid home that ClusterInformationLoader reports.
            String giHome = ClusterInformationLoader.getInstance().getGridHome();
            System.setProperty("ORACLE_HOME", giHome);
        }

        String classpath = System.getProperty("java.class.path");
        logger.log(Level.INFO, "\nTopology Creator Java Invocation Classpath :: " + classpath + "\n");

        // Check if directory is present in the log location
        File autodbDir = new File(getDefaultLogDirectoryLocation(logDir));
        // The permissions are changed only when <logDir>/opatchautodb already exists. The
        // directory is set to mode 775, owned by the owner of oraInst.loc under the given Oracle
        // home.
        if (autodbDir.exists()) {
            String Owner = OUIDriver
                    .checkFileOwner(new File(oracleHome, "oraInst.loc"));
            DBPatchingUtil.setDirPerm(getDefaultLogDirectoryLocation(logDir),
                    Owner, null, "775");
        }

    }

    private void process(String[] args, String oracleHome) throws OPatchAutoException {
        // The check short-circuits, so validate is never called when -sidb is present.
        if ((argsList.indexOf("-sidb") != -1) || (validate())) {
            createSystemInstance(oracleHome);
        } else {
            // 243 is the ID main recognises, so main skips reporting again the failures validate
            // already printed.
            throw new OPatchAutoException("Validation failed", 243);
        }
    }

    /**
     * Loads all the resource bundles needed by the plugin.
     * 
     * @throws OPatchAutoException
     */
    private void loadResourceBundle() throws OPatchAutoException {
        // A null set means no bundles are registered. Otherwise each bundle is registered under
        // the "opatchauto" namespace through the plugin class loader.
        Set<String> resourceBundles = DBPatchingHelper.getDBResourceBundles();
        if (resourceBundles != null) {
            for (String resourceBundle : resourceBundles) {
                ResourceBundleManager.manageBundle("opatchauto", resourceBundle,
                        OPatchAutoHelper.getPluginClassLoader());
            }
        }
    }

    private void createSystemInstance(String oracleHome) throws OPatchAutoException {

        String walletLoc = null;
        char[] walletCharPwd = null;
        // The value after -wallet is the wallet location. The value after -wallet.password is
        // optional and is turned into a char array. Both are used only to choose the non-root CRS
        // driver.
        int walletIndex = argsList.indexOf("-wallet");
        if (walletIndex != -1) {
            walletLoc = argsList.get(walletIndex + 1);
            int walletPassIndex = argsList.indexOf("-wallet.password");
            if (walletPassIndex != -1) {
                String walletPass = argsList.get(walletPassIndex + 1);
                if (walletPass != null) {
                    walletCharPwd = walletPass.toCharArray();
                }
            }
        }

        SystemInstance systemInstance = null;
        int containsOHOptIndex = argsList.indexOf(HOME_KEY);
        int containsDBOptIndex = argsList.indexOf(DATABASE_KEY);
        List<String> oracleHomes = new ArrayList<String>();

        // -oh takes precedence over -database. validate rejects having both, but the -sidb path
        // skips validate, so this order decides which one wins there.
        if (containsOHOptIndex != -1) {
            int valIndex = containsOHOptIndex + 1;
            oracleHomes = getOracleHomeList(valIndex);
        } else if (containsDBOptIndex != -1) {
            // get an oracle home path corresponding to this database
            // so that it can be later used to get the database
            // configuration using crs
            int valIndex = containsDBOptIndex + 1;
            oracleHomes = updateOhWithDatabase(valIndex);
        }

        File nonrollingSystemInstFile = new File(
                oracleHome + DBCommonPatchingConstants.OOP_NONROLLING_TOPOLOGY_FILE_PATH);

        logger.log(Level.INFO,
                "Creating system instance file from non rolling file :: " + nonrollingSystemInstFile.exists() + "\n");
        // The saved non-rolling topology file is used only when -nonrolling, an out-of-place
        // option and the file itself are all present.
        boolean nonRollingIndex = argsList.indexOf(NON_ROLLING_KEY) != -1;
        boolean oopSession = isOOPSession();
        logger.log(Level.INFO, "Is OOP Session :: " + oopSession + "\n");
        try {

            //Creating product driver instance to collect system information
            if (nonRollingIndex && oopSession && nonrollingSystemInstFile.exists()) {
                CRSDummyProductDriver crsPD = new CRSDummyProductDriver();
                ((DummyProductDriver) crsPD).setDummyConfigFile(nonrollingSystemInstFile);
                systemInstance = crsPD.constructSystemInstance();
                // The file is kept for -analyze or -generatesteps runs and deleted on other runs,
                // so it feeds only one patching run.
                if (!isNonPatchingOperation()) {
                    nonrollingSystemInstFile.delete();
                }
                logger.log(Level.INFO, "Creating system instance file from non rolling file :: "
                        + nonrollingSystemInstFile.getAbsolutePath() + "\n");
            } else {
                if (argsList.indexOf("-sidb") == -1) {
                    CrsProductDriver crsPD = null;

                    // A non-empty wallet location selects the non-root driver built from the
                    // wallet. Otherwise the root-access driver is used.
                    if (!StringUtil.isNullOrEmpty(walletLoc)) {
                        crsPD = CrsProductDriver.getCrsProductDriverForNonRootAccess(walletLoc, walletCharPwd);
                    } else {
                        crsPD = CrsProductDriver.getCrsProductDriverForRootAccess();
                    }

                    //Building system instance using the crs product driver
                    if (oracleHomes.isEmpty()) {
                        systemInstance = crsPD.buildSystemInstance();
                    } else {
                        systemInstance = crsPD.buildSystemInstance(oracleHomes);
                    }

                    if (systemInstance == null) {
                        // This exception is thrown inside the try block, so the catch-all below
                        // catches it and rethrows it wrapped with ID 72050.
                        throw new OPatchAutoException(Integer.toString(72050, 245), new Object[0]);
                    }

                    // write the skipped homes details in logs
                    writeAdminPolicyManagedSkippedDBDetails(crsPD.getDBForSkipping());
                } else {
                    // -sid and -port are optional, and each is read only if a value follows the
                    // key. The home comes from the first -oh or -database home, then from the
                    // ORACLE_HOME environment variable, and finally from the OPatchAuto home.
                    int sidIndex = argsList.indexOf("-sid");
                    int portIndex = argsList.indexOf("-port");
                    String sid = null;
                    String port = null;
                    String homePath = null;
                    if (sidIndex != -1 && indexExists(sidIndex + 1)) {
                        sid = argsList.get(sidIndex + 1);
                    }
                    if (portIndex != -1 && indexExists(portIndex + 1)) {
                        port = argsList.get(portIndex + 1);
                    }
                    if (!oracleHomes.isEmpty()) {
                        homePath = oracleHomes.get(0);
                    } else if (System.getenv("ORACLE_HOME") != null) {
                        homePath = System.getenv("ORACLE_HOME");
                    } else {
                        // last option if home path is not found above
                        homePath = OPatchAutoHelper.getOPatchAutoHome();
                    }
                    OUISIDBProductDriver productDriver = new OUISIDBProductDriver(homePath, sid, port);
                    systemInstance = productDriver.buildSystemInstance();
                }
            }
            //Creating system instance 
            systemInstance.writeFile(createSystemInstanceXML());
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "Not able to write system instance details ");
            throw new OPatchAutoException(Integer.toString(72035), 245);
        } catch (Exception e) {
            // Builds the exception text followed by one line per stack frame, so the log holds the
            // full trace.
            String result = e.toString() + '\n';

            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                result = result + trace[i].toString() + '\n';
            }

            logger.log(Level.SEVERE, "Stacktrace :: " + result + '\n');
            logger.log(Level.SEVERE, "Not able to retrieve system instance details :: " + e.getMessage() + '\n', e);
            logger.log(Level.SEVERE, "Failure reason::" + e.getCause());
            // Two ProductDriverException types get their own message IDs, and only the
            // wrong-installation type is reported to the user here. Every other exception is
            // rethrown as 72050 with the original exception kept as its cause.
            if ((e instanceof ProductDriverException)
                    && ((ProductDriverException) e).getType() == ProductDriverException.Type.WrongOpatchInstallation) {
                Reporting.report(e.getLocalizedMessage());
                throw new OPatchAutoException(Integer.toString(72139), 245);
            } else if ((e instanceof ProductDriverException)
                    && ((ProductDriverException) e).getType() == ProductDriverException.Type.SoftwareOnlyHomeConfiguration) {
                throw new OPatchAutoException(Integer.toString(72160), 245);
            }
            throw new OPatchAutoException(Integer.toString(72050), 245, e);
        }
    }

    /*
     * Returns true if one of the oop session is on not
     */
    private boolean isOOPSession() {
        // True when any one of -outofplace, -prepare-clone or -switch-clone appears anywhere in
        // the arguments.
        return (this.argsList.indexOf(OOP_SINGLE_SESSION_KEY) != -1)
                || (this.argsList.indexOf(PREPARE_CLONE_KEY) != -1)
                || (this.argsList.indexOf(SWITCH_CLONE_KEY) != -1);
    }

    /**
     * Adds the skipped databases to AdminPolicyManagedHomeDetails and stores them. A null or empty
     * map skips this.
     */
    private void writeAdminPolicyManagedSkippedDBDetails(Map<String, String> dbList) {
        if ((dbList != null) && !dbList.isEmpty()) {
            AdminPolicyManagedHomeDetails dbDetails = new AdminPolicyManagedHomeDetails();
            dbDetails.addSkippedHomeToList(dbList);
            dbDetails.storeInformation();
        }
    }

    /**
     * The argument is already the value index. An OPatchAutoException from the lookup is
     * thrown again with its message and message ID 246.
     */
    private List<String> updateOhWithDatabase(int containsDBOptIndex) throws OPatchAutoException {
        List<String> homeList = new ArrayList<String>();
        if (containsDBOptIndex != -1) {
            // The raw -database value is passed whole, including any commas. validate, by
            // contrast, splits it into names.
            String database = argsList.get(containsDBOptIndex);
            if (database != null) {
                DBToOhConvertor dbtoohConvertor = new DBToOhConvertor();
                try {
                    homeList = dbtoohConvertor.getHomeFromDatabase(database);
                } catch (OPatchAutoException e) {
                    throw new OPatchAutoException(e.getMessage(), OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_DB_TO_OH_FAILED);
                }
            }
        }
        return homeList;
    }

    private File createSystemInstanceXML() throws IOException {
        // The file owner is looked up from the home in the PatchPlanner environment, not from the
        // home passed to main.
        String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
        String crsOwner = OUIDriver.checkFileOwner(new File(oracleHome, "oraInst.loc"));
        // File name uses the last name of the first argument, the operation; for example "apply" gives
        // opatch_gi_apply_config.xml under <logDir>/opatchautodb. Whatever stands at the name (an old
        // file or a link) is removed and the file is created anew, exclusively, so no link is followed;
        // then it goes to the owner of oraInst.loc (a failure is only logged).
        File configXML = new File(getDefaultLogDirectoryLocation(logDir),
                "opatch_gi_" + new File(argsList.get(0)).getName() + "_config.xml");
        Files.deleteIfExists(configXML.toPath());
        Files.createFile(configXML.toPath());
        // A null owner leaves the file with whatever owner createFile gave it.
        if (crsOwner != null) {
            try {
                Files.setOwner(configXML.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(crsOwner));
            } catch (IOException e) {
                logger.log(Level.WARNING, e.toString());
            }
        }
        logger.log(Level.INFO, "system instance filepath " + configXML.getPath());
        return configXML;
    }

    /**
     * Does Validations before invoking SystemInstance for the product Validates
     * all categorically for the various use-cases. If anything fails, returns
     * false. Otherwise true.
     * 
     * @return true if all validations passed
     * @throws OPatchAutoException
     * 
     */
    private boolean validate() throws OPatchAutoException {

        // No validation for check deploy
        int deployOnlyIndex = argsList.indexOf(DEPLOY_ONLY);
        // With -deployonly, all of the checks below are skipped and the run counts as valid.
        if (deployOnlyIndex != -1) {
            return true;
        }

        List<String> oracleHomes = new ArrayList<String>();
        ValidationParam params = new ValidationParam();
        int nonRollingIndex = argsList.indexOf(NON_ROLLING_KEY);
        // Each parameter is stored at the ordinal of its ValidationParamKey, and
        // DBValidationController reads it from there.
        params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), new Boolean(nonRollingIndex != -1));

        // out of place patch
        params.set(ValidationParamKey.OOP_ENABLED.ordinal(), isOOPSession());

        // Check if both -oh and -database option are provided.
        int ohOptionIndex = argsList.indexOf(HOME_KEY);
        int databaseKeyIndex = argsList.indexOf(DATABASE_KEY);
        // Using both -oh and -database is reported here and then thrown with 247, which main does
        // not report a second time.
        if ((ohOptionIndex != -1) && (databaseKeyIndex != -1)) {
            Reporting.report(OPatchAutoHelper.getPublishedMessage(
                    "68024", new Object[] { "[-oh, -database]" }));
            throw new OPatchAutoException("Validation failed",
                    247);
        }

        // With -oh, the homes come from its comma-separated value. Without -oh, the check falls
        // back to the single home from the PatchPlanner environment, and an empty home fails it.
        if (ohOptionIndex != -1) {
            int valIndex = ohOptionIndex + 1;
            if (!indexExists(valIndex)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72037), new Object[0]));
                return false;
            }
            oracleHomes = getOracleHomeList(valIndex);
            params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), new Boolean(true));
        } else {
            // We try to see if only in place patching use-case and set the
            // oracle home.
            String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
            if (StringUtil.isNullOrEmpty(oracleHome)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72038), new Object[0]));
                return false;
            } else {
                oracleHomes.add(oracleHome);
                params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), new Boolean(false));
            }
        }

        // We add invptrloc only if it was specified
        int invPtrLoc = argsList.indexOf(INV_PTR_LOC_KEY);
        // Repeats the inventory-pointer check, but this time it reports a message and returns
        // false instead of throwing.
        if (invPtrLoc != -1) {
            int valIndex = invPtrLoc + 1;
            if (!indexExists(valIndex) || !new File(argsList.get(valIndex)).exists()
                    || !new File(argsList.get(valIndex)).isFile()) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72039), new Object[0]));
                return false;
            }

            params.set(ValidationParamKey.INV_PTR_LOC.ordinal(), argsList.get(valIndex));
        }

        // adding the operation (first argument) for the validator
        params.set(ValidationParamKey.OPERATION.ordinal(), argsList.get(0));

        // usage of sidbonly for inplace sidb patching
        int sidbOnlyIndex = argsList.indexOf(SIDB_ONLY_KEY);
        params.set(ValidationParamKey.SIDB_ONLY.ordinal(), new Boolean(sidbOnlyIndex != -1));

        // Validating and adding database option to params if needed
        List<String> databaseNames = new ArrayList<String>();
        if (databaseKeyIndex != -1) {
            int valIndex = databaseKeyIndex + 1;
            if (!indexExists(valIndex)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72040), new Object[0]));
                return false;
            }

            String databaseValue = argsList.get(valIndex);
            // split drops trailing empty strings, so a value of ",," gives a zero-length array and
            // is rejected. A value of "db1,db2" gives two names.
            String[] databaseList = databaseValue.split(",");
            if (databaseList.length < 1) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72045), new Object[0]));
                return false;
            }

            databaseNames.addAll(Arrays.asList(databaseList));
            params.set(ValidationParamKey.DATABASE_KEY_OPTION.ordinal(), new Boolean(true));
            params.set(ValidationParamKey.DATABASE.ordinal(), databaseNames);
        } else {
            params.set(ValidationParamKey.DATABASE_KEY_OPTION.ordinal(), new Boolean(false));
        }

        params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), argsList.indexOf(ANALYZE_KEY) != -1);
        params.set(ValidationParamKey.HELP_OPTION.ordinal(), argsList.indexOf(HELP_KEY) != -1);
        params.set(ValidationParamKey.VERSION_OPTION.ordinal(), argsList.indexOf(VERSION_KEY) != -1);
        params.set(ValidationParamKey.ORACLE_HOMES.ordinal(), oracleHomes);
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.PRODUCT_INITIALISATION);
        DBValidationController validationController = new DBValidationController();
        // An empty list means every check passed. Each failure is reported with its own message,
        // followed by a blank line.
        List<ValidationResult> failedValidations = validationController.invoke(params);
        boolean status = true;
        if (!failedValidations.isEmpty()) {
            status = false;
            for (ValidationResult result : failedValidations) {
                // A wrong -oh failure carries the rejected homes as a String payload, and that
                // payload is formatted together with "-oh". Other failures use their own error
                // message if they have one, or else the message for their error code.
                if (result.getFailureReason() == DBValidationFailureReason.WRONG_OH_ARGUMENT) {
                    String invalidOHList = (String) result.getPayload();
                    Reporting.report(OPatchAutoHelper.getPublishedMessage(
                            Integer.toString(result.getFailureReason().getErrorCode()), invalidOHList, "-oh"));
                } else {
                    if (result.getErrorMessage() != null) {
                        // errorMessage exists (eg in case of CoreValidation) -
                        // put that at place of messageId
                        Reporting.report(result.getErrorMessage());
                    } else {
                        Reporting.report(OPatchAutoHelper.getPublishedMessage(
                                Integer.toString(result.getFailureReason().getErrorCode()), new Object[0]));
                    }
                }
                Reporting.report("\n");
            }
        }
        return status;
    }

    /**
     * Splits on commas without trimming, so "/u01/a, /u01/b" gives "/u01/a" and " /u01/b". The
     * caller must make sure that valIndex is within argsList.
     */
    private List<String> getOracleHomeList(int valIndex) {
        ArrayList<String> oracleHomes;
        //Found -oh key. There must be valid OHs after this key.
        oracleHomes = new ArrayList<String>();
        String ohValue = argsList.get(valIndex);
        String[] ohList = ohValue.split(",");
        oracleHomes.addAll(Arrays.asList(ohList));
        return oracleHomes;
    }

    /**
     * Guards reads of the value that follows an option key, so that get() is never called outside
     * the list bounds.
     */
    private boolean indexExists(int index) {
        return (index >= 0) && (index < argsList.size());
    }

    /**
     * -analyze and -generatesteps do not patch, and createSystemInstance keeps the non-rolling
     * file for them.
     */
    private boolean isNonPatchingOperation() {
        return (argsList.indexOf(ANALYZE_KEY) != -1) || (argsList.indexOf(GENERATE_STEPS_KEY) != -1);
    }

    /**
     * Sets up the shared LogFactory with the log file and level, then reports the log file path to
     * the user.
     */
    private void initLogFactory(String logDir) {
        String log = getDefaultLogFileLocation(logDir);

        int logLevelIndex = argsList.indexOf(LOG_LEVEL);
        if (logLevelIndex != -1) {
            logLevel = argsList.get(logLevelIndex + 1);
        }
        LogFactory logFactory = LogFactory.getFactory();
        logFactory.setupLogging(log, logLevel, true);
        Reporting.report(OPatchAutoHelper.getLocalizedString("PatchInfoInitializer.bootstrapping.logfile.name",
                new Object[] { log }));
        logger.info("Java is being used from the location " + System.getProperty("java.home"));
    }

    /**
     * Adds a timestamp to the file name. A logDir of "/tmp/x " gives
     * "/tmp/x/opatchautodb/systemconfig" + a stamp in the yyyy-MM-dd_hh-mm-ssa format + ".log".
     */
    private static String getDefaultLogFileLocation(String logDir) {
        return getDefaultLogDirectoryLocation(logDir) + File.separator + SYSTEM_CONFIG_LOG
                + OPatchAutoHelper.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT) + ".log";
    }

    private static String getDefaultLogDirectoryLocation(String logDir) {
        // Trims surrounding whitespace before appending the namespace directory. The method throws
        // if logDir is null.
        return logDir.trim() + File.separator + OPATCH_AUTO_DB_NAMESPACE;
    }

    /**
     * Returns null if initalize has not yet run.
     */
    public static String getCustomConfigDir() {
        return customConfigDir;
    }

}
