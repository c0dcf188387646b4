package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;

/**
 * Loads a distribution of a metadata home (by name, and version when the reference has one) with
 * its feature sets and its distribution info, if the metadata home has one.
 */
public class DistributionLoader
{
    private final DistributionTarget _distributionTarget;
    private final DistributionInfo _distributionInfo;

    public DistributionLoader(MetaDataHome metaDataHome, Reference distributionRef)
        throws IOException, DataHandlerException, GdrException
    {
        // The distribution is looked up by the reference's name, and by its version as given.
        _distributionTarget = new DistributionTarget(metaDataHome,
            DistributionHelper.getInstance(metaDataHome.getClassLoader()).getDistribution(metaDataHome, distributionRef.getName(), distributionRef.getVersion()));
        // Looked up by the loaded distribution's name and version, so this must come after the
        // target is set.
        _distributionInfo = DistributionInfoHelper.getInstance(metaDataHome.getClassLoader())
            .getDistributionInfo(metaDataHome, getDistributionName(), getDistributionVersion());
    }

    public DistributionTarget getDistributionTarget()
    {
        return _distributionTarget;
    }

    public String getDistributionName()
    {
        return _distributionTarget.getDistributionName();
    }

    public String getDistributionVersion()
    {
        return _distributionTarget.getDistributionVersion();
    }

    /**
     * The feature sets of the distribution.
     */
    public FeatureLoader getFeatureLoader()
    {
        // A new loader on each call, over the target's own feature set collection, not a copy.
        return new FeatureLoader(_distributionTarget.getFeatureSets());
    }

    /**
     * The distribution info of the distribution; null when the metadata home has none.
     */
    public DistributionInfo getDistributionInfo()
    {
        return _distributionInfo;
    }
}
