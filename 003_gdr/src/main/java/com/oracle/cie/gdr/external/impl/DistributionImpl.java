/*
 * Adapts a DistributionTarget to the Distribution interface. The name, the version and the
 * directory map are read from the target on every call, and nothing is copied.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.external.DirectoryMap;
import com.oracle.cie.gdr.external.Distribution;

/**
 * A distribution installed in a home, for inventory readers.
 */
class DistributionImpl implements Distribution
{
    private final DistributionTarget _target;

    /**
     * Package-private, so only this package creates one; it keeps only the target.
     */
    DistributionImpl(DistributionTarget target, MetaDataHome metaDataHome)
    {
        _target = target;
    }

    public String getName()
    {
        return _target.getDistributionName();
    }

    public String getVersion()
    {
        return _target.getDistributionVersion();
    }

    public DirectoryMap getDirectoryMap()
    {
        return _target.getDirectoryMap();
    }

    @Override
    public String toString()
    {
        // Name and version joined by a colon, for example a:1.0.
        return getName() + ":" + getVersion();
    }
}
