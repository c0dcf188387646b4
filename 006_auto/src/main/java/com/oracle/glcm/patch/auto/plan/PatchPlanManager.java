/*
 * Keeps every registered patch target grouped by type and builds PatchPlanTargets views over
 * chosen types. Each view is cached under a key that the caller gives. A view is filled either
 * from the registered targets of its types or from a parent view already in the cache, which lets
 * a later step narrow an earlier plan. One view is current at a time;
 * setCurrentPatchPlanTargetsTypes selects it, and getCurrentPatchPlanTargets falls back to an
 * all-types view under "ALL". It also tells whether a local home directory belongs to a registered
 * target of given product types.
 */
package com.oracle.glcm.patch.auto.plan;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.IOUtil;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PatchPlanManager
{
    /**
     * _productSupportManager Product support manager for the patch application.
     */
    private ProductSupportManager _productSupportManager;
    /**
     * _patchTargets All the patch targets for the patch application.
     */
    private Map<String, Set<PatchTarget>> _patchTargets = new HashMap<String, Set<PatchTarget>>();

    /**
     * View chosen by the last selection; it is null when that selection had an empty type set.
     */
    private PatchPlanTargets _currentPatchPlanTargets;

    /**
     * Views by cache key. A stored entry is reused for its key until resetPatchPlanTargets removes
     * it, even if different types are requested.
     */
    private Map<String, PatchPlanTargets> _cache = new HashMap<String, PatchPlanTargets>();

    public static PatchPlanManager createPatchPlanManager(ProductSupportManager productSupportManager, PatchTarget... patchTargets)
    {
        PatchPlanManager patchPlanManager = new PatchPlanManager();
        patchPlanManager.setProductSupportManager(productSupportManager);
        patchPlanManager.registerPatchTargets(patchTargets);

        return patchPlanManager;
    }

    public ProductSupportManager getProductSupportManager()
    {
        return _productSupportManager;
    }

    public void setProductSupportManager(ProductSupportManager productSupportManager)
    {
        _productSupportManager = productSupportManager;
    }

    /**
     * Returns a new set, so callers may change it without touching the registry; order across
     * types is not kept.
     */
    public Set<PatchTarget> getPatchTargets()
    {
        Set<PatchTarget> patchTargets = new HashSet<PatchTarget>();
        for (Set<PatchTarget> targets : _patchTargets.values())
        {
            if (targets == null)
            {
                continue;
            }

            patchTargets.addAll(targets);
        }

        return patchTargets;
    }

    public Set<PatchTarget> getPatchTargets(String type)
    {
        Set<PatchTarget> patchTargets = new HashSet<PatchTarget>();

        Set<PatchTarget> targets = _patchTargets.get(type);
        if (targets != null)
        {
            patchTargets.addAll(targets);
        }

        return patchTargets;
    }

    /**
     * Builds a view only on a cache miss, but applies the shared-homes flag on every call, hit or
     * miss. Null or empty types return null without touching the cache.
     */
    private PatchPlanTargets getPatchPlanTargets(Set<String> types, String cacheKey, String parentKey,
                                                 boolean consolidateSharedHomes, boolean currentParentContainer)
    {
        PatchPlanTargets patchPlanTargets = null;
        if (types != null && !types.isEmpty())
        {
            patchPlanTargets = _cache.get(cacheKey);
            if (patchPlanTargets == null)
            {

                patchPlanTargets = new PatchPlanTargetsImpl(types, getProductSupportManager());

                // With a parent key, targets come from the cached parent view filtered by these
                // types. A missing parent raises IllegalStateException, as does a non-incremental
                // parent when currentParentContainer is true.
                if (!StringUtil.isNullOrEmpty(parentKey, true))
                {
                    PatchPlanTargets parentPatchPlanTargets = _cache.get(parentKey);
                    if (parentPatchPlanTargets == null)
                    {
                        throw new IllegalStateException(
                                OPatchAutoHelper.getPublishedMessage("68087", parentKey));
                    }

                    if (currentParentContainer && !parentPatchPlanTargets.isIncremental())
                    {
                        throw new IllegalStateException(
                                OPatchAutoHelper.getPublishedMessage("68088", parentKey));
                    }
                    patchPlanTargets.addPatchTargets(parentPatchPlanTargets.getPatchTargets(currentParentContainer, types));
                }
                else
                {
                    for (String type : types)
                    {
                        // Without a parent, targets come from the registry for each type; a type
                        // with no registered targets passes null to addPatchTargets.
                        patchPlanTargets.addPatchTargets(_patchTargets.get(type));
                    }
                }
                // The view is cached only after it is filled, so a failed parent check leaves no
                // entry under this key.
                _cache.put(cacheKey, patchPlanTargets);
            }
            patchPlanTargets.setConsolidateSharedHomes(consolidateSharedHomes);
        }
        return patchPlanTargets;
    }

    public void registerPatchTargets(PatchTarget... patchTargets)
    {
        if (patchTargets != null && patchTargets.length > 0)
        {
            for (PatchTarget patchTarget : patchTargets)
            {
                registerPatchTarget(patchTarget);
            }
        }
    }

    /**
     * Null targets are ignored. Targets are grouped by getType, and each type's linked set keeps
     * registration order and drops a target already present.
     */
    public void registerPatchTarget(PatchTarget patchTarget)
    {
        if (patchTarget == null)
        {
            return;
        }

        String type = patchTarget.getType();
        Set<PatchTarget> patchTargets = _patchTargets.get(type);
        if (patchTargets == null)
        {
            patchTargets = new LinkedHashSet<PatchTarget>();
            _patchTargets.put(type, patchTargets);
        }
        patchTargets.add(patchTarget);
    }

    /**
     * Builds a view over all registered types, including "default", under "ALL" without
     * consolidating shared homes. If no targets are registered, the result stays null and the next
     * call tries again.
     */
    public PatchPlanTargets getCurrentPatchPlanTargets()
    {
        if (_currentPatchPlanTargets == null)
        {
            setCurrentPatchPlanTargetsTypes(null, false,
                                            "ALL",
                                            null,
                                            false,
                                            false);
        }

        return _currentPatchPlanTargets;
    }


    /**
     * The type argument is a comma-separated list parsed by getTypesSet. The cache key decides
     * reuse, so a second call with the same key but other types gets the first view.
     */
    public void setCurrentPatchPlanTargetsTypes(String currentPatchPlanTargetsType, boolean excludeDefault,
                                                String cacheKey,
                                                String parentKey,
                                                boolean consolidateSharedHomes,
                                                boolean currentParentContainer)
    {
        _currentPatchPlanTargets = getPatchPlanTargets(getTypesSet(currentPatchPlanTargetsType, excludeDefault),
                                                       cacheKey,
                                                       parentKey,
                                                       consolidateSharedHomes,
                                                       currentParentContainer);
    }

    /**
     * Switches to a view already cached under cacheKey and updates its shared-homes flag. An
     * unknown key raises IllegalStateException and leaves the current view unchanged.
     */
    public void setCurrentPatchPlanTargetsTypes(String cacheKey, boolean consolidateSharedHomes)
    {
        PatchPlanTargets targets = _cache.get(cacheKey);
        if (targets != null)
        {
            targets.setConsolidateSharedHomes(consolidateSharedHomes);
            _currentPatchPlanTargets = targets;
        }
        else
        {
            throw new IllegalStateException(
                    OPatchAutoHelper.getPublishedMessage("68089", cacheKey));
        }
    }

    /**
     * Drops the cached view and disposes its incremental iterator; the current view is not
     * cleared, even if it is this one.
     */
    public void resetPatchPlanTargets(String cacheKey)
    {
        PatchPlanTargets patchPlanTargets = _cache.remove(cacheKey);
        if (patchPlanTargets != null)
        {
            patchPlanTargets.disposeIncrementalIterator();
        }
    }


    /**
     * Example: " web , db" gives {"web", "db"} after trimming, and a null or empty string selects
     * every registered type. Empty pieces, as in "a,,b", are kept as empty strings.
     */
    private Set<String> getTypesSet(String types, boolean excludeDefault)
    {
        Set<String> typesSet = new LinkedHashSet<String>();

        if (StringUtil.isNullOrEmpty(types, true))
        {
            typesSet.addAll(_patchTargets.keySet());
        }
        else
        {
            for (String type : types.split(","))
            {
                typesSet.add(type.trim());
            }
        }

        if (excludeDefault)
        {
            // Removes "default" whether it came from the string or from the registry.
            typesSet.remove("default");
        }

        return typesSet;
    }

    public boolean hasPatchPlanTargets(String cacheKey)
    {
        return _cache.containsKey(cacheKey);
    }

    /**
     * True only when a non-remote target of the given product types has a home location equal, as
     * a File, to homeDir.
     */
    public boolean isLocalHomeTargetForPatching(String homeDir, Set<ProductType> productTypes) throws OPatchAutoException
    {
        //if the home directory or product types are missing, we can exit
        if (homeDir == null ||
            productTypes == null ||
            productTypes.isEmpty())
        {
            return false;
        }

        Set<PatchTarget> patchTargets = new LinkedHashSet<PatchTarget>();

        for (ProductType productType : productTypes)
        {
            if (productType == null)
            {
                continue;
            }

            patchTargets.addAll(getPatchTargets(productType.getType()));
        }

        if (patchTargets.isEmpty())
        {
            return false;
        }

        // Both sides are built the same way for the platform, and File.equals compares pathnames
        // without resolving them to a canonical form.
        File homeFile = ComdevHelper.isWindows() ? IOUtil.getFile(homeDir) : new File(homeDir);

        for (PatchTarget patchTarget : patchTargets)
        {
            File targetHome = ComdevHelper.isWindows() ? IOUtil.getFile(
                    patchTarget.getHome(true).getLocation()) : new File(patchTarget.getHome(true).getLocation());
            // Remote targets never count as a match.
            if (patchTarget.isRemote())
            {
                continue;
            }
            if (homeFile.equals(targetHome))
            {
                return true;
            }
        }

        return false;
    }
}
