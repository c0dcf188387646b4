/*
 * Shuts down a single-instance database home for patching, and is registered for both the shutdown
 * goal and the finalize-binary-patching goal. isActionRequired makes the decision by session mode.
 * For SIDB_ONLY sessions it depends on whether the database reports being up; otherwise it depends
 * on whether the session is out-of-place, whether the stack is running and whether the patch needs
 * an instance shutdown. Along the way it stores the SID that generateSteps later uses to stop the
 * listener. runCommand reports which databases the first srvctl command stopped.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.siha;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBShutDownStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.SystemInstance;
import dbmodel.db_crs.SIDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

public class SIDBShutDownAction extends DBShutDownStartupAction {
  Logger logger = Logger.getLogger(SIDBShutDownAction.class.getName());

  /**
   * Filled only by isActionRequired, past its SIDB_ONLY branch, and read by generateSteps for the
   * listener command, so generateSteps relies on that call having run first; otherwise the field
   * keeps its initial value.
   */
  private String strSID = "";

  public SIDBShutDownAction() {
    super(ShutdownPhase.Goal.shutdown, OfflinePhase.Goal.finalize_binary_patching);
  }

  @Override
  public int getOrderingWeight(Goal phase) {
    if (phase.equals(OfflinePhase.Goal.finalize_binary_patching)) {
      // Weight 40 applies only to the finalize_binary_patching goal; every other goal uses the
      // parent's weight.
      return 40;
    } else {
      return super.getOrderingWeight(phase);
    }
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    boolean isRequired = super.isActionRequired(patchTarget);
    if (!isRequired) {
      return isRequired;
    }
    // Read outside the try, so a failure here is not rewrapped as PatchActionException.
    boolean oopPatchingSession = DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions());
    try {
      Boolean isSidbOnly = Boolean
          .parseBoolean((getPatchSession().getOptions()
              .getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue()));
      _logger.info("isSIDBonly " + isSidbOnly);

      if (isSidbOnly) {
        // for SIDB-only, shut down only if the database is up
        SystemInstance systemInstance = PatchPlanner.getInstance().getSystemInstance();
        // SIDB_ONLY sessions look only at the first SIDatabase target: "Y" in any letter case
        // means required, and any other value, null included, means not required; the SID and
        // later checks are skipped.
        SIDatabase siDatabase = (SIDatabase) systemInstance.getTargetsOfType(SIDatabase.class).get(0);
        String sidbDbUp = siDatabase.getShardProperty().getIsDatabaseUp();
        if ("Y".equalsIgnoreCase(sidbDbUp)) {
          isRequired = true;
        } else {
          isRequired = false;
        }
        return isRequired;
      }

      strSID = getPatchSession().getOptions().getOption(DBProductParameterConstants.SID.getValue())
          .getValue();
      Boolean isSidb = Boolean
          .parseBoolean((getPatchSession().getOptions()
              .getOption(DBProductParameterConstants.SIDB.getValue()).getValue()));
      _logger.info("isSIDB " + isSidb);
      // The SID is kept both in this field and in the shared SessionData instance.
      SessionData.getInstance().setSID(strSID);
      String home = patchTarget.getHome().getLocation();

      // Out-of-place sessions never need this shutdown; in-place ones skip it when SIDB is off and
      // the cluster stack is down, or when the home's patch needs no instance shutdown.
      if (oopPatchingSession) {
        return false;
      } else {
        if (isSidb != null && !isSidb && !ClusterInformationLoader.getInstance().isStackRunning()) {
          return false;
        } else if (!oopPatchingSession && !CommandUtils.isInstanceShutdownPatch(home)) {
          isRequired = false;
        }
      }
    } catch (Exception e) {
      // Any exception from the checks above is rethrown carrying only its message.
      throw new PatchActionException("Exception : " + e.getMessage());
    }
    _logger.info("isRequired: " + isRequired);
    return isRequired;
  }

  @Override
  public List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // The parent's steps come first and the home-stop steps are appended after them.
    List<ExecutionStep> generatedSteps = super.generateSteps(patchTarget);

    // For SIDB, stop a running listener before stopping the home
    Boolean isSidb = Boolean
            .parseBoolean((getPatchSession().getOptions()
                    .getOption(DBProductParameterConstants.SIDB.getValue()).getValue()));
    if (isSidb != null && isSidb && checkListenerStatus(patchTarget)) {
        // The listener-down flag is set before the stop command runs and stays set even if that
        // command fails, which is only logged.
        SessionData.getInstance().setListenerDown(true);
        String cmd = getListenerCmd(patchTarget, patchTarget.getHome().getLocation(), strSID, false);
        patchTarget.getHome(true).getLocation();
        byte[] pwd = null;
        // The listener is stopped as root immediately, while steps are being built, not as a
        // returned step, so generating steps alone already changes the listener.
        GISystemCall.ExecReturn ret = GISystemCall.process(cmd, "root", pwd);
        if (!ret.isOK()) {
            _logger.info("Listener stop completed with errors ....");
        }
    }

    List<ExecutionStep> sqlSteps = getStopOracleHomeCommandExecutionSteps(configGraph, patchTarget,
        "sidb", "OracleHome");
    generatedSteps.addAll(sqlSteps);
    return generatedSteps;
  }

  @Override
  protected ExecutionResult runCommand(PatchTarget patchTarget, ExecutionStep executionStep)
      throws CommandFailureException {
    ExecutionResult status = super.runCommand(patchTarget, executionStep);
    // A null or unsuccessful status is returned as is, with nothing reported.
    if (status != null && status.isSuccessful()) {
      // report the list of databases stopped by the first srvctl command
      for (ExecutionStep.Command command : executionStep.getCommand()) {
        // Only the first command whose text contains srvctl is examined; for example, with
        // commands [A, srvctl stop home, srvctl other], only the second yields a report and the
        // loop then stops, even if its list is empty.
        if (command.getValue().indexOf("srvctl") != -1) {
          String listOfDBStopped = listOfDatabasesStopped(command.getValue());
          if (listOfDBStopped != null && listOfDBStopped.length() > 0) {
            Reporting.report(
                getLocalizedString("ShutdownAction.sidb.down.message", listOfDBStopped));
          }
          break;
        }
      }
    }
    return status;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    // Builds a new set holding only the SIDB product type on every call.
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }
}
