/*
 * Builds the pre-patch step for a GIMR home on RAC product types: during the shutdown goal it runs
 * mgmtprepatchbootstrap.pl from the home. The script runs in apply or rollback mode, in place in
 * both cases, with the source home and the analyzed patch IDs. isActionRequired limits the action
 * to GIMR homes outside out-of-place and analyze sessions. generateSteps then produces at most one
 * ExecutionStep, bound to the target host and the home owner. For apply, the patch directory is
 * resolved from the session's patch location and base directory. Patch IDs come from the shared
 * SessionData singleton, keyed by the trimmed home path, so they must be recorded there before
 * steps are generated.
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
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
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

public class GIMRPrePatchAction extends DBCommonPatchAction {


    /**
     * Instance logger, used only for fine-level tracing of the generated command or of the skip.
     */
    Logger logger = Logger.getLogger(GIMRPrePatchAction.class.getName());

    /**
     * Binds the action to the shutdown goal, the same goal getOrderingWeight keys on.
     */
    public GIMRPrePatchAction() {
        super(ShutdownPhase.Goal.shutdown);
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

        String sourceHome = patchTarget.getHome(true).getLocation();
        // Strips trailing slashes, e.g. "/u01/grid/" becomes "/u01/grid". This keeps the perl and
        // script paths free of doubled slashes and matches the -sourceHome value to the
        // SessionData key.
        sourceHome = sourceHome.replaceAll("/+$", "");

        StringBuilder prePatchGIMRcmd = new StringBuilder();
        // This session reference is used only to resolve the patch path; other lookups call
        // getPatchSession() again.
        PatchSession patchSession = getPatchSession();
        // Run the bootstrap script with the perl shipped in the home
        prePatchGIMRcmd.append(sourceHome+"/perl/bin/perl " + sourceHome+"/bin/mgmtprepatchbootstrap.pl ");
        // Rollback passes no -patchHome. An apply on "/u01/grid" with patch path P and ID list L
        // gives "/u01/grid/perl/bin/perl /u01/grid/bin/mgmtprepatchbootstrap.pl  apply inplace
        // -patchHome P -sourceHome /u01/grid -id L".
        if (getPatchSession().isRollback()) {
            prePatchGIMRcmd.append(" rollback inplace ");
        }
        else {
            // Combines the session's patch location with its base directory; only the apply branch
            // needs it.
            String patchPath  = DBPatchingHelper.getPatchPath(patchSession.getPatchLocation(),patchSession.getPatchBaseDirectory());
            prePatchGIMRcmd.append(" apply inplace ");
            prePatchGIMRcmd.append(" -patchHome "+ patchPath);
        }
        // Added in both modes, always with the trimmed home path.
        prePatchGIMRcmd.append(" -sourceHome "+sourceHome);
        // The lookup key is the trimmed home path, the same string passed as -sourceHome.
        String idList = DBPatchingHelper.getPatchIDList(SessionData.getInstance().getAnalyzedPatchList(sourceHome));
        if (idList!=null) {
            prePatchGIMRcmd.append(" -id "+ idList);
        }

        String cmd = prePatchGIMRcmd.toString();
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
            logger.fine("Skipping action to run GIMR Prepatch command since no step got generated");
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
     * Weight 60 within the shutdown goal, the same value the post-patch action uses within
     * startup; any other goal uses the parent's weight.
     */
    public int getOrderingWeight(Goal goal) {
        if (goal.equals(ShutdownPhase.Goal.shutdown)) {
            return 60;
        } 
        return super.getOrderingWeight(goal);
    }

    /**
     * Each of the four listed statuses maps to its own GIMRPrePatchAction message key, with the
     * target's reporting string as the only argument; any other status uses the parent's text.
     */
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        switch(status) {
            case incomplete:
                statusMsg = getLocalizedString("GIMRPrePatchAction.start.message",
                                               new Object[] { patchTarget.toReportingString() });
                break;
            case success:
                statusMsg = getLocalizedString("GIMRPrePatchAction.success.message",
                                               new Object[] { patchTarget.toReportingString() });
                break;
            case warning:
                statusMsg = getLocalizedString("GIMRPrePatchAction.warning.message",
                                               new Object[] { patchTarget.toReportingString() });
                break;
            case failure:
                statusMsg = getLocalizedString("GIMRPrePatchAction.failure.message",
                                               new Object[] { patchTarget.toReportingString() });
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        return statusMsg;
 
    }

    /**
     * Rollback is handled inside generateSteps by passing "rollback inplace" and omitting
     * -patchHome.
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

    /**
     * Adds nothing to the parent's environment setup.
     */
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
