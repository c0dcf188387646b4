/*
 * Builds a component-archive session over a metadata home and an already loaded component map,
 * then narrows it. The Home object is set directly instead of from a path, the selectable feature
 * sets are fixed to the keys of featureSetMap, and componentRefs goes to setComponentFilter.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Installation of components a patch delivers into a patched home: the feature sets holding them
 * (from the patch), recorded under the distributions of the home that hold those feature sets.
 */
public class PatchComponentArchiveInstallationSession extends ComponentArchiveInstallationSession
{
    private final Set<FeatureSet> _featureSets;
    private final Set<Distribution> _distributions;

    public PatchComponentArchiveInstallationSession(MetaDataHome metaDataHome, Home home, Set<Reference> componentRefs,
                                                    DirectoryMap directoryMap, Set<Integer> selectPlatformIds,
                                                    Set<Integer> selectLocaleIds, Map<Reference, Component> components,
                                                    Map<FeatureSet, Set<Component>> featureSetMap,
                                                    Set<Distribution> distributions)
        throws GdrException, IOException, DataHandlerException, DependencyException
    {
        // The home path and installer info are passed as null; setHome supplies the home just
        // after.
        super(metaDataHome, null, directoryMap, selectPlatformIds, selectLocaleIds, null, components);
        setHome(home);
        // Copied into a LinkedHashSet, so later changes to featureSetMap leave the selectable sets
        // unchanged, and the map's iteration order is kept.
        _featureSets = new LinkedHashSet<FeatureSet>(featureSetMap.keySet());
        // Kept as given, without a copy; getDistribution reads it on each call.
        _distributions = distributions;
        setComponentFilter(componentRefs);
        // Runs after both fields are set, so the overridden getters see them if it reaches them.
        setSelectedFeatures(null);
    }

    @Override
    protected Set<FeatureSet> getSelectableFeatures()
    {
        return _featureSets;
    }

    /**
     * The first of the distributions holding the feature sets.
     */
    @Override
    public Distribution getDistribution()
    {
        // An empty set gives null, and ComponentArchiveInstaller.saveHomeMetadata then saves no
        // distribution file, only the feature sets.
        return _distributions.isEmpty() ? null : _distributions.iterator().next();
    }
}
