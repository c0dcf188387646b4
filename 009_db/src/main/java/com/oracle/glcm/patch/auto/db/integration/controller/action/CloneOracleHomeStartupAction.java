/*
 * Schedules two node-list updates for a SIHA or CRS home during the offline
 * finalize_binary_patching goal, each a shell call to runInstaller with -updateNodeList and
 * -local. isActionRequired lets the action run only when the base check passes, the home version
 * is below 23.0.0.0.0, the session is a single out-of-place or an out-of-place switch session, and
 * the cluster is not a software-only installation. generateSteps stores the planner's config graph
 * in a field first, because getUpdateNodeListExecutionStep reads that field when turning each
 * command into steps. Each command is described to CommandDetailsGenerator, made into a Command by
 * the planner's command factory with the MANUAL strategy and a MIGRATE phase at LIMITED service,
 * and then expanded by getsteps.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypeParams;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator.ActionTypes;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class CloneOracleHomeStartupAction extends DBCommonPatchAction {

    /**
     * Null until generateSteps assigns it; getUpdateNodeListExecutionStep depends on that
     * assignment having happened first.
     */
    private ConfigGraph configGraph = null;

    /**
     * The %OracleHome.path% token is kept as written here, and the ORACLE_HOME parameter below
     * uses the same token.
     */
    private static final String RUN_INSTALLER = "%OracleHome.path%/oui/bin/runInstaller";
    private static final String UPDATE_NODELIST_PARAM = "-updateNodeList";
    public static final String LOCAL_PARAM = "-local";

    public CloneOracleHomeStartupAction() {
        super(OfflinePhase.Goal.finalize_binary_patching);
    }

    @Override
    public int getOrderingWeight(Goal goal) {
        // The weight is the same for every goal, so this action's place relative to other actions
        // never depends on which goal is running.
        return 20;
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }
        // Homes at 23.0.0.0.0 or later skip the action outright; for example, a home at 19.0.0.0.0
        // goes on to the session checks.
        if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "23.0.0.0.0")) {
            return false;
        }
        // Only the two out-of-place session modes pass; every other session mode returns false
        // here.
        if (!DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions())
                && !DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions()))
            return false;
        // A software-only installation returns false even after all the earlier checks have
        // passed.
        boolean softwareOnlyInstallation = ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY);
        if (softwareOnlyInstallation) {
            return false;
        }
        return true;
    }

    /**
     * Returns true in every case; it has no parameters and no override annotation.
     */
    public boolean isActionRequiredLocalOnly() {
        return true;
    }

    @Override
    public Set<String> getSupportedProductTypes() {
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        return targetList;
    }

    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        List<ExecutionStep> steps = null;
        // Both calls resolve the same target home; actsOnClone is false first and true second, so
        // the returned list holds the first call's steps and then the second's.
        steps = getUpdateNodeListExecutionStep(patchTarget, DBPatchingHelper.getTargetHomeFromProductType(patchTarget), false);
        generatedSteps.addAll(steps);
        steps = getUpdateNodeListExecutionStep(patchTarget, DBPatchingHelper.getTargetHomeFromProductType(patchTarget), true);
        generatedSteps.addAll(steps);
        return generatedSteps;
    }

    private List<ExecutionStep> getUpdateNodeListExecutionStep(PatchTarget patchTarget, String targetHome, boolean actsOnClone) throws OPatchAutoException {
        HashMap<ActionTypeParams, Object> argList = new HashMap<>();
        argList.put(ActionTypeParams.TYPE, CommandActionType.shell.toString());
        argList.put(ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
        argList.put(ActionTypeParams.README_TITLE_KEY, "Set-Nodelist-Title");
        argList.put(ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        List<String> params = new ArrayList<String>();
        params.add(UPDATE_NODELIST_PARAM);
        params.add("ORACLE_HOME=%OracleHome.path%");
        // The quoted CRS value follows actsOnClone, so the first call sends CRS="false" and the
        // second sends CRS="true".
        params.add("CRS=\"" + actsOnClone + "\"");
        params.add(LOCAL_PARAM);
        // Only the "siha" and "crs" target homes get a STRIPE_NAME; any other value leaves that
        // key out of argList.
        if (targetHome.equals("siha")) {
            argList.put(ActionTypeParams.STRIPE_NAME, "oracle.siha");
        } else if (targetHome.equals("crs")) {
            argList.put(ActionTypeParams.STRIPE_NAME, "oracle.crs");
        }
        String runInstaller = RUN_INSTALLER;
        // The map holds a single entry that maps the runInstaller path to a copy of the parameter
        // list.
        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
        List<String> paramList = new ArrayList<String>();
        paramList.addAll(params);
        commandDetails.put(runInstaller, paramList);
        argList.put(ActionTypeParams.COMMAND_DETAILS, commandDetails);
        ActionType actionType = CommandDetailsGenerator.generateActionType(ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = getpatchingPhase();
        Command clonePLCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, clonePLCommand);
        return steps;
    }

    private PatchingPhase getpatchingPhase() {
        // Every node-list command this class builds gets the same MIGRATE phase with LIMITED
        // service status.
        PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.LIMITED);
        return phase;
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        String statusMsg = null;
        String formatStr = "\n********************\n";
        // incomplete and success also log a banner framed by asterisk lines, failure only returns
        // its message, and every other status falls back to the superclass.
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("CloneOracleHomeStartupAction.start.message", patchTarget.toReportingString());
                _logger.info(formatStr + "Begin Update Nodelist for oracle " + patchTarget.toReportingString() + formatStr);
                break;
            case success:
                statusMsg = getLocalizedString("CloneOracleHomeStartupAction.success.message", patchTarget.toReportingString());
                _logger.info(formatStr + "End Update Nodelist for oracle " + patchTarget.toReportingString() + formatStr);
                break;
            case failure:
                statusMsg = getLocalizedString("CloneOracleHomeStartupAction.failure.message", patchTarget.toReportingString());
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

}
