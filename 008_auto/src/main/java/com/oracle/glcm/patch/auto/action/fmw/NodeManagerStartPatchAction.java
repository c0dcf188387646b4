/*
 * Starts the FMW node manager of a patch target during the startup goal, and inherits wallet and
 * topology forwarding from CommonStartAction. isActionRequired applies its skip checks in order:
 * the NodeManagerStopped instance property, then the online uptime option, then environment-model
 * discovery, then a configured node manager id. execute calls the platform wrapper's
 * startNodeManager and writes the outcome back to the instance properties that the stop action
 * also writes.
 */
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

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

public class NodeManagerStartPatchAction extends CommonStartAction {

   public NodeManagerStartPatchAction() {
      super(StartupPhase.Goal.startup);
   }

   @Override
   public Set<String> getSupportedProductTypes() {
      Set<String> types = new LinkedHashSet<String>();
      types.add(FmwProductSupport.getFmwProductType().getType());

      return types;
   }

   @Override
   public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
      String nodemanagerStopped = patchTarget.getInstance().getProperty("NodeManagerStopped");
      // An absent property lets the start go ahead; any value other than "true" (case ignored)
      // skips it. The stop action records "false" when its stop succeeded without acting, so a
      // node manager this tool did not stop is not started again.
      if (nodemanagerStopped != null && ! "true".equalsIgnoreCase(nodemanagerStopped)) {
         _logger.info("Start of node manager for " + patchTarget + " skipped because NodeManagerStopped property was " + nodemanagerStopped);
         return false;
      }

      FmwProductSupport productSupport = (FmwProductSupport) getPatchSession().getProductSupportManager().getProductSupportForProductType("fmw");
      // With the FMW online uptime option the node manager is never started, which matches the
      // stop action skipping its stop in the same mode.
      if (productSupport.getPatchUptimeOption().isOnline()) {
         _logger.info("Start of node manager for " + patchTarget + " skipped because patch uptime option is FMW_ONLINE.");
         return false;
      }

      // ensure environmentModel is set on the session
      FmwActionHelper.buildEnvironmentModelFromDiscovery(productSupport, getPatchSession(), patchTarget);

      // Discovery runs before this check, so it also runs for targets that are then skipped for
      // having no node manager id.
      String nodemanagerId = patchTarget.getInstance().getProperty(InstanceProperties.nodemanagerId.name());
      if (StringUtil.isNullOrEmpty(nodemanagerId)) {
         _logger.info("Start of node manager for " + patchTarget + " skipped because a node manager id was not configured.");
         return false;
      }

      return true;
   }

   @Override
   public boolean isActionRequiredLocalOnly() {
      return true;
   }

   /**
    * Returns false here, whereas the stop action returns true.
    */
   @Override
   public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException {
      return false;
   }

   @Override
   public boolean isRollbackSupported() {
      return true;
   }

   @Override
   public int getOrderingWeight(Goal goal) {
      // The stop action uses 60 for the same purpose.
      return 50;
   }

   @Override
   public String getDisplayName() {
      return OPatchAutoHelper.getLocalizedString("NodeManagerStartPatchAction.display.name");
   }

   @Override
   public void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {
      // Both the instance and the instance-admin option groups are enabled for every goal, unlike
      // the stop action, which enables the admin group only for some goal and out-of-place
      // combinations.
      OPatchAutoOptionGroup group = options.getOptionGroup("fmw.instance.option.group");
      group.setEnabled(true);

      group = options.getOptionGroup("fmw.instance.admin.option.group");
      group.setEnabled(true);
   }

   @Override
   public PatchActionResult execute(PatchTarget patchTarget) {
      try {
         _logger.info("Executing " + getDisplayName() + " on patch target " + patchTarget);

         PatchSession patchSession = getPatchSession();
         FmwProductSupport productSupport = (FmwProductSupport) patchSession.getProductSupportManager().getProductSupportForProductType("fmw");

         // invoke the platform startNodeManager wrapper
         ActionResultWrapper actionResult = productSupport.getFmwPlatformWrapper().startNodeManager(patchSession, patchTarget);

         PatchActionStatus status = null;
         // A success that needed no action counts as success as well, so the properties below are
         // set in both cases.
         if (actionResult.isSuccess() || actionResult.isSuccessNoAction()) {
            _logger.info(getDisplayName() + " patch action successful for " + patchTarget + " with status code " + actionResult.getStatusCodeString());
            status = PatchActionStatus.success;
            // Records that the node manager now runs, so a later stop-skip check reading
            // NodeManagerStopped sees "false".
            patchTarget.getInstance().setProperty("NodeManagerStopped", "false");
            patchTarget.getInstance().setProperty("NodeManagerRunning", "true");
         } else {
            _logger.log(Level.WARNING, getDisplayName() + " patch action failed for " + patchTarget + ". Details: " + actionResult.getStatusDetail());
            status = PatchActionStatus.failure;
         }

         PatchActionResult result = new PatchActionResult(status);
         // The wrapper's status detail is attached on both success and failure.
         result.addDetail(actionResult.getStatusDetail());

         return result;
      } catch (Throwable e) {
         _logger.log(Level.SEVERE, getDisplayName() + " patch action failed.", e);
         return new PatchActionResult(e);
      }
   }
}
