/*
 * Runs the RHP post-patch script as root on each eligible CRS home target during the startup goal.
 * isActionRequired decides eligibility from the primary patch version, the session mode, the
 * home's analyzed patch list and, on shared homes, whether this is the first node. generateSteps
 * then builds one step that runs rootrhp.pl from the home's own perl with the -post and -start_rhp
 * options, plus the patch location when one is known. getOrderingWeight places the action at
 * weight 55 within startup, and the remote-execution hooks and clone keep the parent's behaviour.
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
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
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

public class  RHPPostPatchAction extends  DBCommonPatchAction{

    Logger logger = Logger.getLogger(RHPPostPatchAction.class.getName());
    /**
     * Binds the action to the startup goal.
     */
    public RHPPostPatchAction(){
        super(StartupPhase.Goal.startup);
    }

    /**
     * Only the CRS product type is returned, so this action is offered for grid homes only.
     */
    @Override
    public Set<String> getSupportedProductTypes() {
        Set<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    /**
     * Produces exactly one step with an empty ActionType. The command text is, for example,
     * "/u01/grid/perl/bin/perl /u01/grid/rhp/patch/rootrhp.pl home=/u01/grid patchHome=/p/1 -post
     * -start_rhp " for home "/u01/grid/" and patch path "/p/1".
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
            throws OPatchAutoException {

        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

        String sourceHome = patchTarget.getHome(true).getLocation();
        // remove trailing slashes from source home
        sourceHome = sourceHome.replaceAll("/+$", ""); 
        StringBuilder postPatchRHPcmd = new StringBuilder();
        PatchSession patchSession = getPatchSession();
        String patchPath = DBPatchingHelper.getPatchPath(patchSession.getPatchLocation(), patchSession.getPatchBaseDirectory());
        postPatchRHPcmd.append(sourceHome + "/perl/bin/perl " + sourceHome + "/rhp/patch/rootrhp.pl");
        postPatchRHPcmd.append(" home=" + sourceHome);

        // patchHome is left out entirely when the patch path is null or empty.
        if (!StringUtil.isNullOrEmpty(patchPath)) {
            postPatchRHPcmd.append(" patchHome=" + patchPath);
        }
        postPatchRHPcmd.append(" -post " + "-start_rhp ");

        String cmd = postPatchRHPcmd.toString();
        if (!StringUtil.isNullOrEmpty(cmd, true)){
            logger.fine("Command generated ::" + cmd );
            ActionType actionType = new ActionType();
            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));
            String ohOwner = null;
            if(!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions()))
                ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
            else
                ohOwner = System.getProperty("user.name");
            User user = new User();
            // The rootrhp.pl step runs as root.
            user.setValue("root");
            executionStep.setUser(user);
            Host host = new Host();
            // Name and display name are both set to the target's host name, which makes the step
            // run on that target's node.
            host.setDisplayName(patchTarget.getHost().getHost());
            host.setName(patchTarget.getHost().getHost());
            executionStep.setHost(host);
            executionList.add(executionStep);
            return executionList;
        }

        logger.fine("Skipping action to run RHP Postpatch command since no step got generated");
        return null;
    }
    /**
     * Starts from the inherited decision and returns false right away when the primary patch
     * version is not 21.0.0.0.0 or later according to isVersionEqalOrlater. Out-of-place sessions
     * and analyze runs never run it. Otherwise it runs only when the home has a non-empty analyzed
     * patch list and isRHPPatchingSession accepts that list.
     */
    @Override
    public boolean isActionRequired(final PatchTarget patchTarget)  throws PatchActionException{
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) return isActionRequired;

        // run only if the primary patch version is 21.0.0.0.0 or later
        final String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        if (!DBPatchingUtil.isVersionEqalOrlater(primarypatchVersion, "21.0.0.0.0")) {
            return false;
        }
        OPatchAutoOptions options = getPatchSession().getOptions();
        String home_loc = patchTarget.getHome().getLocation();
        if(DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze())
            isActionRequired = false;
        else {
            if((SessionData.getInstance().getAnalyzedPatchList(home_loc) != null) && !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty()) {
                isActionRequired = DBPatchingHelper.isRHPPatchingSession(patchTarget.getHome().getLocation(), getPatchSession(), SessionData.getInstance().getAnalyzedPatchList(home_loc));
                logger.fine("RHP Patching session RHP Post : " + isActionRequired);
            }
            else
                isActionRequired = false;
        }
        // on a shared home only the first node runs this step
        if ( patchTarget.getHome().isSharedHome()){
            // This keeps every earlier decision and, on a shared home, also requires the first node.
            isActionRequired = isActionRequired && DBPatchingHelper.isFirstNodeGIPatching();
        }
        return isActionRequired;

    }

    /**
     * Always false, in line with isActionRequired rejecting analyze sessions.
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }
    /**
     * Weight 55 applies to the startup goal only; any other goal gets the inherited weight.
     */
    @Override
    public int getOrderingWeight(final Goal goal) {
        if (goal.equals(StartupPhase.Goal.startup)) {
            return 55;
        }

        return super.getOrderingWeight(goal);
    }

    /**
     * Maps the four common statuses to RHPPostPatchAction message keys filled with the target's
     * reporting string; other statuses use the inherited message.
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("RHPPostPatchAction.start.message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("RHPPostPatchAction.success.message", patchTarget.toReportingString());
                break;
            case warning:
                statusMsg = getLocalizedString("RHPPostPatchAction.warning.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("RHPPostPatchAction.failure.message", patchTarget.toReportingString());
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

    /**
     * This hook, the environment setup and clone only delegate to the parent, so remote execution
     * matches DBCommonPatchAction.
     */
    @Override
    public void prepareRemoteActionExecutionHost(
            RemoteConnectionHandler messageHandler,
            PatchActionExecutorContainer patchActionToExecute)
            throws RemoteConnectionException, PatchActionException {
        super.prepareRemoteActionExecutionHost(messageHandler, patchActionToExecute);
    }

    @Override
    public void setupRemoteActionExecutionEnvironment(
            MutablePatchSession patchSession,
            PatchActionExecutorContainer patchActionToExecute)
            throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(patchSession, patchActionToExecute);
    }

    @Override
    public PatchAction clone() throws CloneNotSupportedException {
        PatchAction patchAction = super.clone();
        return patchAction;
    }

}
