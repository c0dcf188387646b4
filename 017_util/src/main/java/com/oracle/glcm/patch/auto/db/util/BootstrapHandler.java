/*
 * Runs the bootstrap step of a database patching session as a command-line program and ends the
 * process with an exit status. main parses the arguments into a BootstrapParams object and
 * prepares the log and config directories. Unless the run is binary or shard SIDB patching, it
 * decides whether bootstrapping is needed at all. It then validates options, the wallet and patch
 * information, chooses the target homes and hands the parameters to BootstrapController. The
 * argument list taken from the -ARGS value is kept in mainArgList, and most helper methods read
 * it, so it must be filled before any of them run.
 */
package com.oracle.glcm.patch.auto.db.util;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporter;
import com.oracle.cie.common.util.reporting.ReporterTypes;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.ReportingException;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.ValueHolder;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;
import com.oracle.glcm.patch.auto.session.PatchInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

/**
 * One instance is created per run; its methods are called in a fixed order from main, each reading
 * state left by the previous ones.
 */
public class BootstrapHandler
{
    /**
     * The log goes through java.util.logging; FINEST also turns on stack traces in main's error
     * handlers.
     */
    private static final Logger             _log                      =
        Logger.getLogger(BootstrapHandler.class.getName());
    
    /**
     * Keys and flag names written to the patching-info properties file or looked up in
     * mainArgList.
     */
    private static final String             IS_HELP_SESSION           = "IS_HELP_SESSION";
    private static final String             HOME_LIST                 = "HOME_LIST";
    private static final String             GRID_HOME_VERSION         = "GRID_HOME_VERSION";
    private static final String             WALLET                    = "-wallet";
    private static final String             WALLET_PASS               = "-walletPassword";

    /**
     * Starts empty and is replaced when -ARGS is parsed; until then the wallet, -oh and -container
     * lookups find nothing.
     */
    private List<String>                    mainArgList              = new ArrayList<String>();

    /**
     * Registers the message bundles and prefix before any OPatchAutoHelper.getPublishedMessage
     * lookup, so the messages reported from main can be resolved.
     */
    static
    {
        ResourceBundleManager.manageBundle("opatchauto",
                                           "resources/opatchautodb/messages");
        ResourceBundleManager.manageBundle("opatchauto",
                                           "resources/opatchautodb/opatchauto-db");
        ResourceBundleManager.setPrefix("opatchauto",
                                        "OPATCHAUTO");
    }

    public static void main(String[] args)
    {
        // A null args array is treated as an empty list, so parsing sees no flags instead of
        // failing.
        List<String> argsList = new ArrayList<String>();
        if (args != null)
        {
            argsList.addAll(Arrays.asList(args));
        }
        try
        {
            BootstrapHandler bootstrapHandler = new BootstrapHandler();
            
            // Initialize the common parameters
            BootstrapParams bootstrapParams = bootstrapHandler.initializeCommonParameters(argsList);
            
            // Binary and shard SIDB runs skip the session check and always go on to process
            // parameters and bootstrap.
            if (!bootstrapParams.isBinaryPatching() && !bootstrapParams.isShardSidbPatching())
            {
                // Check if the bootstrap need to be performed or not.
                boolean ifNeedPerformBootstrapping = bootstrapHandler.ifNeedBootstrapping(bootstrapParams);
                if (!ifNeedPerformBootstrapping)
                {
                    _log.info("Exiting as bootstrapping is not required");
                    System.exit(0); // bootstrapping need not be performed.
                }
            }
            
            bootstrapHandler.processInputParameters(bootstrapParams);
            
            bootstrapHandler.performBootstrapping(bootstrapParams);
        }
        catch (OPatchAutoException e)
        {
            // Message 72153 maps to exit status 153 without being reported or logged; every other
            // OPatchAutoException is reported and exits with -1.
            if (e.getMessageID() == 72153) {
                System.exit(153);
            }
            Reporting.report(e.getMessage());
            _log.severe(e.getMessage());
            if (_log.isLoggable(Level.FINEST))
            {
                e.printStackTrace();
            }
            System.exit(-1);
        }
        catch (Exception e)
        {
            // Any other exception is wrapped in published message 72083 with its text, so callers
            // still get a formatted message.
            Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72083), new Object[] { e.getMessage()}));
            _log.severe(e.getMessage());
            if (_log.isLoggable(Level.FINEST))
            {
                e.printStackTrace();
            }
            System.exit(-1);
        }
    }
    
    /**
     * Walks the raw arguments once, in order, and only the -ARGS branch does the heavy setup.
     * Flags are processed as they appear, so -isActionSession and -operationType must come before
     * -ARGS for the reporter, the grid-home lookup and the properties file to see them.
     */
    private BootstrapParams initializeCommonParameters(List<String> argsList) throws ReportingException, OPatchAutoException
    {
        BootstrapParams bootstrapParams = new BootstrapParams();
        for (int x = 0; x < argsList.size(); x++)
        {
            if (argsList.get(x).startsWith("-isActionSession"))
            {
                String tempArg = argsList.get(x);
                // Takes everything after the first '='. With no '=', indexOf gives -1, so the
                // whole argument is kept; "-isActionSession" alone then does not equal "1" and
                // remote patching stays off.
                String value = tempArg.substring(tempArg.indexOf('=') + 1, tempArg.length());
                if(value.trim().equals("1"))
                {
                    bootstrapParams.setRemotePatching(true);
                }
                else
                {
                    bootstrapParams.setRemotePatching(false);
                } 
            }
            else if (argsList.get(x).startsWith("-operationType"))
            {
                String tempArg = argsList.get(x);
                String operationType = tempArg.substring(tempArg.indexOf('=') + 1, tempArg.length());
                if (!StringUtil.isNullOrEmpty(operationType)) {
                    // For example "-operationType=apply" stores "APPLY"; an empty value leaves the
                    // operation type unchanged.
                    bootstrapParams.setOperationType(operationType.toUpperCase());
                }
            }
            else if (argsList.get(x).startsWith("-DEBUGVAL"))
            {
                String tempArg = argsList.get(x);
                String value = tempArg.substring(tempArg.indexOf('=') + 1, tempArg.length());
                if (value.trim().equals("true"))
                {
                    bootstrapParams.setEnableDebugging(true);
                }
                else
                {
                    bootstrapParams.setEnableDebugging(false);
                }    
            }
            else if (argsList.get(x).startsWith("-ARGS")) 
            {
                // Only the first element after -ARGS is used. It is split on single spaces, so
                // "-oh /u01/db1 -wallet /w" becomes four entries, and later raw arguments are not
                // part of mainArgList.
                this.mainArgList = argsList.subList(x + 1, argsList.size());
                
                // The arguments are passed as the entire list of arguments in a single string.
                this.mainArgList = Arrays.asList(this.mainArgList.get(0).split(" "));
                
                // The base location comes from the OPatch.ORACLE_HOME system property and is used
                // to create directories and find default paths.
                String baseLocation = System.getProperty("OPatch.ORACLE_HOME");
                bootstrapParams.setBaseLocation(baseLocation);

                String logDir = BootstrapHelper.getValue(this.mainArgList, "-customLogDir");
                if (logDir == null) {
                    logDir = BootstrapHelper.getDefaultLogDir(baseLocation);
                }
                bootstrapParams.setCustomLogDir(logDir);

                // The level defaults to "INFO" and is replaced only when -logLevel appears in the
                // list.
                String logLevel = Level.INFO.getName();
                int logIndex = this.mainArgList.indexOf("-logLevel");
                if (logIndex != -1) {
                    logLevel = BootstrapHelper.getValue(this.mainArgList, "-logLevel");
                }
                // Logging is set up before the directories are created, so messages from directory
                // creation have a place to go.
                BootstrapHelper.initLogFactory(logDir, logLevel);
                
                // Creating directories calls getCredential, which reads mainArgList, so this must
                // stay after mainArgList is assigned.
                prepareLogDirs(baseLocation, logDir);

                String configDir = BootstrapHelper.getValue(this.mainArgList, "-customConfigDir");
                bootstrapParams.setCustomConfigDir(configDir);
                
                prepareConfigDir(baseLocation, configDir);
                
                // The reporter is added only for remote patching, once the log and config dirs are available.
                if(bootstrapParams.isRemotePatching())
                {
                    Reporter reporter = Reporting.addReporter(ReporterTypes.jackson, System.out);
                    reporter.setMessageIndicator(OPatchAutoHelper.OPATCHAUTO_REMOTE_MESSAGE_INDICATOR);
                }

                _log.info("Processing common bootstrap parameters.");

                // The installer inventory pointer property is set only for a non-empty -invPtrLoc
                // value; an empty value is still stored in the parameters.
                int invPtrLocIndex = this.mainArgList.indexOf("-invPtrLoc");
                if (invPtrLocIndex != -1)
                {
                    String invPtrLoc = BootstrapHelper.getValue(this.mainArgList, "-invPtrLoc");
                    bootstrapParams.setInvPtrLocation(invPtrLoc);
                    if (!StringUtil.isNullOrEmpty(invPtrLoc))
                    {
                        System.setProperty("oracle.installer.invPtrLoc", invPtrLoc);
                    }
                }

                // The mode flags are exclusive and checked in order: -binary wins over -sidbonly,
                // which wins over -sidb, so at most one is set.
                if (this.mainArgList.contains("-binary"))
                {
                    bootstrapParams.setBinaryPatching(true);
                }
                else if (this.mainArgList.contains("-sidbonly")) 
                {
                    bootstrapParams.setShardSidbPatching(true);
                }
                else if (this.mainArgList.contains("-sidb"))
                {
                    bootstrapParams.setStandaloneSidbPatching(true);
                }
                // Runs last in this branch because it needs the mode flags, the log dir and the
                // base location set above.
                setPatchingInfoProperty(bootstrapParams);
            }
        }
        return bootstrapParams;
    }

    /**
     * Creates the config directory's parent first, then the directory itself, then its dbtmp,
     * sessioninfo and oop subdirectories, each with mode 775 and the wallet credential if one is
     * available.
     */
    private void prepareConfigDir(String baseLocation, String configDir) throws OPatchAutoException {
        Credential credential = getCredential();
        String parent = new File(configDir).getParent().toString();
        BootstrapHelper.createDirectory(baseLocation, parent, credential, "775");
        BootstrapHelper.createDirectory(baseLocation, configDir, credential, "775");
        String dbTmp = new File(configDir, "dbtmp").toString();
        BootstrapHelper.createDirectory(baseLocation, dbTmp, credential, "775");
        String sessioninfo = new File(configDir, "sessioninfo").toString();
        BootstrapHelper.createDirectory(baseLocation, sessioninfo, credential, "775");
        String oop = new File(configDir, "oop").toString();
        BootstrapHelper.createDirectory(baseLocation, oop, credential, "775");
    }

    /**
     * Creates the log directory and its opatchautodb and opatchauto subdirectories with mode 775,
     * parent first.
     */
    private void prepareLogDirs(String baseLocation, String logDir) throws OPatchAutoException {
        Credential credential = getCredential();
        BootstrapHelper.createDirectory(baseLocation, logDir, credential, "775");
        final String opdblog = new File(logDir, "opatchautodb").toString();
        BootstrapHelper.createDirectory(baseLocation, opdblog, credential, "775");
        final String olog = new File(logDir, "opatchauto").toString();
        BootstrapHelper.createDirectory(baseLocation, olog, credential, "775");
    }

    /**
     * Returns null when the wallet is ignored or no -wallet value is given; a missing
     * -walletPassword passes a null password array to the wallet reader.
     */
    private Credential getCredential() throws OPatchAutoException {
        Credential credential = null;
        if (!BootstrapHelper.ignoreWallet(this.mainArgList)) {
            final String walletLocation = BootstrapHelper.getValue(this.mainArgList, WALLET);
            if (walletLocation == null) {
                return null;
            }
            final String walletPassword = BootstrapHelper.getValue(this.mainArgList, WALLET_PASS);
            char[] pwd = null;
            if (walletPassword != null) {
                pwd = walletPassword.toCharArray();
            }
            credential = BootstrapHelper.getWalletInformation(new File(walletLocation), pwd);
        }
        return credential;
    }
    
    /**
     * Chooses the homes to patch, but only when the patch information has a non-empty patch id.
     * The marker value PATCH_INFO_NOT_REQ returns without setting any homes.
     */
    private void setSelectedHomes(BootstrapParams bootstrapParams) throws OPatchAutoException
    {
        PatchInfo patchInfo = bootstrapParams.getPatchInfo();
        
        if(!StringUtil.isNullOrEmpty(patchInfo.getPatchId())) 
        {
            String patchPath = patchInfo.getPatchId();
            if (patchPath.trim().equals("PATCH_INFO_NOT_REQ")) 
            {
                return;
            }
            else
            {
                _log.info("Setting home for rollback using ID");
                // Binary patching takes a single home from -oh, falling back to the ORACLE_HOME
                // environment variable. It fails with 68035 if neither is set or the path does not
                // exist.
                if (bootstrapParams.isBinaryPatching()) {
                    String oracleHome = BootstrapHelper.getValue(this.mainArgList, "-oh");
                    if (null == oracleHome) {
                        oracleHome = System.getenv("ORACLE_HOME");
                    }
                    if (null == oracleHome || !new File(oracleHome).exists()) {
                        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("68035", new Object[] { oracleHome }), new Object[0]);
                    }
                    bootstrapParams.setHomes(Arrays.asList(new String[] {oracleHome}));
                }
                else if (this.mainArgList.contains("-oh")) {
                    String ohList = BootstrapHelper.getValue(this.mainArgList, "-oh");
                    if (StringUtil.isNullOrEmpty(ohList)) {
                        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("68035", new Object[] { ohList }), new Object[0]);
                    }
                    // The -oh value is a comma-separated list, so "/u01/db1,/u01/db2" gives two
                    // candidates that getValidHomes then filters.
                    List<String> homes = BootstrapHelper.getValidHomes(Arrays.asList(ohList.split(",")));
                    bootstrapParams.setHomes(homes);
                }
                else {
                    // With no -oh given, a remote session first points the inventory property at
                    // oraInst.loc in the base location, if present, before asking for all valid
                    // homes.
                    if (bootstrapParams.isRemotePatching()) {
                        File invPtrLoc = new File(bootstrapParams.getBaseLocation(), "oraInst.loc");
                        if (invPtrLoc.exists()) {
                            System.setProperty("oracle.installer.invPtrLoc", invPtrLoc.getAbsolutePath());
                        }
                    }
                    bootstrapParams.setHomes(BootstrapHelper.getValidHomes(null));
                }
            }
        }
    }
    
    
    /**
     * Local sessions always bootstrap. Remote sessions bootstrap only if the session files show a
     * new session and the container does not ask to skip.
     */
    private boolean ifNeedBootstrapping(BootstrapParams bootstrapParams) throws OPatchAutoException, IOException
    {
        boolean ifNeedPerformBootstrapping = true;
        
        
        // For local patching we will perform bootstrapping always.
        
        // Need to decide about whether we need to perform bootstrapping or not only in case of remote patching.
        if (bootstrapParams.isRemotePatching())
        {
            ifNeedPerformBootstrapping = ifNeedToPerformBootstrappingForRemote(bootstrapParams);
            
            if (ifNeedPerformBootstrapping)
            {
                PatchActionExecutorContainer container = null;
                int indexOf = mainArgList.indexOf("-container");
                // A missing -container flag, or one found at position 0, fails with 72081. The
                // serialized container is the element right after the flag.
                if (indexOf <= 0) {
                    throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72081), new Object[0]),
                            new Object[0]);
                }
                container = BootstrapHelper.deserializeContainer(mainArgList.get(indexOf+1));
                if (container != null) {
                    if (ifSkipBootstrapping(container))
                    {
                        ifNeedPerformBootstrapping = false;
                    }
                }
            }
               
        }
        
        return ifNeedPerformBootstrapping;
    }
    
    
    /**
     * A report command always skips. Otherwise a SKIP_GRID_HOME parameter, when present, is cast
     * to Boolean and decides; with neither, bootstrapping goes ahead.
     */
    private boolean ifSkipBootstrapping(PatchActionExecutorContainer container)
    {
        if ( container != null)
        {
            // Skip bootstrapping in case of report as well.
            if (container.getCommand().isReport())
            {
                return true;
            }
            else if (container.getPatchActionParameterValue(DBProductParameterConstants.SKIP_GRID_HOME.getValue()) != null)
            {
                return (Boolean) container.getPatchActionParameterValue(DBProductParameterConstants.SKIP_GRID_HOME.getValue());
            }
        }
        
        return false;
    }
    
    
    /**
     * Compares the current session id with the one last recorded for this host to decide whether
     * bootstrapping is needed.
     */
    private boolean ifNeedToPerformBootstrappingForRemote(BootstrapParams bootstrapParams) throws IOException, OPatchAutoException
    {
        boolean ifNeedToPerformBootstrapping = false;
        
        // Paths are joined as plain strings, so CONFIG_SESSIONINFO_DIR must carry its own
        // separators. The host part drops the domain, so host "node1.example.com" reads
        // lastsessioninfo_node1.txt.
        String dbSessionInfoPath = bootstrapParams.getCustomConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;
        String currentHostName = System.getProperty("OPatchauto.HOSTNAME");
        String lastSessionInfoFilepath = dbSessionInfoPath + "lastsessioninfo_" + 
                                                         DBPatchingHelper.getHostNameWithoutDomain(currentHostName) + ".txt";
        String sessionInfoFilepath = bootstrapParams.getCustomConfigDir() + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR +
                                                        "sessioninfo.txt";
        
        
        String lastSessionId = BootstrapHelper.readFileContents(lastSessionInfoFilepath);
        _log.info("Last Session Id : " +lastSessionId);
        String sessionId = BootstrapHelper.readFileContents(sessionInfoFilepath);
        _log.info("Session Id : " +sessionId);
        
        // An empty current session id means no bootstrapping and no patchwork property. A new id
        // triggers bootstrapping, and a repeated id only sets the patchwork property.
        if(!StringUtil.isNullOrEmpty(sessionId))
        {
            if(!sessionId.equals(lastSessionId))
            {
                ifNeedToPerformBootstrapping = true;
            }
            else
            {
                // Bootstrapping is not done, so the patchwork property needs to be set here.
                BootstrapHelper.setPatchworkProperty(bootstrapParams.getCustomConfigDir());
            }
        }
        
        _log.info("Need to perfrom bootstrapping : " + ifNeedToPerformBootstrapping);
        return ifNeedToPerformBootstrapping;
        
    }

    /**
     * Prepares the environment and then fills in the credential, patch information and homes, from
     * the serialized container for remote sessions or from mainArgList for local ones.
     */
    private void processInputParameters(BootstrapParams bootstrapParams) throws OPatchAutoException, ReportingException
    {
        File baseLocFile = new File(bootstrapParams.getBaseLocation());
        long space1 = baseLocFile.getFreeSpace();
        // Integer division gives whole megabytes: 5368709120 free bytes logs as 5120 MB.
        _log.info("Space available: " + space1 / (1024*1024) + " MB");
        
        String oracleHome = System.getProperty(BootstrapConstants.OPATCH_ORACLE_HOME.getValue());
        // Setting up the environment.
        DBPatchingHelper.setupEnvironment(oracleHome, bootstrapParams.getInvPtrLocation());
        
        if (bootstrapParams.isRemotePatching())
        {
            // Unlike ifNeedBootstrapping, a missing -container here is not an error: the container
            // parameters are simply skipped.
            PatchActionExecutorContainer container = null;
            int indexOf = mainArgList.indexOf("-container");
            if (indexOf > 0) {
                container = BootstrapHelper.deserializeContainer(mainArgList.get(indexOf + 1));
            }
            if (container != null) {
                processContainerParameters(bootstrapParams, container);
            }
        }
        else 
        {
            // Local patch information is read only for apply and rollback; other operations reach
            // setSelectedHomes without patch information being set here.
            if (BootstrapParams.OperationType.APPLY.equals(bootstrapParams.getOperationType()) || 
                BootstrapParams.OperationType.ROLLBACK.equals(bootstrapParams.getOperationType())) 
            {
                if (!bootstrapParams.isBinaryPatching() && !bootstrapParams.isShardSidbPatching()) 
                {
                    // Validate common mandatory options
                    BootstrapOptionValidator bootstrapOptionValidator = new BootstrapOptionValidator();
                    // Validation uses the grid version that setPatchingInfoProperty stored while
                    // parsing arguments.
                    bootstrapOptionValidator.validateOptions(this.mainArgList, bootstrapParams.getGridVersion());
                    if(!BootstrapHelper.ignoreWallet(this.mainArgList))
                    {
                        String walletLocation = BootstrapHelper.getValue(this.mainArgList, WALLET);
                        String walletPassword = BootstrapHelper.getValue(this.mainArgList, WALLET_PASS);
                        bootstrapParams.setCredential(validateWalletAndGetCredential(walletLocation, walletPassword));    
                    }
                    bootstrapParams.setOOPPatching(BootstrapHelper.isOOPPatchingSession(this.mainArgList));
                }

                // A null result fails with 72080, so later steps can rely on patch information
                // being present for these operations.
                PatchInfo patchInfo = PatchReaderUtil.getPatchInformation(this.mainArgList, bootstrapParams.getOperationType(), bootstrapParams.getGridVersion());
                _log.info("The patchInfo is : " + patchInfo);
                if (null == patchInfo)
                {
                    throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72080), new Object[0]), new Object[0]);
                }
                bootstrapParams.setPatchInfo(patchInfo);
            }
        }
        
        //From the supplied parameters 
        // pick valid homes and set it to
        // bootstrapParams.setHomes(); 
        setSelectedHomes(bootstrapParams);
    }
    
    /**
     * Needs a non-empty wallet location (else 72046) and a non-null credential from the wallet
     * (else 72048, both reported and thrown). It then checks that the current user can use that
     * credential with sudo.
     */
    private Credential validateWalletAndGetCredential(String walletLocation, String walletPassword) throws OPatchAutoException
    {
        Credential credential = null;
        if (StringUtil.isNullOrEmpty(walletLocation)) {
            _log.info("Invalid wallet information");
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72046), new Object[0]),
                    new Object[0]);
        }
        char[] pwd = null;
        if (walletPassword != null) {
            pwd = walletPassword.toCharArray();
        }
        credential = BootstrapHelper.getWalletInformation(new File(walletLocation), pwd);
        if (credential == null) {
            _log.info("No credentials found in wallet");
            Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048), new Object[] {""}));
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72048),
                    new Object[] {""}), new Object[0]);
        }

        // Validating the wallet credentials here.
        validateCurrentUserPrivilage(credential);

        return credential;
    }

    /**
     * retValue starts at 255, so the check passes only when the sudo command actually runs and
     * exits 0. Any OPatchAutoException or nonzero exit ends in 72055 naming the wallet user.
     */
    public void validateCurrentUserPrivilage(Credential credential) throws OPatchAutoException {
        boolean failed = false;
        int retValue = 255;
        try {
            final ArrayList<String> cmds = new ArrayList<String>();
            cmds.add(BootstrapHelper.getBashCmd());
            cmds.add("-c");
            String home = OPatchAutoHelper.getOPatchAutoHome();
            // The sudo check only runs when the OPatchAuto home is a grid home; otherwise the
            // method returns and the credential is accepted as is.
            if (!ClusterInformationLoader.isGridHome(home)) {
                return;
            }
            // Called before the sudo command is built and run, through the same BootstrapHelper
            // used for the bash and sudo paths.
            BootstrapHelper.cleanSudoSession();
            // The password is passed to sudo on its standard input.
            cmds.add(BootstrapHelper.getSudoCmd() + " -S -u root pwd");
            // The command is the shell with -c and "sudo -S -u root pwd"; a zero exit means sudo
            // accepted the wallet password for root.
            retValue = runWithInput(cmds, credential.getPassword());
        }
        catch (OPatchAutoException e) {
            _log.info("Failed to validate current user privileges");
            failed = true;
        }
        if (retValue == 0 && !failed) {
            // Current users privileges to use the wallet has been verified
            return;
        }
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72055),
                new Object[] {credential.getUsername()}), new Object[0]);
    }

    /**
     * Starts the command, sends input followed by a newline on its standard input, and returns its
     * exit status. A failure to start or an interrupt returns 255 instead of throwing.
     */
    private static int runWithInput(List<String> cmds, char[] input) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmds);
            // Merging stderr into stdout means one stream has to be drained below.
            pb.redirectErrorStream(true);
            Process process = pb.start();
            // A command that ends without reading its input (no password asked) must not fail here.
            try (Writer writer = new OutputStreamWriter(process.getOutputStream())) {
                // Closing the writer at the end of the try block also closes the process's stdin,
                // so the command sees end of input after the newline.
                writer.write(input);
                writer.write('\n');
            }
            catch (IOException e) {
                _log.info("Password not read by " + cmds);
            }
            InputStream out = process.getInputStream();
            // Reads all output until end of stream so the child is not blocked on a full pipe
            // while waitFor waits.
            while (out.read() != -1) {
            }
            return process.waitFor();
        }
        catch (IOException e) {
            return 255;
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interrupt after the 255
            // result.
            Thread.currentThread().interrupt();
            return 255;
        }
    }

    
    /**
     * Fills the parameters from the deserialized container. The wallet location is always read and
     * trimmed, the operation type comes from the command name, and the password comes from an
     * optional ValueHolder.
     */
    private void processContainerParameters(BootstrapParams bootstrapParams, PatchActionExecutorContainer container) throws OPatchAutoException
    {
        String walletLocation = ((String) container.getPatchActionParameterValue("wallet")).trim();

        bootstrapParams.setOperationType(container.getCommand().name().toUpperCase());
        char[] walletPasswordFromContainer = null;
        ValueHolder valueHolder = (ValueHolder) container.getPatchActionParameterValue("value.holder");
        walletPasswordFromContainer =  valueHolder != null ? valueHolder.getValue() : null;
        
        String walletPassword = null;
        
        if (null != walletPasswordFromContainer) {
            // The password chars are turned into a String and trimmed before the wallet check.
            walletPassword = new String(walletPasswordFromContainer).trim();
        }
        
        bootstrapParams.setCredential(validateWalletAndGetCredential(walletLocation, walletPassword));
        
        if( null != container.getPatchActionParameterValue(DBProductParameterConstants.GRID_HOME.getValue()))
        {
            String gridHome = (String) container.getPatchActionParameterValue(DBProductParameterConstants.GRID_HOME.getValue());
            // The container's grid home is resolved through getBootstrapHome with the remote flag
            // true and the container passed in, unlike the local call in setPatchingInfoProperty.
            gridHome = BootstrapHelper.getBootstrapHome(bootstrapParams.getOperationType(), false, gridHome,"", bootstrapParams.getBaseLocation(), true, container);
            
            bootstrapParams.setGridHome(gridHome);
        }
        
        // The OOP flag and the files-from-location path are copied only when present, so absent
        // values keep their defaults.
        if( null != container.getPatchActionParameterValue("oop-patching-session"))
        {
            Boolean isOOPPatching = (Boolean) container.getPatchActionParameterValue("oop-patching-session");
            bootstrapParams.setOOPPatching(isOOPPatching);
        }
        
        if( null != container.getPatchActionParameterValue(DBProductParameterConstants.PATCH_WITH_FILES_FROM_LOC.getValue()))
        {
            String pathWithFilesFromLoc = (String) container.getPatchActionParameterValue(DBProductParameterConstants.PATCH_WITH_FILES_FROM_LOC.getValue());
            bootstrapParams.setPathWithFilesFromLoc(pathWithFilesFromLoc);
        }
        
        // Patch information from the container is required; a null result fails with 72080.
        PatchInfo patchInfo = PatchReaderUtil.getPatchInfoFromContainerPath(container);
        if (null != patchInfo)
        {
            bootstrapParams.setPatchInfo(patchInfo);
        }
        else
        {
            throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72080),
                    new Object[0]), new Object[0]);
        }
    }
    
    /**
     * Runs all bootstrap steps through BootstrapController and stops at the first failed result,
     * throwing 72083 with that result's error message. An empty result list counts as success.
     */
    private void performBootstrapping(BootstrapParams bootstrapParams) throws OPatchAutoException
    {
        BootstrapController bootstrapController = new BootstrapController();
        List<BootstrapResult> bootstrapResults = bootstrapController.executeBootstrapping(bootstrapParams);
        _log.info("The bootstrap execution result is : " + bootstrapResults);
        
        // If bootstrapping fails then we will stop patching process.
        for (BootstrapResult bootstrapResult : bootstrapResults)
        {
            if (!bootstrapResult.getResult().isSuccess())
            {
                throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72083),
                    new Object[] { bootstrapResult.getErrorMessage() }),
                    new Object[0]);
            }
        }

    }
    
    
    /**
     * Builds the patching-info properties. HOME_LIST is added for non-binary runs that pass -oh,
     * and an empty -oh value fails with 68035.
     */
    private void setPatchingInfoProperty(BootstrapParams bootstrapParams) throws OPatchAutoException
    {
        Properties patchingInfoProperty = new Properties();
        
        String ohList = "";
        
        if(!bootstrapParams.isBinaryPatching() && (this.mainArgList.contains("-oh")))
        {
            ohList = BootstrapHelper.getValue(this.mainArgList, "-oh");
            if (StringUtil.isNullOrEmpty(ohList))
            {
                throw new OPatchAutoException(
                    OPatchAutoHelper.getPublishedMessage("68035", new Object[]
                        { ohList }), new Object[0]);
            }
            
            patchingInfoProperty.setProperty(HOME_LIST, ohList);
        }
        
        // The grid version, grid home and the properties file are handled only for local runs that
        // are neither binary nor shard SIDB, so remote runs leave the grid version unset here.
        if(!bootstrapParams.isRemotePatching() && !bootstrapParams.isBinaryPatching() && !bootstrapParams.isShardSidbPatching())
        {
            String crsVer = "";
            // Without -sidb, the version and grid home come from the cluster information loader,
            // after SRVM tracing is pointed at the log dir. With -sidb, the version is read from
            // the base location and no grid home is set.
            if (!this.mainArgList.contains("-sidb")) {
                BootstrapHelper.enableSRVMTrace(bootstrapParams.getCustomLogDir());
                ClusterInformationLoader crs = ClusterInformationLoader.getInstance();
                crsVer = crs.getCrsVersion(crs.isStackRunning());
                // Passing the -oh list and the -switch-clone flag lets the helper choose the home
                // for this operation; the operation type must already be parsed.
                String gridhome = BootstrapHelper.getBootstrapHome(bootstrapParams.getOperationType(),
                        this.mainArgList.contains("-switch-clone"), crs.getGridHome(), ohList,
                        bootstrapParams.getBaseLocation(), false, null);
                bootstrapParams.setGridHome(gridhome);
            } else {
                crsVer = BootstrapHelper.getVersion(bootstrapParams.getBaseLocation());
            }
            bootstrapParams.setGridVersion(crsVer);
            
            patchingInfoProperty.setProperty(GRID_HOME_VERSION, crsVer);
            patchingInfoProperty.setProperty(IS_HELP_SESSION, "false");
            
            String patchingInfoLocation = System.getProperty("OPatch.PATCH_INFO_LOCATION");
            
            // The file is written to the OPatch.PATCH_INFO_LOCATION system property path with
            // GRID_HOME_VERSION, IS_HELP_SESSION set to false, and HOME_LIST if one was added.
            BootstrapUtil.storePropertiesFile(patchingInfoProperty, patchingInfoLocation);
        }
    }
}
