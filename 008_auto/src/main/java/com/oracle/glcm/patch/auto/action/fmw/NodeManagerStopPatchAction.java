/*
 * Stops the FMW node manager of a patch target, and is registered for two goals so that it runs
 * once per patching style. isActionRequired first keeps only the goal that matches the session's
 * patching style, then skips online-uptime runs and targets with no node manager id, building the
 * environment model from discovery in between. execute calls the platform wrapper's
 * stopNodeManager and records in the instance properties whether a stop really happened, which the
 * start action reads before it starts the node manager again.
 */
package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.cie.common.util.StringUtil;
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
 * Extends CommonPatchAction, not CommonStartAction, so it does not get the wallet and topology
 * forwarding defined there.
 */
public class NodeManagerStopPatchAction extends CommonPatchAction {

   public NodeManagerStopPatchAction() {
      super(ShutdownPhase.Goal.shutdown, OfflinePhase.Goal.finalize_binary_patching);
   }

   @Override
   public Set<String> getSupportedProductTypes() {
      Set<String> types = new LinkedHashSet<String>();
      types.add(FmwProductSupport.getFmwProductType().getType());

      return types;
   }

   @Override
   public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
      // Node manager is stopped at "shutdown" for in-place patching and at
      // "offline: finalize_binary_patching" for out-of-place patching
      if (getPatchSession().getCurrentGoal() == OfflinePhase.Goal.finalize_binary_patching && !getPatchSession().isOutOfPlacePatchingEnabled()
            || getPatchSession().getCurrentGoal() == ShutdownPhase.Goal.shutdown && getPatchSession().isOutOfPlacePatchingEnabled()) {
         return false;
      }

      FmwProductSupport productSupport = (FmwProductSupport) getPatchSession().getProductSupportManager().getProductSupportForProductType("fmw");
      // With the FMW online uptime option the node manager is never stopped.
      if (productSupport.getPatchUptimeOption().isOnline()) {
         _logger.info("Stop of node manager for " + patchTarget + " skipped because patch uptime option is FMW_ONLINE.");
         return false;
      }

      // ensure environmentModel is set on the session
      FmwActionHelper.buildEnvironmentModelFromDiscovery(productSupport, getPatchSession(), patchTarget);

      // An empty id skips the stop, and the instance properties are then left unchanged.
      String nodemanagerId = patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
      if (StringUtil.isNullOrEmpty(nodemanagerId)) {
         _logger.info("Stop of node manager for " + patchTarget + " skipped because a node manager id was not configured.");
         return false;
      }

      return true;
   }

   @Override
   public boolean isActionRequiredLocalOnly() {
      return true;
   }

   @Override
   public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException {
      // Returns true, whereas the start action returns false.
      return true;
   }

   @Override
   public boolean isRollbackSupported() {
      return true;
   }

   @Override
   public int getOrderingWeight(Goal goal) {
      // The start action uses 50 for the same purpose.
      return 60;
   }

   @Override
   public String getDisplayName() {
      return OPatchAutoHelper.getLocalizedString("NodeManagerStopPatchAction.display.name");
   }

   @Override
   public void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {
      OPatchAutoOptionGroup group = options.getOptionGroup("fmw.instance.option.group");
      group.setEnabled(true);

      // Boolean.parseBoolean gives true only for "true" with case ignored, so any other value
      // counts as in-place patching.
      boolean oop = Boolean.parseBoolean(options.getOption("out.of.place").getValue());
      // This follows the same goal and out-of-place pairing as isActionRequired; for example,
      // goals holding only shutdown with oop true leave the admin group untouched.
      if ((goals.contains(OfflinePhase.Goal.finalize_binary_patching) && oop) || (goals.contains(ShutdownPhase.Goal.shutdown) && !oop)) {
         // Only enabled for finalize when oop is used;
         // only enabled for shutdown when oop is not used;
         group = options.getOptionGroup("fmw.instance.admin.option.group");
         group.setEnabled(true);
      }
   }

   @Override
   public PatchActionResult execute(PatchTarget patchTarget) {
      try {
         _logger.info("Executing " + getDisplayName() + " on patch target " + patchTarget);

         PatchSession patchSession = getPatchSession();
         FmwProductSupport productSupport = (FmwProductSupport) patchSession.getProductSupportManager().getProductSupportForProductType("fmw");

         // invoke the platform stopNodeManager wrapper
         ActionResultWrapper actionResult = productSupport.getFmwPlatformWrapper().stopNodeManager(patchSession, patchTarget);

         PatchActionStatus status = null;
         if (actionResult.isSuccess() || actionResult.isSuccessNoAction()) {
            _logger.info(getDisplayName() + " patch action successful for " + patchTarget + " with status code " + actionResult.getStatusCodeString());
            status = PatchActionStatus.success;
            // NodeManagerStopped is "true" only when a real stop happened; a success with no
            // action stores "false", so the start action later skips starting a node manager this
            // tool did not stop.
            patchTarget.getInstance().setProperty("NodeManagerStopped", String.valueOf(actionResult.isSuccess()));
            // Recorded as not running after both kinds of success.
            patchTarget.getInstance().setProperty("NodeManagerRunning", "false");
         } else {
            _logger.log(Level.WARNING, getDisplayName() + " patch action failed for " + patchTarget + ". Details: " + actionResult.getStatusDetail());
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
