/*
 * Adapts a stored feature set to the FeatureSet interface. The name, version, type and subtype are
 * read from it on every call.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.FeatureSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A feature set of a metadata home, for inventory readers.
 */
public class FeatureSetImpl implements FeatureSet
{
    private final com.oracle.cie.gdr.dao.ftr.FeatureSet _featureSet;

    /**
     * Only the stored feature set is kept, and every answer comes from it.
     */
    public FeatureSetImpl(com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet, MetaDataHome metaDataHome, Mode mode)
    {
        _featureSet = featureSet;
    }

    public String getName()
    {
        return _featureSet.getName();
    }

    public String getVersion()
    {
        return _featureSet.getVersion();
    }

    public String getType()
    {
        return _featureSet.getType();
    }

    public String getSubType()
    {
        return _featureSet.getSubType();
    }

    public Collection<Component> getComponents()
    {
        // Builds a new list on each call, so callers may change it; the component references serve
        // as the components. Unlike the interface method, it declares no InventoryException.
        return new ArrayList<Component>(_featureSet.getComponentReferences());
    }

    @Override
    public String toString()
    {
        // Delegates, so the text is whatever the stored feature set prints.
        return _featureSet.toString();
    }
}
