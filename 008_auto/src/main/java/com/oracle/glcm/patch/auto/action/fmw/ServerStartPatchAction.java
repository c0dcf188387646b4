package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.StartupPhase;
import com.oracle.glcm.patch.auto.product.ActionResultWrapper;
import com.oracle.glcm.patch.auto.product.FmwProductSupport;
import com.oracle.glcm.patch.auto.product.InstanceProperties;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Patch action to start a server if it was earlier stopped by this OPatchAuto
 * operation.
 */
public class ServerStartPatchAction extends CommonStartAction {

  public ServerStartPatchAction() {
    super(StartupPhase.Goal.startup);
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
  public boolean isActionRequired(PatchTarget patchTarget)
                                                    throws PatchActionException {
    String serversStopped =
            patchTarget.getInstance().getProperty("ServersStopped");

    // if servers were not stopped, then we don't need to do anything
    if(serversStopped != null && !Boolean.parseBoolean(serversStopped)) {
      _logger.info("Start of server for " + patchTarget +
                   " skipped because ServersStopped property was " +
                   serversStopped);
      return false;
    }

    // if the patch uptime option is FMW_ONLINE, then we don't need to do anything
    FmwProductSupport fmwProductSupport =
      (FmwProductSupport)getPatchSession().getProductSupportManager()
                                          .getProductSupportForProductType("fmw");
    if(fmwProductSupport.getPatchUptimeOption().isOnline()) {
      _logger.info("Start of servers for " + patchTarget +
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

    // Admin servers always report false here, so their remote execution is left to the framework
    // even when a node manager id is set.
    if(Boolean.parseBoolean(patchTarget.getInstance().getProperty(InstanceProperties.isAdminServer.name())))
      return false;

    String nodemanagerId =
      patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());

    // Remote start is handled internally only when the instance has a non-empty node manager id to
    // go through.
    return !StringUtil.isNullOrEmpty(nodemanagerId);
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
    // Weight 60 is above the stop action's 50, so a start ordered by weight comes after the stop.
    return 60;
  }

  /**
   * @return Display Name
   */
  public String getDisplayName() {
    return OPatchAutoHelper.getLocalizedString("ServerStartPatchAction.display.name");
  }

  @Override
  public void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {

    OPatchAutoOptionGroup instanceOptionGroup = options.getOptionGroup("fmw.instance.option.group");
    instanceOptionGroup.setEnabled(true);

    OPatchAutoOptionGroup instanceAdminOptionGroup = options.getOptionGroup("fmw.instance.admin.option.group");
    instanceAdminOptionGroup.setEnabled(true);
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

      // load up the environment topology model
      FmwActionHelper.buildEnvironmentModelFromDiscovery(productSupport,
                                                         getPatchSession(),
                                                         patchTarget);

      // get the list of servers to start
      String serverIdsVal =
        patchTarget.getInstance().getProperty(InstanceProperties.serverIds.name());

      // Stays null when serverIds is empty or missing; startServers then receives null rather than
      // an empty list.
      List<String> serversToStart = null;
      if(!StringUtil.isNullOrEmpty(serverIdsVal)) {
        serversToStart = new ArrayList<String>();
        // Entries are split on "," with no trimming, so " a" and "a" are different ids and must
        // match the keys written by the stop action.
        for(String serverId:serverIdsVal.split(",")) {
          // only start servers that were actually stopped
          String serverStopped = patchTarget.getInstance().getProperty(serverId + "-ServerStopped");
          // A missing per-server flag counts as stopped, so servers without a recorded result are
          // started rather than left down.
          if(serverStopped == null || Boolean.parseBoolean(serverStopped))
            serversToStart.add(serverId);
          else
            _logger.info("Not starting server with id " + serverId + " since it was not stopped.");
        }
      }

      // start the servers
      ActionResultWrapper actionResult =
        productSupport.getFmwPlatformWrapper().startServers(getPatchSession(),
                                                            patchTarget,
                                                            serversToStart);
      PatchActionStatus status;
      if(actionResult.isSuccess() || actionResult.isSuccessNoAction()) {
        _logger.info(getDisplayName() + " patch action successful for " + patchTarget +
                     " with status code " + actionResult.getStatusCodeString());

        status = PatchActionStatus.success;

        // Only null is checked here, so an empty serverIds string still enters the loop and clears
        // the "-ServerStopped" property for an empty id.
        if(serverIdsVal != null) {
          for(String serverId:serverIdsVal.split(",")) {
            ActionResultWrapper serverResult = actionResult.getChildResultForTarget(serverId);
            if(serverResult == null) {
              // A server deliberately left out of serversToStart is expected to be missing from
              // the results and is not warned about.
              if(serversToStart == null || serversToStart.contains(serverId))
                _logger.warning("Unable to find server id " + serverId + " in action results " + actionResult);
            } else {
              _logger.info("Server " + serverId + " had status code " +
                           serverResult.getStatusCodeString());
            }

            // clear the ServerStopped property
            patchTarget.getInstance().setProperty(serverId + "-ServerStopped",
                                                  null);
          }
        }


        // update instance properties
        patchTarget.getInstance().setProperty("ServersStopped", "false");
        // These flags are set only on success; a failed start leaves ServersStopped as it was, so
        // a later run still treats the servers as stopped.
        patchTarget.getInstance().setProperty("ServersRunning", "true");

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
      // Every Throwable, including Errors, becomes a failure result, so this method never throws.
      return new PatchActionResult(e);
    }
  }
}
