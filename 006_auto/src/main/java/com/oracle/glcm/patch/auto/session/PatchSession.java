/*
 * Read-only view of one patch run: the command, patch source, options, managers, topology, current
 * goal and mode flags consulted during the run. In the implementation shown, getPatchLocation,
 * getPatchBaseDirectory and getPatchId are shortcuts into getPatchInfo.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.io.File;

public interface PatchSession
{

  public File getOPatchAutoHome();

  public OPatchAutoCommand getCommand();

  public PatchInfo getPatchInfo();

  public String getPatchLocation();

  public String getPatchBaseDirectory();

  public String getPatchId();

  public PatchPlanManager getPatchPlanManager();

  public OPatchAutoOptions getOptions();

  public boolean isAnalyze();

  /**
   * In PatchSessionImpl this compares getCommand with the rollback command, while isActionSession
   * reads the command held by the options instead.
   */
  public boolean isRollback();

  /**
   * Whether the session runs the actions of another session (the action command).
   */
  public boolean isActionSession();

  public Goal getCurrentGoal();

  public boolean isParallelExecutionEnabled();

  public CredentialManager getCredentialManager();

  public ProductSupportManager getProductSupportManager();

  public Topology getTopology();

  public PatchTracking getPatchTracking();

  public boolean isOutOfPlacePatchingEnabled();

  public boolean isCreateImageEnabled();

  public boolean isApplyImageEnabled();

  public boolean isPushImage();

  public String getImageLocation();
  
}
