/*
 * Enables two-stage rolling patches on a RAC home during the init goal by running rrpatch.pl
 * enable_all as the home owner. isActionRequired starts from the base check. It then turns the
 * action off for out-of-place, analyze or rollback sessions, for primary versions below
 * 23.0.0.0.0, or when either skip switch is enabled. generateSteps builds one step that passes
 * TRUE or FALSE for -two_stage_rolling, depending on whether any analyzed patch is a two-stage
 * patch for apply, and adds the RU version when one is known. execute wraps the base execution and
 * turns any failure or exception into success, so this step cannot fail the session.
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
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.SessionPatches;

public class RRPInPlacePrePatchAction extends DBCommonPatchAction {
   
    /**
     * Named _logger, so uses of that name in this class resolve to this logger, whose name is this
     * class.
     */
    Logger _logger = Logger.getLogger(RRPInPlacePrePatchAction.class.getName());
            
    public RRPInPlacePrePatchAction() {
        // Ties the action to the init goal, so it runs before patching proper.
        super(InitPhase.Goal.init);
    }

    @Override
    public Set<String> getSupportedProductTypes() {  
        HashSet<String> targetList = new HashSet<String>();
        // Only RAC targets are offered this action.
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
        return targetList;
    }
        
    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if(!isActionRequired){
            return isActionRequired;
        }

        String minVersion = "23.0.0.0.0";
        String primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();

        OPatchAutoOptions options =  getPatchSession().getOptions();
        // The branches are tried in order, and the first match sets false. If evaluating a
        // condition throws, the catch keeps isActionRequired at true, the value it held after the
        // base check.
        try {
            if (DBPatchingHelper.isOOPPatchingSession(options)) {
                isActionRequired = false;
            } else if (getPatchSession().isAnalyze() || getPatchSession().isRollback()) {
                isActionRequired = false;
            } else if (!DBPatchingUtil.isVersionEqalOrlater(primaryVersion, minVersion)) {
                isActionRequired = false;
            } else if (getPatchSession().getProductSupportManager().getOptions().getOption("skip.twostage.enable")
                    .isSwitchEnabled()) {
                isActionRequired = false;                    
            } else if (getPatchSession().getProductSupportManager().getOptions().getOption("skip.rrpatch")
                    .isSwitchEnabled()) {
                isActionRequired = false;
            } else {
                isActionRequired = true;
            }
        } catch (Exception ex) {
        }
        return isActionRequired;
    }

    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    public PatchActionResult execute(PatchTarget patchTarget) {

        // This initial result is replaced on every path below.
        PatchActionResult result = new PatchActionResult();

        try {
            result = super.execute(patchTarget);
            // A failed result becomes success, so a problem enabling two-stage patches is only
            // logged; success and warning pass through unchanged.
            if (result.isFailure()) {
                _logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
                result = new PatchActionResult(PatchActionStatus.success);
            }
        } catch (Exception ignoredException) {
            // Any exception from the base execution is logged by message and mapped to success as
            // well.
            _logger.info(ignoredException.getMessage());
            _logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
            result = new PatchActionResult(PatchActionStatus.success);                
        }
        return result;            

    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();

        // The RU version comes from the helper; a null or empty value omits the -db_version
        // argument.
        String version_num = DBPatchingHelper.getRUVersionForApply(patchTarget.getHome(true).getLocation());

        // Scans the analyzed patch list for this home; see isTwoStagePatchForApply.
        boolean two_stage_rolling = isTwoStagePatchForApply(patchTarget.getHome(true).getLocation());

        // Steps to enable two-stage patches
        StringBuilder twoStageEnableCmd = new StringBuilder();
        // The home is not trimmed here. For home /u01/db on a "/" system the command reads
        // "/u01/db/perl/bin/perl /u01/db/bin/rrpatch.pl enable_all -oh /u01/db -two_stage_rolling
        // TRUE -db_version " followed by the version.
        twoStageEnableCmd.append(patchTarget.getHome(true).getLocation()).append("/perl/bin/perl ");
        twoStageEnableCmd.append(patchTarget.getHome(true).getLocation());
        twoStageEnableCmd.append(File.separator).append("bin").append(File.separator);
        twoStageEnableCmd.append("rrpatch.pl enable_all -oh ");
        twoStageEnableCmd.append(patchTarget.getHome(true).getLocation());
        twoStageEnableCmd.append(" -two_stage_rolling ");
        if (two_stage_rolling) {
            twoStageEnableCmd.append("TRUE ");
        } else {
            twoStageEnableCmd.append("FALSE ");
        }
        if (!StringUtil.isNullOrEmpty(version_num, true)) {
            twoStageEnableCmd.append("-db_version ").append(version_num);
        }
        String cmd = twoStageEnableCmd.toString();
        _logger.info("Command generated ::" + cmd);

        ActionType actionType = new ActionType();
        ExecutionStep executionStep = new ExecutionStep(actionType);
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));

        String ohOwner = null;

        // The step runs as the home owner, read from the owner of oraInst.loc in the home, or as
        // the JVM's user.name under a static configuration.
        if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
            ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
        } else {
            ohOwner = System.getProperty("user.name");
        }

        User user = new User();
        user.setValue(ohOwner);
        executionStep.setUser(user);

        // Name and display name both use the target's host name, so the step runs on that node.
        Host host = new Host();
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);

        executionList.add(executionStep);
        return executionList;
    }

    /**
     * Returns true at the first analyzed patch whose location SessionPatches marks as two-stage
     * for apply, and false for an empty list. The list for the home must be non-null, since
     * iterator() on null throws NullPointerException.
     */
    private boolean isTwoStagePatchForApply(String home) {
        Iterator<OPatchPatchInfo> iterator = SessionData.getInstance().getAnalyzedPatchList(home).iterator();

        while (iterator.hasNext()) {
            OPatchPatchInfo patchInfo = iterator.next();
            String patchLocation = patchInfo.getPatchLocation();
            if (SessionPatches.isTwoStageRPForApply(patchLocation)) {
                return true;
            }
        }

        return false;
    }

    public boolean isRollbackSupported() {
        return true;
    }

    /**
     * Reports analyze support, although isActionRequired still returns false in analyze sessions.
     */
    public boolean isAnalyzeSupported() {
        boolean isAnalyzeSupported = true;
        return isAnalyzeSupported;
    }

    public boolean isLocalParallelExecutionSupported() {
        return true;
    }


    /**
     * Returns 94 for every goal, unlike the RHP prepatch action, which changes only the shutdown
     * weight.
     */
    public int getOrderingWeight(Goal goal) {
        return 94;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {

        String statusMsg = null;
        String formatStr = "\n********************\n";

        // Start, success and warning log a line after a leading banner; failure only picks a
        // localized message, and other statuses defer to the base class.
        switch (status) {
        case incomplete:
            statusMsg = getLocalizedString("RRPEnablePatchAction.start.message", patchTarget.toReportingString());
            _logger.info(formatStr + "Begin enable two stage patches on " + patchTarget.toReportingString());
            break;
        case success:
            statusMsg = getLocalizedString("RRPEnablePatchAction.success.message", patchTarget.toReportingString());
            _logger.info(formatStr + "End enable two stage patches on " + patchTarget.toReportingString());
            break;
        case warning:
            statusMsg = getLocalizedString("RRPEnablePatchAction.warning.message", patchTarget.toReportingString());
            _logger.info(formatStr + "End enable two stage patches on " + patchTarget.toReportingString());
            break;
        case failure:
            statusMsg = getLocalizedString("RRPEnablePatchAction.failure.message", patchTarget.toReportingString());
            break;
        default:
            statusMsg = super.getStatusMessage(patchTarget, status);
        }

        return statusMsg;
    }
    
    /**
     * Delegates unchanged to the base class for remote host preparation.
     */
    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,PatchActionExecutorContainer container)
            throws RemoteConnectionException, PatchActionException {
        super.prepareRemoteActionExecutionHost(handler, container);
    }
    
    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container) throws PatchActionException {
        super.setupRemoteActionExecutionEnvironment(patchSession, container);
    }
    
    @Override
    public PatchAction clone() throws CloneNotSupportedException
    {
       // Relies on the superclass clone, so fields are copied as that implementation copies them.
       PatchAction patchAction = (PatchAction)super.clone();
       return patchAction;
    }
    
}
