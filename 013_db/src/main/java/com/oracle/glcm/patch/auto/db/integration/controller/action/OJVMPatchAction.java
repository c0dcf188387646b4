/*
 * Decides whether an Oracle home being patched needs its OJVM library refreshed, then builds and
 * runs shell commands that copy that library into each running database instance's home and run
 * the jvmpreinst.pl script, with -rollback when the session is a rollback. isActionRequired finds
 * the library path and stores it in a static map keyed by home. generateStep later reads that map
 * to build one or two ExecutionSteps per instance, so isActionRequired must have run for a home
 * before steps are generated for it. RAC homes at version 21.0.0.0.0 or later run their
 * per-instance steps in parallel threads inside execute. Every other target is handed to the
 * parent's execute.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * Patch action for single-instance and RAC database homes that updates the OJVM classes file and
 * runs the OJVM pre-install Perl script once per running instance.
 */
public class OJVMPatchAction extends DBCommonPatchAction {

    /**
     * Per-instance logger; every skip decision and every generated command string is logged
     * through it.
     */
    Logger logger = Logger.getLogger(OJVMPatchAction.class.getName());

    /**
     * Static, so it is shared by all instances and clones of this action; maps an Oracle home path
     * to the OJVM library file found in the patch. Entries are added only by isActionRequired and
     * read only by generateStep, and an entry is never removed.
     */
    static  HashMap<String, String> homeOJVMLib = new HashMap<String, String>();;

    /**
     * Registers the action under the init goal of the parent's lifecycle.
     */
    public OJVMPatchAction() {
        super(InitPhase.Goal.init);
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // Only the SIDB and RAC product-type values are returned, so no other product type gets
        // this action.
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }

    /**
     * Returns true only when the parent agrees, this node is the first to patch the home, the
     * session is neither analyze nor out-of-place prepare, the patch list holds an OJVM patch, and
     * a library path is found for it. As a side effect it records that path in homeOJVMLib for
     * generateStep.
     */
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // A false answer from the parent ends the check at once, before any session data is read
        // or any command is run.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }
        OPatchAutoOptions options = getPatchSession().getOptions();

        String home = patchTarget.getHome(true).getLocation();
        // The map may be null or empty; in the in-place branch below, either case skips the
        // first-node test.
        HashMap<String, String> hostPatchMap = SessionData.getInstance().getHostPatchDataMap(home);

        // In-place sessions use the per-home host patch data to pick the first node. Out-of-place
        // sessions ask the session info handler instead. A node that is not first returns false
        // before any library lookup.
        if (!DBPatchingHelper.isOOPPatchingSession(options)) {
            if (hostPatchMap != null && hostPatchMap.size() > 0) {
                if (!DBPatchingHelper.isFirstNodeOfPatchingForAnyPatch(home, hostPatchMap, getPatchSession().isRollback())) {
                    logger.info("This is not the first node of patching for any applicable patch for the home " + home +
                        ". Hence, skipping the patch action.");
                    return false;
                }
            }
        } else {
            boolean isFirstNode = OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget);
            if (!isFirstNode) {
                return false;
            }
        }

        // Analyze runs and out-of-place prepare runs never run the script, so the library lookup
        // below is skipped for them.
        if (getPatchSession().isAnalyze() || DBPatchingHelper.isOOPPreparePatchingSession(options)) {
            isActionRequired = false;
        } else {
            String patchPathOrID = DBPatchingHelper.getOJVMPatchPathOrID(home, getPatchSession());
            if (StringUtil.isNullOrEmpty(patchPathOrID)) {
                logger.info("No OJVM patch found in the patch list");
                isActionRequired = false;
            } else {
                // Starts empty so that a failed lookup on either branch ends in the "not found"
                // path below.
                String ojvmLib = "";
                if (getPatchSession().isRollback()) {
                    logger.info("Identifying OJVM Lib for home " + home);

                    // Runs the OPatch util command on the patch before the rollback library
                    // lookup. Its failure is only logged, so the lookup still runs afterwards.
                    deObfuscateOJVMPatch(home, patchPathOrID);

                    ojvmLib = DBPatchingHelper.getOJVMLibForRollback(home, patchPathOrID);
                } else {
                    ojvmLib = DBPatchingHelper.getOJVMLibForApply(patchPathOrID);
                }
                if (StringUtil.isNullOrEmpty(ojvmLib)) {
                    logger.info("OJVM library not found inside the OJVM patch");
                    isActionRequired = false;
                } else {
                    // Storing the path here is what lets generateStep build commands for this home
                    // later; a home never stored makes generateStep return null.
                    homeOJVMLib.put(home, ojvmLib);
                    logger.info("OJVM library found inside the OJVM patch at " + ojvmLib);
                    isActionRequired = true;
                }

            }
        }
        return isActionRequired;
    }

    private void deObfuscateOJVMPatch(String home, String patchPathOrID) {
        File patch = new File(patchPathOrID);
        String patchID = patch.getName();

        StringBuffer deobfCmd = new StringBuffer();
        deobfCmd.append(home).append(File.separator).append("OPatch").append(File.separator);
        deobfCmd.append("opatch util Deobfuscate -id ").append(patchID);
        deobfCmd.append(" -oh ").append(home);

        String ohOwner = null;
        // When the configuration is not static, the owner is the owning user of the oraInst.loc
        // file in the home. When it is static, the owner is the user running this JVM.
        // generateStep picks the owner the same way.
        if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
            ohOwner = OUIDriver.checkFileOwner(new File(home, "oraInst.loc"));
        } else {
            ohOwner = System.getProperty("user.name");
        }

        Credential cred = null;
        // The outcome only decides which message is logged; no exception or status reaches the
        // caller.
        GISystemCall.ExecReturn er = GISystemCall.process(deobfCmd.toString(), ohOwner, cred);
        if (er.isOK()) {
            logger.info("Deobfuscated the OJVM patch " + patchID);
        } else {
            logger.info("Failed to deobfuscate the OJVM patch " + patchID);
        }

    }

    /**
     * Always true, with no condition.
     */
    public boolean isActionRequiredLocalOnly() {
        return true;
    }
    
    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {
    PatchActionResult patchActionResult = new PatchActionResult(); 
    
        // check if the version is >= 21c
        if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "21.0.0.0.0") && !DBPatchingHelper.getTargetHomeFromProductType(patchTarget).equals("sidb")) {
            logger.info("For RAC DBs of versions older than 21c, jvm script will be executed in parallel across the DB instances.\n");
            // Every RAC database in the config graph whose Oracle home matches this target's home
            // is handled here; databases on other homes are ignored.
            final ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
            List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
            for (RACDatabase racDB : racDBs) {
                logger.info("racDB.getOracleHome(): " + racDB.getOracleHome());
                logger.info("racDB.getDatabaseName(): " + racDB.getDatabaseName());
                if (DBPatchingHelper.compareFilePath(racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {

                    List<ExecutionThread2> instanceThreads = new ArrayList<>();
                    List<RACDBInstance> instances = racDB.getDbInstances();
                    for (RACDBInstance inst : instances) {
                        // Only instances whose running flag is exactly "yes" get a thread. Each
                        // thread gets that instance's steps from generateStep, run on the
                        // instance's own host.
                        if (inst.getIsRunning().equals("yes")) {
                            List<ExecutionStep> racDBSteps = new ArrayList<ExecutionStep>();
                            racDBSteps.addAll(generateStep(patchTarget, inst.getHost().getHostName(), patchTarget.getHome(true).getLocation(), inst.getInstanceName()));

                            ExecutionThread2 threadForInstance = new ExecutionThread2(racDBSteps, null, logger);
                            instanceThreads.add(threadForInstance);
                            
                        } else {
                            logger.info("[Warning] Skipping OJVM steps for inactive RAC database instance " + inst.getInstanceName());
                        }
                    }
                    // start up the threads and wait for all of them to finish
                    for (ExecutionThread2 et : instanceThreads) {
                        et.start();
                    }
                    for (ExecutionThread2 et : instanceThreads) {
                        try {
                            // An interrupt is swallowed and the loop moves on to the next thread.
                            et.join();
                        } catch (InterruptedException e) {
                        }
                    }

                    // check all of the threads to make sure they were successful
                    for (ExecutionThread2 et : instanceThreads) {
                        // The first thread with a false success flag makes the whole action fail.
                        // If none fails, the default result created at the start is returned.
                        if (!et.successfull) {
                            return new PatchActionResult(false);
                        }
                    }
                }
            }
        } else {
            patchActionResult = super.execute(patchTarget);
        }
            
    return patchActionResult;   
    }

    /**
     * Generated steps for all SID and RAC databases.
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        final ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        if (targetHome.equals("sidb")) {
            executionList.addAll(generateStepsForSIDatabase(patchTarget));
        } else if (targetHome.equals("rac")) {
            executionList.addAll(generateStepsForRACDatabase(patchTarget));
        }
        // An empty list only adds a log line; it is still returned, not null.
        if (executionList.size() == 0) {
            logger.info("Skipping action to update OJVM libraries since no step " + "got generated.");
        }
        return executionList;
    }

    /**
     * 
     * @param patchTarget
     * @return List<ExecutionStep>
     */
    private List<ExecutionStep> generateStepsForSIDatabase(final PatchTarget patchTarget) {

        final List<ExecutionStep> sidbSteps = new ArrayList<ExecutionStep>();

        final ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();

        List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
        for (SIDatabase sidb : sidbs) {
            if (DBPatchingHelper.compareFilePath(sidb.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                if (sidb.getAvailability().equals("yes")) {
                    sidbSteps.addAll(generateStep(patchTarget, patchTarget.getHost().getHost(), patchTarget.getHome(true).getLocation(), sidb.getInstanceName()));

                } else {
                    logger.info("[Warning] Skipping OJVM steps for " + "inactive database instance " + sidb.getInstanceName());
                }
            }
        }

        return sidbSteps;

    }

    /**
     * Prepare the steps to be executed during the execute phase for RAC ORACLE HOME.
     *
     * @param patchTarget
     * @return List<ExecutionStep>
     */
    private List<ExecutionStep> generateStepsForRACDatabase(final PatchTarget patchTarget) {

        final List<ExecutionStep> racDBSteps = new ArrayList<ExecutionStep>();
        final ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
        for (RACDatabase racDB : racDBs) {
            logger.info("racDB.getOracleHome(): " + racDB.getOracleHome());
            logger.info("racDB.getDatabaseName(): " + racDB.getDatabaseName());
            if (DBPatchingHelper.compareFilePath(racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                List<RACDBInstance> instances = racDB.getDbInstances();
                for (RACDBInstance inst : instances) {
                    if (inst.getIsRunning().equals("yes")) {
                        racDBSteps.addAll(generateStep(patchTarget, inst.getHost().getHostName(), patchTarget.getHome(true).getLocation(), inst.getInstanceName()));
                    } else {
                        logger.info("[Warning] Skipping OJVM steps for inactive RAC database instance " + inst.getInstanceName());
                    }

                }
            }
        }
        return racDBSteps;
    }

    /**
     * Builds the steps for one instance, running as the home owner on the given host. If no
     * library is stored for the home, it returns null instead of a list.
     */
    private List<ExecutionStep> generateStep(final PatchTarget patchTarget, String hostname, String home, String sid) {
        List<ExecutionStep> copyAndRun = new ArrayList<ExecutionStep>();
        StringBuilder copyAndRunOJVM = new StringBuilder();
        String ohOwner = null;
        if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
            ohOwner = OUIDriver.checkFileOwner(new File(home, "oraInst.loc"));
        } else {
            ohOwner = System.getProperty("user.name");
        }

        String ojvmLib = homeOJVMLib.get(home);
        logger.info("OJVM lib is located at " + ojvmLib);

        if (StringUtil.isNullOrEmpty(ojvmLib)) {
            logger.info("Skipping the action since the OJVM lib location is not available");
            return null;
        }

        // The library is always copied to <home>/javavm/admin/classes.bin.patch, and the script
        // run is <home>/javavm/install/jvmpreinst.pl with the home's bundled Perl.
        String destLoc = home + "/javavm/admin/";
        String destFile = destLoc + "classes.bin.patch";
        String ojvmScript = home + "/javavm/install/jvmpreinst.pl";
        copyAndRunOJVM.append(PatchActionUtil.getBashCmd());
        copyAndRunOJVM.append(" -c '");
        // On the local host one step does everything. For home /u01/db, SID orcl1 and library
        // /p/lib it is: <bash> -c 'cp /p/lib /u01/db/javavm/admin/classes.bin.patch ;
        // ORACLE_HOME=/u01/db ORACLE_SID=orcl1 /u01/db/perl/bin/perl
        // /u01/db/javavm/install/jvmpreinst.pl', with -rollback added inside the quotes on
        // rollback.
        if (patchTarget.getHost().getHost().equals(hostname)) {
            // command to copy over the ojvm lib file to the database home
            copyAndRunOJVM.append("cp " + ojvmLib + " " + destFile + " ; ");

            copyAndRunOJVM.append("ORACLE_HOME" + "=" + home + " " + "ORACLE_SID" + "=" + sid + " ");
            // actual command to run the ojvm script
            copyAndRunOJVM.append(home + "/perl/bin/perl " + ojvmScript);
            if (getPatchSession().isRollback()) {
                copyAndRunOJVM.append(" -rollback");
            }
            copyAndRunOJVM.append("'");

        } else {
            // local scp
            copyAndRunOJVM.append("scp " + ojvmLib + " " + ohOwner + "@" + hostname + ":" + destFile + "'");

        }

        String cmd = copyAndRunOJVM.toString();
        if (StringUtil.isNullOrEmpty(cmd, true)) {
            logger.info("Skipping action to update OJVM libraries for SID " + sid);
            return null;
        } else {
            logger.info("Command generated ::" + cmd);

            final ActionType actionType = new ActionType();
            final ExecutionStep executionStep = new ExecutionStep(actionType);
            // The step carries the single command string, runs as the home owner, and uses the
            // given host name as both its display name and its name.
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));

            User user = new User();
            user.setValue(ohOwner);
            executionStep.setUser(user);

            Host host = new Host();
            host.setDisplayName(hostname);
            host.setName(hostname);
            executionStep.setHost(host);

            copyAndRun.add(executionStep);

            // Only remote instances get a second step. It runs after the scp in list order, wraps
            // the environment setup and script call in ssh owner@host "<bash> -c '...'", and
            // reuses the same user and host objects.
            if (!patchTarget.getHost().getHost().equals(hostname)) {

                copyAndRunOJVM = new StringBuilder();
                copyAndRunOJVM.append("ssh " + ohOwner + "@" + hostname + " \"");
                // actual command to run the ojvm script
                copyAndRunOJVM.append(PatchActionUtil.getBashCmd());
                copyAndRunOJVM.append(" -c '");
                copyAndRunOJVM.append("ORACLE_HOME" + "=" + home + " " + "ORACLE_SID" + "=" + sid + " ");

                copyAndRunOJVM.append(home + "/perl/bin/perl " + ojvmScript);
                if (getPatchSession().isRollback()) {
                    copyAndRunOJVM.append(" -rollback");

                }
                copyAndRunOJVM.append("'\"");
                String cmd2 = copyAndRunOJVM.toString();
                logger.info("Command generated ::" + cmd2);
                final ActionType actionType2 = new ActionType();
                final ExecutionStep executionStep2 = new ExecutionStep(actionType2);
                executionStep2.getCommand().add(new ExecutionStep.Command(cmd2));
                executionStep2.setUser(user);
                executionStep2.setHost(host);
                copyAndRun.add(executionStep2);
            }

        }
        return copyAndRun;
    }

    /**
     * Always true, with no condition.
     */
    public boolean isRollbackSupported() {
        return true;
    }

    public boolean isAnalyzeSupported() {
        // Always false, with no condition.
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    /**
     * Always false, so local steps are not run in parallel by this setting. RAC parallelism for
     * 21.0.0.0.0 or later homes comes only from the threads in execute.
     */
    public boolean isLocalParallelExecutionSupported() {
        return false;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        return 94;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        // The start message shows the home location; warning and failure messages show the
        // target's reporting string. Any other status gets the parent's message.
        String statusMsg = null;
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("OJVMPatchAction.start.message", patchTarget.getHome(true).getLocation());
            break;
        case success:
            statusMsg =  getLocalizedString("OJVMPatchAction.success.message");
            break;
        case warning:
            statusMsg = getLocalizedString("OJVMPatchAction.warning.message", patchTarget.toReportingString());
            break;
        case failure:
            statusMsg = getLocalizedString("OJVMPatchAction.failure.message", patchTarget.toReportingString());
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
            break;
        }

        return statusMsg;
    }

    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException,
        PatchActionException {
        // Adds nothing; it delegates straight to the parent.
        super.prepareRemoteActionExecutionHost(handler, container);
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException {
        // Adds nothing; it delegates straight to the parent.
        super.setupRemoteActionExecutionEnvironment(patchSession, container);

    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        // Returns the parent's clone as is. The static homeOJVMLib map is shared with the clone
        // rather than copied.
        PatchAction patchAction = super.clone();

        return patchAction;
    }

    /**
     * Always returns true, whatever target or database is passed.
     */
    private boolean isFirstNode(PatchTarget patchTarget, RACDatabase racDB) {
        return true;
    }

    /**
     * Always returns true, whatever target or database is passed.
     */
    private boolean isLastNode(PatchTarget patchTarget, RACDatabase racDB) {
        return true;
    }
}
