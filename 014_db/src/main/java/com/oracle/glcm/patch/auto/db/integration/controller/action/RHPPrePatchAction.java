/*
 * Builds and gates a single root-run step that calls the RHP pre-patch Perl script from a Grid
 * Infrastructure home during the shutdown goal, and only for CRS targets. generateSteps assembles
 * the command line from the target home and the session's patch path, then binds it to user root
 * on the target's host. isActionRequired is a chain of checks that can each turn the action off:
 * the parent's decision, a primary patch version of at least 21.0.0.0.0, no out-of-place or
 * analyze session, a non-empty analyzed patch list for the home, and an RHP patching session. For
 * a shared home, only the first GI node keeps the action. getOrderingWeight places it at weight 55
 * within shutdown.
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
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * Action responsible for generating the RHP prepatching script for GI stack.
 *
 */
public class RHPPrePatchAction extends DBCommonPatchAction {

    private static final String ROOT_RHP_COMMAND = "%OracleHome.path%/rhp/patch/rootrhp.pl";
    Logger logger = Logger.getLogger(RHPPrePatchAction.class.getName());

    /**
     * Registers the action under the shutdown goal, which is also the goal that getOrderingWeight
     * gives a fixed weight of 55.
     */
    public RHPPrePatchAction() {
        super(ShutdownPhase.Goal.shutdown);
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // The set holds the CRS product type alone, so the action applies only to CRS targets.
        HashSet<String> targetList = new HashSet();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    /**
     * Returns a list holding one step that runs the pre-patch script as root on the target host.
     * The command can't be blank, because it always starts with the home's Perl path.
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        ArrayList<ExecutionStep> executionList = new ArrayList<>();

        String sourceHome = patchTarget.getHome(true).getLocation();
        // Strips only trailing slashes, so the appended "/perl/bin/perl" gives no double slash:
        // "/u01/grid//" becomes "/u01/grid", while interior slashes are kept.
        sourceHome = sourceHome.replaceAll("/+$", "");
        StringBuilder prePatchRHPcmd = new StringBuilder();
        PatchSession patchSession = getPatchSession();

        // The patch path comes from the session's patch location and base directory; when it is
        // null or empty, the patchHome argument is left off the command.
        String patchPath = DBPatchingHelper.getPatchPath(patchSession.getPatchLocation(), patchSession.getPatchBaseDirectory());

        // With home /u01/grid and patch path /stage/p1, the finished command is
        // "/u01/grid/perl/bin/perl /u01/grid/rhp/patch/rootrhp.pl home=/u01/grid
        // patchHome=/stage/p1 -pre -stop_rhp " with a trailing space.
        prePatchRHPcmd.append((sourceHome + "/perl/bin/perl" + " " + sourceHome + "/rhp/patch/rootrhp.pl"));
        prePatchRHPcmd.append(" home=" + sourceHome);
        if (!StringUtil.isNullOrEmpty(patchPath)) {
            prePatchRHPcmd.append(" patchHome=" + patchPath);
        }
        prePatchRHPcmd.append(" -pre -stop_rhp ");
        String cmd = prePatchRHPcmd.toString();

        if (!StringUtil.isNullOrEmpty(cmd, true)) {

            logger.fine("Command generated ::" + cmd);
            ActionType actionType = new ActionType();
            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));
            String ohOwner = null;
            // Outside a static configuration, the owner is taken from the owner of oraInst.loc in
            // the target home; with a static configuration, the current JVM user name is used
            // instead.
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
                ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
            } else {
                ohOwner = System.getProperty("user.name");
            }
            // The step always runs as root, whoever owns the home.
            User user = new User();
            user.setValue("root");
            executionStep.setUser(user);

            // Both the name and the display name are set from the target's host string, which ties
            // the step to that one node.
            Host host = new Host();
            host.setDisplayName(patchTarget.getHost().getHost());
            host.setName(patchTarget.getHost().getHost());
            executionStep.setHost(host);
            executionList.add(executionStep);
            return executionList;
        } else {
            logger.fine("Skipping action to run RHP Prepatch command since no step got generated");
        }
        return null;
    }

    /**
     * Each check below can only lower the parent's result: a false from super returns at once, and
     * later checks turn true into false and never the reverse.
     */
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }

        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();

        // A primary patch version that fails this comparison against 21.0.0.0.0 returns false
        // before any session data is read.
        if (!DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "21.0.0.0.0")) {
            return false;
        }

        OPatchAutoOptions options = getPatchSession().getOptions();
        String home_loc = patchTarget.getHome().getLocation();
        // Out-of-place sessions and analyze runs never run this step.
        if (DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze()) {
            isActionRequired = false;
        } else if (SessionData.getInstance().getAnalyzedPatchList(home_loc) == null || SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
            isActionRequired = false;
        } else {
            // The final decision comes from DBPatchingHelper, based on the home location, the
            // session and the analyzed patches for that home.
            isActionRequired = DBPatchingHelper.isRHPPatchingSession(patchTarget.getHome().getLocation(), getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc));
            logger.fine("RHP Patching session RHP Pre : " + isActionRequired);
        }

        // For a shared home that otherwise needs this step, only the first GI node runs it.
        if (isActionRequired && patchTarget.getHome().isSharedHome()) {
            isActionRequired = DBPatchingHelper.isFirstNodeGIPatching();
        }

        return isActionRequired;

    }

    /**
     * Reports that this action has no analyze-mode support.
     */
    public boolean isAnalyzeSupported() {
        return false;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // Only the shutdown goal gets weight 55; any other goal keeps the parent's weight.
        if (goal.equals(ShutdownPhase.Goal.shutdown)) {
            return 55;
        }
        return super.getOrderingWeight(goal);
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // The keys follow "RHPPrePatchAction.<state>.message" with the target's reporting string
        // as the argument, for example "RHPPrePatchAction.success.message". Any status not listed
        // falls back to the parent's message.
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("RHPPrePatchAction" + ".start" + ".message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("RHPPrePatchAction" + ".success" + ".message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = getLocalizedString("RHPPrePatchAction" + ".warning" + ".message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("RHPPrePatchAction" + ".failure" + ".message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        return statusMsg;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    public boolean isLocalParallelExecutionSupported() {
        return true;
    }

    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
        super.prepareRemoteActionExecutionHost(handler, container);
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        PatchAction patchAction = super.clone();
        return patchAction;
    }

}
