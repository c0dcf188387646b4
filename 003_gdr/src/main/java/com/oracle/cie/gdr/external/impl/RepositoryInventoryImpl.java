/*
 * Lists and loads distributions, feature sets and components published in remote repositories. The
 * constructors wrap each URL as a remote repository, build a common configuration from it, and
 * derive a version resolver and a RepositoryProcessor from that configuration. Each listing method
 * searches every repository by a fixed group id and reduces the hits to one artifact per name and
 * base version. It then hands each pair to the matching single-item getter. That getter checks the
 * shared InventoryCache, keyed by the configured cache repository, before building a new instance.
 * Search results are kept in a static map shared by all instances, and every failure is rethrown
 * as InventoryException.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.external.BaseInventory;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.repository.RepositoryProcessor;
import com.oracle.cie.repository.common.NextGenHelper;
import com.oracle.cie.repository.common.NextGenHelperFactory;
import com.oracle.cie.repository.common.config.RepoCommonConfig;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.GavcSearchResult;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestFactory;
import com.oracle.cie.rest.RestHandler;
import com.oracle.cie.rest.impl.RepositoryImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class implements BaseInventory interface and is used
 * to get distribution/component/featureset information exist in provided
 * repositories.
 * 
 */
public class RepositoryInventoryImpl extends BaseInventoryImpl implements BaseInventory {
    /**
     * Built once per instance in the constructor and passed to every distribution, feature set and
     * component this inventory creates.
     */
    private RepositoryProcessor _repositoryProcessor;
    private RestHandler _restHandler = RestFactory.getRestHandler();
    /**
     * Field initializers run in textual order, so _restHandler is already set here; placing this
     * line above the previous one would pass null to the factory.
     */
    private NextGenHelper _nextGenHelper = NextGenHelperFactory.getNextGenHelper(_restHandler);
    private RepositoryVersionResolver _versionResolver;
    private RepoCommonConfig _repoCommonConfig;
    /**
     * Shared by every instance for the life of the class, with keys of the form groupId + "_" +
     * the repository's string form. The shown code never removes entries, so a later search in the
     * same process reuses the first result.
     */
    private static final Map<String, Map<String, Artifact>> _gavcSearchCache = new HashMap<String, Map<String, Artifact>>();

    /**
     * The steps depend on each other in order: the repositories feed the configuration, the
     * configuration feeds the resolver, and the resolver feeds the processor.
     */
    RepositoryInventoryImpl(List<URL> urls, String username, String password,
            File localCacheRepo, Properties properties)
            throws com.oracle.cie.rest.RestException,
            RepositoryCommonException, IOException, DependencyManagementException {

        List<Repository> repositories =
                getRepositories(urls, username, password, localCacheRepo);

        _repoCommonConfig =
                RepoCommonConfig.createRepoCommonConfig(repositories, localCacheRepo,
                        properties, null);
        // The property is only set when absent, so a value supplied by the caller's properties is
        // kept.
        if (!_repoCommonConfig.hasProperty("USE_LATEST")) {
            // Default to using the latest version.
            _repoCommonConfig.setProperty("USE_LATEST", "true");
        }
        _versionResolver = _nextGenHelper.getConfiguredRepositoryVersionResolver(_repoCommonConfig);
        _repositoryProcessor =
                new RepositoryProcessor(_restHandler, _versionResolver, this.getGdrMetaDataDir(),
                        repositories, false);
    }

    /**
     * Returns null here and is package-private, so only a subclass in this package can supply a
     * directory. Because the constructors call it, an override runs before that subclass's own
     * fields are initialized.
     */
    File getGdrMetaDataDir() {
        return null;
    }

    /**
     * Same sequence as the Properties-based constructor, except the configuration reads its
     * properties from the given file location.
     */
    RepositoryInventoryImpl(List<URL> urls, String username, String password,
            File localCacheRepo, File propertiesLocation)
            throws com.oracle.cie.rest.RestException,
            RepositoryCommonException, IOException, DependencyManagementException {

        List<Repository> repositories =
                getRepositories(urls, username, password, localCacheRepo);

        _repoCommonConfig =
                RepoCommonConfig.createRepoCommonConfig(repositories, localCacheRepo,
                        propertiesLocation, null);
        if (!_repoCommonConfig.hasProperty("USE_LATEST")) {
            // Default to using the latest version.
            _repoCommonConfig.setProperty("USE_LATEST", "true");
        }
        _versionResolver = _nextGenHelper.getConfiguredRepositoryVersionResolver(_repoCommonConfig);
        _repositoryProcessor =
                new RepositoryProcessor(_restHandler, _versionResolver, this.getGdrMetaDataDir(),
                        repositories, false);
    }

    /**
     * Every URL becomes a REMOTE repository with the same username and password, in list order. An
     * empty list gives no repositories, and the listing methods then return empty collections.
     */
    private List<Repository> getRepositories(List<URL> urls, String username,
            String password, File localCacheRepo) {
        List<Repository> repositories = new ArrayList<Repository>();
        for (URL url: urls) {
            repositories.add(new RepositoryImpl(null, RepositoryType.REMOTE, url.toString(), null, username, password));
        }
        return repositories;
    }

    @Override
    public Collection<Distribution> getDistributions() throws InventoryException {
        // Insertion order follows the iteration order of the HashMap, and entries equal to one
        // already present are dropped.
        Set<Distribution> distributions = new LinkedHashSet<Distribution>();
        try {
            Map<String, Artifact> uniqueArtifacts =
                    getUniqueArtifactsMap("com.oracle.cie.gdr.distribution", "xml");
            for(Map.Entry<String, Artifact> entry : uniqueArtifacts.entrySet()) {
                // The base version from the search, not the full version, identifies the
                // distribution.
                distributions.add(getDistribution(entry.getValue().getName(), entry.getValue().getBaseVersion()));
            }
        } catch (Exception anyException) {
            // A failure for any single entry aborts the whole listing rather than skipping that
            // entry.
            throw new InventoryException(anyException);
        }
        return distributions;
    }

    @Override
    public Distribution getDistribution(String name, String version) throws InventoryException {
        try {
            // A hit returns the instance built earlier for this cache repository, name and
            // version, so repeated calls share one object.
            Distribution cachedDistribution = InventoryCache.getInstance().getDistribution(_repoCommonConfig.getCacheRepository(), name, version);
            if (null == cachedDistribution) {
                cachedDistribution = RepositoryDistributionImpl.newInstance(
                        name, version, _repositoryProcessor, _versionResolver, 
                        _repoCommonConfig.getCacheRepository());
                InventoryCache.getInstance().putDistribution(_repoCommonConfig.getCacheRepository(), cachedDistribution);
            }
            return cachedDistribution;
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
    }

    @Override
    public Collection<FeatureSet> getFeatureSets() throws InventoryException {
        Collection<FeatureSet> features = new LinkedHashSet<FeatureSet>();
        try {
            Map<String, Artifact> uniqueArtifacts =
                    getUniqueArtifactsMap("com.oracle.cie.gdr.featureset", "xml");
            for(Map.Entry<String, Artifact> entry : uniqueArtifacts.entrySet()) {
                features.add(getFeatureSet(entry.getValue().getName(), entry.getValue().getBaseVersion()));
            }
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
        return features;
    }

    /**
     * Searches every configured repository for artifacts of the given group and
     * returns them keyed by name and base version, keeping only those whose
     * artifact of the given type exists. Search results are cached per group and repository.
     */
    private Map<String, Artifact> getUniqueArtifactsMap(String groupId, String type) throws RestException {
        // Results from all repositories are merged here. When two repositories hold the same key,
        // the repository listed first in the configuration wins.
        Map<String, Artifact> uniqueArtifacts = new HashMap<String, Artifact>();
        for(Repository repository: _repoCommonConfig.getRepositories()){
            GavcSearchResult gavcSearchResult;
            Map<String, Artifact> repositoryArtifacts;
            // Example: group "com.oracle.cie.gdr.featureset" and a repository whose string form is
            // R gives the key "com.oracle.cie.gdr.featureset_R". The type parameter is not part of
            // this key.
            if(_gavcSearchCache.containsKey(groupId+"_"+repository)){
                repositoryArtifacts = _gavcSearchCache.get(groupId+"_"+repository);
            }else{
                repositoryArtifacts = new HashMap<String, Artifact>();
                gavcSearchResult =
                    _restHandler.gavcSearch(groupId, null, null, null, repository,
                            true);
                // With a null result or a null map, an empty map is still cached below, so the
                // repository is not searched again for this group.
                if (gavcSearchResult != null && gavcSearchResult.getArtifactMap() != null) {
                    for (Map.Entry<Artifact, Map> entry : gavcSearchResult.getArtifactMap().entrySet()) {
                        // Example: name "foo" with base version "1.0" gives "foo_1.0". Hits that
                        // share both collapse to the first one seen, and that first hit's artifact
                        // is the one kept.
                        String uniqueKey = entry.getKey().getName() + "_" + entry.getKey().getBaseVersion();
                        if (!repositoryArtifacts.containsKey(uniqueKey)) {
                            // The existence probe uses the hit's full version together with the
                            // requested type, such as "xml" or "carb".
                            Artifact artifact =
                                    DependencyManagementFactory.getInstance()
                                            .getArtifact(groupId, entry.getKey().getName(), entry.getKey().getVersion(),
                                                    type);
                            // Each new key costs one existence request. Hits without an artifact
                            // of the requested type are left out of the cached map and are not
                            // probed again.
                            if (_restHandler.artifactExists(artifact, repository)){
                                repositoryArtifacts.put(uniqueKey, entry.getKey());
                            }
                        }
                    }
                }
                _gavcSearchCache.put(groupId+"_"+repository, repositoryArtifacts);
            }            
            for (Map.Entry<String, Artifact> repositoryEntry : repositoryArtifacts.entrySet()) {
                // The check keeps the value from an earlier repository instead of overwriting it.
                if (!uniqueArtifacts.containsKey(repositoryEntry.getKey())) {
                    uniqueArtifacts.put(repositoryEntry.getKey(), repositoryEntry.getValue());
                }
            }
        }
        return uniqueArtifacts;
    }

    @Override
    public FeatureSet getFeatureSet(String name, String version) throws InventoryException {
        try {
            // Uses the same lookup-or-create pattern as getDistribution, scoped by the configured
            // cache repository.
            FeatureSet cachedFeature = InventoryCache.getInstance().getFeatureSet(_repoCommonConfig.getCacheRepository(), name, version);
            if (null == cachedFeature) {
                cachedFeature = RepositoryFeatureSetImpl.newInstance(
                        name, version, _repositoryProcessor, _versionResolver, 
                        _repoCommonConfig.getCacheRepository());
                InventoryCache.getInstance().putFeatureSet(_repoCommonConfig.getCacheRepository(), cachedFeature);
            }
            return cachedFeature;
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
    }

    @Override
    public Collection<Component> getComponents() throws InventoryException {
        Collection<Component> components = new LinkedHashSet<Component>();
        try {
            Map<String, Artifact> uniqueArtifacts =
                    getUniqueArtifactsMap("com.oracle.cie.gdr.carb", "carb");
            for(Map.Entry<String, Artifact> entry : uniqueArtifacts.entrySet()) {
                components.add(getComponent(entry.getValue().getName(), entry.getValue().getBaseVersion()));
            }
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
        return components;
    }

    @Override
    public Component getComponent(String name, String version) throws InventoryException {
        try {
            Component cachedComponent = InventoryCache.getInstance().getComponent(_repoCommonConfig.getCacheRepository(), name, version);
            if (null == cachedComponent) {
                // Unlike distributions and feature sets, the component is built without the cache
                // repository. The cache repository is still used as the cache key on the next
                // line.
                cachedComponent = RepositoryComponentImpl.newInstance(
                        name, version, _repositoryProcessor, _versionResolver);
                InventoryCache.getInstance().putComponent(_repoCommonConfig.getCacheRepository(), cachedComponent);
            }
            return cachedComponent;
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
    }

    /**
     * Returns null: this inventory reads its metadata from the repositories instead of a local
     * metadata home.
     */
    @Override
    protected MetaDataHome loadMetaDataHome(File metaDataHome)
            throws InventoryException {
        return null;
    }

    /**
     * The Path overload also returns null, for the same reason as the File overload.
     */
    @Override
    protected MetaDataHome loadMetaDataHome(Path metaDataHome)
            throws InventoryException {
        return null;
    }
}
