/*
 * Contract through which a product plugs into patching. It covers identity and display name, patch
 * plans, product types, topology checks and loading, options and patch actions, session lifecycle,
 * home cloning and imaging, and the ordering of patch targets. CommonProductSupport supplies
 * defaults for most of it, and PatchPlanTargetsImpl consults each support from the
 * ProductSupportManager through getSortedPatchTargets.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.plan.PatchPlanCustomizer;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.Map;
import java.util.Set;

public abstract interface ProductSupport
{
  public abstract String getId();

  public abstract String getProductDisplayName();

  public abstract Set<String> getPatchPlans();

  public abstract String getPatchPlanDescription(String patchPlan);

  /**
   * The common implementation loads these once and throws IllegalArgumentException when none are
   * found.
   */
  public abstract Set<ProductType> getTypes();

  /**
   * CommonProductSupport returns null when no type has this name.
   */
  public abstract ProductType getType(String type);

  public abstract boolean isSupportedTopology(File topologyFile, OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException;

  public abstract File getTopologyFile();

  public abstract void setTopologyFile(File topologyFile);

  public abstract void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager)
    throws OPatchAutoException;

  public abstract Topology getTopology();

  public abstract void setTopology(Topology topology);

  public abstract boolean hasTopology() throws OPatchAutoException;

  /**
   * The common implementation returns null for options, option groups and resource bundles.
   */
  public abstract Set<OPatchAutoOption> getOptions();

  public abstract Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options);

  public abstract Set<String> getResourceBundles();

  public abstract Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options);

  public abstract void updateOptions(OPatchAutoOptions options)
    throws OPatchAutoException;

  /**
   * Maps a user-given name to an increment type, and the common implementation returns null for an
   * unknown name. A null passed to PatchPlanTargetsImpl.setIncrementType falls back to the target
   * type.
   */
  public abstract PatchPlanIncrementType getPatchPlanIncrementType(String incrementType);

  /**
   * In CommonProductSupport this starts reporting only for a report command.
   */
  public abstract void initialize(OPatchAutoCommand command, OPatchAutoOptions options)
    throws OPatchAutoException;

  public abstract Map<String, String> getPluginVersions();

  public abstract void closeSession(OPatchAutoCommand command, boolean isSuccessful);

  public abstract PatchPlanCustomizer getPatchPlanCustomizer(String id);

  public abstract boolean isHomeCloningSupported(PatchTarget patchTarget)
    throws OPatchAutoException;

  /**
   * cloneHome and the related image and rollback methods are no-ops in CommonProductSupport, whose
   * isHomeCloningSupported returns false.
   */
  public abstract void cloneHome( File sourceHome,  File destHome)
    throws OPatchAutoException;

  public abstract void applyClonedHome(File clonedSourceHome, File destHome, File backupHome, String invPtrLoc)
    throws OPatchAutoException;

  public abstract void imageHome(File sourceHome, File imageFile, String invPtrLoc)
    throws OPatchAutoException;

  public abstract void applyHomeImage(File imageFile, File destHome, File backupHome, String invPtrLoc)
    throws OPatchAutoException;

  public abstract void rollbackToOriginalHome(File currentHome, File originalHome, String invPtrLoc)
    throws OPatchAutoException;

  public abstract void clearClonedHome(File cloneHome)
    throws OPatchAutoException;

  public abstract boolean isDefaultTopologyDisable(OPatchAutoOptions options)
    throws OPatchAutoException;

  public abstract Set<File> getAdditionalClasspath()
    throws OPatchAutoException;

  public abstract Set<File> getAdditionalCopyFiles()
    throws OPatchAutoException;

  public abstract Set<ProductType> getExternalOPatchAutoProductTypes();

  public abstract void validatePatchSession(PatchSession patchSession)
    throws OPatchAutoException;

  /**
   * PatchPlanTargetsImpl passes in the previous support's result and treats null as keeping the
   * order. It rejects a result whose size differs from the added targets with
   * IllegalStateException.
   */
  public abstract Set<PatchTarget> getSortedPatchTargets(Set<PatchTarget> patchTargets);

  public abstract void updateOptionApplicability(OPatchAutoOptions options)
    throws OPatchAutoException;

  /**
   * The common implementation returns null rather than an empty set.
   */
  public abstract Set<? extends OPatchAutoCommand> getUnsupportedCommand();

  public abstract void postPatchSessionInit(PatchSession patchSession);
}
