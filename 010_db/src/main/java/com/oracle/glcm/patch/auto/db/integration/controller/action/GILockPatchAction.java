/*
 * Builds the shell steps that hand a CRS or SIHA home and its jdk directory back to root
 * ownership, start CVU on a cluster home, and restart whichever RHP resource the session recorded
 * as running. isActionRequired gates it: the base check must pass, the primary patch version from
 * PatchPlanner must be 19 or later, the session must be neither out-of-place nor analyze, and the
 * home's analyzed patch list must mark a JDK patching session. On a shared home only the first
 * node runs it. Steps come back in a fixed order: jdk chown, home chown, optional CVU start,
 * optional RHP start.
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
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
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

public class GILockPatchAction extends DBCommonPatchAction {

    /**
     * Per-instance logger for the generated commands; getStatusMessage writes its banners through
     * the inherited _logger instead.
     */
    Logger logger = Logger.getLogger(GILockPatchAction.class.getName());

    public GILockPatchAction(){
        // Registers the action with the base class under the startup goal.
        super(StartupPhase.Goal.startup);
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        // A fresh set is built on each call, so a caller that changes the returned set does not
        // affect later calls.
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        ArrayList<ExecutionStep> executionList = new ArrayList<>();
        String sourceHome = patchTarget.getHome(true).getLocation();

        // Strips trailing slashes so the appended paths do not double up; for example
        // "/u01/grid//" becomes "/u01/grid", and "/jdk/" then joins as "/u01/grid/jdk/".
        sourceHome = sourceHome.replaceAll("/+$", "");

        // The owner and group of oraInst.loc in the home stand in for the home's owner and group:
        // the group goes into both chown commands and the owner runs the RHP step.
        File src = new File(sourceHome, "oraInst.loc");
        String ohOwner = OUIDriver.checkFileOwner(src);
        String group = OUIDriver.checkFileGroup(src);
        // The resolved type is compared with "crs" below to decide whether CVU is started.
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
        User user = new User();
        user.setValue(ohOwner);

        User root = new User();
        root.setValue("root");

        // One Host, built from the target's host name, is shared by every step, so all commands
        // run on that node.
        Host host = new Host();
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        // set ownership of jdk
        final String JDKLockCmd = "chown -R root:" + group + " " + sourceHome + "/jdk/";
        logger.info("GI/jdk directory lock command generated : " + JDKLockCmd);
        ActionType actionType1 = new ActionType();
        ExecutionStep executionStep1 = new ExecutionStep(actionType1);
        executionStep1.getCommand().add(new ExecutionStep.Command(JDKLockCmd));
        // The chown steps must run as root, so they use the root User rather than the home owner.
        executionStep1.setUser(root);
        executionStep1.setHost(host);
        executionList.add(executionStep1);

        // set ownership of gihome
        final String GILockCmd = "chown root:" + group + " " + sourceHome;
        logger.info("GI Home lock command generated : " + GILockCmd);
        ActionType actionType2 = new ActionType();
        ExecutionStep executionStep2 = new ExecutionStep(actionType2);
        executionStep2.getCommand().add(new ExecutionStep.Command(GILockCmd));
        executionStep2.setUser(root);
        executionStep2.setHost(host);
        executionList.add(executionStep2);
        // start CVU for a cluster home
        if (targetHome.equals("crs")) {
            final String StartCVUCmd =  sourceHome + "/bin/srvctl start cvu";
            logger.info("Start cvu command generated : " + StartCVUCmd);
            ActionType actionType3 = new ActionType();
            ExecutionStep executionStep3 = new ExecutionStep(actionType3);
            executionStep3.getCommand().add(new ExecutionStep.Command(StartCVUCmd));
            executionStep3.setUser(root);
            executionStep3.setHost(host);
            executionList.add(executionStep3);
        }

        // Both flags come from the session-wide SessionData; if both are set, the server branch
        // below wins and the client is not started.
        boolean isRHPServerRunning = SessionData.getInstance().isRHPServerRunning();
        boolean isRHPClientRunning = SessionData.getInstance().isRHPClientRunning();
        StringBuilder srvctlRHPCmd = new StringBuilder();

        // srvctl start of the running RHP resource
        srvctlRHPCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND);
        srvctlRHPCmd.append(" " +"start " );

        if(isRHPServerRunning){
            // For host "node1" this gives "<home>/<SRVCTL_COMMAND> start rhpserver -n node1",
            // which limits the start to the patched node.
            srvctlRHPCmd.append("rhpserver" + " " +"-n" + " " + patchTarget.getHost().getHost() );
        } else if (isRHPClientRunning){
            srvctlRHPCmd.append("rhpclient" + " " +"-n" + " " + patchTarget.getHost().getHost());
        } else {
            // Resets the builder to empty, which makes the isNullOrEmpty check below drop the RHP
            // step entirely.
            srvctlRHPCmd = new StringBuilder();
            logger.info("No RHP resources are configured and running");
        }

        final String RHPCmd = srvctlRHPCmd.toString();

        if (!StringUtil.isNullOrEmpty(RHPCmd, true)) {
            logger.info("RHP Command generated ::" + RHPCmd);
            ActionType actionType = new ActionType();
            ExecutionStep executionStep4 = new ExecutionStep(actionType);
            executionStep4.getCommand().add(new ExecutionStep.Command(RHPCmd));
            // Unlike the chown and CVU steps, srvctl for RHP runs as the home owner found from
            // oraInst.loc.
            executionStep4.setUser(user);
            executionStep4.setHost(host);
            executionList.add(executionStep4);
        }

        return executionList;
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The base class check runs first; if it says no, none of the checks below are consulted.
        boolean isActionRequired = super.isActionRequired(patchTarget);

        if (isActionRequired == false){
            return isActionRequired;
        }

        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        // action is required only for primary patch version 19 or later
        if (!DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "19.0.0.0.0")) {
            return false;
        }

        OPatchAutoOptions options = getPatchSession().getOptions();
        String home_loc = patchTarget.getHome().getLocation();

        // in OOP patching, no need to perform any lock/unlock action
        // in case of analyze also, the action is not required
        if (DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze()) {
            isActionRequired = false;
        } else if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null && !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {

            // With a non-empty analyzed patch list for this home, the action is needed only when
            // that list makes this a JDK patching session.
            isActionRequired = DBPatchingHelper.isJDKPatchingSession(patchTarget.getHome().getLocation(), getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc));
            logger.info("OH/jdk lock action required : " + isActionRequired);
        }
        else{
            // A null or empty analyzed patch list means there is nothing to lock, so the action is
            // skipped.
            isActionRequired = false;
        }

        if (patchTarget.getHome().isSharedHome()) {
            // On a shared home the result also requires this to be the first node, so the lock is
            // not repeated from every node.
            isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
        }

        return isActionRequired;
    }

    public boolean isAnalyzeSupported(){
        // Always false, so the action does not take part in analyze runs, which matches the
        // analyze check in isActionRequired.
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    @Override
    public int getOrderingWeight(Goal goal) {

        if(goal.equals(ShutdownPhase.Goal.shutdown)){
            // Weight 58 applies only to the shutdown goal; every other goal, including the startup
            // goal the action registers under, uses the base weight.
            return 58;
        }
        return super.getOrderingWeight(goal);
    }
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // Banner used to frame the begin and end log lines of the incomplete and success statuses.
        String formatStr = "\n********************\n";
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("GILockPatchAction.start.message", patchTarget.toReportingString());
                _logger.info(formatStr + "Begin GI home locking on " + patchTarget.toReportingString() + formatStr);
                break;
            case success:
                statusMsg = getLocalizedString("GILockPatchAction.success.message", patchTarget.toReportingString());
                _logger.info(formatStr + "End GI home locking on " + patchTarget.toReportingString() + formatStr);
                break;
            case warning:
                statusMsg = getLocalizedString("GILockPatchAction.warning.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("GILockPatchAction.failure.message", patchTarget.toReportingString());
                break;
            default:
                // Any status other than the four handled above falls back to the base class
                // message.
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
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler commChannelHandler, PatchActionExecutorContainer executorContainer) throws RemoteConnectionException, PatchActionException {
        super.prepareRemoteActionExecutionHost(commChannelHandler, executorContainer);
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession session, PatchActionExecutorContainer executorContainer) throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(session, executorContainer);
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        PatchAction patchAction = super.clone();
        return patchAction;
    }
}
