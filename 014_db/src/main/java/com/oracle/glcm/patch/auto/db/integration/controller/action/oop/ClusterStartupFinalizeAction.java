package com.oracle.glcm.patch.auto.db.integration.controller.action.oop;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DBCommonPatchAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Out-of-place patching: after a home of a node (grid, Restart or database home) runs from its
 * clone, the node's home is marked done in the session; when every node is done, the session is marked completed and
 * saved. The sessions of all nodes are kept in this node's cookie, so a remote node's home is marked
 * here too.
 */
public class ClusterStartupFinalizeAction extends DBCommonPatchAction {

  public ClusterStartupFinalizeAction() {
    super(OnlinePhase.Goal.finalize);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // Runs in an out-of-place session, except the session that only prepares the clones.
    return super.isActionRequired(patchTarget)
        && DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())
        && !DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions());
  }

  /**
   * Runs on the local node only. A remote node's home is still marked here, in this node's cookie.
   */
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException {
    return true;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // Single empty step; the session update is done in executeSteps
    List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    executionList.add(new ExecutionStep());
    return executionList;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget)
      throws OPatchAutoException {
    OOPSessionInfoHandler handler = OOPSessionInfoHandler.getInstance();
    // This home is marked done before the all-nodes check, so the last home to finish completes
    // the session.
    handler.updateHomeSessionStatus(patchTarget, true);
    if (handler.isSessionCompletedOnAllNode()) {
      handler.setSessionCompleted();
    }
    // The cookie is saved whether or not the session is completed, so each home's done mark is
    // kept.
    handler.saveOOPSessionCookie(handler.getSessionFilePath());
    return new PatchActionResult();
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    return targetList;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    return "";
  }
}
