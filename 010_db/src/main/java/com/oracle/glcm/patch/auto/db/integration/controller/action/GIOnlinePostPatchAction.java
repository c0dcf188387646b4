/*
 * Restarts, after patching, the RHP server or client and the QOSM server that the session recorded
 * as running on a CRS or SIHA home, by emitting one srvctl step for each. isActionRequired limits
 * the action to sessions that are neither out-of-place nor analyze and whose analyzed patch list
 * marks Tomcat patching without JDK patching; on a shared home only the first node runs it.
 * generateSteps returns null, not an empty list, when neither resource needs starting. Each step
 * runs on the target host as the home owner taken from oraInst.loc, or as the JVM's own user under
 * a static configuration.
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
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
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

public class GIOnlinePostPatchAction extends DBCommonPatchAction {

    /**
     * Per-instance logger for the generated commands, separate from the inherited _logger.
     */
    Logger logger = Logger.getLogger(GIOnlinePostPatchAction.class.getName());

    public GIOnlinePostPatchAction() {
        // Registers the action with the base class under the startup goal.
        super(StartupPhase.Goal.startup);
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        return targetList;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        // The three running flags come from the session-wide SessionData; if both RHP flags are
        // set, the server is started and the client is not.
        boolean isRHPServerRunning = SessionData.getInstance().isRHPServerRunning();
        boolean isRHPClientRunning = SessionData.getInstance().isRHPClientRunning();
        boolean isQOSMServerRunning = SessionData.getInstance().isQOSMServerRunning();
        ArrayList<ExecutionStep> executionList = new ArrayList<>();
        String sourceHome = patchTarget.getHome(true).getLocation();
        // Trailing slashes are removed so the srvctl path joins cleanly; for example "/u01/grid/"
        // becomes "/u01/grid".
        sourceHome = sourceHome.replaceAll("/+$", "");
        StringBuilder srvctlRHPCmd = new StringBuilder();
        StringBuilder srvctlQOSCmd = new StringBuilder();

        srvctlRHPCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND);
        srvctlRHPCmd.append(" " + "start" + " ");

        if (isRHPServerRunning) {
            // Unlike the lock action, no "-n" host option is added, so this gives
            // "<home>/<SRVCTL_COMMAND> start rhpserver".
            srvctlRHPCmd.append("rhpserver");
        } else if (isRHPClientRunning) {
            srvctlRHPCmd.append("rhpclient");
        } else {
            // Emptying the builder is what makes the RHP step drop out in the checks below.
            srvctlRHPCmd = new StringBuilder();
            logger.info("No RHP resources are configured and running");
        }

        if (isQOSMServerRunning) {
            // The QOSM command is built only when that server was running; otherwise its builder
            // stays empty and the step is skipped.
            srvctlQOSCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND
                    + " " + "start qosmserver ");
        } else {
            logger.info("No QOSMServer resources are configured and running");
        }

        final String QOSCmd = srvctlQOSCmd.toString();
        final String RHPCmd = srvctlRHPCmd.toString();
        // When neither command was built, null is returned instead of an empty list, so callers
        // must handle a null step list.
        if (StringUtil.isNullOrEmpty(RHPCmd, true) && StringUtil.isNullOrEmpty(QOSCmd, true)) {
            logger.info("Skipping action to run GIOnline Prepatch command since no step got generated");
            return null;
        }

        if (!StringUtil.isNullOrEmpty(RHPCmd, true)) {
            logger.info("RHP Command generated ::" + RHPCmd);
            ActionType actionType = new ActionType();
            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(RHPCmd));

            // The owner is taken from oraInst.loc in the home, except under a static
            // configuration, where the current JVM user (user.name) runs the step.
            String ohOwner = null;
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())){
                ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
            } else {
                ohOwner = System.getProperty("user.name");
            }
            User user = new User();
            user.setValue(ohOwner);
            executionStep.setUser(user);
            // A new Host is built for each step from the target's host name, so the command runs
            // on the patched node.
            Host host = new Host();
            host.setDisplayName(patchTarget.getHost().getHost());
            host.setName(patchTarget.getHost().getHost());
            executionStep.setHost(host);
            executionList.add(executionStep);
        }

        // Added after the RHP step, so when both resources were running the order is RHP first,
        // then QOSM.
        if (!StringUtil.isNullOrEmpty(QOSCmd, true)) {
            logger.info("QOS Command generated ::" + QOSCmd);
            ActionType actionType = new ActionType();
            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(QOSCmd));

            String ohOwner = null;
            if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())){
                ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
            } else {
                ohOwner = System.getProperty("user.name");
            }
            User user = new User();
            user.setValue(ohOwner);
            executionStep.setUser(user);
            Host host = new Host();
            host.setDisplayName(patchTarget.getHost().getHost());
            host.setName(patchTarget.getHost().getHost());
            executionStep.setHost(host);
            executionList.add(executionStep);
        }
        return executionList;
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        // The base class check runs first; a false result returns at once.
        boolean isActionRequired = super.isActionRequired(patchTarget);

        if (isActionRequired == false){
            return isActionRequired;
        }

        OPatchAutoOptions options = getPatchSession().getOptions();
        String home_loc = patchTarget.getHome().getLocation();

        // in OOP patching, this action is not required
        // in case of analyze also, the action is not required
        if (DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze()){
            isActionRequired = false;
        }
        else if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null && !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
            // Required only for Tomcat patching that is not also JDK patching; a JDK session is
            // left to GILockPatchAction, which restarts RHP itself, so RHP is not started twice.
            isActionRequired = DBPatchingHelper.isTomcatPatchingSession(patchTarget.getHome().getLocation(), getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc)) &&
                    !DBPatchingHelper.isJDKPatchingSession(patchTarget.getHome().getLocation(), getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc));
            logger.info("Tomcat/Micronaut Patching session RHP start : " + isActionRequired);
        }
        else{
            // A null or empty analyzed patch list for this home means nothing to restart, so the
            // action is skipped.
            isActionRequired = false;
        }

        if (patchTarget.getHome().isSharedHome()) {
            // On a shared home the result also requires this to be the first node, so the restart
            // is issued once rather than from every node.
            isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
        }
        return isActionRequired;
    }

    public boolean isAnalyzeSupported() {
        // Always false, so the action is not run during analyze, matching the analyze check in
        // isActionRequired.
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    @Override
    public int getOrderingWeight(Goal goal) {

        if (goal.equals(StartupPhase.Goal.startup)) {
            // Weight 57 applies only to the startup goal; any other goal uses the base weight.
            return 57;
        }
        return super.getOrderingWeight(goal);
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        // Unlike the lock action, no banner is logged here; the four known statuses map to
        // localized messages, and any other status falls back to the base class.
        String statusMsg = null;
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("GIOnlinePostPatchAction.start.message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("GIOnlinePostPatchAction.success.message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = getLocalizedString("GIOnlinePostPatchAction.warning.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("GIOnlinePostPatchAction.failure.message", patchTarget.toReportingString());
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
