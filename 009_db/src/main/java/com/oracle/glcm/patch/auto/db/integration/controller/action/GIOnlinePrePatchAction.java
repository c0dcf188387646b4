/*
 * During the shutdown goal, builds srvctl "stop" steps for the RHP server or client and, on homes
 * older than 23.0.0.0.0, the QOSM server. It checks live through DBPatchingHelper which of these
 * are running and records each one it will stop in the SessionData singleton, where
 * GIOnlinePostPatchAction later reads the flags to restart the same resources. The recording
 * happens while steps are generated, so this must run before the post-patch action generates its
 * own steps. isActionRequired applies the same OOP, analyze, Tomcat-session and shared-home gating
 * as the post-patch action.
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
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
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

public class GIOnlinePrePatchAction extends DBCommonPatchAction{
	Logger logger = Logger.getLogger(GIOnlinePrePatchAction.class.getName());
	public GIOnlinePrePatchAction() {
	    // Binds the action to the shutdown goal; getOrderingWeight gives it weight 57 there.
	    super(ShutdownPhase.Goal.shutdown);
	}

	@Override
	public Set<String> getSupportedProductTypes() {
		HashSet<String> targetList = new HashSet<String>();
		targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
		return targetList;
	}

	@Override
	protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
			throws OPatchAutoException {	
		
		String sourceHome = patchTarget.getHome(true).getLocation();
		// Trailing slashes are stripped so the joined srvctl path has one separator, e.g.
		// "/u01/grid/" gives "/u01/grid" + File.separator + SRVCTL_COMMAND.
		sourceHome = sourceHome.replaceAll("/+$", "");
		boolean isQOSMServerRunning = false;
		// Status is queried live here, unlike the post-patch action, which reads the flags stored
		// below.
		boolean isRHPServerRunning = DBPatchingHelper.isRHPServerRunning();
		boolean isRHPClientRunning = DBPatchingHelper.isRHPClientRunning();
		// For a home at 23.0.0.0.0 or later the QOSM check is skipped, so the flag stays false, no
		// stop step is built and no QOSM restart is recorded.
		if(!DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "23.0.0.0.0")) {
			isQOSMServerRunning = DBPatchingHelper.isQOSMServerRunning();
		}		
		ArrayList<ExecutionStep> executionList = new ArrayList<>();
		StringBuilder srvctlRHPCmd = new StringBuilder();
		StringBuilder srvctlQOSCmd = new StringBuilder();
		
		srvctlRHPCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND);
		srvctlRHPCmd.append(" stop ");
		// Server takes precedence over client: if both are running, only rhpserver is stopped and
		// only the server flag is recorded.
		if(isRHPServerRunning) {
			// Recorded at generation time, before the stop command runs, and only ever set to true
			// here, never cleared.
			SessionData.getInstance().setRHPServerRunning(isRHPServerRunning);
			srvctlRHPCmd.append("rhpserver");
		}else if(isRHPClientRunning) {
			SessionData.getInstance().setRHPClientRunning(isRHPClientRunning);
			srvctlRHPCmd.append("rhpclient");
		}else {
			// Discards the " stop " prefix so RHPCmd is empty and no RHP step is built.
			srvctlRHPCmd = new StringBuilder();
			logger.info("No RHP resources are configured and running");
		}
		if(isQOSMServerRunning) {
			SessionData.getInstance().setQOSMServerRunning(isQOSMServerRunning);
			srvctlQOSCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND + " stop qosmserver ");
		}else {
			logger.info("No QOSMServer resources are configured and running");
		}	
		
		String RHPCmd = srvctlRHPCmd.toString();
		String QosCmd = srvctlQOSCmd.toString();
		// Returns null rather than an empty list when neither command exists; callers must handle
		// null.
		if (StringUtil.isNullOrEmpty(RHPCmd, true) && StringUtil.isNullOrEmpty(QosCmd, true)) {
            logger.info("Skipping action to run GIOnline Prepatch command since no step got generated");
            return null;
        }
		
		if(!StringUtil.isNullOrEmpty(RHPCmd, true)) {			
			logger.info("RHP Command generated ::" + RHPCmd);
			ActionType actionType = new ActionType();
			ExecutionStep executionStep = new ExecutionStep(actionType);
			executionStep.getCommand().add(new ExecutionStep.Command(RHPCmd));
			String ohOwner = null;
			// Without a static configuration the step runs as the owner of oraInst.loc in the
			// home; with one it runs as the user of this JVM.
			if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
				ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
			}
			else {
				ohOwner=System.getProperty("user.name");
			}
			User user = new User();
			user.setValue(ohOwner);
			executionStep.setUser(user);
			// The step host's name and display name are both the target's host string.
			Host host = new Host();
			host.setDisplayName(patchTarget.getHost().getHost());
			host.setName(patchTarget.getHost().getHost());
			executionStep.setHost(host);
			executionList.add(executionStep);
		}
		
		// Appended after the RHP step, so RHP is stopped before QOSM in list order.
		if(!StringUtil.isNullOrEmpty(QosCmd, true)) {
			logger.info("QOS Command generated ::" + QosCmd);
			ActionType actionType = new ActionType();
			ExecutionStep executionStep = new ExecutionStep(actionType);
			executionStep.getCommand().add(new ExecutionStep.Command(QosCmd));
			String ohOwner = null;
			if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
				ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
			}
			else {
				ohOwner=System.getProperty("user.name");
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
	public boolean isActionRequired(PatchTarget patchTarget)
			throws PatchActionException {
		// A refusal from the parent check is returned at once.
		boolean isActionRequired = super.isActionRequired(patchTarget);
		if (!isActionRequired) {
			return isActionRequired;
		}
		OPatchAutoOptions options = getPatchSession().getOptions();
		String home_loc = patchTarget.getHome().getLocation();
		//Disable RHP stop if OOP Patching or analyze is running.
		if(DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze()) {
			isActionRequired = false;
		}
		else
		{
			//Stop RHP Server session if Tomcat patching is being run.
			if(SessionData.getInstance().getAnalyzedPatchList(home_loc) != null && 
					!SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()){
				isActionRequired = DBPatchingHelper.isTomcatPatchingSession(patchTarget.getHome().getLocation(),
						this.getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc));
				logger.info("Tomcat/Micronaut Patching session. RHP stop : "+isActionRequired);
			}
			else{
				isActionRequired = false;
			}
		}
		//GIPatch scenario
		if (patchTarget.getHome().isSharedHome()) {
		    // On a shared home the stop happens only when DBPatchingHelper reports first-node GI
		    // patching, and only if the checks above already allowed it.
		    isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
		}
		
		return isActionRequired;
	}
	
	/**
	 * Always false, consistent with isActionRequired refusing analyze sessions.
	 */
	public boolean isAnalyzeSupported() {
		boolean isAnalyzeSupported = false;
		return isAnalyzeSupported;
	}
	
	@Override
	public int getOrderingWeight(Goal goal) {
		// 57 orders this action within the shutdown goal; every other goal uses the parent's
		// weight.
		if (goal.equals(ShutdownPhase.Goal.shutdown)) {
			return 57;
		}
		return super.getOrderingWeight(goal);
	}

	/**
	 * incomplete, success, warning and failure each map to a GIOnlinePrePatchAction message key
	 * filled with the target's reporting string; any other status falls back to the parent's
	 * message.
	 */
	public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status ){
		String statusMsg = null;
		switch (status) {
		case incomplete:
			statusMsg = getLocalizedString("GIOnlinePrePatchAction.start.message", patchTarget.toReportingString());
			break;
		case success:
			statusMsg = getLocalizedString("GIOnlinePrePatchAction.success.message",
					patchTarget.toReportingString());
			break;
		case warning:
			statusMsg = getLocalizedString("GIOnlinePrePatchAction.warning.message",
					patchTarget.toReportingString());
			break;
		case failure:
			statusMsg = getLocalizedString("GIOnlinePrePatchAction.failure.message",
					patchTarget.toReportingString());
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
	public void prepareRemoteActionExecutionHost(
			RemoteConnectionHandler handler, PatchActionExecutorContainer container)
			throws RemoteConnectionException, PatchActionException {
		super.prepareRemoteActionExecutionHost(handler, container);
	}


	@Override
	public void setupRemoteActionExecutionEnvironment(
			MutablePatchSession patchSession, PatchActionExecutorContainer container)
			throws PatchActionException {
		super.setupRemoteActionExecutionEnvironment(patchSession, container);
	}

	@Override
	public PatchAction clone() throws CloneNotSupportedException {
		PatchAction patchAction = (PatchAction) super.clone();
		return patchAction;
	}
}
