/*
 * Builds the post-patch step for a GIMR home on RAC product types: during the startup goal it runs
 * the home's mgmtca tool with applyDatapatch, in apply or rollback mode, passing the analyzed
 * patch IDs. isActionRequired decides whether the action runs at all. It limits the action to GIMR
 * homes outside out-of-place and analyze sessions. generateSteps then turns session state into at
 * most one ExecutionStep, bound to the target host and the home owner. Patch IDs come from the
 * shared SessionData singleton, keyed by the home path without trailing slashes, so they must be
 * recorded there before steps are generated.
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
     * Instance logger, used only for fine-level tracing of the generated command or of the skip.
     */
    Logger logger = Logger.getLogger(GIMRPostPatchAction.class.getName());

    /**
     * Binds the action to the startup goal, the same goal getOrderingWeight keys on.
     */
    public GIMRPostPatchAction() {
        super(StartupPhase.Goal.startup);
    }

    /**
     * Builds a fresh set on each call holding the three RAC product type values; no other product
     * type is returned.
     */
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
        return targetList;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();


        DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

        String sourceHome = patchTarget.getHome(true).getLocation();
        // Strips any run of trailing slashes so the tool path and the SessionData lookup key
        // agree, e.g. "/u01/grid//" becomes "/u01/grid" and the tool path is
        // "/u01/grid/bin/mgmtca" with no doubled slash.
        sourceHome = sourceHome.replaceAll("/+$", "");
        StringBuilder postPatchGIMRcmd = new StringBuilder();

        postPatchGIMRcmd.append(sourceHome + "/bin/mgmtca applyDatapatch ");

        // The session's rollback flag picks the mode flag; for an apply on "/u01/grid" with ID
        // list L the result is "/u01/grid/bin/mgmtca applyDatapatch  -postPatchApply  -id L",
        // spacing included.
        if (getPatchSession().isRollback()) {
            postPatchGIMRcmd.append(" -postPatchRollback ");
        }
        else {
            postPatchGIMRcmd.append(" -postPatchApply ");
        }
        getPatchSession();
        // The lookup key is the trimmed home path, the same string used to build the command.
        String idList = DBPatchingHelper.getPatchIDList(SessionData.getInstance().getAnalyzedPatchList(sourceHome));
        if (idList!=null) {
            postPatchGIMRcmd.append(" -id "+ idList);
        }

        String cmd = postPatchGIMRcmd.toString();
        // The command is built before this check; when the ID list is null or empty it is
        // discarded and no step is produced.
        if (!StringUtil.isNullOrEmpty(idList, true)) {
            logger.fine("Command generated ::"+ cmd);

            ActionType actionType = new ActionType();

            ExecutionStep executionStep = new ExecutionStep(actionType);
            executionStep.getCommand().add(new ExecutionStep.Command(cmd));
            String ohOwner = null;
            // For a non-static configuration the step runs as the owner of oraInst.loc in the
            // home; for a static one, as the user running this JVM.
            if(!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
                ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
            }
            else {
                ohOwner = System.getProperty("user.name");
            }
            User user = new User();
            user.setValue(ohOwner);
            executionStep.setUser(user);
            // Name and display name both take the target host's name, so the step is directed at
            // that node.
            Host host = new Host();
            host.setDisplayName(patchTarget.getHost().getHost());
            host.setName(patchTarget.getHost().getHost());
            executionStep.setHost(host);
            executionList.add(executionStep);
        }
        else {
            logger.fine("Skipping action to run GIMR Postpatch command since no step got generated");
            return null;
        }


        return executionList;
    }


    /**
     * Three gates apply in order: the parent's check, the home being a GIMR home, and the session
     * being neither out-of-place nor analyze. The cast assumes the target's home is a HomeImpl.
     */
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }
        if (! ((HomeImpl)patchTarget.getHome()).isGIMRHome()){
            return false;
        }
        OPatchAutoOptions options = getPatchSession().getOptions();
        if(DBPatchingHelper.isOOPPatchingSession(options) || getPatchSession().isAnalyze()) {
            isActionRequired = false;
        }
        else {
            isActionRequired = true;
        }
        return isActionRequired;
    }

    /**
     * Always false, consistent with isActionRequired rejecting analyze sessions.
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = false;
        return isAnalyzeSupported;
    }

    /**
     * Weight 60 places this action among others in the startup goal; any other goal uses the
     * parent's weight.
     */
    public int getOrderingWeight(Goal goal) {
        if (goal.equals(StartupPhase.Goal.startup)) {
            return 60;
        } 
        return super.getOrderingWeight(goal);
    }

    /**
     * Each of the four listed statuses maps to its own GIMRPostPatchAction message key, with the
     * target's reporting string as the only argument; any other status uses the parent's text.
     */
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        switch(status) {
        case incomplete:
            statusMsg = getLocalizedString("GIMRPostPatchAction.start.message",
                                           new Object[] { patchTarget.toReportingString() });
            break;
        case success:
            statusMsg = getLocalizedString("GIMRPostPatchAction.success.message",
                                           new Object[] { patchTarget.toReportingString() });
            break;
        case warning:
            statusMsg = getLocalizedString("GIMRPostPatchAction.warning.message",
                                           new Object[] { patchTarget.toReportingString() });
            break;
        case failure:
            statusMsg = getLocalizedString("GIMRPostPatchAction.failure.message",
                                           new Object[] { patchTarget.toReportingString() });
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
            break;
        }
        return statusMsg;
    }

    /**
     * Rollback is handled inside generateSteps by switching the flag to -postPatchRollback.
     */
    public boolean isRollbackSupported() {
        return true;
    }

    public boolean isLocalParallelExecutionSupported() {
        return true;
    }

    
    /**
     * Adds nothing to the parent's host preparation.
     */
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler connectionHandle, PatchActionExecutorContainer actionExecutorContainer)
                                         throws RemoteConnectionException, PatchActionException {

        super.prepareRemoteActionExecutionHost(connectionHandle, actionExecutorContainer);
    }

    
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession actionSession, PatchActionExecutorContainer actionExecutorContainer)
                                      throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(actionSession, actionExecutorContainer);
    }

    /**
     * Delegates to the parent clone; besides the logger, the class declares no state of its own.
     */
    public PatchAction clone() throws CloneNotSupportedException {
        PatchAction patchAction = super.clone();
        return patchAction;
    }

}
