/*
 * Builds a system-instance topology for database patching from command-line options and writes it
 * as an XML file under /tmp. main calls initalize, which sets up the inventory environment and,
 * unless -sidb is given, points the ORACLE_HOME property at the grid home. It then calls process,
 * which loads resource bundles, starts logging, validates the options and builds the instance.
 * Both methods rebuild the shared argsList from the same args, and later steps find each option's
 * value in the slot after its key. A cluster run uses a CRS product driver with root or
 * wallet-based access, while a -sidb run uses a single-instance driver and skips validation.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.DBToOhConvertor;
import com.oracle.glcm.patch.auto.db.product.driver.crs.CrsProductDriver;
import com.oracle.glcm.patch.auto.db.product.driver.sidb.OUISIDBProductDriver;
import com.oracle.glcm.patch.auto.db.product.summary.AdminPolicyManagedHomeDetails;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.db.utils.WalletHelper;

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
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

public class TopologyCreator {

    /**
     * Instance logger; the failures in createSystemInstance and the owner change of the XML file
     * are logged through it.
     */
    Logger logger = Logger.getLogger(TopologyCreator.class.getName());

    /**
     * Option keys are matched exactly with List.indexOf, so matching is case-sensitive and only
     * the first occurrence of a repeated option counts.
     */
    private static final String HOME_KEY = "-oh";
    private static final String LOG_LEVEL = "-logLevel";
    private static final String DATABASE_KEY = "-database";
    private static final String INV_PTR_LOC_KEY = "-invPtrLoc";
    private static final String ANALYZE_KEY = "-analyze";
    private static final String VERSION_KEY = "-version";
    private static final String HELP_KEY = "-help";
    private static final String DEPLOY_ONLY = "-deployonly";
    private static final String OPATCH_AUTO_DB_NAMESPACE = "opatchautodb";
    private static final String SYSTEM_CONFIG_LOG = "systemconfig";
    private static final String LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd_hh-mm-ssa";
    private static final String DEFAULT_LOG_DIR = "cfgtoollogs";
    /**
     * Static and shared by all instances; it starts as the INFO level name and initLogFactory
     * replaces it with the text after -logLevel, unchecked.
     */
    private static String logLevel = Level.INFO.getName();

    private ArrayList<String> argsList;

    static {
        // Runs once at class load, so the resource bundles are registered before main builds
        // anything.
        OPatchAutoHelper.manageResourceBundles();
    }

    public static void main(String[] args) {

        // Exit status: 0 on success, otherwise the message ID carried by the OPatchAutoException.
        int result = 0;
        // May be null when the property is not set; it is passed on unchanged as the base for
        // environment setup and the log directory.
        String oracleHome = System.getProperty("OPatch.ORACLE_HOME");
        TopologyCreator creator = new TopologyCreator();

        try {
            creator.initalize(args, oracleHome);
            creator.process(args, oracleHome);
        } catch (OPatchAutoException e) {
            result = e.getMessageID();
            // OPatchAutoException 243 is raised by creator.process() after the validation failures were reported.
            // No need to report the error message again.
            if (result != 243) {
                Reporting.report(e.getMessage());
            }
        }

        System.exit(result);
    }

    /**
     * Must run before process, because the planner and the cluster lookups depend on the
     * environment set up here.
     */
    private void initalize(String[] args, String oracleHome) throws OPatchAutoException {

        argsList = new ArrayList<String>();
        if (args != null) {
            argsList.addAll(Arrays.asList(args));
        }

        /*  In case provided with oraInst.loc location as input then need to setup environment variables first.
          * Calling initalize before PatchPlanner init. */
        int invPtrLoc = argsList.indexOf(INV_PTR_LOC_KEY);
        String invPtrStr = null;
        // A -invPtrLoc with no following value, or whose value is not an existing regular file,
        // stops the run before any environment is set.
        if (invPtrLoc != -1) {
            int valIndex = invPtrLoc + 1;
            if (!indexExists(valIndex) || !(new File(argsList.get(valIndex)).exists()) || !(new File(argsList.get(valIndex))
                    .isFile())) {
                throw new OPatchAutoException(Integer.toString(72039, 245), new Object[0]);
            }
            invPtrStr = argsList.get(valIndex);
        }
        // invPtrStr stays null when no -invPtrLoc option is present.
        DBPatchingHelper.setupEnvironment(oracleHome, invPtrStr);

        // Step :1 set HOME to GI Home in case of CRS.
        if (argsList.indexOf("-sidb") == -1) {
            // Cluster runs patch against the grid home, so the system property is replaced with
            // the home reported by the cluster information loader.
            String giHome = ClusterInformationLoader.getInstance().getGridHome();

            System.setProperty("ORACLE_HOME", giHome);
        }
    }

    private void process(String[] args, String oracleHome) throws OPatchAutoException {

        // Rebuilt from args so this method does not rely on the list initalize filled.
        argsList = new ArrayList<String>();
        if (args != null) {
            argsList.addAll(Arrays.asList(args));
        }

        // Step 1: Load resource bundle
        loadResourceBundle();

        // Logging starts only after the bundles are loaded, because the log-file notice it reports
        // is a localized string.
        initLogFactory(oracleHome);

        // Step 2: Validate options
        if (argsList.indexOf("-sidb") == -1 && !validate()) {
            // The 243 ID tells main that validate has already reported each failure.
            throw new OPatchAutoException("Validation failed", 243);
        }

        // Step 3: Create system Instance
        createSystemInstance();
    }

    private void loadResourceBundle() throws OPatchAutoException {
        // A null set simply means no extra bundles are registered.
        Set<String> resourceBundles = DBPatchingHelper.getDBResourceBundles();

        // load resource bundle
        if (resourceBundles != null) {
            for (String resourceBundle : resourceBundles) {
                ResourceBundleManager.manageBundle("opatchauto", resourceBundle,
                        OPatchAutoHelper.getPluginClassLoader());
            }
        }
    }

    private void createSystemInstance() throws OPatchAutoException {

        // Step1 : Obtain the credential
        // If wallet is provided
        Credential credential = null;
        // With a wallet, the credential for the local host is read from it and later drives
        // non-root CRS access; without one, credential stays null and root access is used.
        int walletIndex = argsList.indexOf("-wallet");
        if (walletIndex != -1) {
            String walletLoc = argsList.get(walletIndex + 1);

            int walletPassIndex = argsList.indexOf("-wallet.password");
            char[] pass = null;
            if (walletPassIndex != -1) {
                String walletPass = argsList.get(walletPassIndex + 1);
                // Without -wallet.password, pass stays null and the wallet is opened with no
                // password.
                if (walletPass != null) {
                    pass = walletPass.toCharArray();
                }
            }
            credential = WalletHelper.getCredentialForLocalHost(new File(walletLoc), pass);
        }

        SystemInstance systemInstance = null;

        // -oh takes precedence over -database here; validate rejects runs that give both, but
        // -sidb runs skip that check.
        int containsOHOptIndex = argsList.indexOf(HOME_KEY);
        int containsDBOptIndex = argsList.indexOf(DATABASE_KEY);

        List<String> oracleHomes = new ArrayList<>();
        if (containsOHOptIndex != -1) {
            int valIndex = containsOHOptIndex + 1;
            // The value after -oh is split on commas, so "/u01/a,/u01/b" gives two homes.
            oracleHomes = getOracleHomeList(valIndex);
        } else if (containsDBOptIndex != -1) {
            int valIndex = containsDBOptIndex + 1;
            // The value after -database is resolved to the homes that run those databases; a
            // conversion failure is rethrown with ID 246.
            oracleHomes = updateOhWithDatabase(valIndex);
        }

        try {
            if (argsList.indexOf("-sidb") == -1) {
                // Step2 : create topology with CRS product driver
                CrsProductDriver crsPD = null;
                if (credential != null) {
                    String pass = new String(credential.getPassword());
                    crsPD = CrsProductDriver.getCrsProductDriverForNonRootAccess(pass);
                } else {
                    crsPD = CrsProductDriver.getCrsProductDriverForRootAccess();
                }

                // An empty list means neither option was given, and the driver discovers the homes
                // itself.
                if (oracleHomes.isEmpty()) {
                    systemInstance = crsPD.buildSystemInstance();
                } else {
                    systemInstance = crsPD.buildSystemInstance(oracleHomes);
                }

                if (systemInstance == null) {
                    throw new OPatchAutoException(Integer.toString(72050, 245), new Object[0]);
                }

                // Databases the driver marked for skipping are stored for later reporting.
                writeAdminPolicyManagedSkippedDBDetails(crsPD.getDBForSkipping());
            } else {
                int sidIndex = argsList.indexOf("-sid");
                int portIndex = argsList.indexOf("-port");
                String sid = null;
                String port = null;
                String homePath = null;
                // A -sid or -port without a following value leaves that field null for the
                // single-instance driver.
                if (sidIndex != -1 && (indexExists(sidIndex + 1))) {
                    sid = argsList.get(sidIndex + 1);
                }
                if (portIndex != -1 && (indexExists(portIndex + 1))) {
                    port = argsList.get(portIndex + 1);
                }
                // The home is picked in order: the first -oh or database-derived home, then the
                // ORACLE_HOME environment variable, then the OPatchAuto home.
                if (!oracleHomes.isEmpty()) {
                    homePath = oracleHomes.get(0);
                } else {
                    if (System.getenv("ORACLE_HOME") != null) {
                        homePath = System.getenv("ORACLE_HOME");
                    } else {
                        homePath = OPatchAutoHelper.getOPatchAutoHome();
                    }
                }
                OUISIDBProductDriver productDriver = new OUISIDBProductDriver(homePath, sid, port);
                systemInstance = productDriver.buildSystemInstance();
            }

            // Step3 : Write system instance to tmp location
            systemInstance.writeFile(createSystemInstanceXML());

        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "Not able to write system instance details ");
            // A file that cannot be opened for writing maps to message 72035.
            throw new OPatchAutoException(Integer.toString(72035), 245);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Not able to retrieve system instance details :: " + e.getMessage() + "\n");
            logger.log(Level.SEVERE, "Failure reason::" + e.getCause());

            if (e instanceof ProductDriverException) {
                // A wrong OPatch installation is reported to the user with the driver's own
                // message and mapped to 72139; every other failure becomes 72050 with the cause
                // attached.
                if (((ProductDriverException) e).getType() == ProductDriverException.Type.WrongOpatchInstallation) {
                    Reporting.report(e.getLocalizedMessage());
                    throw new OPatchAutoException(Integer.toString(72139), 245);
                }
            }

            throw new OPatchAutoException(Integer.toString(72050), 245, e);
        }
    }

    /**
     * A null or empty map writes nothing.
     */
    private void writeAdminPolicyManagedSkippedDBDetails(Map<String, String> dbList) {
        if (dbList != null && !dbList.isEmpty()) {
            AdminPolicyManagedHomeDetails dbDetails = new AdminPolicyManagedHomeDetails();
            dbDetails.addSkippedHomeToList(dbList);
            dbDetails.storeInformation();
        }
    }

    private List<String> updateOhWithDatabase(int containsDBOptIndex) throws OPatchAutoException {
        List<String> homeList = new ArrayList<>();

        if (containsDBOptIndex != -1) {
            // Receives the position of the value, not of the -database key, so this reads the
            // comma-separated database names.
            String database = argsList.get(containsDBOptIndex);
            if (database != null) {
                // -database is provided, in this case we need run DBToOhConvertor to get oracle home
                DBToOhConvertor dbtoohConvertor = new DBToOhConvertor();
                try {
                    homeList = dbtoohConvertor.getHomeFromDatabase(database);
                } catch (OPatchAutoException e) {
                    throw new OPatchAutoException(e.getMessage(), 246);
                }
            }
        }

        return homeList;
    }

    private File createSystemInstanceXML() throws IOException {
        // The planner's oracle home is the place where oraInst.loc is looked up to find the owner
        // to hand the file to.
        String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
        String crsOwner = OUIDriver.checkFileOwner(new File(oracleHome, "oraInst.loc"));
        // The file name is built from the last name of the first argument, the operation. For
        // example, "apply" gives /tmp/opatch_gi_apply_config.xml.
        File configXML = new File("/tmp", "opatch_gi_" + new File(argsList.get(0)).getName() + "_config.xml");
        // Whatever stands at the name (an old file or a link) is removed and the file is created
        // anew, exclusively, so no link is followed; then it goes to the owner of oraInst.loc under
        // the planner's oracle home (a failure is only logged).
        Files.deleteIfExists(configXML.toPath());
        Files.createFile(configXML.toPath());
        // With no owner found, the file stays owned by the user running this process.
        if (crsOwner != null) {
            try {
                Files.setOwner(configXML.toPath(), FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(crsOwner));
            } catch (IOException e) {
                logger.log(Level.WARNING, e.toString());
            }
        }
        return configXML;
    }

    private boolean validate() {

        int deployOnlyIndex = argsList.indexOf(DEPLOY_ONLY);
        // -deployonly skips all option checks and is treated as valid.
        if (deployOnlyIndex != -1) {
            return true;
        }

        // Step 1: Check oh and database option.
        int ohOptionIndex = argsList.indexOf(HOME_KEY);
        int databaseKeyIndex = argsList.indexOf(DATABASE_KEY);

        // -oh and -database exclude each other; message 68024 names both keys.
        if (ohOptionIndex != -1 && databaseKeyIndex != -1) {
            Reporting.report(OPatchAutoHelper.getPublishedMessage("68024", new Object[] { HOME_KEY, DATABASE_KEY }));
            return false;
        }

        List<String> oracleHomes = new ArrayList<>();

        // Values are stored by the ordinal of each ValidationParamKey, and the controller reads
        // them back by the same positions.
        ValidationParam params = new ValidationParam();

        // Step2: Check home if provided
        if (ohOptionIndex != -1) {
            int valIndex = ohOptionIndex + 1;
            if (!indexExists(valIndex)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72037), new Object[0]));
                return false;
            }

            oracleHomes = getOracleHomeList(valIndex);
            params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), new Boolean(true));
        } else {

            // Step3 : use the oracle home from the planner environment.
            String oracleHome = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
            // Without -oh, the planner's oracle home is the only candidate, so a null or empty
            // value ends validation.
            if (StringUtil.isNullOrEmpty(oracleHome)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72038), new Object[0]));
                return false;
            }

            oracleHomes.add(oracleHome);
            params.set(ValidationParamKey.HOME_KEY_OPTION.ordinal(), new Boolean(false));
        }

        // Step 4: Validate inventory pointer if the user has passed it
        int invPtrLoc = argsList.indexOf(INV_PTR_LOC_KEY);
        if (invPtrLoc != -1) {
            int valIndex = invPtrLoc + 1;
            if (!indexExists(valIndex) || !(new File(argsList.get(valIndex)).exists()) || !(new File(argsList.get(valIndex))
                    .isFile())) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72039), new Object[0]));
                return false;
            } else {
                params.set(ValidationParamKey.INV_PTR_LOC.ordinal(), argsList.get(valIndex));
            }
        }

        // Setp 5: Add operation parameter
        params.set(ValidationParamKey.OPERATION.ordinal(), argsList.get(0));

        // Step 6: Check database
        List<String> databaseNames = new ArrayList<>();
        if (databaseKeyIndex != -1) {

            int valIndex = databaseKeyIndex + 1;
            if (!indexExists(valIndex)) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72040), new Object[0]));
                return false;
            }

            String databaseValue = argsList.get(valIndex);
            // split drops trailing empty parts, so a value made only of commas, such as ",,",
            // gives zero names and is rejected with 72045.
            String[] databaseList = databaseValue.split(",");
            if (databaseList.length < 1) {
                Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72045), new Object[0]));
                return false;
            }
            databaseNames.addAll(Arrays.asList(databaseList));
            params.set(ValidationParamKey.DATABASE_KEY_OPTION.ordinal(), new Boolean(true));
            params.set(ValidationParamKey.DATABASE.ordinal(), databaseNames);
        } else {
            params.set(ValidationParamKey.DATABASE_KEY_OPTION.ordinal(), new Boolean(false));
        }

        // Setp 7: check analyze parameter
        params.set(ValidationParamKey.ANALYZE_OPTION.ordinal(), (argsList.indexOf(ANALYZE_KEY) != -1));

        // Setp 8: check help parameter
        params.set(ValidationParamKey.HELP_OPTION.ordinal(), (argsList.indexOf(HELP_KEY) != -1));

        // Setp 9: check version parameter
        params.set(ValidationParamKey.VERSION_OPTION.ordinal(), (argsList.indexOf(VERSION_KEY) != -1));

        // Step 10: Oracle Homes
        params.set(ValidationParamKey.ORACLE_HOMES.ordinal(), oracleHomes);

        // Setp 11: update phase
        params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.PRODUCT_INITIALISATION);

        // Step 12: Initialise validation controller
        DBValidationController validationController = new DBValidationController();
        // An empty result list means every check passed.
        List<ValidationResult> failedValidations = validationController.invoke(params);

        boolean status = true;
        if (!failedValidations.isEmpty()) {
            status = false;
            for (ValidationResult result : failedValidations) {
                // For a wrong home, the payload holds the rejected homes as text, and it fills the
                // message together with the -oh key; other reasons use their error code with no
                // arguments.
                if (result.getFailureReason() == DBValidationFailureReason.WRONG_OH_ARGUMENT) {
                    String invalidOHList = (String)result.getPayload();
                    Reporting.report(OPatchAutoHelper.getPublishedMessage(
                            Integer.toString(result.getFailureReason().getErrorCode()), new Object[] { invalidOHList, HOME_KEY }));
                } else {
                    Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(result.getFailureReason().getErrorCode()),
                            new Object[0]));
                }

                // Each reported failure is followed by a blank line.
                Reporting.report("\n");
            }
        }

        return status;
    }

    private List<String> getOracleHomeList(int valIndex) {

        ArrayList<String> oracleHomes = new ArrayList<>();
        String ohValue = argsList.get(valIndex);
        // Parts are not trimmed, so spaces around commas stay in the home paths.
        String[] ohList = ohValue.split(",");
        oracleHomes.addAll(Arrays.asList(ohList));

        return oracleHomes;
    }

    private boolean indexExists(int index) {
        // True only for positions inside argsList, so a key given as the last argument has no
        // value.
        return index >= 0 && index < argsList.size();
    }

    private void initLogFactory(String baseLoc) {
        // The log goes to <home>/cfgtoollogs/opatchautodb/systemconfig followed by a timestamp and
        // ".log"; for a home of "/u01/oh" the directory is /u01/oh/cfgtoollogs/opatchautodb.
        String log = getDefaultLogFileLocation(baseLoc);

        // set log level based on input argument
        int logLevelIndex = argsList.indexOf(LOG_LEVEL);
        if (logLevelIndex != -1) {
            logLevel = argsList.get(logLevelIndex + 1);
        }

        LogFactory logFactory = LogFactory.getFactory();
        // Set up with the chosen level; the log path is then reported to the user through a
        // localized message.
        logFactory.setupLogging(log, logLevel, true, new String[0]);
        Reporting.report(OPatchAutoHelper.getLocalizedString("PatchInfoInitializer.bootstrapping.logfile.name", new Object[] { log }));
    }

    private static String getDefaultLogFileLocation(String home) {
        return getDefaultLogDirectoryLocation(home) + File.separator + SYSTEM_CONFIG_LOG
                + OPatchAutoHelper.getCurrentDateTimeStamp(LOG_FILENAME_DATE_FORMAT) + ".log";
    }

    private static String getDefaultLogDirectoryLocation(String home) {
        // The home is trimmed first, so stray spaces around the path do not end up in the
        // directory name.
        return home.trim() + File.separator + DEFAULT_LOG_DIR + File.separator + OPATCH_AUTO_DB_NAMESPACE;
    }
}
