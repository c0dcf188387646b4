/*
 * Saves the shared out-of-place session info to its cookie file in the offline finalize goal, then
 * distributes that file, passing whether the session is non-rolling. Only a local target that the
 * handler rates as the first node passes isActionRequired. The single generated step is empty,
 * since executeSteps does all the work.
 */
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
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Out-of-place patching: once the homes are prepared, the session file (which clone belongs to
 * which home on each node) is saved and copied to the other nodes, from the first node only.
 */
public class CopyOOPSessionFilePatchAction extends DBCommonPatchAction {

  public CopyOOPSessionFilePatchAction() {
    super(OfflinePhase.Goal.finalize);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    try {
      // Remote targets and any node other than the first are skipped, so the save and distribution
      // happen from one place; an OPatchAutoException is rethrown wrapped.
      return super.isActionRequired(patchTarget)
          && DBPatchingHelper.isOOPPatchingSession(getPatchSession().getOptions())
          && !patchTarget.isRemote() && OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget);
    } catch (OPatchAutoException e) {
      throw new PatchActionException(e);
    }
  }

  public boolean isActionRequiredLocalOnly() {
    // Returns true for every target.
    return true;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // Single empty step; the copy itself is done in executeSteps
    List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    executionList.add(new ExecutionStep());
    return executionList;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget)
      throws OPatchAutoException {
    OOPSessionInfoHandler handler = OOPSessionInfoHandler.getInstance();
    // The session is saved to its file before distribution, so what is distributed reflects the
    // session state at this point.
    handler.saveOOPSessionCookie(handler.getSessionFilePath());
    // The non-rolling flag is read from the session options on each call, not stored.
    handler.distributeSessionFile(DBPatchingHelper.isNonRollingMode(getPatchSession().getOptions()));
    _logger.info("OOP session file copied from " + patchTarget.getHost().getHost());
    return new PatchActionResult();
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    // Every DB product type qualifies; isActionRequired does the narrowing.
    for (DBProductTypes type : DBProductTypes.values()) {
      targetList.add(type.getValue());
    }
    return targetList;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    // Every status gets an empty message.
    return "";
  }
}
