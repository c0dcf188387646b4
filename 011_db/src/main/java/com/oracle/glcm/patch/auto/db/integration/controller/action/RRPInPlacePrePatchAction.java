/*
 * Enables two-stage rolling patches on a RAC home during the init goal by running rrpatch.pl
 * enable_all as the home owner. isActionRequired starts from the base check and rules out
 * out-of-place, analyze and rollback sessions. It also rules out primary patch versions earlier
 * than 23.0.0.0.0 and sessions where the skip.twostage.enable switch is on. generateSteps builds
 * one command that says whether any analyzed patch for the home is a two-stage rolling patch and
 * passes the home's RU version when one is known. execute wraps the base execution and reports
 * success even when the step fails or throws, so patching goes on either way.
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
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.SessionPatches;

public class RRPInPlacePrePatchAction extends DBCommonPatchAction {


  Logger logger = Logger.getLogger(RRPInPlacePrePatchAction.class.getName());

  public RRPInPlacePrePatchAction() {
    super(InitPhase.Goal.init);
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;

  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget)
      throws PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);

    if (!isActionRequired) {
      return isActionRequired;
    }
    // This is the minimum primary patch version for which the enable step is considered.
    String MIN_ZDT_VERSION = "23.0.0.0.0";
    
    String primaryVersion =
        PatchPlanner.getInstance().getPrimaryPatchVersion();
    OPatchAutoOptions options = getPatchSession().getOptions();
    // An exception from any check below is swallowed. The method then returns the value
    // isActionRequired held at that moment, which is the base result unless a branch had already
    // overwritten it.
    try {
      //No action required for out-of-place, rollback or analyze operation
      if (DBPatchingHelper.isOOPPatchingSession(options)) {
        isActionRequired = false;
      }
      else if (getPatchSession().isAnalyze() || getPatchSession().isRollback()) {
        isActionRequired = false;
      } else {
        // A primary version earlier than 23.0.0.0.0 turns the action off. For example, 19.x yields
        // false, while 23.x goes on to the switch check.
        if (!DBPatchingUtil.isVersionEqalOrlater(primaryVersion, MIN_ZDT_VERSION)) {
          isActionRequired = false;
        }
        else if (getPatchSession().getProductSupportManager()
            .getOptions().getOption("skip.twostage.enable")
            .isSwitchEnabled()) {
          // When the skip.twostage.enable option switch is enabled, the action is skipped even on
          // a qualifying version.
          isActionRequired = false;
        } else {
          isActionRequired = true;
        }
      }
    } catch (Exception e) {

    }
    return isActionRequired;
  }

  @Override
  public boolean isActionRequiredLocalOnly() {
    // The required-check is evaluated only on the local node.
    return true;
  }

  @Override
  public PatchActionResult execute(PatchTarget patchTarget) {
    PatchActionResult result = new PatchActionResult();

    try {
      // The base execute runs the generated steps, and its result is then inspected.
      result = super.execute(patchTarget);

      // A failed run, or an exception (caught below), is logged and replaced with a success
      // result. Callers therefore never see this action fail.
      if (result.isFailure()) {
        _logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
        result = new PatchActionResult(PatchActionStatus.success);
      }
    } catch (Exception e) {
      _logger.info(e.getMessage());
      _logger.info("Ignoring the failure in executing the action to enable two-stage patches.");
      result = new PatchActionResult(PatchActionStatus.success);
    }

    return result;
  }


  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    // The RU version for the apply is looked up from the home. When it is null or blank, the
    // -db_version argument is omitted.
    String version_num =
        DBPatchingHelper.getRUVersionForApply(patchTarget.getHome(true)
            .getLocation());

    // This flag is true as soon as any analyzed patch for the home is a two-stage patch for apply.
    boolean two_stage_rolling =
        isTwoStagePatchForApply(patchTarget.getHome(true).getLocation());


    // Generate command
    StringBuilder twoStageEnableCmd = new StringBuilder();
    // On a Unix host with home /u01/db, this builds "/u01/db/perl/bin/perl /u01/db/bin/rrpatch.pl
    // enable_all -oh /u01/db -two_stage_rolling TRUE -db_version 23.5.0.0.0". FALSE replaces TRUE
    // when no two-stage patch is found.
    twoStageEnableCmd.append(patchTarget.getHome(true).getLocation())
        .append("/perl/bin/perl ");
    twoStageEnableCmd.append(patchTarget.getHome(true).getLocation());
    twoStageEnableCmd.append(File.separator).append("bin")
        .append(File.separator);
    twoStageEnableCmd.append("rrpatch.pl ");
    twoStageEnableCmd.append("enable_all ");
    twoStageEnableCmd.append("-oh ");
    twoStageEnableCmd.append(patchTarget.getHome(true).getLocation());
    twoStageEnableCmd.append(" ");
    twoStageEnableCmd.append("-two_stage_rolling ");
    if (two_stage_rolling) {
      twoStageEnableCmd.append("TRUE ");
    } else {
      twoStageEnableCmd.append("FALSE ");
    }
    if (!StringUtil.isNullOrEmpty(version_num, true)) {
      twoStageEnableCmd.append("-db_version ").append(version_num);
    }

    String cmd = twoStageEnableCmd.toString();
    logger.info("Command generated ::" + cmd);

    ActionType actionType = new ActionType();
    ExecutionStep executionStep = new ExecutionStep(actionType);

    executionStep.getCommand().add(new ExecutionStep.Command(cmd));

    String ohOwner = null;
    // The owner of the home's oraInst.loc is used, except in a static configuration, where the
    // owner is the user running this JVM.
    if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
      ohOwner =
          OUIDriver.checkFileOwner(new File(
              patchTarget.getHome(true).getLocation(), "oraInst.loc"));
    } else {
      ohOwner = System.getProperty("user.name");
    }

    // Unlike root-run steps, this command runs as the resolved home owner.
    User user = new User();
    user.setValue(ohOwner);
    executionStep.setUser(user);

    // The target's host name is used as both the display name and the name, so the step runs on
    // that node.
    Host host = new Host();
    host.setDisplayName(patchTarget.getHost().getHost());
    host.setName(patchTarget.getHost().getHost());

    executionStep.setHost(host);

    executionList.add(executionStep);
    return executionList;

  }

  /**
   * Walks the analyzed patches recorded in SessionData for the home and returns true on the first
   * patch location that SessionPatches reports as a two-stage patch for apply. An empty list gives
   * false. The home must have a list recorded, because the loop dereferences it.
   */
  private boolean isTwoStagePatchForApply(String home) {
    List<OPatchPatchInfo> analyzedPatchList =
        SessionData.getInstance().getAnalyzedPatchList(home);
    for (OPatchPatchInfo patchInfo : analyzedPatchList) {
      String patchLocation = patchInfo.getPatchLocation();
      if (SessionPatches.isTwoStageRPForApply(patchLocation)) {
        return true;
      }
    }

    return false;
  }


  @Override
  public boolean isRollbackSupported() {
    return true;
  }

  @Override
  public boolean isAnalyzeSupported() {
    // Analyze is reported as supported, but isActionRequired still returns false for analyze
    // sessions.
    boolean isAnalyzeSupported = true;
    return isAnalyzeSupported;
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  /**
   * Invoked to determine the ordering of this function when executed. The value
   * returned should be a concrete integer - direct references to the constants
   * defined in the {@code action.standard} package are acceptable.
   *
   * @param goal the goal that we are currently working towards.
   * @return the ordering weight for this function.
   * @see com.oracle.glcm.patch.auto.lifecycle.Goal
   */
  @Override
  public int getOrderingWeight(Goal goal) {
    // The weight is 94 for every goal, and the base class weight is never consulted.
    return 94;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget,
      PatchActionStatus status) {
    String statusMsg = null;

    // The four reported statuses map to message keys prefixed with this class name. Any other
    // status is delegated to the base class.
    switch (status) {
      case incomplete:
        statusMsg =
            getLocalizedString("RRPInPlacePrePatchAction.start.message",
                patchTarget.toReportingString());
        break;
      case success:
        statusMsg =
            getLocalizedString("RRPInPlacePrePatchAction.success.message",
                patchTarget.toReportingString());
        break;
      case warning:
        statusMsg =
            getLocalizedString("RRPInPlacePrePatchAction.warning.message",
                patchTarget.toReportingString());
        break;
      case failure:
        statusMsg =
            getLocalizedString("RRPInPlacePrePatchAction.failure.message",
                patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
        break;
    }
    return statusMsg;
  }

  /**
   * The method is implemented to add any additional steps before the action
   * execution.
   *
   * @param handler The remote connection handler handling current action
   *          execution.
   * @param container The container handling current action.
   * @throws RemoteConnectionException Unable to handle remote connection.
   * @throws PatchActionException Any exception occurs during current action.
   */
  @Override
  public void prepareRemoteActionExecutionHost(
      RemoteConnectionHandler handler, PatchActionExecutorContainer container)
      throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(handler, container);
  }

  /**
   * The method is implemented to setup environment for the remote execution or
   * execute some initial steps for setup on the remote agent.
   *
   * @param patchSession The current patch session.
   * @param container The container handling current action.
   * @throws PatchActionException
   */
  @Override
  public void setupRemoteActionExecutionEnvironment(
      MutablePatchSession patchSession, PatchActionExecutorContainer container)
      throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);
  }

  /**
   * Clones this {@code Action}
   *
   * @return A clone of this {@code Action}
   * @throws CloneNotSupportedException
   */
  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    final PatchAction patchAction = (PatchAction) super.clone();
    return patchAction;
  }
}
