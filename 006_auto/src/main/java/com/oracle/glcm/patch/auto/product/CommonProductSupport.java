/*
 * Abstract base of ProductSupport that caches the product types from loadProductTypes and stores
 * the topology file and topology. It answers most other hooks with a no-op, false or null, and
 * callers read null as nothing to add; PatchPlanTargetsImpl, for one, keeps its order when
 * getSortedPatchTargets gives null. It also marks a default SSH access key as untracked, maps
 * increment type names to the default enum, and starts reporting for a report command.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.plan.PatchPlanCustomizer;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementSetCreatorImpl;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CommonProductSupport
  implements ProductSupport
{
  private Set<ProductType> _types;
  private File _topologyFile;
  private Topology _topology;

  public String getProductDisplayName()
  {
    return null;
  }

  public Set<String> getPatchPlans()
  {
    return null;
  }

  public String getPatchPlanDescription(String patchPlan) {
    return OPatchAutoHelper.getLocalizedString("CommonProductSupport.no.description");
  }

  public Set<ProductType> getTypes()
  {
    // Loaded once and cached. A null or empty result throws IllegalArgumentException with message
    // 68091 and leaves the cache unset, so a later call runs loadProductTypes again.
    if (this._types == null) {
      Set<ProductType> types = loadProductTypes();
      if ((types == null) || (types.isEmpty())) {
        throw new IllegalArgumentException(OPatchAutoHelper.getPublishedMessage("68091", getClass()));
      }

      // Copied into a new LinkedHashSet, so the cache keeps the loader's iteration order without
      // holding the loader's own set.
      this._types = new LinkedHashSet();
      for (ProductType type : types) {
        this._types.add(type);
      }

    }

    return this._types;
  }

  public ProductType getType(String type)
  {
    // Matches type names one by one and returns null when none matches. Calling it may trigger the
    // type load and its exception.
    for (ProductType productType : getTypes()) {
      if (productType.getType().equals(type)) {
        return productType;
      }
    }

    return null;
  }

  /**
   * Supplies the product types for getTypes and must return at least one of them.
   */
  protected abstract Set<ProductType> loadProductTypes();

  public File getTopologyFile()
  {
    return this._topologyFile;
  }

  public void setTopologyFile(File topologyFile)
  {
    this._topologyFile = topologyFile;
  }

  public Topology getTopology() {
    return this._topology;
  }

  /**
   * Does nothing here, so hasTopology stays false unless setTopology is given a non-null topology.
   */
  public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager)
    throws OPatchAutoException
  {
  }

  public void setTopology(Topology topology)
  {
    this._topology = topology;
  }

  public boolean hasTopology()
    throws OPatchAutoException
  {
    return getTopology() != null;
  }

  public Set<OPatchAutoOption> getOptions()
  {
    return null;
  }

  public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options)
  {
    return null;
  }

  public Set<String> getResourceBundles()
  {
    return null;
  }

  public void updateOptions(OPatchAutoOptions options)
    throws OPatchAutoException
  {
    // The sshaccesskey option must be present in options. A value that came from the default is
    // marked untracked, while a key given explicitly stays tracked.
    OPatchAutoOption sshAccessKey = options.getOption("sshaccesskey");
    if ((sshAccessKey.hasValue()) && (sshAccessKey.isUsingDefault()))
      sshAccessKey.setTracked(false);
  }

  public PatchPlanIncrementType getPatchPlanIncrementType(String incrementType)
  {
    PatchPlanIncrementType t;
    try
    {
      // The name is lowercased and trimmed before the enum lookup, so " Target " maps to target.
      // An unknown name yields null, while a null name throws NullPointerException.
      t = PatchPlanIncrementSetCreatorImpl.DefaultPatchPlanIncrementType.valueOf(incrementType.toLowerCase().trim());
    } catch (IllegalArgumentException e) {
      t = null;
    }
    return t;
  }

  public void initialize(OPatchAutoCommand command, OPatchAutoOptions options)
    throws OPatchAutoException
  {
    // Reporting is set up only for a non-null report command. The type is read from the
    // REPORTING_TYPE_KEY option, which must be present.
    if (command != null && command.isReport())
    {
      initializeOPatchAutoReporting(options.getOption(OPatchAutoOptions.REPORTING_TYPE_KEY).getValue());
    }
  }

  /**
   * Registers the reporting handler of this product for a report of the given type; this support
   * has none.
   */
  public void initializeOPatchAutoReporting(String reportingType) throws OPatchAutoException
  {
  }

  public Map<String, String> getPluginVersions()
  {
    return null;
  }

  public void closeSession(OPatchAutoCommand command, boolean isSuccessful)
  {
  }

  public PatchPlanCustomizer getPatchPlanCustomizer(String id)
  {
    return null;
  }

  public boolean isHomeCloningSupported(PatchTarget patchTarget) throws OPatchAutoException {
    // Cloning is reported as unsupported, and the clone, image and rollback hooks below do
    // nothing.
    return false;
  }

  public void cloneHome( File sourceHome,  File destHome)
    throws OPatchAutoException
  {
  }

  public void applyClonedHome(File clonedSourceHome, File destHome, File backupHome, String invPtrLoc)
    throws OPatchAutoException
  {
  }

  public void imageHome(File sourceHome, File imageFile, String invPtrLoc) throws OPatchAutoException
  {
  }

  public void applyHomeImage(File imageFile, File targetHome, File backupHome, String invPtrLoc) throws OPatchAutoException
  {
  }

  public void rollbackToOriginalHome(File currentHome, File originalHome, String invPtrLoc) throws OPatchAutoException
  {
  }

  public void clearClonedHome(File cloneHome)
    throws OPatchAutoException
  {
  }

  public boolean isDefaultTopologyDisable(OPatchAutoOptions options) throws OPatchAutoException {
    return false;
  }

  public Set<File> getAdditionalClasspath() throws OPatchAutoException {
    return null;
  }

  public Set<File> getAdditionalCopyFiles() throws OPatchAutoException {
    return null;
  }

  public Set<ProductType> getExternalOPatchAutoProductTypes()
  {
    return null;
  }

  public void validatePatchSession(PatchSession patchSession) throws OPatchAutoException
  {
  }

  public Set<PatchTarget> getSortedPatchTargets(Set<PatchTarget> patchTargets) {
    // Null tells PatchPlanTargetsImpl to keep its current order.
    return null;
  }

  public void updateOptionApplicability(OPatchAutoOptions options) throws OPatchAutoException
  {
  }

  public Set<? extends OPatchAutoCommand> getUnsupportedCommand() {
    return null;
  }

  public void postPatchSessionInit( PatchSession patchSession)
  {
  }
}
