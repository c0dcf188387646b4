/*
 * Wraps a distribution definition that the processor fetches from the repositories and exposes its
 * name, version and directory map as the external Distribution view. Every getter delegates to the
 * wrapped definition, so the view holds no state of its own and shows whatever that object
 * returns.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.DirectoryMap;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.repository.RepositoryProcessor;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;

import java.io.File;

/**
 * A distribution read from repositories.
 */
class RepositoryDistributionImpl implements Distribution
{
    private final com.oracle.cie.gdr.dao.dbd.Distribution _distribution;

    private RepositoryDistributionImpl(com.oracle.cie.gdr.dao.dbd.Distribution distribution)
    {
        _distribution = distribution;
    }

    /**
     * The distribution of that name and version (as the resolver resolves it) the repositories
     * hold; its definition is not copied anywhere.
     */
    static Distribution newInstance(String name, String version, RepositoryProcessor processor,
                                    RepositoryVersionResolver resolver, File cacheRepository) throws Exception
    {
        // Lookup is left wholly to the processor, so a failure to find the definition propagates
        // from it as the declared Exception.
        return new RepositoryDistributionImpl(processor.getDistribution(name, version, false));
    }

    public String getName()
    {
        return _distribution.getName();
    }

    public String getVersion()
    {
        return _distribution.getVersion();
    }

    public DirectoryMap getDirectoryMap()
    {
        return _distribution.getDirectoryMap();
    }

    @Override
    public String toString()
    {
        // Same name:version form as the component view, for instance mydist:1.0.
        return getName() + ":" + getVersion();
    }
}
