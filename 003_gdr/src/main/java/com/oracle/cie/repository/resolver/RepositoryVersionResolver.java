package com.oracle.cie.repository.resolver;

import com.oracle.cie.dependency.mgmt.Artifact;

/**
 * Resolves which artifacts of repositories hold a feature set's definition and resources.
 */
public interface RepositoryVersionResolver
{
    Artifact getFeatureSetArtifact(String name, String version);

    Artifact getFeatureSetResourcesArtifact(String name, String version);
}
