package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The installer wrapper of a library regeneration of an installed home, with no installation
 * running: the components come from the metadata cache added to it.
 */
public abstract class RegenInstallerWrapper implements InstallerWrapper
{
    private final Home _home;
    /**
     * LinkedHashMap keeps the order in which feature sets were first added. A feature set added
     * again takes the new components but keeps its old place.
     */
    private final Map<FeatureSet, Collection<Component>> _metadataCache = new LinkedHashMap<FeatureSet, Collection<Component>>();

    public RegenInstallerWrapper(Home home)
    {
        _home = home;
    }

    public Home getHome()
    {
        return _home;
    }

    public void addMetadataCache(Map<FeatureSet, Collection<Component>> components)
    {
        // A later map overwrites the components of any feature set it shares with an earlier one.
        _metadataCache.putAll(components);
    }

    public Map<FeatureSet, Collection<Component>> getMetadataCache()
    {
        // This is the live map, so changes made through it change the cache.
        return _metadataCache;
    }
}
