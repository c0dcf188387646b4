/*
 * Builds a description of the installed database topology and writes it as an XML file under /tmp
 * for opatchauto. The tool is driven only by command-line flags held in argsList. main calls
 * initalize, which checks -invPtrLoc, loads resource bundles, starts logging and prepares the
 * environment. It then calls process, which validates the arguments unless -sidb is given and then
 * calls createSystemInstance. That method takes the topology from one of three places: a saved
 * non-rolling file, the cluster product driver, or a single-instance driver. Any failure becomes
 * an OPatchAutoException whose message ID main passes to System.exit.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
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

/**
 * Command line tool for discovering database topology.
 */
public class TopologyCreator {
    Logger logger = Logger.getLogger(TopologyCreator.class.getName());

    /**
     * Options are found with List.indexOf, so only exact, case-sensitive matches count and only
     * the first occurrence of each is used; an option's value is always read from the next
     * position in argsList.
     */
    private final static String HOME_KEY = "-oh";
    private final static String LOG_LEVEL = "-logLevel";
    private final static String CUSTOM_LOG_DIR = "-customLogDir";
    private final static String CUSTOM_CONFIG_DIR = "-customConfigDir";
    private final static String DATABASE_KEY = "-database";
    private final static String INV_PTR_LOC_KEY = "-invPtrLoc";
    private final static String ANALYZE_KEY = "-analyze";
    private final static String VERSION_KEY = "-version";
    private final static String HELP_KEY = "-help";
    private final static String NON_ROLLING_KEY = "-nonrolling";
    private final static String PREPARE_CLONE_KEY = "-prepare-clone";
    private final static String SWITCH_CLONE_KEY = "-switch-clone";
    private final static String OOP_SINGLE_SESSION_KEY = "-outofplace";
    private final static String DEPLOY_ONLY = "-deployonly";
    /**
     * Subdirectory name added to the custom log directory; both the log file and the permission
     * change in initalize use it.
     */
    private final static String OPATCH_AUTO_DB_NAMESPACE = "opatchautodb";

    private static final String SYSTEM_CONFIG_LOG = "systemconfig";
    /**
     * Pattern handed to getCurrentDateTimeStamp; the stamp it yields becomes part of each log file
     * name.
     */
    private final static String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";
    private static final String DEFAULT_LOG_DIR = "cfgtoollogs";
    private final static String GENERATE_STEPS_KEY = "-generatesteps";
    private final static String SIDB_ONLY_KEY = "-sidbonly";

    /**
     * Starts at INFO and is replaced by the value after -logLevel when initLogFactory finds that
     * option; being static, the last value set stays for the whole process.
     */
    private static String logLevel = Level.INFO.getName();
    /**
     * Set in initalize from the value after -customConfigDir and exposed through the static
     * getCustomConfigDir, so it is null until initalize has run.
     */
    private static String customConfigDir;
    /**
     * Copy of the raw arguments; each lookup in this class searches this list, and argsList.get(0)
     * is used as the operation name.
     */
    private ArrayList<String> argsList;

    static {
        // Runs once when the class loads, so the resource bundles are managed before main creates
        // the instance.
        OPatchAutoHelper.manageResourceBundles();
    }

    public static void main(String[] args) {
        int result = 0;
        // The Oracle home comes from a JVM system property, not from the arguments, and is null
        // when the property is unset.
        String oracleHome = System.getProperty("OPatch.ORACLE_HOME");
        TopologyCreator creator = new TopologyCreator();
        try {
            creator.initalize(args,oracleHome);
            creator.process(args,oracleHome);
        } catch (OPatchAutoException e) {
            // 243 and 247 are thrown only after validate has already printed its own messages, so
            // main skips reporting for them to avoid printing twice; every other ID is reported.
            result = e.getMessageID();
            if (!(result == 243 || result == 247)){
                Reporting.report(e.getMessage());
            }
        }
        // Exits with 0 when both phases succeed, otherwise with the exception's message ID.
        System.exit(result);
    }


    /**
     * Initialization will be done in this method
     */
    private void initalize(String[] args, String oracleHome) throws OPatchAutoException {
        argsList = new ArrayList<>();
        // A null argument array leaves argsList empty, so every later indexOf returns -1.
        if(args!=null) {
            argsList.addAll(Arrays.asList(args));
        }
        // Get Inventory Pointer Location to Validate the System and proceed accordingly
        int invPtrLoc = argsList.indexOf(INV_PTR_LOC_KEY);
        String invPtrStr = null;
        if (invPtrLoc != -1) {
            int valIndex = invPtrLoc + 1;
            // The value must exist and be a regular file; for example "-invPtrLoc /etc" fails
            // because /etc is a directory, and so does a trailing "-invPtrLoc" with no value.
            if (!indexExists(valIndex) || !new File(argsList.get(valIndex)).exists() || !new File(argsList.get(valIndex)).isFile()) {
                throw new OPatchAutoException(Integer.toString(72039), new Object[0]);
            }
            invPtrStr = argsList.get(valIndex);
        }

        // We need to load the resource bundle for the plugin
        // before we can do anything further
        loadResourceBundle();
        int logDirIndex = argsList.indexOf(CUSTOM_LOG_DIR);
        // The log directory is read from the argument after -customLogDir and must be read before
        // initLogFactory, because the log file path is built from it.
        String logDir = argsList.get(logDirIndex + 1);
        initLogFactory(logDir);
        int configDirIndex = argsList.indexOf(CUSTOM_CONFIG_DIR);
        customConfigDir = argsList.get(configDirIndex + 1);
        // invPtrStr stays null when -invPtrLoc was not given, and setupEnvironment is still
        // called.
        DBPatchingHelper.setupEnvironment(oracleHome, invPtrStr);
        // Without -sidb the ORACLE_HOME system property is replaced by the grid home reported by
        // the cluster loader; single-instance runs keep their current value.
        if (argsList.indexOf("-sidb") == -1) {
            String giHome = ClusterInformationLoader.getInstance().getGridHome();
            System.setProperty("ORACLE_HOME", giHome);
        }
        // Changing permission of default log directory 775 if file exists
        File autodbDir = new File(getDefaultLogDirectoryLocation(logDir));
        // Only an existing directory is changed; it is set to 775, owned by the owner of
        // oraInst.loc in the Oracle home.
        if (autodbDir.exists()) {
            String Owner = OUIDriver.checkFileOwner(new File(oracleHome, "oraInst.loc"));
            DBPatchingUtil.setDirPerm(getDefaultLogDirectoryLocation(logDir), Owner, null, "775");
        }
    }

    /**
     * Validates the arguments and creates the system instance
     */
    private void process(String[] args, String oracleHome) throws OPatchAutoException {
        // Validation for command line args
        if((argsList.indexOf("-sidb") == -1) && !validate()){
            throw new OPatchAutoException("Validation failed", 243);
        }
        createSystemInstance(oracleHome);
    }

    private void loadResourceBundle() throws OPatchAutoException {
        // A null set means there are no bundles to register, and nothing is done.
        Set<String> resourceBundles = DBPatchingHelper.getDBResourceBundles();
        if (resourceBundles != null) {
            for (String resourceBundle : resourceBundles) {
                ResourceBundleManager.manageBundle("opatchauto",
                        resourceBundle, OPatchAutoHelper.getPluginClassLoader());
            }
        }
    }

    private void createSystemInstance(String oracleHome) throws OPatchAutoException {
        // Check if wallet related parameters are passed.
        String walletLoc = null;
        char[] walletCharPwd = null;
        int walletIndex = argsList.indexOf("-wallet");
        // The password is looked up only when -wallet is present, so -wallet.password given alone
        // is ignored.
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
        List<String> oracleHomes = new ArrayList<>();
        // -oh takes precedence over -database; validate rejects the pair, but a -sidb run skips
        // validate, and then only -oh is used.
        if (containsOHOptIndex != -1) {
            int valIndex = containsOHOptIndex + 1;
            oracleHomes = getOracleHomeList(valIndex);
        } else if (containsDBOptIndex != -1) {
            int valIndex = containsDBOptIndex + 1;
            // The value index is passed, so updateOhWithDatabase reads the database argument
            // itself, not the option name.
            oracleHomes = updateOhWithDatabase(valIndex);
        }

        File nonrollingSystemInstFile
                = new File(oracleHome + DBCommonPatchingConstants.OOP_NONROLLING_TOPOLOGY_FILE_PATH);
        logger.log(Level.FINEST,"Creating system instance file from non rolling file :: " + nonrollingSystemInstFile.exists() + "\n");
        boolean nonRollingIndex = (argsList.indexOf(NON_ROLLING_KEY) != -1);
        boolean oopSession = isOOPSession();
        logger.log(Level.FINEST,"Is OOP Session :: " + oopSession + "\n");
        try {
            // The saved non-rolling topology is reused only when all three hold: -nonrolling is
            // given, the session is out-of-place, and the file exists under the Oracle home.
            if (nonRollingIndex && oopSession
                && nonrollingSystemInstFile.exists()) {
                CRSDummyProductDriver crsPD = new CRSDummyProductDriver();
                ((DummyProductDriver) crsPD).setDummyConfigFile(nonrollingSystemInstFile);
                systemInstance = crsPD.constructSystemInstance();
                // The file is kept for -analyze or -generatesteps runs and deleted after any other
                // run.
                if(!isNonPatchingOperation()) {
                    nonrollingSystemInstFile.delete();
                }
                logger.log(Level.FINEST,"Creating system instance file from non rolling file :: " + nonrollingSystemInstFile.getAbsolutePath() + "\n");
            } else if(argsList.indexOf("-sidb") == -1){
                CrsProductDriver crsPD = null;
                // A wallet location selects the non-root driver with the wallet password;
                // otherwise the root-access driver is used.
                if (!StringUtil.isNullOrEmpty(walletLoc)) {
                    crsPD = CrsProductDriver.getCrsProductDriverForNonRootAccess(walletLoc, walletCharPwd);
                } else {
                    crsPD = CrsProductDriver.getCrsProductDriverForRootAccess();
                }
                // With no homes from -oh or -database the driver builds the instance from all
                // discovered homes; otherwise it is limited to the listed ones.
                if (oracleHomes.isEmpty()) {
                    systemInstance = crsPD.buildSystemInstance();
                } else {
                    systemInstance = crsPD.buildSystemInstance(oracleHomes);
                }

                // A null instance from the driver is turned into error 72050 here; because it is
                // thrown inside the try, the generic catch below wraps it again as 72050 with 245.
                if (systemInstance == null) {
                    throw new OPatchAutoException(Integer.toString(72050), new Object[0]);
                }

                writeAdminPolicyManagedSkippedDBDetails(crsPD.getDBForSkipping());

            } else {
                // -sid and -port are optional; each stays null when the option is missing or is
                // the last argument.
                int sidIndex = argsList.indexOf("-sid");
                int portIndex = argsList.indexOf("-port");
                String sid = null;
                String port = null;
                String homePath = null;
                if(sidIndex !=-1 && (indexExists(sidIndex + 1))){
                    sid = argsList.get(sidIndex + 1);
                }
                if(portIndex !=-1 && (indexExists(portIndex + 1))){
                    port = argsList.get(portIndex + 1);
                }
                // The home is chosen in this order: the first entry from -oh or -database, then
                // the ORACLE_HOME environment variable, then the opatchauto home. For example,
                // "-oh /u01/a,/u01/b" uses /u01/a and ignores /u01/b.
                if (!oracleHomes.isEmpty()) {
                    homePath = oracleHomes.get(0);
                }
                else if(System.getenv("ORACLE_HOME") != null){
                    homePath = System.getenv("ORACLE_HOME");
                }
                else{
                    homePath = OPatchAutoHelper.getOPatchAutoHome();
                }
                OUISIDBProductDriver productDriver = new OUISIDBProductDriver(homePath,sid,port);
                systemInstance = productDriver.buildSystemInstance();
            }
            // All three branches meet here, so the XML file is written exactly once, whichever
            // source built the instance.
            systemInstance.writeFile(createSystemInstanceXML());
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE,"Not able to write system instance details ");
            throw new OPatchAutoException(Integer.toString(72035), 245);
        } catch (Exception e) {
            // Builds the whole stack trace as one string, one frame per line, so it appears in a
            // single log record.
            String result = e.toString() + "\n";
            StackTraceElement[] trace = e.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                result = result + trace[i].toString() + "\n";
            }
            logger.log(Level.SEVERE, "Stacktrace :: " + result + "\n");
            logger.log(Level.SEVERE,"Not able to retrieve system instance details :: " + e.getMessage() + "\n",e);
            logger.log(Level.SEVERE,"Failure reason::"+e.getCause());
            // A WrongOpatchInstallation failure is reported to the user and becomes 72139, a
            // SoftwareOnlyHomeConfiguration failure becomes 72160 without being reported here, and
            // anything else becomes 72050 with the cause attached; all three carry 245, which main
            // reports.
            if(e instanceof  ProductDriverException && ((ProductDriverException)e).getType() == ProductDriverException.Type.WrongOpatchInstallation) {
                Reporting.report(e.getLocalizedMessage());
                throw new OPatchAutoException(Integer.toString(72139), 245);
            }
            if(e instanceof  ProductDriverException && ((ProductDriverException)e).getType() == ProductDriverException.Type.SoftwareOnlyHomeConfiguration) {
                throw new OPatchAutoException(Integer.toString(72160), 245);
            }
            throw new OPatchAutoException(Integer.toString(72050),
                    245, e);
        }
    }

    private boolean isOOPSession() {
        // Any one of -outofplace, -prepare-clone or -switch-clone marks an out-of-place session.
        return argsList.indexOf(OOP_SINGLE_SESSION_KEY) != -1
            || argsList.indexOf(PREPARE_CLONE_KEY) != -1
            || argsList.indexOf(SWITCH_CLONE_KEY) != -1;
    }

    private void writeAdminPolicyManagedSkippedDBDetails(Map<String, String> dbList) {
        // A null or empty map writes nothing, so no skipped-home record is stored.
        if (dbList != null && !dbList.isEmpty()) {
            AdminPolicyManagedHomeDetails dbDetails = new AdminPolicyManagedHomeDetails();
            dbDetails.addSkippedHomeToList(dbList);
            dbDetails.storeInformation();
        }
    }

    /**
     * Despite its name, the parameter is the index of the -database value; the whole value, commas
     * included, goes to the converter.
     */
    private List<String> updateOhWithDatabase(int containsDBOptIndex) throws OPatchAutoException {
        List<String> homeList = new ArrayList<>();
        if (containsDBOptIndex != -1) {
            String database = argsList.get(containsDBOptIndex);
            if (database != null) {
                DBToOhConvertor dbtoohConvertor = new DBToOhConvertor();
                try {
                    homeList = dbtoohConvertor.getHomeFromDatabase(database);
                } catch (OPatchAutoException e) {
                    // A conversion failure keeps its message but is rethrown with the
                    // topology-creator DB-to-OH failure ID, which main then reports and uses as
                    // the exit code.
                    throw new OPatchAutoException(e.getMessage(), OPatchautoBootStrappingConstants.TOPOLOGY_CREATOR_DB_TO_OH_FAILED);
                }
            }
        }
        return homeList;
    }

    private File createSystemInstanceXML() throws IOException {

        // The home used for ownership comes from PatchPlanner, not from the OPatch.ORACLE_HOME
        // property that main read.
        String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
        String crsOwner = OUIDriver.checkFileOwner(new File(oracleHome, "oraInst.loc"));
        // The file name embeds the last name of the first argument, which validate() also treats as
        // the operation. For example, "apply" gives /tmp/opatch_gi_apply_config.xml. Whatever stands
        // at the name (an old file or a link) is removed and the file is created anew, exclusively,
        // so no link is followed; then it goes to the owner of oraInst.loc in the home that
        // PatchPlanner reports (a failure is only logged).
        File configXML = new File("/tmp", "opatch_gi_" + new File(argsList.get(0)).getName() + "_config.xml");
        Files.deleteIfExists(configXML.toPath());
        Files.createFile(configXML.toPath());
        if (crsOwner != null) {
            try {
                Files.setOwner(configXML.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(crsOwner));
            } catch (IOException e) {
                logger.log(Level.WARNING, e.toString());
            }
        }
        return configXML;
    }

    /**
     * Validate the given provided arguments and print the error
     * message if validation fails.
     */
    private boolean validate() throws OPatchAutoException {
        // -deployonly case
        int deployOnlyIndex = argsList.indexOf(DEPLOY_ONLY);
        // -deployonly passes validation before any other option is checked.
        if (deployOnlyIndex != -1) {
            return true;
        }

        List<String> oracleHomes = new ArrayList<>();

        // Populate param
        ValidationParam params = new ValidationParam();
        int nonRollingIndex = argsList.indexOf(NON_ROLLING_KEY);
        // Parameters are stored by the ordinal of each ValidationParamKey, so the controller reads
        // them by the same ordinals.
        params.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), new Boolean(nonRollingIndex != -1));
        params.set(ValidationParamKey.OOP_ENABLED.ordinal(), isOOPSession());
        int ohOptionIndex = argsList.indexOf(HOME_KEY);
        int databaseKeyIndex = argsList.indexOf(DATABASE_KEY);


        // Giving both -oh and -database throws 247 instead of returning false, after reporting
        // message 68024; main then stays silent because the message was already shown.
        if(ohOptionIndex != -1 && databaseKeyIndex != -1){
            Reporting.report(OPatchAutoHelper.getPublishedMessage("68024",new Object[]{"[-oh, -database]"}));
            throw new OPatchAutoException("Validation failed", 247);
        }

        if (ohOptionIndex != -1) {
            int valIndex = ohOptionIndex + 1;
            // A trailing "-oh" with no value reports 72037 and fails validation.
            if (!indexExists(valIndex)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72037), new Object[0]));
                return false;
            }
            oracleHomes = getOracleHomeList(valIndex);
            params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), new Boolean(true));
        } else {
            // Without -oh, the single home comes from PatchPlanner; a null or empty home reports
            // 72038 and fails.
            String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
            // Getting oracle home from PatchPlanner
            if(StringUtil.isNullOrEmpty(oracleHome)){
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72038), new Object[0]));
                return false;
            }else {
                oracleHomes.add(oracleHome);
            }
            params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), new Boolean(false));
        }

        int invPtrLoc = argsList.indexOf(INV_PTR_LOC_KEY);
        if (invPtrLoc != -1) {
            int valIndex = invPtrLoc + 1;
            // The same rule as in initalize: the value must exist and must be a regular file, or
            // 72039 is reported.
            if (!indexExists(valIndex) || !new File(argsList.get(valIndex)).exists()
                    || !new File(argsList.get(valIndex)).isFile()) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72039), new Object[0]));
                return false;
            }
            params.set(ValidationParamKey.INV_PTR_LOC.ordinal(), argsList.get(valIndex));
        }

        // Populate based on command line parameter
        params.set(ValidationParamKey.OPERATION.ordinal(), argsList.get(0));
        // -sidbonly is passed on only as a flag; it does not change which branch
        // createSystemInstance takes.
        int sidbOnlyIndex = argsList.indexOf(SIDB_ONLY_KEY);
        params.set(ValidationParamKey.SIDB_ONLY.ordinal(), new Boolean(sidbOnlyIndex != -1));
        // Populate params with -database.
        List<String> databaseNames = new ArrayList<>();
        if (databaseKeyIndex != -1) {
            int valIndex = databaseKeyIndex + 1;
            if (!indexExists(valIndex)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(
                        Integer.toString(72040), new Object[0]));
                return false;
            }
            String databaseValue = argsList.get(valIndex);
            // String.split drops trailing empty strings, so the length is below one only for
            // values made only of commas: "," gives an empty array and reports 72045, while
            // "db1,db2" gives two names.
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

        // These flags are recorded only for the controller; -help and -version do not stop
        // topology creation here.
        params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), (argsList.indexOf(ANALYZE_KEY) != -1));
        params.set(ValidationParamKey.HELP_OPTION.ordinal(), (argsList.indexOf(HELP_KEY) != -1));
        params.set(ValidationParamKey.VERSION_OPTION.ordinal(), (argsList.indexOf(VERSION_KEY) != -1));
        params.set(ValidationParamKey.ORACLE_HOMES.ordinal(), oracleHomes);
        // The controller is told this is the product initialisation phase, which affects which
        // checks it runs.
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.PRODUCT_INITIALISATION);

        DBValidationController validationController = new DBValidationController();
        // The controller returns only failed results, so an empty list means validation passed.
        List<ValidationResult> failedValidations = validationController.invoke(params);
        boolean status = true;
        if (!failedValidations.isEmpty()) {
            status = false;
            for (ValidationResult result : failedValidations) {
                // For a wrong-home failure, the payload holds the rejected homes as a string and
                // goes into the message together with the option name.
                if (result.getFailureReason() == DBValidationFailureReason.WRONG_OH_ARGUMENT) {
                    String invalidOHList = (String) result.getPayload();
                    // -oh is hardcoded as the option name in the message
                    Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(
                            result.getFailureReason().getErrorCode()), new Object[]{invalidOHList, "-oh"}));
                } else {
                    // A result's own message is preferred; only when it is null is the published
                    // message for its error code used.
                    if(result.getErrorMessage() != null){
                        Reporting.report(result.getErrorMessage());
                    }else {
                        Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(
                            result.getFailureReason().getErrorCode()), new Object[0]));
                    }
                }
                // A blank line separates each reported failure from the next.
                Reporting.report("\n");
            }
        }
        return status;
    }

    /**
     * The value is split on commas without trimming, so "/u01/a, /u01/b" yields " /u01/b" with a
     * leading space; the caller must make sure valIndex is inside argsList.
     */
    private List<String> getOracleHomeList(int valIndex) {
        ArrayList<String> oracleHomes = new ArrayList<>();
        String ohValue = argsList.get(valIndex);
        String[] ohList = ohValue.split(",");
        oracleHomes.addAll(Arrays.asList(ohList));
        return oracleHomes;
    }

    private boolean indexExists(int index) {
        // Guards every read of an option value, so an option given last on the command line is
        // treated as having no value.
        if (index >= 0 && index < argsList.size()) {
            return true;
        }
        return false;
    }

    private boolean isNonPatchingOperation() {
        // These runs leave the saved non-rolling topology file in place.
        return argsList.indexOf(ANALYZE_KEY) != -1
            || argsList.indexOf(GENERATE_STEPS_KEY) != -1;
    }

    private void initLogFactory(String logDir) {
        // The log path is fixed before the level is read, and the localized message showing the
        // log path needs the resource bundles loaded in initalize.
        String log = getDefaultLogFileLocation(logDir);
        int logLevelIndex = argsList.indexOf(LOG_LEVEL);
        if(logLevelIndex != -1) {
            logLevel = argsList.get(logLevelIndex + 1);
        }
        LogFactory logFactory = LogFactory.getFactory();
        logFactory.setupLogging(log, logLevel, true, new String[0]);
        Reporting.report(OPatchAutoHelper.getLocalizedString(
                "PatchInfoInitializer.bootstrapping.logfile.name", new Object[] {log}));
    }

    private static String getDefaultLogFileLocation(String logDir) {
        // For example, logDir "/x" gives "/x/opatchautodb/systemconfig" followed by the date stamp
        // and ".log".
        return getDefaultLogDirectoryLocation(logDir) +
                File.separator +
                SYSTEM_CONFIG_LOG +
                OPatchAutoHelper.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT) +
                ".log";
    }

    private static String getDefaultLogDirectoryLocation(String logDir) {

        // The directory is trimmed first, so " /x " becomes "/x/opatchautodb" on a system whose
        // separator is "/".
        return logDir.trim() + File.separator + OPATCH_AUTO_DB_NAMESPACE;
    }

    /**
     * Static so other code can read the configuration directory without an instance; it returns
     * null before initalize has run.
     */
    public static String getCustomConfigDir() {
        return customConfigDir;
    }
}
