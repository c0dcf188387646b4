package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.repository.RepositoryProcessor;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * A feature set read from repositories.
 */
class RepositoryFeatureSetImpl extends FeatureSetImpl
{
    private RepositoryFeatureSetImpl(com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet)
    {
        // Every feature set built here is in QUERY_INSTALL mode.
        super(featureSet, null, Mode.QUERY_INSTALL);
    }

    /**
     * The feature set of that name and version (as the resolver resolves it) the repositories
     * hold, without those it depends on.
     */
    static FeatureSet newInstance(String name, String version, RepositoryProcessor processor,
                                  RepositoryVersionResolver resolver, File cacheRepository) throws Exception
    {
        Set<com.oracle.cie.gdr.dao.ftr.FeatureSet> found = processor.getFeatures(
            Collections.singleton(new FeatureSetReference(name, version)), false, false, false, false);
        // An empty result is reported as the feature set being in no repository.
        if (found.isEmpty())
        {
            throw new InventoryException("The feature set " + name + ":" + version + " is in none of the repositories.");
        }
        // Only one set is kept; if the processor returns several, the one taken depends on the
        // set's iteration order.
        return new RepositoryFeatureSetImpl(found.iterator().next());
    }
}
