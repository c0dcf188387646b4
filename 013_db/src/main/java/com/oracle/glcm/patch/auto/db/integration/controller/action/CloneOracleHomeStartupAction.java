/*
 * Builds the finalize-binary-patching steps that run runInstaller -updateNodeList against a CRS or
 * SIHA home during out-of-place patching. isActionRequired turns the action off for homes at
 * 23.0.0.0.0 or later, for sessions that are neither single out-of-place nor out-of-place switch,
 * and for software-only cluster installs. generateSteps stores the planner's config graph in a
 * field, then calls getUpdateNodeListExecutionStep twice, first with actsOnClone false and then
 * true, and joins the results in that order. Each call fills an argument map, turns it into a
 * manual command in a migrate phase with limited service, and expands it into steps through the
 * inherited getsteps.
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

public class CloneOracleHomeStartupAction extends DBCommonPatchAction  {
  /**
   * Set by generateSteps before either helper call reads it, so the steps are always built from
   * the graph the planner holds at generation time.
   */
  private ConfigGraph configGraph = null;
  /**
   * The %OracleHome.path% token is left as is here; the ORACLE_HOME parameter below uses the same
   * token.
   */
  private static final String RUN_INSTALLER = "%OracleHome.path%/oui/bin/runInstaller";
  private static final String UPDATE_NODELIST_PARAM = "-updateNodeList";
  public static final String LOCAL_PARAM = "-local";

  public CloneOracleHomeStartupAction() {
      super(OfflinePhase.Goal.finalize_binary_patching);
  }

  /**
   * Returns a fixed weight of 20 whatever the goal, unlike the GI actions, which check the goal
   * first.
   */
  public int getOrderingWeight(Goal goal) {
      return 20;
  }

  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

      boolean isActionRequired = super.isActionRequired(patchTarget);
      if (!isActionRequired) {
          return isActionRequired;
      }
      
      // Any home at version 23.0.0.0.0 or later is skipped, even when the base class allowed the
      // action.
      if(DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "23.0.0.0.0")) {
          return false;
      }
      
      // The action is skipped only when both checks fail, so a switch session still qualifies even
      // if it is not a single out-of-place session.
      if (!DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions()) &&
    	        !DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())) {
    	        return false;
      }

      // A cluster set up as a software-only installation gets no node-list update.
      boolean softwareOnlyInstallation = ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY);

      if (softwareOnlyInstallation) {
          return false;
      }

      return true;
  }
 
  public boolean isActionRequiredLocalOnly(){
	  return true;
  }
  
  public Set<String> getSupportedProductTypes() {
      // Raw HashSet returned as Set<String>; it holds the SIHA and CRS product type values.
      HashSet targetList = new HashSet();
      targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
      targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
      return targetList;
  }

  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
      configGraph = PatchPlanner.getInstance().getConfigGraph();
      List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
      List<ExecutionStep> steps = null;

      // Both calls use the same target home. The actsOnClone=false step comes first in the
      // returned list, followed by the true step.
      steps = getUpdateNodeListExecutionStep(patchTarget, DBPatchingHelper
				.getTargetHomeFromProductType(patchTarget), false);
      generatedSteps.addAll(steps);
      
      steps = getUpdateNodeListExecutionStep(patchTarget, DBPatchingHelper
				.getTargetHomeFromProductType(patchTarget), true);
      generatedSteps.addAll(steps);
      
      return generatedSteps;
  }

  /**
   * Method to generate execution steps for updates to node list
   * 
   * @param patchTarget PatchTarget for which execution steps are targeted
   * @param targetHome Home type [crs, siha] for which we are running Nodelist update
   * @param actsOnClone Whether the step acts on the clone; also passed as the CRS value of the runInstaller command
   * @return generated steps
   * @throws OPatchAutoException
   */
  private List<ExecutionStep> getUpdateNodeListExecutionStep(PatchTarget patchTarget, String targetHome, boolean actsOnClone)
  						throws OPatchAutoException
  {
	// Collects every input that CommandDetailsGenerator.generateActionType needs: the shell type,
	// the clone flag, the readme title key, the stripe target home, and later the stripe name and
	// the command map.
	HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
	  
  	argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.shell.toString());
	argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, actsOnClone);
	argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Set-Nodelist-Title");
	argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
	
	List<String> params = new ArrayList<String>();
	params.add(UPDATE_NODELIST_PARAM);
	params.add("ORACLE_HOME=%OracleHome.path%");
	// The flag is written inside quotes. For actsOnClone true the full list becomes
	// -updateNodeList ORACLE_HOME=%OracleHome.path% CRS="true" -local.
	params.add("CRS=\"" + actsOnClone + "\"");
	params.add(LOCAL_PARAM);
	
	// Only "siha" and "crs" set a STRIPE_NAME; any other target home string leaves that key out of
	// argList.
	if(targetHome.equals("siha")) {
		argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.siha");
	} else if(targetHome.equals("crs")) {
		argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, "oracle.crs");
	}
	
	String runInstaller = RUN_INSTALLER;
	Map<String, List<String>> commandDetails = new HashMap<String, List<String>> ();
	List<String> paramList = new ArrayList<String>();
	paramList.addAll(params);
	// Single entry keyed by the runInstaller path, with a copy of the parameter list as its value.
	commandDetails.put(runInstaller, paramList);
	argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);
	
	ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
	
    PatchingPhase phase = getpatchingPhase();
    
    // The command is requested with the MANUAL strategy and the migrate/limited phase built by
    // getpatchingPhase.
    Command clonePLCommand = PatchPlanner.getInstance().getCommandFactory()
      .getCommand(actionType, Strategy.MANUAL, phase);
    
    // getsteps expands the command over the stored configGraph for this target.
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, clonePLCommand);
    
    return steps;
  }

  
  private PatchingPhase getpatchingPhase() {
    // Migrate phase with limited service status, built fresh on each call.
    PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.MIGRATE, ServiceStatus.LIMITED);

    return phase;
  }

  /**
   * Start, success and failure get this action's own messages. Any other status, warning included,
   * falls back to the superclass text.
   */
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
      String statusMsg = null;
      switch (status) {
          case incomplete:
              statusMsg = getLocalizedString("CloneOracleHomeStartupAction.start.message", 
            		  patchTarget.toReportingString());
              break;
          case success:
              statusMsg = getLocalizedString("CloneOracleHomeStartupAction.success.message", 
            		  patchTarget.toReportingString());
              break;
          case failure:
              statusMsg = getLocalizedString("CloneOracleHomeStartupAction.failure.message", 
            		  patchTarget.toReportingString());
              break;
          default:
              statusMsg = super.getStatusMessage(patchTarget, status);
      }
      return statusMsg;
  }

  public boolean isRollbackSupported() {
      return true;
  }
}
