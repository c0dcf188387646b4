/*
 * Defines a binary-patching action that, during an out-of-place rollback, copies sqlpatch files
 * from the target's home into its cloned home by running a Perl script that ships in that home.
 * isActionRequired first defers to the base class check, then admits the action only when the
 * session is out-of-place, a rollback and not an analyze run. generateSteps asks generateCommand
 * for the command line, which is null when the script file is absent. It wraps a non-empty command
 * into one execution step bound to the home owner and the target host. Status messages map each
 * outcome to a localized key that carries the target's reporting string.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands.SqlPatchCommand;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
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

/*
 * Runs copy_sqlpatch_files.pl to copy the sqlpatch files from the home to the
 * cloned home during an OOP rollback.
 */
public class CopyDatapatchLibsAction extends DBCommonPatchAction {
  // Set up logger instance.
  Logger logger = Logger.getLogger(SqlPatchCommand.class.getName());

  /**
   * Registers the action under the offline binary_patching goal; getOrderingWeight then places it
   * within that goal.
   */
  public CopyDatapatchLibsAction() {
    super(OfflinePhase.Goal.binary_patching);
  }

  /*
   * We need to support only SIDB and RAC.
   */
  @Override
  public Set<String> getSupportedProductTypes() {
    // A new set is built on each call and holds only the SIDB and RAC product type values.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }

  /**
   * The result is true only when the base check passes and the session is out-of-place, a rollback
   * and not analyze. For example, an out-of-place apply session, or a rollback run in analyze
   * mode, both give false.
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget)
      throws PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);

    /*
     * If this action is not required such as for the wrong product type,
     * simply return.
     */
    if (!isActionRequired) {
      return isActionRequired;
    }

    /*
     * This is an OOP patch action, so it should run only for an OOP rollback
     * session. And it should not run during the analyze phase.
     */
    OPatchAutoOptions options = getPatchSession().getOptions();

    // All three conditions must hold: the out-of-place mode comes from the session options, while
    // the rollback and analyze flags come from the session itself.
    if (DBPatchingHelper.isOOPPatchingSession(options)
        && getPatchSession().isRollback() && !getPatchSession().isAnalyze()) {
      isActionRequired = true;
    } else {
      isActionRequired = false;
    }

    return isActionRequired;
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
      throws OPatchAutoException {
    // The list holds at most one step and stays empty when no command is generated, so nothing is
    // run for this target.
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    // generateCommand returns null when copy_sqlpatch_files.pl is missing from the source home;
    // the blank check below treats that the same as an empty command.
    String cmd = generateCommand(patchTarget);
    if (!StringUtil.isNullOrEmpty(cmd, true)) {
      _logger.fine("Command generated ::" + cmd);
      ActionType actionType = new ActionType();
      ExecutionStep executionStep = new ExecutionStep(actionType);
      executionStep.getCommand().add(new ExecutionStep.Command(cmd));

      String ohOwner = null;

      // The static-configuration flag is read from the session options, and the owner chosen here
      // becomes the run-as user of the step.
      if (!DBPatchingHelper
          .isStaticConfiguration(getPatchSession().getOptions())) {
        // Each target home can be owned by different users . Hence, we need to
        // set the user attributes appropriately.
        ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.
            getHome(true).getLocation(), "oraInst.loc"));
      } else {
        // For static configurations, the fnd framework need not do the su
        // based
        // command execution.
        ohOwner = System.getProperty("user.name");
      }

      // The step records who runs the command and on which host; both the display name and the
      // name take the target's host string.
      User user = new User();
      user.setValue(ohOwner);
      executionStep.setUser(user);

      Host host = new Host();
      host.setDisplayName(patchTarget.getHost().getHost());
      host.setName(patchTarget.getHost().getHost());
      executionStep.setHost(host);
      executionList.add(executionStep);
    } else {
      logger.fine("Skipping action to update datapatch libraries");
    }
    return executionList;
  }

  /**
   * Uses the target's home (getHome(true)) as the source and its cloned home as the destination,
   * and runs the script with the Perl interpreter bundled in the source home. For example, home
   * /u01/a and clone /u01/b give '/u01/a/perl/bin/perl /u01/a/sqlpatch/copy_sqlpatch_files.pl
   * -src_home /u01/a -dest_home /u01/b'.
   */
  private String
      generateCommand(PatchTarget patchTarget) {

    String sourceHome;
    String destHome;
    StringBuilder copySqlpatchCmd = new StringBuilder();
    sourceHome = patchTarget.getHome(true).getLocation();
    destHome = patchTarget.getHomeClone().getLocation();

    copySqlpatchCmd.append(sourceHome + "/perl/bin/perl " + sourceHome +
        "/sqlpatch/copy_sqlpatch_files.pl" + " -src_home " + sourceHome +
        " -dest_home " + destHome);

    // The script's existence is checked on the local file system after the command text is built;
    // a missing script yields null rather than an empty string.
    File copySqlpatchScript = new File(sourceHome +
        "/sqlpatch/copy_sqlpatch_files.pl");

    if (copySqlpatchScript.exists()) {
      return copySqlpatchCmd.toString();
    } else {
      logger.info("Script for copying sqlpatch is not available.");
      return null;
    }

  }

  /**
   * Rollback support matches isActionRequired, which only selects rollback sessions.
   */
  public boolean isRollbackSupported() {
    return true;
  }

  /**
   * Analyze is never supported, in line with isActionRequired rejecting analyze sessions.
   */
  public boolean isAnalyzeSupported() {
    boolean isAnalyzeSupported = false;

    return isAnalyzeSupported;
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  /**
   * The weight is a fixed 90 whatever goal is passed in.
   */
  @Override
  public int getOrderingWeight(Goal goal) {
    return 90;
  }

  /**
   * Incomplete, success, warning and failure each map to this action's localized key, filled with
   * the target's reporting string; any other status falls back to the base class message.
   */
  @Override
  public String getStatusMessage(PatchTarget patchTarget,
      PatchActionStatus status) {
    String statusMsg = null;
    switch (status) {
      case incomplete:
        statusMsg =
            getLocalizedString("CopyDatapatchLibsAction.start.message",
              patchTarget.toReportingString());
        break;
      case success:
        statusMsg =
            getLocalizedString("CopyDatapatchLibsAction.success.message",
              patchTarget.toReportingString());
        break;
      case warning:
        statusMsg =
            getLocalizedString("CopyDatapatchLibsAction.warning.message",
              patchTarget.toReportingString());
        break;
      case failure:
        statusMsg =
            getLocalizedString("CopyDatapatchLibsAction.failure.message",
              patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);

    }
    return statusMsg;
  }

  /**
   * Adds no preparation of its own beyond the base class, and the same holds for environment setup
   * and clone below.
   */
  @Override
  public void prepareRemoteActionExecutionHost(
      RemoteConnectionHandler connHandler,
      PatchActionExecutorContainer patchActionExecutorContainer)
      throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(connHandler,
      patchActionExecutorContainer);

  }

  @Override
  public void setupRemoteActionExecutionEnvironment(
      MutablePatchSession masterPatchSession,
      PatchActionExecutorContainer currentRemoteExecutor)
      throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(masterPatchSession,
      currentRemoteExecutor);
  }

  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    PatchAction patchAction = super.clone();
    return patchAction;
  }
}
