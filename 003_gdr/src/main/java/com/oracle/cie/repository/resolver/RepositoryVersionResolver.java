package com.oracle.cie.repository.resolver;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;

/**
 * Resolves which artifacts of repositories hold a feature set's definition and resources, and
 * which version of each kind of artifact a requested version stands for (null when none does).
 */
public interface RepositoryVersionResolver
{
    /**
     * Unlike the Version lookups, declares no exception: failures come back as null.
     */
    Artifact getFeatureSetArtifact(String name, String version);

    Artifact getFeatureSetResourcesArtifact(String name, String version);

    /**
     * Version lookups give null when no version fits and throw when the repositories cannot be
     * read.
     */
    Version getProductLayersDefinitionVersion(String name, String version) throws RepositoryCommonException;

    Version getDistributionVersion(String name, String version) throws RepositoryCommonException;

    Version getDistributionDependencyVersion(String name, String version) throws RepositoryCommonException;

    /**
     * With latest, the newest dependencies of the distribution whatever their version; with
     * qualified, versions with a qualifier count too.
     */
    Version getDistributionDependencyVersion(String name, String version, boolean latest, boolean qualified) throws RepositoryCommonException;

    Version getDistributionInfoVersion(String name, String version) throws RepositoryCommonException;

    Version getDistributionResourcesVersion(String name, String version) throws RepositoryCommonException;

    Version getFeatureSetVersion(String name, String version) throws RepositoryCommonException;

    Version getFeatureSetDependencyVersion(String name, String version, boolean latest, boolean qualified) throws RepositoryCommonException;

    Version getFeatureArchiveVersion(String name, String version) throws RepositoryCommonException;

    Version getComponentInfoVersion(String name, String version) throws RepositoryCommonException;

    /**
     * The only lookup whose group the caller names.
     */
    Version getComponentArchiveVersion(String groupId, String name, String version) throws RepositoryCommonException;

    /**
     * Pins the versions the dependencies name (artifact name = version) for later resolutions.
     */
    void addDependencyModule(Module module);
}
