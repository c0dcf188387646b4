package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The feature sets a distribution loads, and the components they are made of.
 */
public class FeatureLoader
{
    private final Set<FeatureSet> _featureSets;

    public FeatureLoader(Set<FeatureSet> featureSets)
    {
        // The set is kept as given, not copied.
        _featureSets = featureSets;
    }

    public Set<FeatureSet> getFeatureSets()
    {
        return _featureSets;
    }

    /**
     * The components of all the feature sets, by name and version.
     */
    public Set<Reference> getComponentReferences()
    {
        Set<Reference> refs = new LinkedHashSet<Reference>();
        for (FeatureSet feature : _featureSets)
        {
            for (ComponentReference ref : feature.getComponentReferences())
            {
                // Only name and version are kept; the state carried by the component references is
                // dropped.
                refs.add(new Reference(ref.getName(), ref.getVersion()));
            }
        }
        return refs;
    }
}
