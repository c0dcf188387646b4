/*
 * Builds the prepare-goal step that copies an Oracle home from source to target, using an
 * rsync-based command when the host answers "rsync --version" and a plain copy command otherwise,
 * then records the resulting clone on the patch target. isActionRequired limits the action to
 * out-of-place prepare or single out-of-place sessions. generateSteps probes for rsync and hands
 * off to getCopyHomeCommandExecutionSteps, which assembles an ActionType and Stripe, gets a
 * manual-strategy apply-phase command from the planner's command factory and turns it into
 * execution steps. After a successful run with patch tracking set, postExecute finds the matching
 * OracleHome in the config graph, stores its clone as the target's home clone, reports it and
 * removes any local active lock there.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.MutablePatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;
import oracle.opatch.system.db.automation.jaxb.Stripe;

/**
 * This class will do following:
 * <li> prepare oracle: executes rsync or hard copy binaries from source to target home
 */
public class CopyHomePatchAction extends DBCommonPatchAction {
  public CopyHomePatchAction() {
    // Registers the action for the prepare goal only.
    super(OfflinePhase.Goal.prepare);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // The base class checks run first, and a negative answer is returned unchanged before any
    // session-option test.
    boolean isActionRequired = super.isActionRequired(patchTarget);
    if (!isActionRequired) {
      return isActionRequired;
    }

    // Both tests read the session options, so either an out-of-place prepare session or a single
    // out-of-place session enables the action.
    return DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions())
            || DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  @Override
  public boolean isRemoteParallelExecutionSupported() {
    return true;
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  public int getOrderingWeight(Goal goal) {
    // Returns the same weight, 10, whatever the goal, so its place among actions depends only on
    // their weights.
    return (10);
  }


  /**
   * generate commands for the action
   *
   * @param patchTarget - target host
   */
  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {


    // A shared home is copied only on the node that isFirstNode accepts; every other node sharing
    // it gets an empty step list, so no copy runs there.
    List<ExecutionStep> steps = null;
    if (patchTarget.getHome().isSharedHome() && !OOPSessionInfoHandler.getInstance()
            .isFirstNode(patchTarget)) {
      steps = new ArrayList<>();
    } else {
      ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
      // The target's password is passed to the rsync probe call.
      byte[] pass = getPassword(patchTarget);
      boolean isRSync = false;

      // rsyncFound interprets the probe result, and false makes the plain copy command the one
      // chosen below.
      GISystemCall.ExecReturn ret = GISystemCall.process("rsync --version", null, pass);
      isRSync = DBPatchingUtil.rsyncFound(ret);

      _logger.fine("Found rsync command: " + isRSync);

      // create Execution Steps for copying Oracle Home
      steps = getCopyHomeCommandExecutionSteps(configGraph, patchTarget, isRSync);
    }
    return steps;
  }

  /**
   * Get steps for copying the Oracle home
   *
   * @param configGraph - configuration graph
   * @param patchTarget - current patch target under patching
   * @param isRSync - Is rSync utility available on this host.
   * @return list of ExecutionSteps.
   * @throws OPatchAutoException
   */
  private List<ExecutionStep> getCopyHomeCommandExecutionSteps(ConfigGraph configGraph,
                                                               PatchTarget patchTarget,
                                                               boolean isRSync)
          throws OPatchAutoException {

    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList =
            new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();
    // Only the TYPE entry differs between the two cases: RSyncDBHome when rsync was found,
    // CopyDBHome otherwise.
    if (isRSync) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE,
              DBCommandActionType.RSyncDBHome.toString());
    } else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE,
              DBCommandActionType.CopyDBHome.toString());
    }
    // The copy runs as the global root user, whichever command type was chosen.
    argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS,
            DBCommandParameters.GLOBAL_ROOT_USER.getValue());
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Copy-Oh-Title");
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Copy-Oh-Message");


    ActionType actionType =
            CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION,
                    argList);
    // The stripe is built from the target's stripe name and the target home derived from its
    // product type, with null as the third argument.
    actionType.setActsOn("OracleHome");
    Stripe stripe = CommandDetailsGenerator
            .getStripe(DBPatchingHelper.getStripeName(patchTarget),
                    DBPatchingHelper.getTargetHomeFromProductType(patchTarget), null);
    actionType.setStripe(stripe);

    // The command is requested for the APPLY phase with services UP and the MANUAL strategy, and
    // getsteps turns it into steps against the config graph.
    PatchingPhase phase =
            CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.UP);
    Command stopStartDBConsoleCommand =
            PatchPlanner.getInstance().getCommandFactory()
                    .getCommand(actionType, Strategy.MANUAL, phase);
    List<ExecutionStep> steps =
            getsteps(configGraph, patchTarget, actionType, stopStartDBConsoleCommand);

    return steps;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    String statusMsg = null;
    // Banner placed before and after the begin and end log lines.
    String formatStr = "\n********************\n";
    switch (status) {
      case incomplete:
        // start message, going to start the apply.
        statusMsg =
                getLocalizedString("CopyHomePatchAction.start.message", patchTarget.toReportingString());
        // Only the start and success cases write a log banner; failure returns just the localized
        // message.
        _logger.info(formatStr + "Begin Copy oracle " + patchTarget.toReportingString() + formatStr);
        break;
      case success:
        // success message, user can see this while the process will return success to driver
        statusMsg =
                getLocalizedString("CopyHomePatchAction.success.message", patchTarget.toReportingString());
        _logger.info(formatStr + "End Copy oracle " + patchTarget.toReportingString() + formatStr);
        break;
      case failure:
        // failure message, user can see this while the process will return failure to driver
        statusMsg =
                getLocalizedString("CopyHomePatchAction.failure.message", patchTarget.toReportingString());
        break;
      // Statuses not handled here fall back to the base class message.
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
        break;
    }
    return statusMsg;

  }

  @Override
  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
    // Base post-processing always runs, even when the action failed.
    super.postExecute(patchTarget, patchActionResult);

    // skip post execution updates if action failed
    if (patchActionResult.isFailure()) return;

    // create home clone and set it patchtarget
    if (getPatchSession().getPatchTracking() != null ) {
      // Clone bookkeeping happens only when the session has patch tracking set; otherwise the
      // method does nothing more.
      OracleHome cloneHome = null;
      ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
      List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
      // Homes are matched by comparing their path with the target home location, ignoring case,
      // and the first element of the first match's clone list is taken.
      for (OracleHome oh : oracleHomes) {
        if (oh.getPath()
                .equalsIgnoreCase(patchTarget.getHome().getLocation())) {
          cloneHome =
                  (OracleHome) (PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(oh))
                          .get(0);
          break;
        }
      }

      // set CloneHome
      Home clonePatchTarget = patchTarget.getHome().getShallowCopy();
      // The copy from getShallowCopy gets the clone path as its location and is then stored as the
      // target's home clone.
      clonePatchTarget.setLocation(cloneHome.getPath());
      ((MutablePatchTarget) patchTarget).setHomeClone(clonePatchTarget);
      // The report names the location from getHome(true), the clone path and the target's host.
      Reporting.report("Clone of oracle home " + patchTarget.getHome(true).getLocation()
              + " is " + cloneHome.getPath() + " on host "
              + patchTarget.getHost().getHost());

      // remove active lock if it exists
      cleanupCloneHome(cloneHome.getPath(), patchTarget.getHost().getHost());
      return;
    }
  }

  /**
   * Deletes the local active lock for the given home on the given host, passing true as the third
   * argument.
   */
  private void cleanupCloneHome(String home, String host) {
    DBPatchingHelper.deleteLocalActiveLock(home, host, true);
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    // Accepts SIHA, SIDB, CRS and RAC product types.
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }
}
