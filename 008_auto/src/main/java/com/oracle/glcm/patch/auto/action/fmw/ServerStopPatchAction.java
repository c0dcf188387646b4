package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.ShutdownPhase;
import com.oracle.glcm.patch.auto.product.ActionResultWrapper;
import com.oracle.glcm.patch.auto.product.FmwProductSupport;
import com.oracle.glcm.patch.auto.product.InstanceProperties;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Patch action to stop a WebLogic Server prior to patching the HOME/Instance.
 * For out-of-place patching it runs during the finalize step instead of the
 * shutdown step.
 */
public class ServerStopPatchAction extends CommonPatchAction {

  public ServerStopPatchAction() {
    // Registered for two goals; isActionRequired picks one of them depending on whether
    // out-of-place patching is enabled.
    super(new Goal[] {ShutdownPhase.Goal.shutdown, OfflinePhase.Goal.finalize_binary_patching});
  }

  /**
   * @return Set<String> types for which this patch action is valid
   */
  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> productTypes = new LinkedHashSet<String>();
    productTypes.add(FmwProductSupport.getFmwProductType().getType());
    return productTypes;
  }

  /**
   * @param patchTarget Candidate patch target
   * @return true if this patch action should process the patch target,
   *              false otherwise
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

    // Skip the finalize step when not out-of-place
    // and the shutdown step when out-of-place
    if((getPatchSession().getCurrentGoal() == OfflinePhase.Goal.finalize_binary_patching
        && !getPatchSession().isOutOfPlacePatchingEnabled())
        || (getPatchSession().getCurrentGoal() == ShutdownPhase.Goal.shutdown
            && getPatchSession().isOutOfPlacePatchingEnabled())) {
      // Exactly one of the two goals runs per session: finalize_binary_patching when out-of-place,
      // shutdown otherwise.
      return false;
    }

    FmwProductSupport fmwProductSupport =
      (FmwProductSupport)getPatchSession().getProductSupportManager()
                                          .getProductSupportForProductType("fmw");

    // if the patch uptime option is FMW_ONLINE, then we don't need to do
    // anything
    if(fmwProductSupport.getPatchUptimeOption().isOnline()) {
      _logger.info("Stop of servers for " + patchTarget +
                   " skipped because patch uptime option is FMW_ONLINE.");
      return false;
    }

    return true;
  }

  /**
   * @return true if this patch action can process candidate patch targets
   *         which are not local, but has an action which can be taken locally,
   *         false otherwise
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  /**
   * @return true if the support for executing this action on remote patch
   *         targets is handled internally
   */
  public boolean isRemoteExecutionHandled(PatchTarget patchTarget)
                                                       throws OPatchAutoException {
    // Always true, unlike the start action, which also depends on the admin server flag and node
    // manager id.
    return true;
  }

  /**
   * @return true if rollback is supported (assuming apply/execute is
   *         successful)
   */
  public boolean isRollbackSupported() {
    return true;
  }

  /**
   * @return Weight value to be used when ordering this patch action relative
   *         to other patch action
   */
  @Override
  public int getOrderingWeight(Goal goal) {
    // Weight 50 is below the start action's 60.
    return 50;
  }

  /**
   * @return Display Name
   */
  public String getDisplayName() {
    return OPatchAutoHelper.getLocalizedString("ServerStopPatchAction.display.name");
  }

  public void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {

    OPatchAutoOptionGroup instanceOptionGroup = options.getOptionGroup("fmw.instance.option.group");
    instanceOptionGroup.setEnabled(true);

    // enable the instance admin options only for the goal at which servers are stopped
    boolean oop = Boolean.parseBoolean(options.getOption("out.of.place").getValue());
    // Must stay in step with the goal choice in isActionRequired, so the admin options are enabled
    // only for the goal that really stops servers.
    if((goals.contains(OfflinePhase.Goal.finalize_binary_patching) && oop)
       || (goals.contains(ShutdownPhase.Goal.shutdown) && !oop)) {
      OPatchAutoOptionGroup instanceAdminOptionGroup =
        options.getOptionGroup("fmw.instance.admin.option.group");
      instanceAdminOptionGroup.setEnabled(true);
    }
  }

  /**
   * Executes this patch action for the specified candidate patch target.
   *
   * @param patchTarget Candidate node
   * @return Result of the execution
   */
  public PatchActionResult execute(PatchTarget patchTarget) {
    try {
      _logger.info("Executing " + getDisplayName() +
                   " on patch target " + patchTarget);

      PatchSession patchSession = getPatchSession();
      FmwProductSupport productSupport =
        (FmwProductSupport)patchSession.getProductSupportManager().getProductSupportForProductType("fmw");

      // stop the servers
      ActionResultWrapper actionResult =
        productSupport.getFmwPlatformWrapper().stopServers(getPatchSession(),
                                                           patchTarget);

      // load up the environment topology model
      FmwActionHelper.buildEnvironmentModelFromDiscovery(productSupport,
                                                         getPatchSession(),
                                                         patchTarget);

      PatchActionStatus status;
      if(actionResult.isSuccess() || actionResult.isSuccessNoAction()) {
        _logger.info(getDisplayName() + " patch action successful for " + patchTarget +
                     " with status code " + actionResult.getStatusCodeString());

        status = PatchActionStatus.success;

        // check the result for each server
        String serverIdsVal =
          patchTarget.getInstance().getProperty(InstanceProperties.serverIds.name());
        // serverIds is not null-checked here; a missing property throws NullPointerException,
        // which the catch below turns into a failure result.
        for(String serverId:serverIdsVal.split(",")) {
          ActionResultWrapper serverResult = actionResult.getChildResultForTarget(serverId);
          // Defaults to false, so a server missing from the results is recorded as not stopped,
          // and the start action later skips it.
          Boolean serverStopped = false;

          if(serverResult == null) {
            _logger.warning("Unable to find server id " + serverId + " in action results " + actionResult);
          } else {
            _logger.info("Server " + serverId + " had status code " +
                         serverResult.getStatusCodeString());

            serverStopped = serverResult.isSuccess();
          }

          // indicate whether the given server was stopped or not
          patchTarget.getInstance().setProperty(serverId + "-ServerStopped",
                                                serverStopped.toString());
        }

        // update instance properties
        patchTarget.getInstance().setProperty("ServersStopped",
                                              String.valueOf(actionResult.isSuccess()));
        // Set even when only some servers stopped, which is why the per-server flags are what
        // decide which servers are restarted.
        patchTarget.getInstance().setProperty("ServersRunning", "false");

      } else {
        _logger.log(Level.WARNING, getDisplayName() + " patch action failed for " + patchTarget +
                                   ". Details: " + actionResult.getStatusDetail());
        status = PatchActionStatus.failure;
      }

      PatchActionResult result = new PatchActionResult(status);
      result.addDetail(actionResult.getStatusDetail());

      return result;

    } catch (Throwable e) {
      _logger.log(Level.SEVERE, getDisplayName() + " patch action failed.", e);
      return new PatchActionResult(e);
    }
  }
}
