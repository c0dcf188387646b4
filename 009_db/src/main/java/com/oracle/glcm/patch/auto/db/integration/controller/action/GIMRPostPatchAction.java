/*
 * Builds the post-patch step for a GIMR home on RAC targets: a single "mgmtca applyDatapatch"
 * command with -postPatchApply or -postPatchRollback and the IDs of the patches analyzed for that
 * home. The step runs on the target host as the home owner. isActionRequired limits the action to
 * GIMR homes in sessions that are neither out-of-place nor analyze, and rollback sessions still
 * run. The action sits in the startup goal with weight 60 there, after GIMRPrePatchAction's
 * shutdown step. When the patch ID list is null or empty, generateSteps returns null instead of a
 * list.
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
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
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

public class GIMRPostPatchAction extends DBCommonPatchAction {

  /**
   * getStatusMessage logs through the inherited _logger, not this field; only generateSteps uses
   * this one.
   */
  Logger logger = Logger.getLogger(GIMRPostPatchAction.class.getName());

  public GIMRPostPatchAction() {
    // Runs in the startup goal, after the binaries have been patched.
    super(StartupPhase.Goal.startup);
  }

  /*
   * Running this on RAC only.
   */
  @Override
  public Set<String> getSupportedProductTypes() {
    // Covers the plain, shared and non-shared RAC product types.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue());
    return targetList;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    DBPatchingHelper.getTargetHomeFromProductType(patchTarget);
    String sourceHome = patchTarget.getHome(true).getLocation();

    // The regex strips any run of trailing slashes. For example, "/u01/grid//" becomes
    // "/u01/grid", so "/bin/mgmtca" is appended with a single slash.
    sourceHome = sourceHome.replaceAll("/+$", ""); // Remove trailing "/"
    StringBuilder postPatchGIMRcmd = new StringBuilder();
    postPatchGIMRcmd.append(sourceHome + "/bin/mgmtca applyDatapatch ");
    // The same action serves both directions; the session's rollback flag picks the mgmtca mode.
    if (getPatchSession().isRollback()) {
      postPatchGIMRcmd.append(" -postPatchRollback ");
    } else {
      postPatchGIMRcmd.append(" -postPatchApply ");
    }

    getPatchSession();
    // The analyzed patch list is looked up with the normalised home path as its key.
    String idList = DBPatchingHelper.getPatchIDList(SessionData.getInstance().getAnalyzedPatchList(sourceHome));
    // The null check only guards the append; whether a step is built is decided by the blank check
    // below.
    if (idList != null) {
      postPatchGIMRcmd.append(" -id " + idList);
    }
    final String cmd = postPatchGIMRcmd.toString();

    // When the ID list is null or empty, no step is built and the method falls through to return
    // null.
    if (!StringUtil.isNullOrEmpty(idList, true)) {
      logger.info("Command generated ::" + cmd);

      ActionType actionType = new ActionType();
      ExecutionStep executionStep = new ExecutionStep(actionType);
      executionStep.getCommand().add(new ExecutionStep.Command(cmd));

      String ohOwner = null;
      // Without static configuration, the command runs as the owner of the home's oraInst.loc.
      // Otherwise it runs as the JVM's user.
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
      return executionList;
    }
    logger.info("Skipping action to run GIMR Postpatch command since no step got generated");
    // Callers receive null, not an empty list, when there is nothing to run.
    return null;
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);
    if (!isActionRequired) {
      return isActionRequired;
    }

    // The cast assumes the home is a HomeImpl; any other home type throws ClassCastException.
    // Homes that are not GIMR homes are skipped.
    if (!((HomeImpl) patchTarget.getHome()).isGIMRHome()) {
      return false;
    }

    OPatchAutoOptions options = getPatchSession().getOptions();

    // Required only for in-place sessions outside analyze mode.
    if (!DBPatchingHelper.isOOPPatchingSession(options) && !getPatchSession().isAnalyze()) {
      isActionRequired = true;
    } else {
      isActionRequired = false;
    }

    return isActionRequired;
  }

  public boolean isAnalyzeSupported() {
    boolean isAnalyzeSupported = false;
    return isAnalyzeSupported;
  }

  @Override
  public int getOrderingWeight(Goal goal) {
    // The weight of 60 applies only to the startup goal; every other goal keeps the base weight.
    if (goal.equals(StartupPhase.Goal.startup))
      // patch action precedence
      return 60;
    else
      // use superclass value
      return super.getOrderingWeight(goal);
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    String statusMsg = null;
    // Surrounds the begin and end log lines with asterisk rows so they stand out in the log.
    String formatStr = "\n********************\n";
    switch (status) {
    case incomplete:
      statusMsg = getLocalizedString("GIMRPostPatchAction.start.message",
                                     patchTarget.toReportingString());
      // Only the start and success statuses write the banner; warning and failure only return
      // their messages.
      _logger.info(formatStr + "Begin GIMR postpatch on " + patchTarget.toReportingString() + formatStr);
      break;
    case success:
      statusMsg = getLocalizedString("GIMRPostPatchAction.success.message",
                                     patchTarget.toReportingString());
      _logger.info(formatStr + "End GIMR postpatch on " + patchTarget.toReportingString() + formatStr);
      break;
    case warning:
      statusMsg = getLocalizedString("GIMRPostPatchAction.warning.message",
                                     patchTarget.toReportingString());
      break;
    case failure:
      statusMsg = getLocalizedString("GIMRPostPatchAction.failure.message",
                                     patchTarget.toReportingString());
      break;
    default:
      statusMsg = super.getStatusMessage(patchTarget, status);
      break;
    }
    return statusMsg;
  }

  public boolean isRollbackSupported() {
    // Rollback is supported because generateSteps switches to -postPatchRollback.
    return true;
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  /*
   * If the action has to be run in remote hosts, the action definitions need to be serialized/deserialized. If the
   * implementation needs more data, override in subclass.
   */
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
                                               PatchActionExecutorContainer executors )
                                                                                      throws RemoteConnectionException,
                                                                                             PatchActionException {
    super.prepareRemoteActionExecutionHost(handler, executors);
  }

  /*
   * If the action has to be run in remote hosts, the action definitions after deserialized has to be set on the
   * target side. If the implementation needs more data, override in subclass.
   */
  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                    PatchActionExecutorContainer executors )
                                                                                           throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(patchSession, executors);
  }
  
  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    // Delegates to the base class; this class adds no state besides its logger.
    PatchAction patchAction = super.clone();
    return patchAction;
  }

}
