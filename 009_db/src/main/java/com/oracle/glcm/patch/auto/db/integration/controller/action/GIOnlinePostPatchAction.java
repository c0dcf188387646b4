/*
 * Stops nothing itself; during the startup goal it builds srvctl "start" steps that restart the
 * RHP server or client and the QOSM server on the patch target. Which resources to start comes
 * from flags in the SessionData singleton, which GIOnlinePrePatchAction.generateSteps sets when it
 * stops them, so that action must run earlier in the same session or no step is produced.
 * isActionRequired limits the work to non-OOP, non-analyze sessions that patch Tomcat, and on a
 * shared home to the first GI node. Each step runs the command as the home owner on the target
 * host.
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
	Logger logger = Logger.getLogger(GIOnlinePostPatchAction.class.getName());
	/**
	 * Binds the action to the startup goal; getOrderingWeight gives it weight 57 there.
	 */
	public GIOnlinePostPatchAction() {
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
	protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
			throws OPatchAutoException {		

		// These flags are read from the pre-patch action's record rather than checked live, so
		// only resources that action stopped are restarted here.
		boolean isRHPServerRunning = SessionData.getInstance().isRHPServerRunning();
		boolean isRHPClientRunning = SessionData.getInstance().isRHPClientRunning();
		boolean isQOSMServerRunning = SessionData.getInstance().isQOSMServerRunning();
	    
		ArrayList<ExecutionStep> executionList = new ArrayList<>();
		String sourceHome = patchTarget.getHome(true).getLocation();
		// Trailing slashes are stripped so the joined path has a single separator, e.g.
		// "/u01/grid//" gives "/u01/grid" + File.separator + SRVCTL_COMMAND.
		sourceHome = sourceHome.replaceAll("/+$", "");
		StringBuilder srvctlRHPCmd = new StringBuilder();
		StringBuilder srvctlQOSCmd = new StringBuilder();
		
		srvctlRHPCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND);
		srvctlRHPCmd.append(" start ");
		// Server takes precedence over client: if both flags are set, only rhpserver is started.
		if(isRHPServerRunning) {
			srvctlRHPCmd.append("rhpserver");
		}else if(isRHPClientRunning) {
			srvctlRHPCmd.append("rhpclient");
		}else {
			// Discards the " start " prefix already appended, leaving RHPCmd empty so no RHP step
			// is built.
			srvctlRHPCmd = new StringBuilder();
			logger.info("No RHP resources are configured and running");
		}
		if(isQOSMServerRunning) {
			srvctlQOSCmd.append(sourceHome + File.separator + DBCommonPatchingConstants.SRVCTL_COMMAND + " start qosmserver ");
		}else {
			logger.info("No QOSMServer resources are configured and running");
		}	
		String QOSCmd = srvctlQOSCmd.toString();
		String RHPCmd = srvctlRHPCmd.toString();
		
		// Returns null rather than an empty list when neither command exists, so callers of
		// generateSteps must handle null.
		if (StringUtil.isNullOrEmpty(RHPCmd, true) && StringUtil.isNullOrEmpty(QOSCmd, true)) {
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
			// Both the name and the display name of the step host come from the target's host
			// string.
			Host host = new Host();
			host.setDisplayName(patchTarget.getHost().getHost());
			host.setName(patchTarget.getHost().getHost());
			executionStep.setHost(host);
			executionList.add(executionStep);
		}
		
		// Appended after the RHP step, so the list order is RHP start, then QOSM start.
		if(!StringUtil.isNullOrEmpty(QOSCmd, true)) {
			logger.info("QOS Command generated ::" + QOSCmd);
			ActionType actionType = new ActionType();
			ExecutionStep executionStep = new ExecutionStep(actionType);
			executionStep.getCommand().add(new ExecutionStep.Command(QOSCmd));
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
	    // Any refusal from the parent check ends the decision here, before the session checks
	    // below.
	    boolean isActionRequired = super.isActionRequired(patchTarget);
	    if (!isActionRequired) {
			return isActionRequired;
		}
		OPatchAutoOptions options = getPatchSession().getOptions();
		String home_loc = patchTarget.getHome().getLocation();
		//Disable RHP start if OOP Patching or analyze is running.
		if(DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze()) {
			isActionRequired = false;
		}
		else
		{
			//Start RHP Server session if Tomcat patching is being run.
			if(SessionData.getInstance().getAnalyzedPatchList(home_loc) != null && 
					!SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()){
				isActionRequired = DBPatchingHelper.isTomcatPatchingSession(patchTarget.getHome().getLocation(),
						this.getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc));
				logger.info("Tomcat/Micronaut Patching session RHP start : "+isActionRequired);
			}
			else{
				isActionRequired = false;
			}
		}
		
		//GIPatch scenario
		if (patchTarget.getHome().isSharedHome()) {
			// On a shared home the restart happens only when DBPatchingHelper reports first-node
			// GI patching, and only if the checks above already allowed it.
			isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
		}
			
		return isActionRequired;
	}
	
	/**
	 * Always false, matching isActionRequired, which also turns the action off in analyze mode.
	 */
	public boolean isAnalyzeSupported() {
		boolean isAnalyzeSupported = false;
		return isAnalyzeSupported;
	}
	
	@Override
	public int getOrderingWeight(Goal goal) {
		// 57 orders this action within the startup goal; every other goal uses the parent's
		// weight.
		if (goal.equals(StartupPhase.Goal.startup)) {
			return 57;
		}
		return super.getOrderingWeight(goal);
	}
	
	/**
	 * incomplete, success, warning and failure each map to a GIOnlinePostPatchAction message key
	 * filled with the target's reporting string; any other status uses the parent's message.
	 */
	public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status ){
		String statusMsg = null;
		switch (status) {
		case incomplete:
			statusMsg = getLocalizedString("GIOnlinePostPatchAction.start.message", patchTarget.toReportingString());
			break;
		case success:
			statusMsg = getLocalizedString("GIOnlinePostPatchAction.success.message",
					patchTarget.toReportingString());
			break;
		case warning:
			statusMsg = getLocalizedString("GIOnlinePostPatchAction.warning.message",
					patchTarget.toReportingString());
			break;
		case failure:
			statusMsg = getLocalizedString("GIOnlinePostPatchAction.failure.message",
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
