/*
 * Wraps a map from each feature set to the components it loaded, and can flatten that map into one
 * set.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The components an installation loaded, per feature set.
 */
public class ComponentLoader
{
    private final Map<FeatureSet, Collection<Component>> _componentsMap;

    public ComponentLoader(Map<FeatureSet, Collection<Component>> componentsMap)
    {
        _componentsMap = componentsMap;
    }

    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return _componentsMap;
    }

    /**
     * The components of all feature sets, each once.
     */
    public Set<Component> getComponents()
    {
        // The set keeps insertion order, so components come out in the map's iteration order, and
        // a component listed under two feature sets appears once.
        Set<Component> components = new LinkedHashSet<Component>();
        for (Collection<Component> c : _componentsMap.values())
        {
            components.addAll(c);
        }
        return components;
    }
}
