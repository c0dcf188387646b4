package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.DefaultPatchAction;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.ReportPatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The product support with id "default": any home with an inventory (the default product type)
 * is patched with the OPatch of the home, in the rolling plan; its report lists the patches of
 * the homes.
 */
public class DefaultProductSupport extends CommonProductSupport
{
  public static final String ROLLING_PLAN = "rolling";

  public String getId()
  {
    return ProductSupportManager.DEFAULT_PRODUCT_SUPPORT_TYPE;
  }

  @Override
  public String getProductDisplayName()
  {
    return OPatchAutoHelper.getLocalizedString("DefaultProductSupport.display.name");
  }

  @Override
  public Set<String> getPatchPlans()
  {
    return Collections.singleton(ROLLING_PLAN);
  }

  @Override
  public String getPatchPlanDescription(String patchPlan)
  {
    // The key is built from the plan, e.g. "rolling" reads
    // DefaultProductSupport.plan.rolling.description.
    return OPatchAutoHelper.getLocalizedString("DefaultProductSupport.plan." + patchPlan + ".description");
  }

  protected Set<ProductType> loadProductTypes()
  {
    Set<ProductType> types = new LinkedHashSet<ProductType>();
    // The single default product type; the linked set keeps insertion order.
    types.add(ProductSupportManager.getDefaultProductType());
    return types;
  }

  /**
   * Topology files are not read by this product support; the homes come from the options.
   */
  public boolean isSupportedTopology(File topologyFile, OPatchAutoOptions options, CredentialManager credentialManager)
    throws OPatchAutoException
  {
    // Always false, so no topology file selects this support.
    return false;
  }

  public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options)
  {
    // A linked set keeps the order of the actions and holds ReportPatchAction once even when both
    // branches add it.
    Set<Class<? extends PatchAction>> actions = new LinkedHashSet<Class<? extends PatchAction>>();
    // A report command gets ReportPatchAction; any other command patches with DefaultPatchAction.
    actions.add(command.isReport() ? ReportPatchAction.class : DefaultPatchAction.class);
    // another host runs the action named in the container it was sent, a report's too
    if (command.isAction())
      actions.add(ReportPatchAction.class);
    return actions;
  }
}
