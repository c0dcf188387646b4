/*
 * Deletes inactive patches from an Oracle home during the prepare goal of an out-of-place apply,
 * by running the home's opatchauto script with -binary -deleteInactivePatches. isActionRequired is
 * a chain of early exits, each returning false. It skips analyze, rollback, in-place and
 * switch-clone sessions, skips when the delete.inactive switch is off, and skips when the primary
 * patch version is 23.0.0.0.0 or later. It also skips on any exception in those last two checks.
 * generateSteps builds one step that runs as the home's owner on the target host. The inventory
 * pointer comes from the inventory.pointer.location option, or defaults to the home's oraInst.loc.
 * execute wraps the superclass run so that exceptions become a result instead of propagating.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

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
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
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

public class DeleteInactivePatchesOOP extends DBCommonPatchAction {

  /**
   * Declaring _logger here hides the inherited field of the same name inside this class, so this
   * class's messages go under its own logger name.
   */
  Logger _logger = Logger.getLogger(DeleteInactivePatchesOOP.class.getName());

  public DeleteInactivePatchesOOP() {
    super(OfflinePhase.Goal.prepare);
  }


  @Override
  public int getOrderingWeight(Goal goal) {
    return 100;
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);
    // The cut-off version for the version check further down; primaryVersion stays empty unless
    // the planner call succeeds.
    String minVersion = "23.0.0.0.0";
    String primaryVersion = "";

    if (!isActionRequired) {
      return isActionRequired;
    }

    OPatchAutoOptions options = getPatchSession().getOptions();

    // The cheap session checks come first, each logging why the action is skipped before returning
    // false.
    if (getPatchSession().isAnalyze()) {
      _logger.info("Inactive patches will not be deleted in analyze mode.");
      return false;
    }
    if (getPatchSession().isRollback()) {
      _logger.info("Inactive patches will not be deleted in rollback session.");
      return false;
    }

    if (!DBPatchingHelper.isOOPPatchingSession(options)) {
      _logger.info("This action will be skipped for in-place patching.");
      return false;
    }
    if(DBPatchingHelper.isOOPApplySwitchCloneSession(options)) {
      _logger.info("This action will be skipped in switch-clone session.");
      return false;
    }

    try {
      // The primary patch version is read before the option check, so an exception from either
      // call lands in the catch below.
      primaryVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
      // The action runs only when the delete.inactive switch is enabled in the product support
      // manager's options.
      if(!getPatchSession().getProductSupportManager().getOptions().getOption("delete.inactive").isSwitchEnabled()) {
        _logger.info("The option to delete inactive patches was not provided, hence skipping the action.");
        return false;
      }

      // Skips targets whose primary patch version DBPatchingUtil reports as equal to or later than
      // 23.0.0.0.0.
      if(DBPatchingUtil.isVersionEqalOrlater(primaryVersion, minVersion)) {
        _logger.info("This Patch Action will not be run on 23ai and higher version targets.");
        return false;
      }

    }catch(Exception e) {
      _logger.info("Hit an error in isActionRequired, hence, skipping the patch action.");
      _logger.info(e.toString());
      return false;
    }

    _logger.info("Inactive patches will be deleted.");
    return true;
  }

  /**
   * @inheritDoc
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }

  @Override
  public final PatchActionResult execute(PatchTarget patchTarget) {
    PatchActionResult patchActionResult = new PatchActionResult();
    try {
      patchActionResult = super.execute(patchTarget);

    } catch (final Exception e) {
      patchActionResult = new PatchActionResult(e);
    }
    return patchActionResult;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    String oracleHome = patchTarget.getHome().getLocation();
    // Trailing separator removal keeps the joins below single; "/u01/db/" becomes "/u01/db", and
    // the default inventory pointer becomes "/u01/db/oraInst.loc".
    oracleHome = PatchPlanUtils.removeFileSeperatorAtEnd(oracleHome);
    _logger.info("Deleting inactive patches on home "+ oracleHome);
    String invPtrLoc = null;
    OPatchAutoOption invPtrOpt = getPatchSession().getProductSupportManager().getOptions().getOption("inventory.pointer.location");
    invPtrLoc = invPtrOpt.getValue();
    // When the inventory.pointer.location option gives no value, the home's own oraInst.loc is
    // used.
    if (StringUtil.isNullOrEmpty(invPtrLoc)) {
      invPtrLoc = oracleHome + File.separator + "oraInst.loc";
    }
    // The script is run from inside the home it cleans: "<home>/<OPATCHAUTO_SCRIPT> -binary
    // -deleteInactivePatches -oh <home> -invPtrLoc <pointer>".
    String deleteCmd = oracleHome + File.separator + DBCommonPatchingConstants.OPATCHAUTO_SCRIPT + " -binary -deleteInactivePatches -oh " + oracleHome +" -invPtrLoc " + invPtrLoc;
    _logger.info("Command generated ::" + deleteCmd);
    ActionType actionType = new ActionType();

    ExecutionStep executionStep = new ExecutionStep(actionType);
    executionStep.getCommand().add(new ExecutionStep.Command(deleteCmd));
    String ohOwner = null;

    // The owner is read from oraInst.loc in the home given by getHome(true), while the command
    // uses getHome(); static configurations run as the JVM user instead.
    if(!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
      ohOwner =  OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
    }
    else {
      ohOwner = System.getProperty("user.name");
    }

    User user = new User();
    user.setValue(ohOwner);
    executionStep.setUser(user);

  //Setting Host information
    dbmodel.common.Host  host = new Host();
    host.setDisplayName(patchTarget.getHost().getHost());
    host.setName(patchTarget.getHost().getHost());
    executionStep.setHost(host);

    executionList.add(executionStep);

    return executionList;
  }

  public boolean isRollbackSupported() {
    // Both rollback and analyze are unsupported, matching the early exits in isActionRequired.
    return false;
  }

  public boolean isAnalyzeSupported() {
    return false;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    String statusMsg = null;

    // The listed statuses map to DeleteInactivePatches message keys with the target's reporting
    // string; any other status uses the superclass message.
    switch (status) {
      case incomplete:
        statusMsg =  getLocalizedString("DeleteInactivePatches.start.message", patchTarget.toReportingString());
        break;
      case success:
        statusMsg =  getLocalizedString("DeleteInactivePatches.success.message", patchTarget.toReportingString());
        break;
      case warning:
        statusMsg =  getLocalizedString("DeleteInactivePatches.warning.message", patchTarget.toReportingString());
        break;
      case failure:
        statusMsg =  getLocalizedString("DeleteInactivePatches.failure.message", patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
        break;
    }

    return statusMsg;
  }

  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    PatchAction patchAction  = super.clone();
    return patchAction;
  }

}
