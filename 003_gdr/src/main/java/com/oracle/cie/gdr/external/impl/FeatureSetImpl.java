package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.external.FeatureSet;

/**
 * A feature set of a metadata home, for inventory readers.
 */
class FeatureSetImpl implements FeatureSet
{
    private final com.oracle.cie.gdr.dao.ftr.FeatureSet _featureSet;

    FeatureSetImpl(com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet, MetaDataHome metaDataHome, Mode mode)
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

    @Override
    public String toString()
    {
        return _featureSet.toString();
    }
}
