/*
 * Removes the perl folder copied to a remote RAC or CRS node once a perl-patch session finalizes.
 * isActionRequired keeps the action only for remote targets when BootstrapUtil reports a perl
 * patch. generateSteps returns one empty step so that executeSteps runs, and executeSteps does the
 * work over a remote connection. The perl path comes from the home location plus a copied-path
 * constant with the host name substituted. When that path is missing, the code searches for a
 * bootstrap_ folder under the DB tmp folder instead. The chosen path is registered with
 * deleteOnClose, and the handler is closed in a finally block.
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
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.utils.BootstrapUtil;
import com.oracle.glcm.patch.auto.lifecycle.FinalizePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemoteDeleteAction extends DBCommonPatchAction {

  /**
   * Creates the action for the finalize goal.
   */
  public RemoteDeleteAction() {
    super(FinalizePhase.Goal.finalize);
  }

  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    return targetList;
  }

  @Override
  public boolean isRemoteExecutionHandled(PatchTarget patchTarget) throws
    OPatchAutoException {
    // Returns true for every target. executeSteps opens its own connection to the remote host.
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
  public boolean isActionRequired(PatchTarget patchTarget) throws
    PatchActionException {
    boolean isActionRequired = super.isActionRequired(patchTarget);
    if(isActionRequired){
      try {
        // The action needs both a perl patch and a remote target. If isPerlPatch throws, the
        // exception is swallowed and the base result stands.
        isActionRequired = BootstrapUtil.isPerlPatch()&&patchTarget.isRemote();
      } catch (OPatchAutoException e) {
      }
    }
    return isActionRequired;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget)
    throws OPatchAutoException {
    //Single empty step; the deletion itself is done in executeSteps
    ExecutionStep executionStep = new ExecutionStep();
    List<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    executionList.add(executionStep);
    return executionList;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps,
                                           PatchTarget patchTarget) throws OPatchAutoException {
    PatchActionResult result = new PatchActionResult();

    _logger.info("Executing steps for deleting perl folder on host " + patchTarget.getHost());
    // The same perl-patch and remote condition is checked again. When it fails, the
    // default-constructed result is returned and nothing is deleted.
    if (BootstrapUtil.isPerlPatch() && patchTarget.isRemote()) {
      RemoteConnectionHandler handler = null;
      try {
        handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(patchTarget.getHost());
        String tmpPerlLocation = patchTarget.getHome().getLocation() + DBCommonPatchingConstants.PERL_COPIED_PATH;

        // Each $HOST_NAME token in the path is replaced with the target's host name, for example
        // node2, giving the per-host copy location.
        String perlLocation = tmpPerlLocation.replace("$HOST_NAME", patchTarget.getHost().getHost());
        if (!handler.exists(perlLocation)) {
           //search for the bootstrap folder under the DB tmp folder instead
            String opatchAutoDBTmpFolder = patchTarget.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP;
            // The ls output is split on newlines, and every entry containing bootstrap_ overwrites
            // the candidate. With entries bootstrap_1 and bootstrap_2, the path ends in
            // bootstrap_2/perl. With no match, the original path is kept.
            String dbTmpFolders = handler.exec("ls "+opatchAutoDBTmpFolder);
            if(!StringUtil.isNullOrEmpty(dbTmpFolders)){
              dbTmpFolders = dbTmpFolders.trim();
              String[] folders = dbTmpFolders.split("\n");
              for(String folder : folders){
                  if(folder.contains("bootstrap_")){
                    perlLocation = opatchAutoDBTmpFolder+folder.trim() + File.separator +"perl";
                  }
              }
            }
        }
        // Existence is checked again because the fallback search may not have found a folder.
        if (handler.exists(perlLocation)) {
          _logger.info("Deleting perl folder " + perlLocation + " on host " + patchTarget.getHost());
          handler.deleteOnClose(perlLocation);
        }
      } catch (RemoteConnectionException e) {
        // A connection failure becomes an OPatchAutoException carrying published message 72157,
        // formatted with the home location and host name.
        throw new OPatchAutoException(OPatchAutoHelper.
          getPublishedMessage(Integer.toString(72157),
            patchTarget.getHome().getLocation(), patchTarget.getHost().getHost()));
      } finally {
        // The handler is null if obtaining it failed. Otherwise it is closed on both success and
        // error.
        if(null!=handler){
          handler.close();
        }
      }
    }
    return result;
  }

  @Override
  public String getStatusMessage(PatchTarget patchTarget,
                                 PatchActionStatus status) {
    //NO OP
    return "";
  }
}
