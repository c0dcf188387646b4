package com.oracle.cie.gdr.services;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;

import java.io.File;

/**
 * The repository a metadata home is read from: the resolver of the versions of its artifacts and
 * the local folder they are cached in.
 */
public class RepositoryService
{
    /**
     * The name of the system property read by getVersionQualifier.
     */
    public static final String VERSION_QUALIFIER_PROPERTY = "com.oracle.cie.gdr.versionQualifier";

    private final RepositoryVersionResolver _resolver;
    private final File _localCache;

    public RepositoryService(RepositoryVersionResolver resolver, File localCache)
    {
        _resolver = resolver;
        _localCache = localCache;
    }

    /**
     * The classifier of the metadata artifacts of this installer (a system property); null for
     * none.
     */
    public static String getVersionQualifier()
    {
        // Read on each call, so a value set later takes effect.
        return System.getProperty(VERSION_QUALIFIER_PROPERTY);
    }

    public RepositoryVersionResolver getRepositoryVersionResolver()
    {
        return _resolver;
    }

    public File getLocalCacheRepositoryLocation()
    {
        return _localCache;
    }

    public File getArtifactLocation(Artifact artifact)
    {
        // The location is reckoned by the artifact under the cache folder.
        return artifact.getLocalLocation(_localCache);
    }
}
