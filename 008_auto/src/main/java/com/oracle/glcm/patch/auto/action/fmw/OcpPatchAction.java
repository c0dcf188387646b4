/*
 * Applies the OCP patches to an FMW patch target during the product_patching goal of both the
 * online and the offline phase, delegating the work to the platform wrapper's executeOcp.
 * isActionRequired skips online patching when the target's servers are recorded as not running,
 * and otherwise asks the instance inventory for the patch delta of the current phase. The action
 * runs only when that delta is not empty. Through CommonStartAction it also forwards the wallet
 * and topology for remote execution.
 */
package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.product.FmwProductSupport;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.glcm.opatch.common.api.Patch;

public class OcpPatchAction extends CommonStartAction {

   public OcpPatchAction() {
      // The same action serves both phases, and isActionRequired tells them apart through the
      // current goal.
      super(OnlinePhase.Goal.product_patching, OfflinePhase.Goal.product_patching);
   }

   @Override
   public Set<String> getSupportedProductTypes() {
      Set<String> types = new LinkedHashSet<String>();
      types.add(FmwProductSupport.getFmwProductType().getType());

      return types;
   }

   @Override
   public void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {
      // Only the instance option group is enabled here; the admin group is left as it is.
      OPatchAutoOptionGroup group = options.getOptionGroup("fmw.instance.option.group");
      group.setEnabled(true);
   }

   @Override
   public boolean isAnalyzeSupported() {
      return true;
   }

   @Override
   public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
      // Check if servers are running before applying OCP
      String serversRunningStr = patchTarget.getInstance().getProperty("ServersRunning");
      // The server check applies only to the online goal, and a missing ServersRunning property
      // counts as running; for example, "false" during offline product_patching does not skip the
      // patching.
      if (getCurrentGoal() == OnlinePhase.Goal.product_patching && serversRunningStr != null && !"true".equalsIgnoreCase(serversRunningStr)) {
         Reporting.report(OPatchAutoHelper.getLocalizedString("OcpPatchAction.server.down.skipping", patchTarget.getInstance().getDisplayLocation()));

         // Skip patching OCP in this case while the servers are down
         return false;
      }

      // check if patch is needed for the patch target
      try {
         // The delta is computed for the phase of the current goal, so the online and offline runs
         // can find different patches.
         List<Patch> delta = patchTarget.getInstanceInventory().getInstancePatchDelta(getCurrentGoal().getPhase());

         // Any non-empty delta makes the action required; nothing else about the patches is
         // checked.
         if (!delta.isEmpty()) {
            return true;
         }

         _logger.info("The OCP " + getPatchSession().getCurrentGoal().getPhase() + " patch action is not required because the patch target does not require patching : "
               + patchTarget);
         Reporting.report(OPatchAutoHelper.getLocalizedString("OcpPatchAction.patching.not.required", getPatchSession().getCurrentGoal().getPhase(),
               patchTarget.getInstance().getDisplayLocation()));

         return false;
      } catch (OPatchAutoException e) {
         // The inventory failure is wrapped and the patch target is passed along as a message
         // argument.
         throw new PatchActionException("71004", e, new Object[]{patchTarget});
      }
   }

   @Override
   public String getDisplayName() {
      return OPatchAutoHelper.getLocalizedString("OcpPatchAction.display.name");
   }

   @Override
   public PatchActionResult execute(PatchTarget patchTarget) {
      FmwProductSupport productSupport = (FmwProductSupport) getPatchSession().getProductSupportManager().getProductSupportForProductType("fmw");

      // The wrapper's result is returned as it is; unlike the node manager actions, no try/catch
      // here turns errors into a result.
      return productSupport.getFmwPlatformWrapper().executeOcp(getPatchSession(), patchTarget);
   }
}
