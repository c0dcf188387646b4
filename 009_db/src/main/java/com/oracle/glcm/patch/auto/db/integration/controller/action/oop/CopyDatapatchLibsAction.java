/*
 * Runs the sqlpatch copy script from a target's source home into its clone home, during a rollback
 * in an out-of-place patching session. isActionRequired gates the action: the superclass check
 * must pass, and the session must be out-of-place, a rollback and not analyze. generateSteps then
 * asks generateCommand for the perl command line. generateCommand returns null when
 * copy_sqlpatch_files.pl is absent, in which case no step is produced. The single step runs on the
 * target's host as the owner of the home's oraInst.loc, or as the JVM user when the configuration
 * is static.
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

public class CopyDatapatchLibsAction extends DBCommonPatchAction {

  /**
   * Records written through this field go under SqlPatchCommand's logger name, not this class's.
   * generateSteps logs its generated command through the inherited _logger and its skip message
   * here.
   */
  Logger logger = Logger.getLogger(SqlPatchCommand.class.getName());

  public CopyDatapatchLibsAction() {
    // Registers the action under the binary_patching goal of the offline phase.
    super(OfflinePhase.Goal.binary_patching);
  }

  /**
   * Targets which supports this action
   *
   * @return list of supported targets
   */
  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    return targetList;
  }

  /**
   * @inheritDoc
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // A false from the superclass short-circuits before any session options are read.
    boolean isActionRequired = super.isActionRequired(patchTarget);
    if (!isActionRequired) {
      return isActionRequired;
    }

    OPatchAutoOptions options = getPatchSession().getOptions();
    // All three conditions must hold; for example an out-of-place apply, which is not a rollback,
    // or any analyze run, yields false.
    if (DBPatchingHelper.isOOPPatchingSession(options) && getPatchSession().isRollback() && !getPatchSession().isAnalyze()) {
      isActionRequired = true;
    }else {
      isActionRequired = false;
    }

    return isActionRequired;
  }

  /**
   * @inheritDoc
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  /**
   * Builds a single step that runs the sqlpatch copy script as the home owner on the target host.
   * Returns no steps when the script is not available.
   */
  @Override
  protected List<ExecutionStep> generateSteps(final PatchTarget patchTarget) throws OPatchAutoException {
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    String cmd = generateCommand(patchTarget);

    // A null command from generateCommand (missing script) or a blank one leaves the list empty,
    // so the action executes nothing for this target.
    if (!StringUtil.isNullOrEmpty(cmd, true)) {
      _logger.fine("Command generated ::" + cmd);
      // The step is built around a bare ActionType; only the command, user and host set below
      // describe what it does.
      ActionType actionType = new ActionType();

      ExecutionStep executionStep = new ExecutionStep(actionType);
      executionStep.getCommand().add(new ExecutionStep.Command(cmd));
      String ohOwner = null;

      // For a non-static configuration the step runs as the owner of oraInst.loc in the home from
      // getHome(true); otherwise it runs as the current JVM user.
      if (!DBPatchingHelper.isStaticConfiguration(getPatchSession().getOptions())) {
        ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
      }else {
        ohOwner = System.getProperty("user.name");
      }

      User user = new User();
      user.setValue(ohOwner);
      executionStep.setUser(user);

      //Setting Host information
      Host host = new Host();
      // Both the name and the display name of the step's host are the target host's host string.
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
   * Builds the command with the source home's bundled perl; for source /u01/db and clone /u01/db_c
   * the result is "/u01/db/perl/bin/perl /u01/db/sqlpatch/copy_sqlpatch_files.pl -src_home /u01/db
   * -dest_home /u01/db_c". Paths are joined with "/", so a location ending in "/" gives a doubled
   * separator. getHomeClone must already be set, as CopyHomePatchAction.postExecute does.
   */
  private String generateCommand(PatchTarget patchTarget) {
    StringBuilder copySqlpatchCmd = new StringBuilder();
    String sourceHome = patchTarget.getHome(true).getLocation();
    String destHome = patchTarget.getHomeClone().getLocation();
    copySqlpatchCmd.append(sourceHome + "/perl/bin/perl " + sourceHome + "/sqlpatch/copy_sqlpatch_files.pl "
            + "-src_home " + sourceHome + " " + "-dest_home " + destHome);
    File copySqlpatchScript = new File(sourceHome + "/sqlpatch/copy_sqlpatch_files.pl");
    // The script's existence is checked with java.io.File on the filesystem of the JVM running
    // this method.
    if (copySqlpatchScript.exists()) {
      return copySqlpatchCmd.toString();
    } else {
      logger.info("Script for copying sqlpatch is not available.");
      return null;
    }
  }

  public boolean isRollbackSupported() {
    return true;
  }

  public boolean isAnalyzeSupported() {
    // Analyze is unsupported, matching isActionRequired, which also returns false in analyze
    // sessions.
    boolean isAnalyzeSupported = false ;
    return isAnalyzeSupported;
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  @Override
  public int getOrderingWeight(Goal goal) {
    // The same weight, 90, is returned whatever the goal.
    return 90;
  }
  
  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    String statusMsg = null;

    // Each listed status maps to a message key under CopyDatapatchLibsAction with the target's
    // reporting string; any other status falls back to the superclass message.
    switch (status) {
      case incomplete:
        statusMsg =  getLocalizedString("CopyDatapatchLibsAction.start.message", patchTarget.toReportingString());
        break;
      case success:
        statusMsg =  getLocalizedString("CopyDatapatchLibsAction.success.message", patchTarget.toReportingString());
        break;
      case warning:
        statusMsg =  getLocalizedString("CopyDatapatchLibsAction.warning.message", patchTarget.toReportingString());
        break;
      case failure:
        statusMsg =  getLocalizedString("CopyDatapatchLibsAction.failure.message", patchTarget.toReportingString());
        break;
      default:
        statusMsg = super.getStatusMessage(patchTarget, status);
        break;
    }

    return statusMsg;
  }

  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(handler, container);
  }

  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,PatchActionExecutorContainer container) throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);
  }

  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    PatchAction patchAction = super.clone();
    return patchAction;
  }
}
