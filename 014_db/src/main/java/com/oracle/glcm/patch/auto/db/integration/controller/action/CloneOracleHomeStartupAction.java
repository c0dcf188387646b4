/*
 * Builds the finalize-binary-patching steps that run the installer's node-list update for SIHA and
 * CRS targets during out-of-place patching. isActionRequired lets the action run only when the
 * base check passes, the session is a single or switch out-of-place session, and the cluster is
 * not a software-only installation. generateSteps stores the planner's config graph in a field,
 * then calls getUpdateNodeListExecutionStep twice, first with actsOnClone false and then with
 * true, and joins the steps in that order. Each call describes a shell command, turns it into an
 * ActionType and a MANUAL-strategy Command in a MIGRATE/LIMITED phase, and passes them with the
 * stored graph to getsteps.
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
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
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

public class CloneOracleHomeStartupAction extends
    DBCommonPatchAction {

  /**
   * Set by generateSteps and read by getUpdateNodeListExecutionStep, so generateSteps must run
   * before that helper; here it is only called from generateSteps.
   */
  private ConfigGraph configGraph = null;

  /**
   * The %OracleHome.path% placeholder stays literal text in this class; it is never replaced here.
   */
  private static final String RUN_INSTALLER =
      "%OracleHome.path%/oui/bin" + "/" + "runInstaller";
  private static final String UPDATE_NODELIST_PARAM = "-updateNodeList";
  public static final String LOCAL_PARAM = "-local";
  
  public CloneOracleHomeStartupAction() {
    super(OfflinePhase.Goal.finalize_binary_patching);
  }

  /**
   * This method returns the order weight of this action. This value decides the
   * sequence in which the patching actions will be run.
   * 
   */
  @Override
  public int getOrderingWeight(Goal goal) {
    // The weight is fixed at 20 and ignores the goal.
    return 20;
  }

  /**
   * This method decides whether the action should be skipped or not. This
   * startup action is applicable only if the oop DB patching is been done
   * and the installation is not software only.
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException{
          // If the base class already rejects the target, that answer is returned before any
          // out-of-place or cluster checks.
          boolean isActionRequired = super.isActionRequired(patchTarget);
	  if(!isActionRequired){ 
	      return isActionRequired;
	  }
      // A session that is neither single out-of-place nor switch out-of-place skips the action.
      if(!(DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions()) || 
	  DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions()))) {
    	  return false;
      }
        // The cluster type comes from the ClusterInformationLoader singleton;
        // SOFTWARE_INSTALLATION_ONLY disables the action even in an out-of-place session.
        boolean softwareOnlyInstallation = ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY);
        if (softwareOnlyInstallation){
            return false;
        }
	return true;  

  }

  /**
   * This action is run on the local node only.
   */
  public boolean isActionRequiredLocalOnly() {
	  return true;
  }

  /**
   * This is a list of product types on which this action would be applied.
   * 
   */
  @Override
  public Set<String> getSupportedProductTypes() {
    // A new set is built on each call, so callers can change it without affecting later calls.
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    return targetList;
  }
 
	@Override
	protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
        	 
		configGraph = PatchPlanner.getInstance().getConfigGraph();
		List<ExecutionStep> generatedSteps = new ArrayList<>();
		List<ExecutionStep> steps = null;   

	 	// Both calls use the same target home string, and only the clone flag differs; the current
	 	// home's step comes before the clone's step.
	 	steps = getUpdateNodeListExecutionStep(patchTarget, DBPatchingHelper.getTargetHomeFromProductType(patchTarget), false);
	 	generatedSteps.addAll(steps);
	 	steps = getUpdateNodeListExecutionStep(patchTarget, DBPatchingHelper.getTargetHomeFromProductType(patchTarget), true);
	 	generatedSteps.addAll(steps);

		return generatedSteps;
	}

	/*
	 * This function builds out the steps for this action, which runs runInstaller.
	 */

	private List<ExecutionStep> getUpdateNodeListExecutionStep(PatchTarget patchTarget, String targetHome, boolean actsOnClone) throws OPatchAutoException {
		// Parameters that CommandDetailsGenerator.generateActionType reads to build the shell
		// action.
		HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();

		argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.shell.toString());
		argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, (actsOnClone));
		argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Set-Nodelist-Title");
		argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);

		List<String> params = new ArrayList<>();
		params.add(UPDATE_NODELIST_PARAM);
		params.add("ORACLE_HOME=%OracleHome.path%");
		// The CRS argument echoes the clone flag: the first pass adds CRS="false", and the clone
		// pass adds CRS="true".
		params.add("CRS=\""+actsOnClone+"\"");
		params.add(LOCAL_PARAM);
		
		// A stripe name is set only for "siha" or "crs"; any other target home string leaves
		// STRIPE_NAME out of argList.
		if(targetHome.equals("siha")){
			argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.siha");
		}
		else if(targetHome.equals("crs")){
			argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.crs");
		}
		String runInstaller = RUN_INSTALLER;
		// The map has a single entry: the installer path mapped to a copy of the four parameters,
		// in order.
		Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
		List<String> paramList = new ArrayList<>();
		paramList.addAll(params);

		commandDetails.put(runInstaller, paramList);
		argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);

		ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);

		PatchingPhase phase = getpatchingPhase();

		Command clonePLCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);

		List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, clonePLCommand);
		return steps;

	}

	/**
	 * A new MIGRATE phase with LIMITED service status is built on each call.
	 */
	private PatchingPhase getpatchingPhase() {
		PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, 
	                     ServiceStatus.LIMITED);
		return phase;            
	}
/**
   * This method is to return the status messages based on status of the patch
   * action.
   */

  @Override
  public String getStatusMessage(
      PatchTarget patchTarget, PatchActionStatus status) {
    String statusMsg = null;

    // Only incomplete, success and failure have their own localized messages; any other status
    // uses the base class text.
    switch (status) {
    case incomplete:
      statusMsg =
          getLocalizedString(
                "CloneOracleHomeStartupAction.start.message",
              patchTarget.toReportingString());
      break;
    case success:
      statusMsg =
          getLocalizedString(
                "CloneOracleHomeStartupAction.success.message",
              patchTarget.toReportingString());
      break;
    case failure:
      statusMsg =
          getLocalizedString(
                "CloneOracleHomeStartupAction.failure.message",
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
}
