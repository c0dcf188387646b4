/*
 * Write side of the patch session: PatchSession plus the setters that fill in the command, patch
 * source, options, managers, topology, goal and image settings for one run. PatchSessionImpl, the
 * implementation shown, builds the patch plan manager inside setTopology from the product support
 * manager it already holds, so setProductSupportManager should be called before setTopology.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.io.File;

public interface MutablePatchSession extends PatchSession
{
  public void setOPatchAutoHome(File opatchAutoHome);

  public void setCommand(OPatchAutoCommand command);

  /**
   * Takes either a single patch location or a base directory holding patches; PatchSessionImpl
   * wraps them in a PatchInfoImpl, which throws when both are given.
   */
  public void setPatchInfo(String patchLocation,
                           String phBaseDirLocation,
                           String patchId) throws OPatchAutoException;

  public void setPatchPlanManager(PatchPlanManager patchPlanManager);

  public void setAnalyze(boolean analyze);

  public void setCurrentGoal(Goal goal);

  public void setParallelEnabled(boolean parallelEnabled);

  public void setCredentialManager(CredentialManager credentialManager);

  public void setOptions(OPatchAutoOptions options);

  public void setProductSupportManager(ProductSupportManager manager);

  /**
   * In PatchSessionImpl this also expands the topology into patch targets and replaces the patch
   * plan manager.
   */
  public void setTopology(Topology topology) throws OPatchAutoException;

  public void setPatchTracking(PatchTracking patchTracking);
  
  public void setOutOfPlaceEnabled(boolean outOfPlace);

  public void setCreateImageEnabled(boolean createImage);

  public void setApplyImageEnabled(boolean applyImage);

  public void setImageLocation(String imageLocation);

  public void setPushImage(boolean pushImage);

}
