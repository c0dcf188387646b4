/*
 * Builds the execution steps that refresh the OJVM library of each single-instance or RAC database
 * whose Oracle home matches the patch target. isActionRequired gates the action on the base class
 * check, on not being in analyze mode, on the helper's OJVM test over the analyzed patch list for
 * the home, and on this not being an out-of-place prepare session. generateSteps picks the
 * single-instance or RAC path from the product type. Both paths scan the planner's config graph
 * for databases in the target home and call generateStep once per active instance. generateStep
 * emits one local bash step, or a remote scp step followed by an ssh step.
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
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * Registered for the init goal through the constructor, and ordered by a fixed weight of 94.
 */
public class OJVMPatchAction extends DBCommonPatchAction {


    /**
     * Instance field, not static; used for fine and finest traces of generated commands and for
     * warnings about skipped instances.
     */
    Logger logger = Logger.getLogger(OJVMPatchAction.class.getName());

    public OJVMPatchAction(){
        super(InitPhase.Goal.init);
    }
    
    @Override
    public Set<String> getSupportedProductTypes() {
        // A new set is built on each call, holding just the SIDB and RAC type values.
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

        // Whatever the base class rejects is rejected here too, before any OJVM test runs.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if ( !isActionRequired ) {
            return isActionRequired;
        }

        OPatchAutoOptions options = getPatchSession().getOptions();
        String home_loc = patchTarget.getHome(true).getLocation();
        // Analyze mode always yields false, which agrees with isAnalyzeSupported. The OJVM test
        // reads the patch list that SessionData holds for this home, so it relies on analysis
        // having stored a list under the same home location.
        if (!getPatchSession().isAnalyze() &&
            DBPatchingHelper.isOJVMPatching(patchTarget.getHome(true).getLocation(), getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc))) {
            // An out-of-place prepare session turns the action off even when the OJVM test passes.
            if (DBPatchingHelper.isOOPPreparePatchingSession(options)) {
                isActionRequired = false;
            } else {
                isActionRequired = true;
            }
        } else {
            isActionRequired = false;
        }
        return isActionRequired;
    }


    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
            throws OPatchAutoException {
        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();

        // Only "sidb" and "rac" produce steps; any other value leaves the list empty.
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

        if (targetHome.equals("sidb")) {
            executionList.addAll(generateStepsForSIDatabase(patchTarget));
        } else if (targetHome.equals("rac")) {
            executionList.addAll(generateStepsForRACDatabase(patchTarget));
        }

        // An empty list is logged and returned as is, never null.
        if (executionList.size() == 0) {
            logger.fine("Skipping action to update OJVM libraries since no step got generated.");
        }
        return executionList;
    }

    private List<ExecutionStep> generateStepsForSIDatabase(PatchTarget patchTarget) {
        List<ExecutionStep> sidbSteps = new ArrayList<ExecutionStep>();

        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<SIDatabase> sidbs = configGraph.getTargets(SIDatabase.class);
        for (SIDatabase sidb : sidbs) {
            // Homes are matched with the helper's path comparison rather than plain string
            // equality.
            if (DBPatchingHelper.compareFilePath(sidb.getOracleHome(), patchTarget.getHome(true).getLocation())) {

                // Only the exact value "yes" counts as available; any other value is logged as a
                // warning and skipped.
                if (sidb.getAvailability().equals("yes")) {
                    // The target's own host name is passed, so generateStep always takes its local
                    // branch for single-instance databases.
                    sidbSteps.addAll(
                            generateStep(patchTarget, patchTarget.getHost().getHost(),
                                         patchTarget.getHome(true).getLocation(), sidb.getInstanceName()));
                } else {
                    logger.info("[Warning] Skipping OJVM steps for inactive database instance " +
                            sidb.getInstanceName());
                }
            }
        }
        return sidbSteps;
    }

    private List<ExecutionStep> generateStepsForRACDatabase(PatchTarget patchTarget) {
        List<ExecutionStep> racDBSteps = new ArrayList<ExecutionStep>();

        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<RACDatabase> racDBs = configGraph.getTargets(RACDatabase.class);
        for (RACDatabase racDB : racDBs) {
            logger.finest("racDB.getOracleHome(): " +
                    racDB.getOracleHome());
            logger.finest("racDB.getDatabaseName(): " +
                    racDB.getDatabaseName());

            // Within a matching RAC database, every instance is visited, including instances on
            // other nodes.
            if (DBPatchingHelper.compareFilePath(racDB.getOracleHome(), patchTarget.getHome(true).getLocation())) {
                List<RACDBInstance> instances = racDB.getDbInstances();
                for (RACDBInstance inst : instances) {
                    // Running instances on other nodes become remote steps. For example, with the
                    // target on node n1 and instances on n1 and n2, n1 gets one step and n2 gets
                    // an scp step plus an ssh step.
                    if(inst.getIsRunning().equals("yes")) {
                        racDBSteps.addAll(generateStep(patchTarget, inst.getHost().getHostName(),
                                                     patchTarget.getHome(true).getLocation(),  (inst.getInstanceName())));
                    }
                    else {
                        logger.info("[Warning] Skipping OJVM steps for inactive RAC database instance " +
                            inst.getInstanceName());
                    }
                }
            }
        }
        return racDBSteps;
    }

    private List<ExecutionStep> generateStep(PatchTarget patchTarget, String hostname, String home, String sid) {
        List<ExecutionStep> copyAndRun = new ArrayList<ExecutionStep>();
        StringBuilder copyAndRunOJVM = new StringBuilder();

        // The same analyzed patch list used by isActionRequired picks the patch path or ID.
        String patchPathOrID = DBPatchingHelper.getOJVMPatchPathOrID(home, getPatchSession(),
                SessionData.getInstance().getAnalyzedPatchList(patchTarget.getHome(true).getLocation()));

        String ojvmLib;
        // For rollback, the library comes from the home and the patch. For apply, it comes from
        // the patch alone.
        if (getPatchSession().isRollback()) {
            ojvmLib = DBPatchingHelper.getOJVMLibForRollback(home, patchPathOrID);
        } else {
            ojvmLib = DBPatchingHelper.getOJVMLibForApply(patchPathOrID);
        }

        String ohOwner = null;
        // Outside a static configuration, the owner of oraInst.loc in the home is used. Otherwise
        // it is the JVM's user. This owner becomes the step user and the login for scp and ssh.
        if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
            ohOwner = OUIDriver.checkFileOwner(new File(home, "oraInst.loc"));
        } else {
            ohOwner = System.getProperty("user.name");
        }

        // For home /u01/db, the library goes to /u01/db/javavm/admin/classes.bin.patch and the
        // script is /u01/db/javavm/install/jvmpreinst.pl, run with /u01/db/perl/bin/perl.
        String destLoc = home + "/javavm/admin/";
        String destFile = destLoc+"classes.bin.patch";
        String ojvmScript = home + "/javavm/install/jvmpreinst.pl";

        copyAndRunOJVM.append(PatchActionUtil.getBashCmd());
        // Everything after -c is one single-quoted argument; each branch below appends its own
        // closing quote.
        copyAndRunOJVM.append(" -c '");

        // Local case, e.g. bash -c 'cp LIB /u01/db/javavm/admin/classes.bin.patch ;
        // ORACLE_HOME=/u01/db ORACLE_SID=orcl1 /u01/db/perl/bin/perl .../jvmpreinst.pl'. Because
        // of the ";", the script runs whether or not cp succeeds.
        if (patchTarget.getHost().getHost().equals(hostname)) {
            copyAndRunOJVM.append("cp "+ ojvmLib +" "+ destFile+" ; ");
            copyAndRunOJVM.append("ORACLE_HOME=" + home + " " + "ORACLE_SID=" + sid + " ");
            copyAndRunOJVM.append( home + "/perl/bin/perl " + ojvmScript);
            if (getPatchSession().isRollback()) {
                copyAndRunOJVM.append(" -rollback");
            }
            copyAndRunOJVM.append("'");
        } else {
            // Remote case: this step only copies the library to the same destination path on the
            // other host, as the home owner.
            copyAndRunOJVM.append("scp "+ ojvmLib +" "+ohOwner+"@"+hostname+":"+ destFile + "'");
        }

        String cmd = copyAndRunOJVM.toString();
        if (!StringUtil.isNullOrEmpty(cmd, true)) {
            logger.fine("Command generated ::" + cmd);
            ActionType actionType = new ActionType();
            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));

            // The same User and Host objects are attached to both the copy step and the ssh step
            // below.
            User user = new User();
            user.setValue(ohOwner);
            executionStep.setUser(user);

            Host host = new Host();
            host.setDisplayName(hostname);
            host.setName(hostname);
            executionStep.setHost(host);

            // The copy step is added first, so on a remote host the library is in place before the
            // script runs.
            copyAndRun.add(executionStep);

            // On a remote host the library was only copied; run the script there over ssh
            if (!patchTarget.getHost().getHost().equals(hostname)) {
                copyAndRunOJVM = new StringBuilder();
                // Builds ssh owner@host "bash -c '...'" with the double quotes outside the single
                // quotes, so the remote shell receives the whole bash -c argument.
                copyAndRunOJVM.append("ssh "+ohOwner+"@"+hostname+" \"");
                copyAndRunOJVM.append(PatchActionUtil.getBashCmd());
                copyAndRunOJVM.append(" -c '");
                copyAndRunOJVM.append("ORACLE_HOME=" + home + " " + "ORACLE_SID=" + sid + " ");
                copyAndRunOJVM.append( home + "/perl/bin/perl " + ojvmScript);
                // The rollback flag is added here as in the local branch, so both hosts run the
                // script the same way.
                if (getPatchSession().isRollback()) {
                    copyAndRunOJVM.append(" -rollback");
                }
                copyAndRunOJVM.append("'\"");
                String cmd2 = copyAndRunOJVM.toString();

                logger.fine("Command generated ::" + cmd2);
                ActionType actionType2 = new ActionType();
                ExecutionStep executionStep2 = new ExecutionStep(actionType2);
                executionStep2.getCommand().add(new ExecutionStep.Command(cmd2));
                executionStep2.setUser(user);
                executionStep2.setHost(host);
                copyAndRun.add(executionStep2);
            }

            return copyAndRun;
        } else {
            logger.fine("Skipping action to update OJVM libraries for SID " + sid);
            return null;
        }
    }


    /**
     * Rollback is handled in generateStep through the rollback library choice and the -rollback
     * flag.
     */
    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * Always false, which agrees with isActionRequired returning false in analyze mode.
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    /**
     * Always true, so local execution of these steps may run in parallel.
     */
    public boolean isLocalParallelExecutionSupported() {
      return true;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // The same weight is returned for every goal.
        return 94;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget,
                                   PatchActionStatus status) {
        String statusMsg = null;
        // Warning and failure messages include the target's reporting string; any other status
        // falls back to the base class message.
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("OJVMPatchAction.start.message");
            break;
        case success:
            statusMsg = getLocalizedString("OJVMPatchAction.success.message");
            break;
        case warning:
            statusMsg =
                    getLocalizedString("OJVMPatchAction.warning.message", patchTarget.toReportingString());
            break;
        case failure:
            statusMsg =
                    getLocalizedString("OJVMPatchAction.failure.message", patchTarget.toReportingString());
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
            break;
        }

        return statusMsg;
    }

    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
                                                 PatchActionExecutorContainer container) throws RemoteConnectionException,
                                                                                                PatchActionException {
        // Only delegates to the base class; nothing OJVM-specific is set up on the remote host.
        super.prepareRemoteActionExecutionHost(handler, container);
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                      PatchActionExecutorContainer container) throws PatchActionException {
        // Only delegates to the base class; no OJVM-specific environment is added.
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {

        // Only the base class clone runs; this class adds no copying of its own.
        PatchAction patchAction = super.clone();
        return patchAction;
    }

    /**
     * Returns true for every target and database.
     */
    private boolean isFirstNode(PatchTarget patchTarget, RACDatabase racDB) {
        return true;
    }

    /**
     * Returns true for every target and database, like isFirstNode.
     */
    private boolean isLastNode(PatchTarget patchTarget, RACDatabase racDB) {
        return true;
    }
}
