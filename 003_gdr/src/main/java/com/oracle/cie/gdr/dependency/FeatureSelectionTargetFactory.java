package com.oracle.cie.gdr.dependency;

import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.Set;

/**
 * Makes selections among feature sets.
 */
public class FeatureSelectionTargetFactory
{
    /**
     * Only static methods; never instantiated.
     */
    private FeatureSelectionTargetFactory()
    {
    }

    /**
     * A selection among the feature sets, with those installed (may be null) to satisfy
     * dependencies; nothing is selected.
     */
    public static FeatureSelectionTarget getFeatureSelectionTarget(Set<FeatureSet> features, Set<FeatureSet> installed)
    {
        return new FeatureSelectionTarget(features, installed);
    }
}
