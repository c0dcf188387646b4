/*
 * Runs a WebLogic ZDT workflow for the wls-zdt-admin patch target during product patching and
 * records when each wls-zdt-node target has finished. execute starts or reverts the workflow
 * through the handler from the fmw product support, depending on whether the command is an apply
 * or a rollback. It then polls the handler once a second while it runs. On each poll, updateNodes
 * matches the pending node targets against the hosts and homes the handler reports, marks matched
 * nodes successful in patch tracking and drops them from the shared pending set. At the end the
 * handler status must be REVERTED for a revert or SUCCESS otherwise, or the action fails.
 */
package com.oracle.glcm.patch.auto.action.fmw;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.FmwProductSupport;
import com.oracle.glcm.patch.auto.product.WlsZdtHandler;
import com.oracle.glcm.patch.auto.product.WlsZdtHandler.Status;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class WlsZdtPatchAction extends CommonPatchAction
{
  public WlsZdtPatchAction()
  {
    super(new Goal[] {OfflinePhase.Goal.product_patching});
  }

  @Override
  public Set<String> getSupportedProductTypes()
  {
    Set<String> productTypes = new LinkedHashSet<String>();
    productTypes.add("wls-zdt-admin");
    return productTypes;
  }

  @Override
  public int getOrderingWeight(Goal goal)
  {
    return 50;
  }

  @Override
  public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException
  {
    return true;
  }

  @Override
  public boolean isRollbackSupported()
  {
    return true;
  }

  @Override
  public String getDisplayName()
  {
    return OPatchAutoHelper.getLocalizedString("WlsZdtPatchAction.display.name");
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException
  {
    try
    {
      OPatchAutoOption patchPlanOption = getPatchSession().getOptions().getOption("patch.plan");
      String patchPlanName = patchPlanOption.getValue();

      // The action applies only when the patch.plan option is exactly wls-zdt-rollout; a null
      // value gives false because equals is called on the literal.
      if (!"wls-zdt-rollout".equals(patchPlanName))
        return false;

      return true;
    }
    catch (OPatchAutoException e)
    {
      throw new PatchActionException(e);
    }
  }

  @Override
  public boolean isActionRequiredLocalOnly()
  {
    return true;
  }

  @Override
  public PatchActionResult execute(PatchTarget patchTarget)
  {
    try
    {
      // Records which workflow was launched; it picks both the node-matching rule in updateNodes
      // and the final status expected below.
      boolean revert = false;
      PatchSession patchSession = getPatchSession();
      WlsZdtHandler wlsZdtHandler =
        ((FmwProductSupport)patchSession.getProductSupportManager()
                                        .getProductSupport("fmw"))
                                        .getWlsZdtHandler();

      // Launch workflow based on where we have entered OPatchAuto
      if (getPatchSession().getCommand().isApply())
        wlsZdtHandler.executeWorkflow();
      else if (getPatchSession().isRollback())
      {
        // If we have a workflow and we aren't resuming, revert it
        // Otherwise, this must be a rollback from 'rollout'
        if (wlsZdtHandler.isExistingWorkflow() && !getPatchSession().getCommand().isResumed())
        {
          revert = true;
          wlsZdtHandler.revertWorkflow();
        }
        else
          wlsZdtHandler.executeWorkflow();
      }

      // This set is the pending-node state: updateNodes removes entries as they complete, so
      // whatever remains after polling was never confirmed.
      Set<PatchTarget> nodes = getPatchSession().getPatchPlanManager().getPatchTargets("wls-zdt-node");

      // An interrupt during the sleep is swallowed, so only the handler reporting it is no longer
      // running ends this loop.
      while (wlsZdtHandler.isRunning())
      {
        updateNodes(wlsZdtHandler, nodes, revert);

        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
          // ignore interrupted exception
        }
      }

      // Update any nodes that we missed
      updateNodes(wlsZdtHandler, nodes, revert);

      if (!nodes.isEmpty())
        _logger.warning("Unable to determine if all nodes were completed: " + nodes);

      // For example, a revert that ends with SUCCESS still fails here, because a revert must end
      // with REVERTED.
      Status status = wlsZdtHandler.getStatus();
      if ((revert && Status.REVERTED != status) ||
          (!revert && Status.SUCCESS != status))
      {
        String type = (revert) ? OPatchAutoHelper.getLocalizedString("WlsZdtPatchAction.revert") :
                                 OPatchAutoHelper.getLocalizedString("WlsZdtPatchAction.rollout");
        _logger.warning("The WLS ZDT " + type + " was not successful. The execution ended with Status: " +
                        status + "\nError:" + wlsZdtHandler.getError(true));

        // A null error becomes an empty string, and a non-empty one gets a localized prefix before
        // it is passed with the type and status to the exception.
        String error = wlsZdtHandler.getError(false);
        if (error == null)
          error = "";
        else if (!StringUtil.isNullOrEmpty(error, true))
          error = OPatchAutoHelper.getLocalizedString("WlsZdtPatchAction.error") + " " + error;

        // The exception is caught by the handler below and returned as a failed result, so execute
        // does not throw.
        throw new OPatchAutoException("71006", new Object[] {type, status, error});
      }
    }
    catch(Exception e)
    {
      return new PatchActionResult(e);
    }

    return new PatchActionResult();
  }

  /**
   * A node matches when some reported home has the same host name and the same home location.
   * During a revert, a node counts as done once it no longer appears. Otherwise it counts as done
   * once it does appear.
   */
  private void updateNodes(WlsZdtHandler wlsZdtHandler, Set<PatchTarget> nodes, boolean revert) throws OPatchAutoException
  {
    // Nothing left to check
    if (nodes.isEmpty())
      return;

    // Check each node's values against those returned from what is currently running
    Set<Host> updatedNodes = wlsZdtHandler.getUpdatedNodes();
    for (Iterator<PatchTarget> it = nodes.iterator(); it.hasNext();)
    {
      PatchTarget node = it.next();
      boolean found = false;
      // The break inside only leaves the home loop, so the remaining hosts are still scanned, but
      // found stays true once set.
      for (Host updatedNode : updatedNodes)
      {
        Set<Home> updatedHomes = updatedNode.getHomes();
        for (Home updatedHome : updatedHomes)
        {
          if (node.getHost().getHost().equals(updatedHome.getHost().getHost()) &&
              node.getHome().getLocation().equals(updatedHome.getLocation()))
          {
            found = true;
            break;
          }
        }
      }

      if (revert)
      {
        // If the node is not in the list any more, we must have reverted that one
        if (!found)
        {
          getPatchSession().getPatchTracking().updateAction(this, node, OfflinePhase.Goal.product_patching, PatchActionStatus.success);
          Reporting.report(OPatchAutoHelper.getLocalizedString("WlsZdtPatchAction.node.reverted", new Object[] {node}));
          // Removing through the iterator lets the pending set shrink while it is being walked.
          it.remove();
        }
      }
      else
      {
        // If found, it's good and can move on
        if (found)
        {
          getPatchSession().getPatchTracking().updateAction(this, node, OfflinePhase.Goal.product_patching, PatchActionStatus.success);
          // The same match means a rolled-back node when the session is a rollback that ran the
          // workflow forward, so only the report text changes.
          if (getPatchSession().isRollback())
            Reporting.report(OPatchAutoHelper.getLocalizedString("WlsZdtPatchAction.node.rolled.back", new Object[] {node}));
          else
            Reporting.report(OPatchAutoHelper.getLocalizedString("WlsZdtPatchAction.node.updated", new Object[] {node}));

          it.remove();
          // This break leaves the outer loop, so in this mode each call records at most one
          // matched node.
          break;
        }
      }
    }
  }
}
