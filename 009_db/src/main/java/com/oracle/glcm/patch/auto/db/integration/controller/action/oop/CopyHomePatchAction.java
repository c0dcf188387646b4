/*
 * Creates a copy of an Oracle home during the prepare goal of out-of-place patching, then records
 * where the copy lives. isActionRequired limits this to out-of-place prepare or single
 * out-of-place sessions. generateSteps probes for rsync by running "rsync --version" through
 * GISystemCall, then has getCopyHomeCommandExecutionSteps build a root-run RSyncDBHome or
 * CopyDBHome command through the PatchPlanner command factory. For a shared home, only the first
 * node gets steps. After a run that did not fail, postExecute finds the clone of the target's home
 * in the PatchPlanner config graph, stores it as the target's home clone and reports it. That
 * clone location is what getHomeClone returns later, as in CopyDatapatchLibsAction.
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

public class CopyHomePatchAction extends DBCommonPatchAction {

  public CopyHomePatchAction() {
    // Registers the action under the prepare goal, the same goal DeleteInactivePatchesOOP uses.
    super(OfflinePhase.Goal.prepare);
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);
    if (!isActionRequired) {
      return isActionRequired;
    }

    // Action only needed for OOP prepare or single OOP sessions
    return DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions())||DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  @Override
  public boolean isRemoteParallelExecutionSupported() {
    return true;
  }

  /**
   * @inheritDoc
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  public int getOrderingWeight(Goal goal) {

    // Returns 10 for every goal, against 100 for DeleteInactivePatchesOOP in the same prepare
    // goal.
    return 10;
  }

  @Override
  protected List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
    List<ExecutionStep> steps = null;

    // On a shared home every node sees the same files, so OOPSessionInfoHandler decides which node
    // performs the copy.
    if (patchTarget.getHome().isSharedHome()) {
      // A shared home is copied only from the first node; other nodes get no steps
      if(!OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)) {
        // Non-first nodes get an empty list rather than null, so the action runs but executes
        // nothing there.
        steps = new ArrayList<ExecutionStep>();
      }else {
        ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
        // The target's password bytes are handed to GISystemCall.process for the rsync probe.
        byte[] pass = getPassword(patchTarget);

        boolean isRSync = false;
        GISystemCall.ExecReturn ret = GISystemCall.process("bash -c 'rsync --version'", null, pass);

        // Only the probe's outcome, as judged by DBPatchingUtil.rsyncFound, is kept; it selects
        // the RSyncDBHome or CopyDBHome command type.
        isRSync = DBPatchingUtil.rsyncFound(ret);

        _logger.fine("Found rsync command: " + isRSync);

        steps = getCopyHomeCommandExecutionSteps(configGraph, patchTarget, isRSync);
      }
    }else {
      // A non-shared home is copied on each node, with the same probe-and-build sequence as the
      // first-node branch.
      ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
      byte[] pass = getPassword(patchTarget);

      boolean isRSync = false;
      GISystemCall.ExecReturn ret = GISystemCall.process("bash -c 'rsync --version'", null, pass);

      isRSync = DBPatchingUtil.rsyncFound(ret);

      _logger.fine("Found rsync command: " + isRSync);

      steps = getCopyHomeCommandExecutionSteps(configGraph, patchTarget, isRSync);
    }

    return steps;
  }
  /**
   * Fills the parameter map consumed by CommandDetailsGenerator.generateActionType: the command
   * type chosen by isRSync, the root run-as user, and readme title and message keys.
   */
  private List<ExecutionStep> getCopyHomeCommandExecutionSteps(ConfigGraph configGraph, PatchTarget patchTarget, boolean isRSync) throws OPatchAutoException {
    HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = null;
    argList = new HashMap<CommandDetailsGenerator.ActionTypeParams, Object>();

    if(isRSync) {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.RSyncDBHome.toString());
    }else {
      argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, DBCommandActionType.CopyDBHome.toString());
    }

    argList.put(CommandDetailsGenerator.ActionTypeParams.RUN_AS, DBCommandParameters.GLOBAL_ROOT_USER.getValue());
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Copy-Oh-Title");
    argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Copy-Oh-Message");

    ActionType actionType = CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
    // Marks the action as acting on OracleHome targets in the config graph.
    actionType.setActsOn(OracleHome.class.getSimpleName());

    // The stripe ties the command to this target's stripe name and to the home chosen by
    // DBPatchingHelper for its product type.
    Stripe stripe = CommandDetailsGenerator.getStripe(DBPatchingHelper.getStripeName(patchTarget), DBPatchingHelper.getTargetHomeFromProductType(patchTarget), null);

    actionType.setStripe(stripe);
    // The command is requested for the APPLY phase with services in the UP state.
    PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.UP);

    // The factory builds the command for this action type with the MANUAL strategy and that phase;
    // the inherited getsteps then turns it into execution steps against the config graph.
    Command stopStartDBConsoleCommand = PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
    List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, stopStartDBConsoleCommand);

    return steps;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    String statusMsg = null;
    // The banner brackets the begin and end log lines so the copy stands out in the log.
    String formatStr = "\n********************\n";

    // Unlike the other actions in this package, warning has no case of its own here and reaches
    // the superclass message.
    switch (status) {
      case incomplete:
        statusMsg =  getLocalizedString("CopyHomePatchAction.start.message", patchTarget.toReportingString());
        _logger.info(formatStr  + "Begin Copy oracle " + patchTarget.toReportingString()+formatStr);
        break;
      case success:
        statusMsg =  getLocalizedString("CopyHomePatchAction.success.message", patchTarget.toReportingString());
        _logger.info(formatStr + "End Copy oracle " + patchTarget.toReportingString()+formatStr);
        break;
      case failure:
        statusMsg =  getLocalizedString("CopyHomePatchAction.failure.message", patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
        break;
    }

    return statusMsg;
  }
  /**
   *add home clone details in patch tracking
   */

  @Override
  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
    // The superclass hook runs first; a failed copy returns before any clone home is looked up or
    // recorded.
    super.postExecute(patchTarget, patchActionResult);
    if (patchActionResult.isFailure()) {
      return;
    }
    // The clone is recorded only when the session has patch tracking.
    if (getPatchSession().getPatchTracking() != null) {
      OracleHome cloneHome=null;
      ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
      List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
      for (OracleHome oh : oracleHomes) {
        // Homes are matched on path without regard to case; the first match ends the search.
        if (oh.getPath().equalsIgnoreCase(patchTarget.getHome().getLocation())) {
          // Takes the first entry of the clone list that PatchPlanner's clone-home maker returns
          // for the matched home.
          cloneHome = (OracleHome) PatchPlanner.getInstance().getMakeCloneHome().getHomeClone(oh).get(0);
          break;
        }
      }
      // A shallow copy of the target's home keeps its other attributes and changes only the
      // location to the clone path.
      Home clonePatchTarget = patchTarget.getHome().getShallowCopy();
      clonePatchTarget.setLocation(cloneHome.getPath());

      ((MutablePatchTarget) patchTarget).setHomeClone(clonePatchTarget);
      // The report gives the home from getHome(true), its clone path and the target host.
      Reporting.report("Clone of oracle home "+patchTarget.getHome(true).getLocation()+" is "+cloneHome.getPath() +" on host "+patchTarget.getHost().getHost());
    }

  }
  
  @Override
  public Set<String> getSupportedProductTypes() {
    // Covers four product types, including SIHA and CRS, where CopyDatapatchLibsAction covers only
    // SIDB and RAC.
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }
}
