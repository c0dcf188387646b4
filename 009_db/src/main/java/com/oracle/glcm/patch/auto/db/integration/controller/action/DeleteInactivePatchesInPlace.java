/*
 * Builds one command step that runs the home's patching script in binary mode with
 * -deleteInactivePatches against the target's Oracle home, on the target's host and as the home's
 * owner. isActionRequired decides whether that step exists at all. It requires the base class to
 * agree, a session that is not analyze, rollback or out-of-place, the "delete.inactive" switch to
 * be on, and a primary patch version below 23.0.0.0.0. The action runs in the init goal with
 * weight 70. execute turns any exception from the base run into a failed result.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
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

public class DeleteInactivePatchesInPlace extends DBCommonPatchAction {
    
  Logger _logger = Logger.getLogger(DeleteInactivePatchesInPlace.class.getName());
  
  public DeleteInactivePatchesInPlace() {
    // Registers the action under the init goal, so it runs before any patching work.
    super(InitPhase.Goal.init);
  }
  
  @Override 
  public int getOrderingWeight(Goal goal) {
    // Unlike the GIMR actions, the weight is 70 for every goal, not only init.
    return 70;
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // The base class check comes first, so a target it rejects never reaches the session and
    // option checks below.
    boolean isActionRequired = super.isActionRequired(patchTarget);
    if(!isActionRequired) {
      return isActionRequired;
    }
    
    OPatchAutoOptions options = getPatchSession().getOptions();
    
      if(getPatchSession().isAnalyze()) {
          _logger.info("Inactive patches will not be deleted in analyze mode.");
          return false;
      }
      
      if(getPatchSession().isRollback()) {
          _logger.info("Inactive patches will not be deleted in rollback session.");
          return false;
      }
      
      if (DBPatchingHelper.isOOPPatchingSession(options)) {
        _logger.info("This action will be skipped for OOP patching.");
        return false;
      }
      
    // Any exception from reading the planner version, looking up the option or comparing versions
    // is logged and treated as "not required", so the session is not failed.
    try {
      String minVersion = "23.0.0.0.0";
      String primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
      // The switch is checked before the version comparison, so with the switch off the version
      // never decides the outcome.
      if (!getPatchSession().getProductSupportManager().getOptions().getOption("delete.inactive").isSwitchEnabled()) {
        _logger.info("The option to delete inactive patches was not provided, hence skipping the action.");
        return false;
      }
      // Per the log message, a primary version of 23.0.0.0.0 or later makes the action skip, while
      // an earlier one such as 19.x passes this check.
      if (DBPatchingUtil.isVersionEqalOrlater(primaryVersion, minVersion)) {
        _logger.info("This Patch Action will not be run on 23ai and higher version targets.");
        return false;
      }
    } catch (Exception e) {
      _logger.info("Hit an error in isActionRequired, hence, skipping the patch action.");
      _logger.info(e.toString());
      return false;
    }      
      
      // all checks(conditions) pass. Need to delete inactive patches.
    _logger.info("Inactive patches will be deleted.");
    return true;
  }

  /*
   * Set to true if want to run action in source home
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }
  
  @Override 
  public Set<String> getSupportedProductTypes() {
    // A new set is built on each call, so callers may change it without affecting later calls.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }
  
  @Override
  public final PatchActionResult execute(PatchTarget patchTarget) {
    // Invoke super.execute()
    PatchActionResult patchActionResult = new PatchActionResult();
    try {  
      // The base result is returned unchanged; only a thrown exception is replaced.
      patchActionResult = super.execute(patchTarget);
      return patchActionResult;
    }catch(Exception e) {
      // if delete inactive patches has any issues hit the error.
      patchActionResult = new PatchActionResult(e);
      return patchActionResult;
    }
  }
  
  public boolean isRollbackSupported() {
    // Matches isActionRequired, which already returns false in rollback sessions.
    return false;
  }
  
  public boolean isAnalyzeSupported() {
    return false;
  }
  
  @Override
  protected List<ExecutionStep> generateSteps( PatchTarget patchTarget ) throws OPatchAutoException {
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    String oracleHome = patchTarget.getHome(true).getLocation();

    // The home path is joined with File.separator below, so its trailing separator is removed
    // first to avoid a doubled separator.
    oracleHome = PatchPlanUtils.removeFileSeperatorAtEnd(oracleHome);
    _logger.info("Deleting inactive patches on home " + oracleHome);
    
    String invPtrLoc = null;
    OPatchAutoOption invPtrOpt = getPatchSession().getProductSupportManager().getOptions().getOption("inventory.pointer.location");
    invPtrLoc = invPtrOpt.getValue();
    
    // A null or empty option value falls back to oraInst.loc inside the home. For example, home
    // /u01/db gives /u01/db/oraInst.loc on Unix.
    if(StringUtil.isNullOrEmpty(invPtrLoc)) {
      invPtrLoc = oracleHome + File.separator + "oraInst.loc";
    } 

    // The command is "<home>/<script> -binary -deleteInactivePatches -oh <home> -invPtrLoc <loc>",
    // with the same normalised home used for both the script path and -oh.
    String deleteCmd = oracleHome + File.separator + DBCommonPatchingConstants.OPATCHAUTO_SCRIPT  
                        + " -binary -deleteInactivePatches -oh " + oracleHome + " -invPtrLoc " + invPtrLoc;

    _logger.info("Command generated ::" + deleteCmd);
    
    ActionType actionType = new ActionType();
    ExecutionStep executionStep = new ExecutionStep(actionType);
    executionStep.getCommand().add(new ExecutionStep.Command(deleteCmd));
          
    String ohOwner = null;
    // Without static configuration, the step runs as the owner of oraInst.loc in the home, even
    // when a different inventory pointer location was given. With static configuration, it runs as
    // the user of this JVM.
    if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
      ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
    } else {
      ohOwner = System.getProperty("user.name");
    }
    
    User user = new User();
    user.setValue(ohOwner);
    executionStep.setUser(user);
    
    // The target's host string is used for both the name and the display name.
    Host host = new Host();
    host.setDisplayName(patchTarget.getHost().getHost());
    host.setName(patchTarget.getHost().getHost());
    executionStep.setHost(host);
    executionList.add(executionStep);
    // The list always holds exactly one step.
    return executionList;
    }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status){
    String statusMsg = null;
    // The incomplete, success, warning and failure statuses each map to their own localized key
    // with the target's reporting string; any other status uses the base class message.
    switch(status){
      case incomplete :
        statusMsg = getLocalizedString("DeleteInactivePatches.start.message", patchTarget.toReportingString());
        break;
      case success :
        statusMsg = getLocalizedString("DeleteInactivePatches.success.message", patchTarget.toReportingString());
        break;
      case warning :
        statusMsg = getLocalizedString("DeleteInactivePatches.warning.message", patchTarget.toReportingString());
        break;
      case failure :
        statusMsg = getLocalizedString("DeleteInactivePatches.failure.message", patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
        break;
    }
    return statusMsg;
  }
  
  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    // Delegates to the base class; this class adds no state of its own beyond the logger.
    PatchAction patchAction = super.clone();
    return patchAction;
  }
}
