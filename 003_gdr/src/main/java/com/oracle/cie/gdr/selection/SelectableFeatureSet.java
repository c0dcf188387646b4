/*
 * Pairs a feature set with a selection flag fixed at construction. Name and version are read from
 * the wrapped feature set on each call, so a null feature set fails there.
 */
package com.oracle.cie.gdr.selection;

import com.oracle.cie.gdr.dao.ftr.FeatureSet;

/**
 * A feature set offered for selection, and whether it is selected.
 */
public class SelectableFeatureSet implements Selectable
{
    private final FeatureSet _featureSet;
    private final boolean _selected;

    public SelectableFeatureSet(FeatureSet featureSet, boolean selected)
    {
        _featureSet = featureSet;
        _selected = selected;
    }

    public FeatureSet getFeatureSet()
    {
        return _featureSet;
    }

    public String getName()
    {
        return _featureSet.getName();
    }

    public String getVersion()
    {
        return _featureSet.getVersion();
    }

    public boolean isSelected()
    {
        return _selected;
    }
}
