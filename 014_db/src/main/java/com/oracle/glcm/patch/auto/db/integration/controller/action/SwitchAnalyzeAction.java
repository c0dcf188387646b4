/*
 * Checks that the clone recorded for a target's home exists on the target's host, in the init goal
 * of an out-of-place switch session run with analyze. The clone path comes from the shared
 * out-of-place session info. On a remote target it is probed over a remote connection; locally it
 * must be a directory. The result is success when the clone is found, or failure with a detail
 * message; the generated step is empty, so all work happens in executeSteps.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Analysis of a switch to the prepared clones (-switch-clone -analyze): each home must have its
 * clone on its host, or the switch would fail.
 */
public class SwitchAnalyzeAction extends DBCommonPatchAction {

  public SwitchAnalyzeAction() {
    super(InitPhase.Goal.init);
  }

  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    try {
      // All three must hold: the base check, an out-of-place switch session, and the analyze
      // option switched on. Any OPatchAutoException among them is rethrown wrapped.
      return super.isActionRequired(patchTarget)
          && DBPatchingHelper.isOOPSwitchPatchingSession(getPatchSession().getOptions())
          && getPatchSession().getOptions().getOption("analyze").isSwitchEnabled();
    } catch (OPatchAutoException e) {
      throw new PatchActionException(e);
    }
  }

  @Override
  public boolean isAnalyzeSupported() {
    return true;
  }

  @Override
  public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws OPatchAutoException {
    // Remote targets are handled within executeSteps, which opens its own connection to the host.
    return true;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    // Single empty step; the check itself is done in executeSteps
    List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    executionList.add(new ExecutionStep());
    return executionList;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps, PatchTarget patchTarget)
      throws OPatchAutoException {
    // The clone path is looked up by the location of getHome(true), the same home named in the
    // failure message; a null path counts as a missing clone.
    String cloneHome = OOPSessionInfoHandler.getInstance().getCloneHomePath(patchTarget.getHome(true).getLocation());
    boolean exists = false;
    if (cloneHome != null) {
      if (patchTarget.isRemote()) {
        // The handler is closed in finally whether the existence check returned or threw.
        RemoteConnectionHandler handler = null;
        try {
          handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(patchTarget.getHost());
          exists = handler.exists(cloneHome);
        } catch (RemoteConnectionException e) {
          exists = false;
        } finally {
          if (handler != null) {
            handler.close();
          }
        }
      } else {
        // Locally the path must be a directory, so a plain file of that name fails, while the
        // remote check only asks whether the path exists.
        exists = new File(cloneHome).isDirectory();
      }
    }
    PatchActionResult result = new PatchActionResult(exists ? PatchActionStatus.success : PatchActionStatus.failure);
    if (!exists) {
      // The clone path is left out when none is recorded, giving for example "No clone of /u01/db
      // on host1".
      result.addDetail("No clone " + (cloneHome == null ? "" : cloneHome + " ") + "of " + patchTarget.getHome(true).getLocation()
          + " on " + patchTarget.getHost().getHost());
    }
    return result;
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    // Every DB product type is accepted; isActionRequired does the narrowing by session options.
    Set<String> targetList = new HashSet<String>();
    for (DBProductTypes type : DBProductTypes.values()) {
      targetList.add(type.getValue());
    }
    return targetList;
  }
}
