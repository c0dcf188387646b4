/*
 * Resolves versions of metadata and component artifacts through a repository version resolver,
 * fetches them from the remote repositories with a REST handler, and parses the metadata into
 * distributions, feature sets, product layer definitions and component definitions. A caller
 * usually walks down the hierarchy: getDistribution yields feature set references, getFeatures
 * turns them into feature sets, and getComponentArtifactsFromFeature picks component archives that
 * match the configured platforms and locales. retrieveComponents, extractComponentArchives and
 * createEmptyComponents then act on that result. Every resolved artifact accumulates in a shared
 * consumed set, and components left out are collected as skipped or empty, until
 * resetConsumedArtifacts starts over. Target platforms, locales and filtered components must be
 * set before component resolution, since they steer which archives are chosen.
 */
package com.oracle.cie.gdr.repository;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.dao.cpi.FileMapTarget;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.Components;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pld.ProductLayers;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.ProductLayersDefinitionHelper;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State accumulates across calls in plain collections with no locking, and the gendeps and copy
 * flags held here change the behaviour of every later lookup.
 */
public class RepositoryProcessor {

    private static final Logger _log = Logger.getLogger(RepositoryProcessor.class.getName());
    /**
     * Insertion-ordered record of every artifact resolved or retrieved by this processor. The set
     * drops repeats. resetConsumedArtifacts swaps in a new set rather than clearing this one, so a
     * set obtained earlier keeps its contents.
     */
    private Set<Artifact> _consumedArtifacts;
    private RestHandler _restHandler;
    private RepositoryVersionResolver _versionResolver;
    /**
     * Exclusion list matched by name and base version in isFilteredComponent; null or empty turns
     * filtering off.
     */
    private Collection<Reference> _filteredComponents;
    /**
     * Created lazily by addSkippedComponent; stays null, not empty, while nothing has been skipped
     * since the last reset.
     */
    private Collection<Reference> _skippedComponents;
    /**
     * References that must be filled by empty placeholders; created lazily like the skipped list
     * and null while there are none.
     */
    private Collection<Reference> _emptyComponents;
    /**
     * Root for copied distribution, info and feature metadata; only required when a copy is
     * requested, and created on demand by createGdrMetaDataDir.
     */
    private File _gdrMetaDataDir;
    private List<Repository> _remoteRepositories;
    /**
     * When true, the latest dependency files of distributions and external feature sets are also
     * fetched and recorded, even when no file matches the exact version.
     */
    private boolean _gendeps = false;
    /**
     * Default used by the overloads of getDistribution and getFeatures that take no copy flag.
     */
    private boolean _copyToRepoBaseDir = true; // Flag to control whether files are copied to local repository base dir

    // Used to filter by target platform
    private Collection<PlatformInfoHolder> _targetPlatforms;

    // Used to filter by target locale
    private Collection<LocaleInfoHolder> _targetLocales;

    /**
     * Filtered components and targets start null, so until their setters run nothing is filtered
     * and processing is generic; resetConsumedArtifacts supplies the initial empty consumed set.
     */
    public RepositoryProcessor(RestHandler restHandler, RepositoryVersionResolver versionResolver,
            File gdrMetaDataDir, List<Repository> remoteRepositories, boolean gendeps) {
        _restHandler = restHandler;
        _versionResolver = versionResolver;
        _gdrMetaDataDir = gdrMetaDataDir;
        _remoteRepositories = remoteRepositories;
        _gendeps = gendeps;
        resetConsumedArtifacts();
    }

    public boolean isCopyToRepoBaseDir() {
        return _copyToRepoBaseDir;
    }

    /**
     * Changes the default only for calls made afterwards; calls that pass their own copy flag
     * ignore it.
     */
    public void setCopyToRepoBaseDir(boolean copyToRepoBaseDir) {
        this._copyToRepoBaseDir = copyToRepoBaseDir;
    }

    /**
     * Lookups made after this call, including those made during feature loading, go to the new
     * resolver.
     */
    public void setVersionResolver(RepositoryVersionResolver versionResolver) {
        _versionResolver = versionResolver;
    }

    /**
     * A null or empty result means generic processing, in which getComponentArtifactsFromFeature
     * drops non-generic feature sets outright.
     */
    public Collection<PlatformInfoHolder> getTargetPlatforms() {
        return _targetPlatforms;
    }

    /**
     * Also passed to ComponentArchiveUtils.matchesTarget when deciding which targeted carbs of a
     * component apply.
     */
    public void setTargetPlatforms(Collection<PlatformInfoHolder> targetPlatforms) {
        _targetPlatforms = targetPlatforms;
    }

    public Collection<LocaleInfoHolder> getTargetLocales() {
        return _targetLocales;
    }

    /**
     * Used with the platforms when matching component targets; locales alone do not admit
     * non-generic feature sets, whose gate checks platforms only.
     */
    public void setTargetLocales(Collection<LocaleInfoHolder> targetLocales) {
        _targetLocales = targetLocales;
    }

    /**
     * Returns the live set, so later resolutions keep adding to what the caller holds until a
     * reset replaces it.
     */
    public Set<Artifact> getConsumedArtifacts() {
        return _consumedArtifacts;
    }

    /**
     * Starts a new pass by clearing the consumed, skipped and empty records; filtered components,
     * targets, flags and the resolver are kept.
     */
    public void resetConsumedArtifacts() {
        _consumedArtifacts = new LinkedHashSet<Artifact>();
        _skippedComponents = null;
        _emptyComponents = null;
    }

    /**
     * Kept by reference, so later changes the caller makes to the collection affect filtering.
     */
    public void setFilteredComponents(Collection<Reference> filteredComponents) {
        _filteredComponents = filteredComponents;
    }

    /**
     * Null when nothing was skipped since the last reset; holds filtered references and choice or
     * optional references that could not be resolved.
     */
    public Collection<Reference> getSkippedComponents() {
        return _skippedComponents;
    }

    /**
     * Null when no empty component was recorded; the result can be handed straight to
     * createEmptyComponents, which ignores null.
     */
    public Collection<Reference> getEmptyComponents() {
        return _emptyComponents;
    }

    /**
     * Validates both inputs, trims them, resolves the concrete version, then retrieves the JSON
     * layer artifact and parses it. The artifact is recorded as consumed after retrieval and
     * before parsing, so it stays recorded if parsing fails. Parse failures are wrapped in
     * GdrException, while resolver and retrieval errors pass through with their own types.
     */
    public ProductLayers getProductLayersDefinition(String productLayersDefinitionName,
            String productLayersDefinitionVersion) throws GdrException, RestException, IOException,
            DependencyManagementException, RepositoryCommonException {
        if (StringUtil.isNullOrEmpty(productLayersDefinitionName, true))
            throw new GdrException("The product layers definition name specified was null or empty");

        if (StringUtil.isNullOrEmpty(productLayersDefinitionVersion, true))
            throw new GdrException("The product layers definition version specified was null or empty");

        // Trimming follows the emptiness checks, so the resolver and the artifact only ever see
        // the trimmed name and version.
        productLayersDefinitionName = productLayersDefinitionName.trim();
        productLayersDefinitionVersion = productLayersDefinitionVersion.trim();

        // A null result is turned into GdrException here; an exception from the resolver
        // propagates unchanged.
        Version pldVersion = _versionResolver.getProductLayersDefinitionVersion(
                productLayersDefinitionName, productLayersDefinitionVersion);
        if (pldVersion == null) {
            throw new GdrException("Could not resolve product layers definition version for "
                    + productLayersDefinitionName + " : " + productLayersDefinitionVersion);
        }

        Artifact productLayersDefinitionArtifact = DependencyManagementFactory.getInstance()
                .getArtifact("com.oracle.cie.gdr.shiphome.layer", productLayersDefinitionName, pldVersion, "json");
        File productLayersDefinitionFile = _restHandler.retrieveArtifact(
                productLayersDefinitionArtifact, _remoteRepositories, true);
        _consumedArtifacts.add(productLayersDefinitionArtifact);

        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Working with product layer definition" + productLayersDefinitionArtifact);
        }

        ProductLayers pld;
        try {
            // Any exception from the helper, including a ClassCastException if the root is not a
            // ProductLayers, becomes GdrException.
            pld = (ProductLayers) ProductLayersDefinitionHelper.getInstance()
                    .getRootWrapperFromJson(productLayersDefinitionFile);
        } catch (Exception e) {
            throw new GdrException(e);
        }

        return pld;
    }

    /**
     * Uses the processor's default copy flag and loads distribution dependencies.
     */
    public Distribution getDistribution(String distributionName, String distributionVersion)
            throws GdrException, RestException, IOException, DependencyManagementException,
            RepositoryCommonException {
        return getDistribution(distributionName, distributionVersion, isCopyToRepoBaseDir());
    }

    /**
     * Always loads distribution dependencies.
     */
    public Distribution getDistribution(String distributionName, String distributionVersion,
            boolean copyToRepoBaseDir) throws GdrException, RestException, IOException,
            DependencyManagementException, RepositoryCommonException {
        return getDistribution(distributionName, distributionVersion, true, copyToRepoBaseDir);
    }

    /**
     * Resolves and fetches the following, in a fixed order: the distribution at its resolved
     * version, its dependencies file at that same version, under gendeps the latest dependencies
     * file, and then the info and resources files at the base version. The info file is mandatory
     * and the resources file optional. Each fetched artifact is recorded as consumed. The
     * distribution is then parsed either from a copy under the meta-data directory or straight
     * from the retrieved file.
     */
    public Distribution getDistribution(String distributionName, String distributionVersion,
            boolean loadDistributionDependencies, boolean copyToRepoBaseDir) throws GdrException,
            RestException, IOException, DependencyManagementException, RepositoryCommonException {
        if (StringUtil.isNullOrEmpty(distributionName, true))
            throw new GdrException("The distribution name specified was null or empty");

        if (StringUtil.isNullOrEmpty(distributionVersion, true))
            throw new GdrException("The distribution version specified was null or empty");

        distributionName = distributionName.trim();
        distributionVersion = distributionVersion.trim();

        // Null here is fatal. The full resolved version drives the dependencies lookup, while the
        // info and resources lookups use its base version.
        Version distVersion = _versionResolver
                .getDistributionVersion(distributionName, distributionVersion);
        if (distVersion == null) {
            throw new GdrException("Could not resolve distribution version for "
                    + distributionName + " : " + distributionVersion);
        }

        // Retrieve the distribution using the determined version
        Artifact distributionArtifact = DependencyManagementFactory.getInstance().getArtifact(
                "com.oracle.cie.gdr.distribution", distributionName, distVersion, "xml");
        // Retrieved and recorded before any optional file is looked up, so the distribution itself
        // stays consumed even if a later step throws.
        File distributionFile = _restHandler.retrieveArtifact(distributionArtifact,
                _remoteRepositories, true);
        _consumedArtifacts.add(distributionArtifact);

        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Working with distribution " + distributionArtifact);
        }

        // Retrieve the distribution dependencies file using the same version if there is one
        Version distDepsVersion = null;
        // When dependencies are not wanted, neither the matching dependencies file nor the gendeps
        // latest one is touched.
        if (loadDistributionDependencies) {
            try {
                // A resolver exception is only logged, leaving distDepsVersion null so the file
                // counts as absent.
                distDepsVersion = _versionResolver.getDistributionDependencyVersion(
                        distributionName, distVersion.getVersion());
            } catch (RepositoryCommonException e) {
                _log.finest(e.getMessage());
            }
            if (distDepsVersion != null) {
                Artifact distributionDepsArtifact = DependencyManagementFactory.getInstance()
                        .getArtifact("com.oracle.cie.gdr.distribution.dependencies",
                                distributionName, distDepsVersion, "xml");
                File distDepsFile = _restHandler.retrieveArtifact(distributionDepsArtifact,
                        _remoteRepositories, true);
                // The parsed module is handed to the version resolver before any feature or
                // component lookup the caller makes next.
                Module distDepsModule = DependencyManagementFactory.getInstance()
                        .getDependencyFileHandler().readDependenciesFile(distDepsFile);
                _versionResolver.addDependencyModule(distDepsModule);
                _consumedArtifacts.add(distributionDepsArtifact);
                if (_log.isLoggable(Level.FINER)) {
                    _log.finer("Working with distribution dependencies " + distributionDepsArtifact);
                }
            } else {
                if (_log.isLoggable(Level.FINER))
                    _log.finer("No distribution dependencies file found for "
                            + distributionArtifact);
            }

            // If gendeps is set and no distribution dependency file version is found matching
            // the distribution version, then automatically add the latest distribution dependency
            // artifact to the consumed artifacts for processing
            if (distDepsVersion == null && _gendeps) {
                try {
                    // Only reached when no dependencies file matches the version. Unlike the
                    // matching file, this latest file is fetched and recorded but neither read nor
                    // given to the resolver, and a resolver failure here is only logged.
                    Version latestDistDepVersion = _versionResolver
                            .getDistributionDependencyVersion(distributionName,
                                    distVersion.getVersion(), true, false);
                    Artifact latestDistDepsArtifact = DependencyManagementFactory.getInstance()
                            .getArtifact("com.oracle.cie.gdr.distribution.dependencies",
                                    distributionName, latestDistDepVersion, "xml");
                    _restHandler.retrieveArtifact(latestDistDepsArtifact, _remoteRepositories, true);
                    if (_log.isLoggable(Level.FINER)) {
                        _log.finer("Adding latest distribution dependency file to consumed artifacts for gendeps processing : "
                            + latestDistDepsArtifact);
                    }
                    _consumedArtifacts.add(latestDistDepsArtifact);
                } catch (RepositoryCommonException e) {
                    _log.finest(e.getMessage());
                }
            }
        }

        // Stays null when no resources version resolves, in which case both branches below leave
        // the resources out.
        File distributionResourcesFile = null;

        // Retrieve the distribution info using the base version
        Version distInfoVersion = _versionResolver.getDistributionInfoVersion(distributionName,
                distVersion.getBaseVersion());
        // Unlike the resources, a missing info version stops the whole call, and a resolver
        // exception from the lookup above also propagates.
        if (distInfoVersion == null) {
            throw new GdrException("Could not resolve distribution info version for "
                    + distributionName + " : " + distributionVersion);
        }
        Artifact distributionInfoArtifact = DependencyManagementFactory.getInstance().getArtifact(
                "com.oracle.cie.gdr.distribution.info", distributionName, distInfoVersion, "xml");
        _log.finest("Using distribution-info artifact " + distributionInfoArtifact);
        File distInfoFile = _restHandler.retrieveArtifact(distributionInfoArtifact,
                    _remoteRepositories, true);
        _consumedArtifacts.add(distributionInfoArtifact);
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Working with distribution info " + distributionInfoArtifact);
        }

        // Retrieve the distribution resources using the base version
        Version distResourceVersion = null;
        // Resolver failures are logged with their stack trace at FINEST and treated like an
        // unresolved version, which then only produces a warning.
        try {
            distResourceVersion = _versionResolver.getDistributionResourcesVersion(distributionName,
                    distVersion.getBaseVersion());
        } catch (RepositoryCommonException e) {
            _log.log(Level.FINEST, e.getMessage(), e);
        }

        if (distResourceVersion == null) {
            _log.warning("Could not resolve distribution resources version for "
                    + distributionName + " : " + distributionVersion);
        } else {
            // Retrieve the distribution resources using the determined version
            Artifact distributionResourcesArtifact = DependencyManagementFactory.getInstance()
                    .getArtifact("com.oracle.cie.gdr.distribution.resources", distributionName,
                            distResourceVersion, "jar");
            _log.finest("Using distribution resources artifact " + distributionResourcesArtifact);
            distributionResourcesFile = _restHandler.retrieveArtifact(
                    distributionResourcesArtifact, _remoteRepositories, true);
            _consumedArtifacts.add(distributionResourcesArtifact);
            if (_log.isLoggable(Level.FINER)) {
                _log.finer("Working with distribution resources " + distributionResourcesArtifact);
            }
        }

        Distribution distribution;

        // Copy branch: ensures the meta-data directory exists, copies the distribution and
        // resources under its distributions folder and the info file under the info folder, naming
        // each from the base version. It then parses the copied distribution file, so the result
        // is read from the meta-data directory.
        if (copyToRepoBaseDir) {

            createGdrMetaDataDir();
            File distributionFileDest = new File(_gdrMetaDataDir, "distributions" + File.separator
                    + DistributionHelper.getInstance().getDistributionFileName(distributionName,
                            distVersion.getBaseVersion()));
            FileCopy.copy(distributionFile, distributionFileDest, true);

            if (distributionResourcesFile != null) {
                File distributionResourcesFileDest = new File(_gdrMetaDataDir, "distributions"
                        + File.separator
                        + DistributionHelper.getInstance().getResourceLocation(distributionName,
                                distVersion.getBaseVersion()));
                FileCopy.copy(distributionResourcesFile, distributionResourcesFileDest, true);
            }

            // No info copy is made if retrieval yielded no file; the unresolved-version case has
            // already thrown above.
            if (distInfoFile != null) {
                File distInfoFileDest = new File(_gdrMetaDataDir, DistributionInfoHelper.DISTRIBUTION_INFO_DIR  + File.separator
                        + DistributionInfoHelper.getInstance().getDistributionInfoFileName(distributionName,
                                distVersion.getBaseVersion()));
                FileCopy.copy(distInfoFile, distInfoFileDest, true);
            }

            try {
                // Parse errors of the copied file surface as GdrException.
                distribution = DistributionHelper.getInstance().getDistribution(
                        distributionFileDest);
            } catch (Exception e) {
                throw new GdrException(e);
            }
        } else {
            // In-place branch: the distribution is parsed from the retrieved file and the
            // resources jar is attached as resource bundle info, keyed by the parsed name and
            // version. The info file is fetched and recorded but not used here.
            try {
                distribution = DistributionHelper.getInstance().getDistribution(
                        distributionFile, false);
                if (distributionResourcesFile != null) {
                    distribution.setResourceBundleInfo(new ResourceBundleInfo(
                            distributionResourcesFile, distribution.getName(), distribution
                                    .getVersion(), DistributionHelper.getInstance()));
                }
            } catch (Exception e) {
                throw new GdrException(e);
            }
        }

        return distribution;
    }

    /**
     * Lets callers add artifacts resolved elsewhere; the set ignores duplicates.
     */
    public void addExtraConsumedArtifact(Artifact artifact) {
        _consumedArtifacts.add(artifact);
    }

    /**
     * Runs getDistribution with the default copy flag and with dependencies loaded, then resolves
     * component archives through the default getFeatures chain. The distribution's own artifacts
     * therefore end up in the consumed set along with the components.
     */
    public Set<Artifact> getComponentArtifactsFromDistribution(String distributionName,
            String distributionVersion) throws GdrException, RestException, IOException,
            DependencyManagementException, RepositoryCommonException {

        Distribution distribution = getDistribution(distributionName, distributionVersion);
        return getComponentArtifactsFromFeatures(DistributionHelper.getInstance()
                .getFeatureSetReferences(distribution));
    }

    /**
     * Defaults: feature dependencies loaded, the processor's copy flag, no dummy placeholders for
     * external feature sets, and dependency files retrieved.
     */
    public Set<FeatureSet> getFeatures(Distribution distribution) throws GdrException,
            RestException, IOException, DependencyManagementException, RepositoryCommonException {
        return getFeatures(distribution, true, isCopyToRepoBaseDir(), false, true);
    }

    public Set<FeatureSet> getFeatures(Distribution distribution,
            boolean loadFeatureDependencies, boolean copyToRepoBaseDir,
            boolean includeExternalDummyFeatures, boolean retrieveDependencyFiles) throws GdrException,
            RestException, IOException, DependencyManagementException, RepositoryCommonException {

        if (distribution == null)
            throw new GdrException("The distribution specified was null.");

        return getFeatures(DistributionHelper.getInstance().getFeatureSetReferences(distribution),
                loadFeatureDependencies, copyToRepoBaseDir, includeExternalDummyFeatures, retrieveDependencyFiles);
    }

    /**
     * Loads feature dependencies with the default copy flag.
     */
    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs) throws GdrException,
            RestException, IOException, DependencyManagementException, RepositoryCommonException {
        return getFeatures(featureRefs, true);
    }

    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs,
            boolean loadFeatureDependencies) throws GdrException, RestException, IOException,
            DependencyManagementException, RepositoryCommonException {
        return getFeatures(featureRefs, loadFeatureDependencies, isCopyToRepoBaseDir());
    }

    /**
     * Adds no dummy feature sets for external references.
     */
    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs,
            boolean loadFeatureDependencies, boolean copyToRepoBaseDir) throws GdrException,
            RestException, IOException, DependencyManagementException, RepositoryCommonException {
        return getFeatures(featureRefs, loadFeatureDependencies, copyToRepoBaseDir, false);
    }

    /**
     * Retrieves dependency files.
     */
    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs,
            boolean loadFeatureDependencies, boolean copyToRepoBaseDir,
            boolean includeExternalDummyFeatures) throws GdrException, RestException, IOException,
            DependencyManagementException, RepositoryCommonException {
        return getFeatures(featureRefs, loadFeatureDependencies, copyToRepoBaseDir, includeExternalDummyFeatures, true);
    }

    /**
     * Delegates loading to RepositoryFeatureLoader, then merges its artifacts into the consumed
     * set and its feature sets into the result. External feature set references, which the loader
     * reports separately, can become dummy feature sets; under gendeps, their feature set
     * artifacts and latest dependency files are also recorded. A GdrException passes through
     * unchanged, and every other exception, including the declared RestException and IOException,
     * is wrapped in GdrException.
     */
    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs,
            boolean loadFeatureDependencies, boolean copyToRepoBaseDir,
            boolean includeExternalDummyFeatures, boolean retrieveDependencyFiles) throws GdrException,
            RestException, IOException, DependencyManagementException, RepositoryCommonException {

        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();

        // If there are no feature set references, return the empty set
        if (featureRefs == null || featureRefs.isEmpty()) {
            return featureSets;
        }

        try {

            // Created before the loader runs so copied feature files have a place to go; an empty
            // input never gets here because it returned above.
            if (copyToRepoBaseDir) {
                createGdrMetaDataDir();
            }

            // The loader gets the meta-data directory only in copy mode and null otherwise. No
            // load method is called; artifacts and feature sets are read from the loader right
            // after construction.
            RepositoryFeatureLoader featureLoader = new RepositoryFeatureLoader(
                    copyToRepoBaseDir ? _gdrMetaDataDir : null, featureRefs, loadFeatureDependencies,
                    _restHandler, _versionResolver, _remoteRepositories, _gendeps,
                    copyToRepoBaseDir, retrieveDependencyFiles);
            _consumedArtifacts.addAll(featureLoader.getArtifacts());
            featureSets.addAll(featureLoader.getFeatureSets());

            if (includeExternalDummyFeatures) {
                // Add a dummy feature set for each external feature set
                Set<FeatureSetReference> externalFeatures = featureLoader.getExternalFeatures();
                if (externalFeatures != null && !externalFeatures.isEmpty()) {
                    for (FeatureSetReference externalFeature : externalFeatures) {
                        // A dummy carries only the external reference's name and version, and is
                        // flagged so callers can tell it from a loaded feature set.
                        FeatureSet fs = new FeatureSet(externalFeature.getName(), externalFeature.getVersion());
                        fs.setDummy(true);
                        featureSets.add(fs);
                    }
                }
            }

            if (_gendeps) {
                // If gendeps is set, then for each external feature set, automatically add the
                // latest feature set dependency artifact to the consumed artifacts for processing.
                Set<FeatureSetReference> externalFeatures = featureLoader.getExternalFeatures();
                if (externalFeatures != null && !externalFeatures.isEmpty()) {
                    for (FeatureSetReference externalFeature : externalFeatures) {
                        String featureName = externalFeature.getName();
                        // A failure here is not caught locally, so it ends the whole call as
                        // GdrException through the outer handler; only the latest-dependency
                        // lookup below may fail quietly.
                        Version version = _versionResolver.getFeatureSetVersion(featureName,
                                externalFeature.getVersion());
                        // The external feature set artifact is only recorded, not retrieved,
                        // whereas the dependency file below is retrieved before being recorded.
                        Artifact externalFeatureArtifact = DependencyManagementFactory
                                .getInstance().getArtifact("com.oracle.cie.gdr.featureset",
                                        featureName, version, "xml");
                        _consumedArtifacts.add(externalFeatureArtifact);
                        try {
                            Version latestDepVersion = _versionResolver
                                    .getFeatureSetDependencyVersion(featureName,
                                            version.getVersion(), true, false);
                            Artifact latestFeatureSetDepsArtifact = DependencyManagementFactory
                                    .getInstance().getArtifact(
                                            "com.oracle.cie.gdr.featureset.dependencies",
                                            featureName, latestDepVersion, "xml");
                            _restHandler.retrieveArtifact(latestFeatureSetDepsArtifact,
                                    _remoteRepositories, true);
                            if (_log.isLoggable(Level.FINER)) {
                                _log.finer("Adding latest external feature set dependency file to consumed artifacts for gendeps processing : "
                                        + latestFeatureSetDepsArtifact);
                            }
                            _consumedArtifacts.add(latestFeatureSetDepsArtifact);
                        } catch (RepositoryCommonException e) {
                            _log.finest(e.getMessage());
                        }
                    }
                }
            }

        } catch (GdrException e) {
            throw e;
        } catch (Exception e) {
            throw new GdrException(e);
        }

        return featureSets;
    }

    /**
     * Validates and trims the inputs, resolves the version, and retrieves and records the archive.
     * Only the artifact is returned; the local file from retrieval is not passed back. An
     * unresolved version becomes GdrException.
     */
    public Artifact getFeatureArchive(String featureArchiveName, String featureArchiveVersion)
            throws GdrException, RestException, IOException, RepositoryCommonException {

        if (StringUtil.isNullOrEmpty(featureArchiveName, true))
            throw new GdrException("The feature archive name specified was null or empty");

        if (StringUtil.isNullOrEmpty(featureArchiveVersion, true))
            throw new GdrException("The feature archive version specified was null or empty");

        featureArchiveName = featureArchiveName.trim();
        featureArchiveVersion = featureArchiveVersion.trim();

        Version version = _versionResolver.getFeatureArchiveVersion(featureArchiveName,
                featureArchiveVersion);
        if (version == null) {
            throw new GdrException("Could not resolve feature archive version for "
                    + featureArchiveName + " : " + featureArchiveVersion);
        }

        Artifact featureArchiveArtifact = DependencyManagementFactory.getInstance().getArtifact(
                "com.oracle.cie.gdr.farb", featureArchiveName, version, "farb");
        _restHandler.retrieveArtifact(featureArchiveArtifact, _remoteRepositories, true);
        _consumedArtifacts.add(featureArchiveArtifact);
        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Working with feature archive " + featureArchiveArtifact);
        }

        return featureArchiveArtifact;
    }

    /**
     * Loads feature sets with the getFeatures defaults, which also records them as consumed, then
     * unions the component archives of each feature set in feature order. Null or empty references
     * give an empty set, and failures other than GdrException are wrapped.
     */
    public Set<Artifact> getComponentArtifactsFromFeatures(Set<FeatureSetReference> featureRefs)
            throws GdrException, RestException, IOException, DependencyManagementException,
            RepositoryCommonException {

        Set<Artifact> artifacts = new LinkedHashSet<Artifact>();

        try {

            Set<FeatureSet> featureSets = getFeatures(featureRefs);
            if (featureSets == null || featureSets.isEmpty())
                return artifacts;

            for (FeatureSet featureSet : featureSets) {
                artifacts.addAll(getComponentArtifactsFromFeature(featureSet));
            }

        } catch (GdrException e) {
            throw e;
        } catch (Exception e) {
            throw new GdrException(e);
        }

        return artifacts;
    }

    /**
     * Leaves component-info artifacts out of the result.
     */
    public Set<Artifact> getComponentArtifactsFromFeature(FeatureSet featureSet)
        throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException {
        return getComponentArtifactsFromFeature(featureSet, false);
    }

    /**
     * A non-generic feature set is dropped whole when no target platforms are set, even if target
     * locales are. Each Components group is resolved separately, and a "choice" constraint means
     * the first resolvable reference wins; the results of all groups are unioned. A null feature
     * set fails inside the try with a NullPointerException, which is rethrown as GdrException.
     */
    public Set<Artifact> getComponentArtifactsFromFeature(FeatureSet featureSet, boolean includeComponentInfo)
            throws GdrException, RestException, IOException, DependencyManagementException,
            RepositoryCommonException {

        Set<Artifact> artifacts = new LinkedHashSet<Artifact>();

        try {

            _log.info("Processing components for feature set " + featureSet.toString(false));
            if (!featureSet.isGeneric() && (_targetPlatforms == null || _targetPlatforms.isEmpty())) {
                _log.info("Skipping feature set's components because it is flagged as not generic and we are processing for generic consumption " + featureSet.toString(false));
                // A fresh empty set is returned, so nothing from this feature set is recorded as
                // consumed, skipped or empty.
                return new LinkedHashSet<Artifact>();
            }

            List<Components> components = featureSet.getComponents();
            if (components == null || components.isEmpty()) {
                return artifacts;
            }

            for (Components comps : components) {
                // Any other constraint value, or none, means every reference in the group is
                // resolved.
                boolean choice = "choice".equals(comps.getConstraint());
                List<ComponentReference> componentRefs = comps.getComponentReferences();
                if (_log.isLoggable(Level.FINEST)) {
                    _log.finest("Processing components " + componentRefs + " for feature set "
                            + featureSet.toString(false) + " with choice=" + choice);
                }
                artifacts.addAll(getComponentArtifacts(componentRefs, choice, includeComponentInfo));
            }

        } catch (GdrException e) {
            throw e;
        } catch (Exception e) {
            throw new GdrException(e);
        }

        return artifacts;
    }

    /**
     * This method resolves the component archive artifacts for the given component references
     * using the repository version resolver.
     *
     * @param componentRefs
     *            List of {@link ComponentReference} objects
     * @return The resolved {@link Artifact} objects.
     * @throws RestException
     * @throws IOException
     * @throws DependencyManagementException
     * @throws GdrException
     * @throws RepositoryCommonException
     */
    public Set<Artifact> getComponentArtifacts(List<ComponentReference> componentRefs)
            throws RestException, IOException, DependencyManagementException, GdrException,
            RepositoryCommonException {
        return getComponentArtifacts(componentRefs, false);
    }

    public Set<Artifact> getComponentArtifacts(List<ComponentReference> componentRefs, boolean choice)
            throws RestException, IOException, DependencyManagementException, GdrException,
            RepositoryCommonException {

        return getComponentArtifacts(componentRefs, choice, false);
    }

    /**
     * Filtered references are recorded as skipped. For the rest, the component info is fetched and
     * parsed when its version resolves. A generic component contributes its base carb plus carbs
     * of matching targets; a non-generic one contributes matching target carbs only, or else
     * becomes empty, or skipped within a choice group. In a choice group, the first reference that
     * reaches the end of the loop body ends the loop. Null or empty references return an empty set
     * and record nothing.
     */
    public Set<Artifact> getComponentArtifacts(List<ComponentReference> componentRefs, boolean choice,
            boolean includeComponentInfo)
        throws RestException, IOException, DependencyManagementException, GdrException,
            RepositoryCommonException {

        Set<Artifact> artifacts = new LinkedHashSet<Artifact>();
        Set<Artifact> componentInfoArtifacts = new LinkedHashSet<Artifact>();

        if (componentRefs != null && !componentRefs.isEmpty()) {

            // Counts filtered references so that an all-filtered choice group is not reported as
            // unresolvable below.
            int filtered = 0;
            // Becomes true once any reference is generic or any target matches the configured
            // platforms and locales. It separates a choice group that is genuinely missing from
            // one that simply has nothing for these targets.
            boolean targetMatch = false;

            for (ComponentReference componentRef : componentRefs) {

                _log.finer("Processing component reference " + componentRef);

                // Skip the component if it is specified in the excluded list
                if (isFilteredComponent(componentRef)) {
                    _log.finer("Encountered filtered component " + componentRef + ", skipping...");
                    addSkippedComponent(componentRef);
                    filtered++;
                    continue;
                }

                Set<Artifact> componentArtifacts = new LinkedHashSet<Artifact>();

                // Attempt to resolve the component archive info for the given component reference
                ComponentInfo componentInfo = null;
                Version compInfoVersion = null;
                try {
                    _log.finest("Attempting to resolve component info version for " + componentRef);
                    // The info lookup uses the base version of the reference's version, while the
                    // carb lookups below use the reference's version string as given.
                    compInfoVersion = _versionResolver.getComponentInfoVersion(componentRef.getName(),
                            DependencyManagementFactory.getInstance().getVersion(componentRef.getVersion())
                                    .getBaseVersion());
                    _log.finest("Resolved component info version " + compInfoVersion + " for " + componentRef);
                } catch (RepositoryCommonException e) {
                    // Not an error: with no info version, whether from an exception or a null
                    // result, the component is treated as generic with a single base carb.
                    _log.finest("Unable to resolve component-info version for " + componentRef
                            + ", assuming base generic carb only...");
                }

                // If the component archive info is available, then handle targets if they exist
                if (compInfoVersion != null) {
                    Artifact carbInfoArtifact = DependencyManagementFactory.getInstance()
                            .getArtifact("com.oracle.cie.gdr.carb.info", componentRef.getName(),
                                    compInfoVersion, "xml");
                    File componentInfoFile = _restHandler.retrieveArtifact(carbInfoArtifact,
                            _remoteRepositories, true);
                    // Info artifacts are collected separately so they are recorded even when this
                    // reference later ends up skipped or empty.
                    componentInfo = ComponentInfoHelper.getInstance().getComponentInfo(
                            componentInfoFile, false);
                    componentInfoArtifacts.add(carbInfoArtifact);

                }

                // Patch references look under a patch-specific group id ending in the patch value,
                // and all others use the plain carb group id. Target carbs append a target suffix
                // to whichever applies.
                String carbGroupId = componentRef.isPatch() ? "com.oracle.cie.gdr.patch.carb."
                        + componentRef.getPatch() : "com.oracle.cie.gdr.carb";
                // Generic means either no component info was found or the info declares the
                // component generic.
                boolean generic = componentInfo == null || componentInfo.isGeneric();

                // Resolve the component's base (generic) carb
                if (generic) {

                    // Set before resolution, so a generic reference whose carb is missing still
                    // counts as a target match; an empty choice group then throws below.
                    targetMatch = true;
                    _log.finest("Attempting to locate base/generic component artifact for " + componentRef);
                    Artifact carbArtifact = getComponentArtifact(componentRef, carbGroupId, choice);
                    // Null means a choice or optional component could not be resolved and was
                    // already recorded as skipped; continue also bypasses this reference's target
                    // carbs. Example: in a choice group [A, B] where both are generic and
                    // unresolvable, each returns null here and targetMatch is true. artifacts
                    // stays empty and filtered is 0 against size 2, so the group throws
                    // GdrException.
                    if (carbArtifact == null) {
                        _log.finest("Skipped base/generic component " + componentRef
                                + " due it being choice or optional.");
                        continue;
                    }

                    if (_log.isLoggable(Level.FINER)) {
                        _log.finer("Working with carb " + carbArtifact);
                    }

                    componentArtifacts.add(carbArtifact);
                }

                // Resolve the component's target carbs
                if (componentInfo != null) {
                    List<FileMapTarget> targets = componentInfo.getFileMapTargets();
                    if (targets != null && !targets.isEmpty()) {

                        // skipped can only be true for a non-generic component. It starts true and
                        // is cleared once a target carb is found, while a generic component that
                        // misses a target carb throws instead.
                        boolean skipped = !generic;
                        boolean foundMatch = false;

                        // If there are targets, process the ones matching the target platforms
                        // and locales specified for this processor
                        for (FileMapTarget target : targets) {

                            Set<String> platforms = target.getPlatforms();
                            Set<String> locales = target.getLocales();
                            // Targets that name neither platforms nor locales are ignored.
                            if (platforms.isEmpty() && locales.isEmpty())
                                continue;

                            if (matchesTarget(platforms, locales)) {

                                targetMatch = true;

                                _log.finest("Processing matching target for component " + componentRef
                                        + " platforms " + platforms + " locales " + locales);

                                // The identifier is built from the target's platforms and locales,
                                // and appended to the group id after a dot.
                                String targetString = ComponentArchiveUtils.getTargetIdentifier(platforms,
                                        locales);

                                if (StringUtil.isNullOrEmpty(targetString, true)) {
                                    throw new GdrException(
                                            "Encountered unexpected empty target identifier for component "
                                                    + componentRef + " and component info target " + target);
                                }

                                _log.finest("Using target identifier " + targetString
                                        + " for component " + componentRef + " platforms " + platforms
                                        + " locales " + locales);

                                Artifact targetCarbArtifact = getComponentArtifact(componentRef, carbGroupId
                                        + "." + targetString, choice);
                                if (targetCarbArtifact != null) {

                                    if (_log.isLoggable(Level.FINER)) {
                                        _log.finer("Working with targeted carb " + targetCarbArtifact);
                                    }

                                    componentArtifacts.add(targetCarbArtifact);
                                    skipped = false;
                                    foundMatch = true;

                                } else {

                                    // If the carb artifact was null, and the base carb added earlier was found or if there was a match,
                                    // then this is an unexpected condition
                                    if (generic || foundMatch) {
                                        throw new GdrException("Failed to locate targeted component "
                                                + componentRef + " at group id " + carbGroupId + "."
                                                + targetString);
                                    } else {
                                        _log.finest("Skipped non-generic component " + componentRef
                                                + " due it being choice or optional.");
                                        skipped = true;
                                        // Breaking leaves the remaining targets unexamined, and
                                        // with skipped still true the reference becomes empty or
                                        // skipped below.
                                        break;
                                    }
                                }
                            }
                        }

                        // A non-generic component with no matching target also lands here, since
                        // skipped was never cleared. In a choice group it is only skipped, so
                        // later alternatives may still satisfy the group; otherwise it is recorded
                        // for an empty placeholder. Either way none of its artifacts are added.
                        if (skipped) {
                            if (!generic) {
                                // If the component artifact's are not targeted for the given
                                // target and if the component is not flagged as a generic component,
                                // then it should be considered an "empty" component that should be
                                // filled in using the "empty" component definition.
                                if (!choice) {
                                    addEmptyComponent(componentRef);
                                }
                                else {
                                    addSkippedComponent(componentRef);
                                }
                            }
                            continue;
                        }
                    }
                }

                // Reached with the base carb, matched target carbs, or both.
                artifacts.addAll(componentArtifacts);

                // If choice is specified, then pick the first matching component
                if (choice) {
                    _log.info("Using artifact(s) " + componentArtifacts + " for \"choice\" constraint.");
                    // References tried earlier in the group stay in the skipped list even though
                    // the group is now satisfied.
                    break;
                }
            }

            // If none of the artifacts were resolved for a "choice" constraint, and filtering
            // has not eliminated all components
            if (choice && artifacts.isEmpty() && componentRefs.size() != filtered) {

                // If there were matching targets, an exception should be thrown
                if (targetMatch) {
                    // An all-filtered group never reaches this point, because filtered then equals
                    // the list size.
                    _log.severe("Encountered unresolvable choice constraint for components "
                            + componentRefs);
                    throw new GdrException("Unable to locate the following components " + componentRefs);
                }
                // If there were no matching targets, then it is an "empty" component.
                else {
                    // Example: in a choice group of two non-generic references whose targets all
                    // miss the configured platforms, targetMatch stays false. Both references are
                    // recorded as skipped, and the first reference in the list is also recorded as
                    // empty.
                    _log.finest("Adding empty component \"" + componentRefs.get(0)
                            + "\" for unresolved choice constraint since none of the components "
                            + "matched the target platform.");
                    addEmptyComponent(componentRefs.get(0));
                }
            }
        }

        // Everything selected and every fetched component info is recorded, including the infos of
        // references that were skipped or made empty.
        _consumedArtifacts.addAll(artifacts);
        _consumedArtifacts.addAll(componentInfoArtifacts);

        if (includeComponentInfo) {
            // Component infos are appended after the carbs only when the caller asks for them.
            artifacts.addAll(componentInfoArtifacts);
        }

        return artifacts;
    }

    /**
     * This method resolves the {@link Artifact} by version for the specified {@link ComponentReference}
     * and group id using the repository version resolver.
     *
     * @param componentRef
     *            The {@link ComponentReference} object.
     * @param groupId
     *            The carb group id (i.e., com.oracle.cie.gdr.carb, or com.oracle.cie.gdr.patch.carb.N.M)
     * @param choice
     *            flag to indicate if evaluation is to take into account the fact that this component
     *            is part of a choice constraint set.
     *
     * @return The resolved {@link Artifact} object, or null if a choice or optional component
     *         could not be resolved.
     *
     * @throws RestException
     * @throws IOException
     * @throws DependencyManagementException
     * @throws GdrException
     * @throws RepositoryCommonException
     */
    protected Artifact getComponentArtifact(ComponentReference componentRef, String groupId,
        boolean choice) throws RestException, IOException, DependencyManagementException,
        GdrException, RepositoryCommonException {

        Version carbVersion;
        try {
            _log.info("Resolving version of component " + componentRef + " under group id " + groupId);

            // Only the version is resolved; no retrieval of the carb happens here.
            carbVersion = _versionResolver.getComponentArchiveVersion(groupId, componentRef.getName(),
                    componentRef.getVersion());
        } catch (RepositoryCommonException e) {
            // Choice is tested before optional, so a choice member is skipped even when it is not
            // optional. A required reference rethrows the original resolver exception.
            if (choice) {
                _log.finer("Could not locate \"choice\" constraint component " + componentRef
                        + " under group id " + groupId + ", skipping...");
                addSkippedComponent(componentRef);
                return null;
            } else if (componentRef.isOptional()) {
                _log.info("Could not determine version of \"optional\" component " + componentRef
                    + " under group id " + groupId + ", skipping...");
                addSkippedComponent(componentRef);
                return null;
            } else {
                _log.severe("Unable to resolve version of component " + componentRef
                        + " under group id " + groupId);
                throw e;
            }
        }

        _log.finer("Resolved carb version " + carbVersion + " for " + componentRef
                + " under group id " + groupId);

        // Built with the "carb" type from the group id, the reference name and the resolved
        // version.
        return DependencyManagementFactory.getInstance().getArtifact(groupId,
                componentRef.getName(), carbVersion, "carb");
    }

    /**
     * Passes the current target collections, which may be null, to
     * ComponentArchiveUtils.matchesTarget.
     */
    private boolean matchesTarget(Set<String> platforms, Set<String> locales) throws GdrException {

        return ComponentArchiveUtils.matchesTarget(platforms, locales, getTargetPlatforms(),
                getTargetLocales());
    }

    /**
     * Reads only the compDef.xml entry of each archive through the REST handler, at a path derived
     * from the artifact name and base version, and parses it into a Component. Nothing is added to
     * the consumed set, and null or empty input gives an empty set.
     */
    public Set<Component> getComponents(Set<Artifact> componentArtifacts) throws RestException, IOException, DataHandlerException {

        Set<Component> components = new LinkedHashSet<Component>();

        if (componentArtifacts == null || componentArtifacts.isEmpty())
            return components;

        for (Artifact a : componentArtifacts) {

            String entryPath = new StringBuilder().append(ComponentHelper.getInstance().getComponentArchiveCarbPath(a.getName(), a.getBaseVersion()))
                    .append("/").append("compDef.xml")
                    .toString();

            _log.info("Retrieving component definition from artifact : " + a);
            byte[] compDefBytes = _restHandler.getArchiveEntryContents(a, entryPath, _remoteRepositories);
            components.add((Component) ComponentHelper.getInstance().getRootWrapper(new String(compDefBytes)));
        }

        return components;
    }

    /**
     * Returns true only when some filtered reference has the same name and a version string equal
     * to the base version of the given reference, so filtered entries must carry base versions. A
     * null reference, a null or blank name or version, or no filter list means not filtered.
     */
    public boolean isFilteredComponent(Reference componentReference) {

        if (_filteredComponents == null || _filteredComponents.isEmpty() || componentReference == null)
            return false;

        // Check the input component reference against the filtered components
        String name = componentReference.getName();
        String version = componentReference.getVersion();
        if (StringUtil.isNullOrEmpty(name, true) || StringUtil.isNullOrEmpty(version, true))
            return false;

        // Compare using the base version of the component reference
        String baseVersion = DependencyManagementFactory.getInstance().getVersion(version)
                .getBaseVersion();

        for (Reference filteredReference : _filteredComponents) {
            if (name.equals(filteredReference.getName())
                && baseVersion.equals(filteredReference.getVersion())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the set lazily on first use; the set relies on Reference equality to drop repeats.
     */
    protected void addSkippedComponent(Reference componentRef) {
        if (_skippedComponents == null) {
            _skippedComponents = new LinkedHashSet<Reference>();
        }
        _skippedComponents.add(componentRef);
    }

    /**
     * Created lazily like the skipped set; these references are what createEmptyComponents
     * receives when a caller passes getEmptyComponents().
     */
    protected void addEmptyComponent(Reference componentRef) {
        if (_emptyComponents == null) {
            _emptyComponents = new LinkedHashSet<Reference>();
        }
        _emptyComponents.add(componentRef);
    }

    /**
     * A limit above one uses the REST handler's batch retrieval; one, zero or a negative value
     * retrieves sequentially in set order. Retrieved artifacts are not added to the consumed set
     * here.
     */
    public void retrieveComponents(Set<Artifact> components, int maxConcurrent) throws RestException, IOException {

        if (components == null || components.isEmpty()) {
            return;
        }

        if (maxConcurrent > 1) {
            _log.info("Retrieving up to " + maxConcurrent + " component archives concurrently : "
                    + components);
            _restHandler.retrieveArtifacts(components, _remoteRepositories, true, maxConcurrent);
        } else {
            for (Artifact a : components) {
                _log.info("Retrieving component archive : " + a);
                _restHandler.retrieveArtifact(a, _remoteRepositories, true);
            }
        }
    }

    /**
     * Null or empty input returns before the output directory is touched; otherwise extraction is
     * delegated using the same remote repositories.
     */
    public void extractComponentArchives(Set<Artifact> components, File outputDir)
        throws RestException, IOException {

        if (components == null || components.isEmpty())
            return;

        // Extract the set of carbs to the output directory
        ComponentArchiveUtils.extractCarbs(components, outputDir, _remoteRepositories);
    }

    /**
     * Accepts the possibly null result of getEmptyComponents directly, and null or empty input
     * does nothing.
     */
    public void createEmptyComponents(Collection<Reference> emptyComponents, File outputDir) throws DataHandlerException {

        if (emptyComponents == null || emptyComponents.isEmpty()) {
            return;
        }

        // Create any empty components that are needed
        ComponentArchiveUtils.createEmptyComponents(emptyComponents, outputDir);
    }

    /**
     * Accepts an existing directory and creates a missing one along with its parents. Fails with
     * GdrException when no directory was configured, or with IOException when the path is a file
     * or cannot be created.
     */
    private void createGdrMetaDataDir() throws IOException, GdrException {
        if (_gdrMetaDataDir == null) {
            throw new GdrException("The GDR meta-data directory was null.");
        }

        if (_gdrMetaDataDir.exists() && !_gdrMetaDataDir.isDirectory()) {
            throw new IOException("The GDR meta-data directory exists, but is not a directory : "
                    + _gdrMetaDataDir);
        }

        if (!_gdrMetaDataDir.exists() && !_gdrMetaDataDir.mkdirs()) {
            throw new IOException("Failed to create directory : " + _gdrMetaDataDir);
        }
    }
}
