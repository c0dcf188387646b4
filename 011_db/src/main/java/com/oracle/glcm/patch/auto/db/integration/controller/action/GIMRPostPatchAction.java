/*
 * Builds the GIMR post-patch step for RAC homes: one mgmtca applyDatapatch command, run as the
 * home owner on the target host, with a rollback or apply flag and the analyzed patch IDs. Bound
 * to the startup goal, the action is required only for a GIMR home in a session that is neither
 * out-of-place nor analyze, and only when the base class also requires it. generateSteps returns
 * null instead of a list when no patch IDs were analyzed for the home. Status messages come from
 * GIMRPostPatchAction resource keys, and the remote setup and clone hooks only delegate to the
 * base class.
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
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

public class GIMRPostPatchAction extends DBCommonPatchAction {
	
	/**
	 * Per-instance logger, used to record the generated command or the reason it was skipped.
	 */
	Logger logger = Logger.getLogger(GIMRPostPatchAction.class.getName());
    
    public GIMRPostPatchAction() {
        // Registers the action under the startup goal; getOrderingWeight gives it weight 60 there.
        super(StartupPhase.Goal.startup);
    }

    @Override
	public Set<String> getSupportedProductTypes() {
		HashSet<String> targetList = new HashSet<String>();
		targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
		targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
		return targetList;
	}

	@Override
	protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
			throws OPatchAutoException {
		ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
		DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
		String sourceHome = patchTarget.getHome(true).getLocation();
		// Strips any run of trailing slashes, so "/u01/app/grid//" becomes "/u01/app/grid" before
		// "/bin/mgmtca" is appended.
		sourceHome = sourceHome.replaceAll("/+$", "");
		StringBuilder postPatchGIMRcmd = new StringBuilder();
		String ohOwner = null;
		postPatchGIMRcmd.append(sourceHome + "/bin/mgmtca applyDatapatch ");
		// The session's rollback state chooses the mode flag; for an apply with IDs the result
		// reads "/u01/app/grid/bin/mgmtca applyDatapatch  -postPatchApply  -id <ids>".
		if(getPatchSession().isRollback()) {
			postPatchGIMRcmd.append(" -postPatchRollback ");
		} else {
			postPatchGIMRcmd.append(" -postPatchApply ");
		}
		String idList = null;
		getPatchSession();
        // IDs come from the patches SessionData analyzed for this exact trailing-slash-free home
        // path, so the stripping above must happen first.
        idList = DBPatchingHelper.getPatchIDList(SessionData
                .getInstance().getAnalyzedPatchList(sourceHome));
        if (idList != null) {
            postPatchGIMRcmd.append(" -id " + idList);
        }
        String cmd = postPatchGIMRcmd.toString();
        // With no IDs the method returns null, not an empty list, and logs the skip; callers must
        // handle null.
        if(!StringUtil.isNullOrEmpty(idList, true)) {
	        logger.info("Command generated ::" + cmd);
	        ActionType actionType = new ActionType();
	        ExecutionStep executionStep = new ExecutionStep(actionType);
	        executionStep.getCommand().add(new ExecutionStep.Command(cmd));
	        // In a non-static configuration the command runs as the owner of oraInst.loc in the
	        // home; in a static one it runs as the user running this JVM.
	        if (!DBPatchingHelper.isStaticConfiguration(getPatchSession()
                    .getOptions())) {
	        	ohOwner = OUIDriver
	                .checkFileOwner(new File(patchTarget.getHome(true)
	                        .getLocation(), "oraInst.loc"));
	        } else {
	            ohOwner = System.getProperty("user.name");
	        }
	        User user = new User();
	        user.setValue(ohOwner);
	        executionStep.setUser(user);
	        // Name and display name are both set to the target's host name, so the step runs on
	        // the host being patched.
	        Host host = new Host();
	        host.setDisplayName(patchTarget.getHost().getHost());
	        host.setName(patchTarget.getHost().getHost());
	        executionStep.setHost(host);
	        executionList.add(executionStep);
        } else {
            logger.info("Skipping action to run GIMR Postpatch command since no step got generated");
            return null;
        }
		return executionList;
	}

	@Override
	public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
		 // Requirement is checked in order: the base class decision, then the GIMR-home check,
		 // then the session type; any failing check returns false.
		 boolean isActionRequired = super.isActionRequired(patchTarget);
	        if (!isActionRequired) {
	            return isActionRequired;
	        }

	        boolean isGIMRHome = ((HomeImpl)patchTarget.getHome()).isGIMRHome();
	        if(!isGIMRHome) {
	        	return false;
	        }
	        
	        OPatchAutoOptions options = getPatchSession().getOptions();
	        // Out-of-place patching and analyze sessions never run this command, matching
	        // isAnalyzeSupported returning false.
	        if (DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze()) {
	            isActionRequired = false;
	        } else {
	            isActionRequired = true;
	        }
	        return isActionRequired;
	}
	
	/**
     * Returns <code>true</code> if analyze option is supported by this action
     * otherwise <code>false</code>
     * 
     * @return
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // Weight 60 applies only to the startup goal; any other goal uses the base class weight.
        if (goal.equals(StartupPhase.Goal.startup)) {
            return 60;
        }
        return super.getOrderingWeight(goal);
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        // Each of the four listed statuses maps to its own GIMRPostPatchAction message key with
        // the target's reporting string; any other status uses the base class message.
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("GIMRPostPatchAction.start.message", patchTarget
                    .toReportingString());
            break;
        case success:
            statusMsg = getLocalizedString("GIMRPostPatchAction.success.message", patchTarget
                    .toReportingString());
            break;
        case warning:
            statusMsg = getLocalizedString("GIMRPostPatchAction.warning.message", patchTarget
                    .toReportingString());
            break;
        case failure:
            statusMsg = getLocalizedString("GIMRPostPatchAction.failure.message", patchTarget
                    .toReportingString());
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
            break;
        }
        return statusMsg;
    }

    /**
     * Declares that the action also runs during rollback, where generateSteps switches to the
     * -postPatchRollback flag.
     */
    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * Declares that the action may run in parallel with others on the local host.
     */
    public boolean isLocalParallelExecutionSupported() {
        return true;
    }

    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
            PatchActionExecutorContainer actionExecutorContainer) throws RemoteConnectionException,
                    PatchActionException {
        // Adds nothing beyond the base class remote host preparation.
        super.prepareRemoteActionExecutionHost(handler, actionExecutorContainer);
    }

    /**
     * Sets up the required environment for the action to be executed remotely.
     * This may involve copying files from the central machine to the execution machine.
     * 
     * @param patchSession
     *            The <code>MutablePatchSession</code> for this patching session
     * @param actionExecutorContainer
     *            A reference to a <code>PatchActionExecutorContainer</code> object that provides
     *            access to an object that handles the the remote connection, and any
     *            action-specific properties for the remote location being patched.
     * @throws PatchActionException
     */
    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
            PatchActionExecutorContainer actionExecutorContainer) throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(patchSession, actionExecutorContainer);
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        // The cast relies on the base class clone returning a PatchAction; no fields are
        // deep-copied here.
        PatchAction patchAction = (PatchAction) super.clone();
        return patchAction;
    }
}
