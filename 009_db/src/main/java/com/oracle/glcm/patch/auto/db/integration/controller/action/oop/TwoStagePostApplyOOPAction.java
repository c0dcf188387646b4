/*
 * Builds and runs one local command, rrpatch.pl enable_all with a trailing -currentVersion flag,
 * in the patched home of a RAC target during the finalize goal of out-of-place patching.
 * isActionRequired lets it run only after the prepare phase, when post.twostage.enable is on and
 * the session has completed on all nodes, so it acts once for the home. generateSteps builds the
 * command from the home's RU version and a scan of its analyzed patches, and binds the step to the
 * home owner and the target host. execute reports success even when the command fails or throws.
 * Rollback and analyze are not supported.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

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
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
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
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.SessionPatches;

public class TwoStagePostApplyOOPAction extends DBCommonPatchAction {

	 /**
	  * One logger per action instance, used for the skip reasons, the generated command and
	  * ignored failures.
	  */
	 Logger logger = Logger.getLogger(TwoStagePostApplyOOPAction.class.getName());
	  
	    public TwoStagePostApplyOOPAction() {
	        // Binds the action to the finalize goal, so it runs after patching has been carried
	        // out.
	        super(FinalizePhase.Goal.finalize);
	    }
	  
	    @Override
	    public Set<String> getSupportedProductTypes() {
	        // A fresh set holding only the RAC product type is returned on each call.
	        HashSet<String> targetList = new HashSet<>();
	        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
	        return targetList;
	    }
	  
	    public boolean isActionRequiredLocalOnly() {
	        return true;
	    }
	  
	    /*
	     * Need to run this action only if
	     * a) this is the PatchingPhase (not Prepare phase) of OOPatching
	     * b) this is not Analyze/rollback of OOPatching
	     * c) the primary patch version is 23.0.0.0.0 or later
	     * d) post.twostage.enable is selected by user
	     * e) skipRR is not selected by user
	     * f) the session has completed on all nodes
	     *
	     */
	    @Override
	    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
	        // A false from the superclass is returned at once, before any of the out-of-place
	        // checks are evaluated.
	        boolean isActionRequired = super.isActionRequired(patchTarget);
	        if (!isActionRequired) {
	            //Fall thru to super
	            return isActionRequired;
	        }
	  
			// Floor for the planner's primary patch version, used by the version check below.
			String minVersion = "23.0.0.0.0";
	        String primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
	         
	        OPatchAutoOptions options = getPatchSession().getOptions();
	  
	        // The checks run in order and the first match decides. If any check throws, the
	        // action is skipped. Unlike the init action, this one requires post.twostage.enable
	        // to be on, and it is not stopped by skip.twostage.enable.
	        try {
	            if (!DBPatchingHelper.isOOPPatchingSession(options)) { // don't
	                //execute
	                isActionRequired = false;
	            } else if (DBPatchingHelper.isOOPPreparePatchingSession(options)) { //skip at prepare phase.
	                // Prepare-phase sessions are out of place too, so this check is what limits
	                // the action to the patching phase.
	                isActionRequired = false;
	            } else if (getPatchSession().isAnalyze() || getPatchSession().isRollback()) { // don't
	                // execute
	                isActionRequired = false;
	            } else if (!DBPatchingUtil.isVersionEqalOrlater(primaryVersion, minVersion)) {
	                isActionRequired = false;
	            } else if (!getPatchSession().getProductSupportManager().getOptions().getOption("post.twostage.enable").isSwitchEnabled()) {
	                logger.info("Skipping action since post-patch enable option was not selected.");
	                isActionRequired = false;
	            } else if (getPatchSession().getProductSupportManager().getOptions().getOption("skip_rrpatch").isSwitchEnabled()) {
	                logger.info("Skipping action since skip-rrp option was selected.");
	                isActionRequired = false;
	            } else if (!OOPSessionInfoHandler.getInstance().isSessionCompletedOnAllNode()) {
	                logger.info("Skipping action since this is not the last node for this home");
	                isActionRequired = false;
	            }
	            else {
	                isActionRequired = true;
	            }
	        } catch (Exception e) {
	            logger.info("Skipping action since its checks could not be evaluated: " + e.getMessage());
	            isActionRequired = false;
	        }
	  
	        return isActionRequired;
	    }
	  
	    /**
	     * Build an execution step
	     *
	     */
	  
	  
	    @Override
	    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
	  
	        // Returns a list that always holds exactly one step.
	        ArrayList<ExecutionStep> executionList = new ArrayList<>();
	         
	        logger.info("Identifying details based on " + patchTarget.getHome(true).getLocation());
	        String version_num ;
	        boolean two_stage_rolling;
	        // An empty or blank RU version is allowed: it only drops the -db_version argument.
	        version_num  = DBPatchingHelper.getRUVersionForApply(patchTarget.getHome(true).getLocation());
	        two_stage_rolling = isTwoStagePatchForApply(patchTarget.getHome(true).getLocation());
	         
	        // For home /u01/oh with no two-stage patch and version 23.4.0.0.0 on Unix, the result
	        // is "/u01/oh/perl/bin/perl /u01/oh/bin/rrpatch.pl enable_all -oh /u01/oh
	        // -two_stage_rolling FALSE -db_version 23.4.0.0.0 -currentVersion ".
	        StringBuilder twoStageEnableCmd = new StringBuilder();
	        twoStageEnableCmd.append(patchTarget.getHome().getLocation()).append("/perl/bin/perl ");
	        twoStageEnableCmd.append(patchTarget.getHome().getLocation());
	        twoStageEnableCmd.append(File.separator).append("bin").append(File.separator);
	        twoStageEnableCmd.append("rrpatch.pl").append(" enable_all").append(" -oh ");
	        twoStageEnableCmd.append(patchTarget.getHome().getLocation());
	        twoStageEnableCmd.append(" -two_stage_rolling ");
	        if ( two_stage_rolling ) {
	        	twoStageEnableCmd.append("TRUE ");
	        } else {
	        	twoStageEnableCmd.append("FALSE ");
	        }
	        if ( !StringUtil.isNullOrEmpty(version_num, true) ) {
	        	twoStageEnableCmd.append("-db_version ").append(version_num);
	        }
	        // The flag is appended in every case with no value after it, so the command always
	        // ends with " -currentVersion ".
	        twoStageEnableCmd.append(" -currentVersion ");
	        String cmd = twoStageEnableCmd.toString();
	        logger.info("Command generated ::" + cmd);
	        ActionType actionType = new ActionType();
	        ExecutionStep executionStep = new ExecutionStep(actionType);
	        executionStep.getCommand().add(new ExecutionStep.Command(cmd));
	  
	        // The step runs as the owner of oraInst.loc in the home under a dynamic configuration,
	        // or as the user running this JVM under a static one.
	        String ohOwner = null;
	        if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
	            ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
	        } else {
	        	ohOwner = System.getProperty("user.name");
	        }
	        User user = new User();
	        user.setValue(ohOwner);
	        executionStep.setUser(user);
	  
	        // Both host fields take the target's host name, so the step runs on the node being
	        // patched.
	        Host host = new Host();
	        host.setDisplayName(patchTarget.getHost().getHost());
	        host.setName(patchTarget.getHost().getHost());
	        executionStep.setHost(host);
	  
	        executionList.add(executionStep);
	  
	        return executionList;
	    }
	  
	    /**
	     * Returns true on the first patch analyzed for this home that SessionPatches reports as a
	     * two-stage rolling patch for apply; an empty list gives false.
	     */
	    private boolean isTwoStagePatchForApply(String home) {
	        List<OPatchPatchInfo> patchList;
	        patchList = SessionData.getInstance().getAnalyzedPatchList(home);
	        for ( OPatchPatchInfo patchInfo : patchList ) {
	            String patchLocation = patchInfo.getPatchLocation();
	            if (SessionPatches.isTwoStageRPForApply(patchLocation)) {
	                return true;          
	            }
	        }
	        return false;
	    }         
	     
	    @Override
	    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler remoteConnectionHandler, PatchActionExecutorContainer patchActionExecutorContainer) throws RemoteConnectionException, PatchActionException {
	        // Only delegates to the superclass.
	        super.prepareRemoteActionExecutionHost(remoteConnectionHandler, patchActionExecutorContainer);
	    }
	 
	 
	 
	    @Override
	    public PatchActionResult execute(PatchTarget patchTarget) {
	         
	        // Always replaced, either by the superclass result or by a new success result.
	        PatchActionResult result = new PatchActionResult();
	        try {
	            result = super.execute(patchTarget);
	            // A failure result is logged and turned into success, so finalize goes on whatever
	            // rrpatch.pl returns.
	            if (result.isFailure()) {
	                logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
	                result = new PatchActionResult(PatchActionStatus.success);
	            }
	        } catch (Exception e) {
	            logger.info(e.getMessage());
	            logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
	            result = new PatchActionResult(PatchActionStatus.success);
	        }
	        return result;
	    }
	     
	    /**
	     * Unlike the init-goal action, this one reports rollback and analyze as unsupported, which
	     * matches isActionRequired skipping both kinds of session.
	     */
	    public boolean isRollbackSupported() {
	        return false;
	    }
	  
	    public boolean isLocalParallelExecutionSupported() {
	        return true;
	    }
	  
	    public boolean isAnalyzeSupported() {
	        boolean isAnalyzeSupported = false;
	        return isAnalyzeSupported;
	    }
	  
	    @Override
	    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
	        String statusMsg = null;
	  
	        // Uses the same RRPEnablePatchAction message keys as the init-goal action for the four
	        // listed statuses; any other status gets the superclass message.
	        switch (status) {
	            case incomplete:
	                statusMsg = getLocalizedString("RRPEnablePatchAction.start.message", patchTarget.toReportingString());
	                break;
	             
	            case success:
	                statusMsg = getLocalizedString("RRPEnablePatchAction.success.message", patchTarget.toReportingString());
	                break;
	            case warning:
	                statusMsg = getLocalizedString("RRPEnablePatchAction.warning.message", patchTarget.toReportingString());
	                break;
	            case failure:
	                statusMsg = getLocalizedString("RRPEnablePatchAction.failure.message", patchTarget.toReportingString());
	                break;
	            default:
	                statusMsg = super.getStatusMessage(patchTarget, status);
	                break;
	        }
	  
	        return statusMsg;
	    }
	  
	    @Override
	    public int getOrderingWeight(Goal goal) {
	        // The same weight is returned for every goal passed in.
	        return 230;
	    }
	  
	    @Override
	    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer patchActionExecutorContainer) throws PatchActionException {
	        super.setupRemoteActionExecutionEnvironment(patchSession, patchActionExecutorContainer);
	    }
	  
	    @Override
	    public PatchAction clone() throws CloneNotSupportedException {
	        // Relies on the superclass copy; the only field added here is the logger.
	        PatchAction patchAction = super.clone();
	        return (patchAction);
	    }
}
