/*
 * Runs in the finalize goal for every DB product type, but only on remote targets and only while
 * the property is set. generateSteps gives one placeholder step, and executeSteps then connects to
 * the target's host, hands the zip to deleteOnClose if it exists, and closes the connection in
 * every case. A connection failure becomes an OPatchAutoException built from published message
 * 72157 with the home's location and host name.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finalize action that removes the patch zip copied to a remote host (the copy made for the
 * session, whose path is in the "patch.zip.location" property).
 */
public class DeletePatchAction extends DBCommonPatchAction {

  public DeletePatchAction() {
    super(FinalizePhase.Goal.finalize);
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    // Built from DBProductTypes on each call, so a new product type is supported without a change
    // here.
    Set<String> targetList = new HashSet<String>();
    for (DBProductTypes type : DBProductTypes.values()) {
      targetList.add(type.getValue());
    }
    return targetList;
  }

  @Override
  public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException {
    return true;
  }

  @Override
  public boolean isAnalyzeSupported() {
    return true;
  }

  @Override
  public boolean isRollbackSupported() {
    return true;
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    try {
      // All three conditions must hold, so a local target or an unset or empty property skips the
      // action.
      return super.isActionRequired(patchTarget) && patchTarget.isRemote()
          && !StringUtil.isNullOrEmpty(System.getProperty("patch.zip.location"));
    } catch (OPatchAutoException e) {
      // Wrapped because this method may only throw PatchActionException.
      throw new PatchActionException(e);
    }
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // Single empty step; the deletion itself is done in executeSteps
    List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    executionList.add(new ExecutionStep());
    return executionList;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget)
      throws OPatchAutoException {
    // Read again here, so the value used is the property's value when the step executes.
    String zipLocation = System.getProperty("patch.zip.location");
    RemoteConnectionHandler handler = null;
    try {
      handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(patchTarget.getHost());
      // A zip that is already gone is not an error, and nothing is done.
      if (handler.exists(zipLocation)) {
        _logger.info("Deleting patch zip " + zipLocation + " on host " + patchTarget.getHost());
        handler.deleteOnClose(zipLocation);
      }
    } catch (RemoteConnectionException e) {
      // The message names the home location and host, not the cause of the failure.
      throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72157),
          patchTarget.getHome().getLocation(), patchTarget.getHost().getHost()));
    } finally {
      // Null when getting the handler threw, so only a handler that was opened is closed.
      if (handler != null) {
        handler.close();
      }
    }
    return new PatchActionResult();
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
    return "";
  }
}
