/*
 * Exposes the installation inventory of one Oracle home: which feature sets, components,
 * distributions and patches are installed, plus its identifier and federated relations. The home
 * is resolved once at construction to capture its metadata home, and that Home is registered in
 * the shared InventoryCache if absent. Every query then re-resolves the Home from the stored path,
 * fetches raw data objects from it, and wraps them in public types (DistributionImpl,
 * FeatureSetImpl, PatchImpl). Batch wrappers are reused from InventoryCache, keyed by the metadata
 * home and name/version or patch id. Failures from the lower layer come back as
 * InventoryException.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.LegacyHome;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.external.FederatedSorting;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.helpers.HomeHelper;
import com.oracle.cie.gdr.nio.NioHelper;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OracleHomeInventoryImpl extends BaseInventoryImpl implements OracleHomeInventory {

    /**
     * Home location set by the non-default constructors; query methods pass it to Home.getHome on
     * every call instead of holding the Home.
     */
    protected Path _homeDir;
    
    private static final Logger _log = Logger.getLogger(OracleHomeInventoryImpl.class.getName());
    
    /**
     * Leaves _homeDir and the inherited _metaDataHome unassigned; every method below reads one or
     * both of them.
     */
    protected OracleHomeInventoryImpl() {};
    
    /**
     * Converts the File through NioHelper and delegates, so File and Path callers get the same
     * validation and cache registration.
     */
    OracleHomeInventoryImpl(File homeDir) throws InventoryException {
        this(NioHelper.getInstance().getPath(homeDir));
    }
    
    /**
     * Rejects a path that Home.isValidHome refuses before resolving it. That InventoryException is
     * thrown inside the try, so the catch below wraps it in a second InventoryException along with
     * any other failure.
     */
    OracleHomeInventoryImpl(Path homePath) throws InventoryException {
        _homeDir = homePath;
        Home home;
        try {
            if (!Home.isValidHome(_homeDir)) {
                throw new InventoryException("The home location was not a valid oracle home: " + _homeDir);
            }
            home = Home.getHome(_homeDir);
            _metaDataHome = home.getMetaDataHome();
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
        // Registers only when nothing is cached for this metadata home, so a Home already cached
        // for it is kept rather than replaced by this instance's Home.
        if (null == InventoryCache.getInstance().getHome(_metaDataHome)) {
            InventoryCache.getInstance().putHome(_metaDataHome, home);
        }
    }
    
    /**
     * Takes an already resolved Home, so the isValidHome check done by the Path constructor is
     * skipped here.
     */
    OracleHomeInventoryImpl(Home home) throws InventoryException {
        _homeDir = home.getHomePath();
        try {
            _metaDataHome = home.getMetaDataHome();
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
        if (null == InventoryCache.getInstance().getHome(_metaDataHome)) {
            InventoryCache.getInstance().putHome(_metaDataHome, home);
        }
    }

    /**
     * Both overloads ignore the given location and return the metadata home captured at
     * construction.
     */
    @Override
    protected MetaDataHome loadMetaDataHome(File metaDataHome) throws InventoryException {
        return this._metaDataHome;
    }

    @Override
    protected MetaDataHome loadMetaDataHome(Path metaDataHome) throws InventoryException {
        return this._metaDataHome;
    }
    
    @Override
    public File getHomeDir() {
        return _homeDir.toFile();
    }
    
    @Override
    public Path getHomeDirPath() {
        return _homeDir;
    }

	/**
	 * The enable, disable and clean calls act on InventoryCache as a whole, not just on this
	 * inventory's metadata home, so they affect any other inventory using the cache.
	 */
	@Override
	public void enableInventoryCache() {
		InventoryCache.enableCache();
	}

	@Override
	public void disableInventoryCache() {
		InventoryCache.disableCache();
	}
	
	@Override
	public void cleanInventoryCache() {
				InventoryCache.getInstance().clearCache();
	}

    /**
     * Resolves the Home again on each call and wraps the raw features through getFeatureSets; an
     * exception from either step is rewrapped as InventoryException.
     */
    @Override
    public Collection<FeatureSet> getInstalledFeatureSets() throws InventoryException {
        try {
            return this.getFeatureSets(Home.getHome(this._homeDir).getInstalledFeatures());
        } catch (Exception e) {
            throw new InventoryException(e);
        }
    }

    @Override
    public Collection<Component> getInstalledComponents() throws InventoryException {
        try {
            return this.getComponents(Home.getHome(this._homeDir).getInstalledComponents());
        } catch (Exception e) {
            throw new InventoryException(e);
        }
    }
    
    @Override
    public Collection<Distribution> getInstalledDistributions() throws InventoryException {
        try {
            return this.getDistributionsFromDistributionsTargets(Home.getHome(this._homeDir).getInstalledDistributions());
        } catch (Exception e) {
            throw new InventoryException(e);
        }        
    }


    /**
     * Linear scan over the freshly built installed list; name and version must both match exactly
     * with String.equals. For example, version "1.0" does not match an installed "1.0.0", and the
     * result is then null.
     */
    @Override
    public FeatureSet getInstalledFeatureSet(String name, String version) throws InventoryException {
        if (null == name || null == version) {
            throw new InventoryException("The name and version are required to retrieve the installed feature set.");
        }
        for (FeatureSet featureSet : this.getInstalledFeatureSets()) {
            if (name.equals(featureSet.getName()) && version.equals(featureSet.getVersion())) {
                return featureSet;
            }
        }
        return null;
    }

    /**
     * Same exact name-and-version scan as the feature-set lookup, returning null when no component
     * matches.
     */
    @Override
    public Component getInstalledComponent(String name, String version) throws InventoryException {
        if (name == null || version == null)
            throw new InventoryException("The name and version are required for retrieving an installed component.");
        for (Component component : this.getInstalledComponents()) {
            if (name.equals(component.getName()) && version.equals(component.getVersion())) {
                return component;
            }
        }
        return null;
    }
    
    /**
     * Same exact scan over getInstalledDistributions; null means no installed distribution has
     * both the name and the version.
     */
    @Override
    public Distribution getInstalledDistribution(String name, String version) throws InventoryException {
        if (name == null || version == null)
            throw new InventoryException("The name and version are required for retrieving an installed distribution.");
        for (Distribution distribution : this.getInstalledDistributions()) {
            if (name.equals(distribution.getName()) && version.equals(distribution.getVersion())) {
                return distribution;
            }
        }
        return null;
    }

    /**
     * Boolean form of the feature-set lookup; it builds the whole wrapped list before matching, so
     * it costs as much as getInstalledFeatureSet.
     */
    @Override
    public boolean isFeatureSetinstalled(String name, String version) throws InventoryException {
        if (name == null || version == null) 
            throw new InventoryException("The name and version are required for verifying if the feature set is installed.");
        for (FeatureSet featureSet : this.getInstalledFeatureSets()) {
            if (name.equals(featureSet.getName()) && version.equals(featureSet.getVersion())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isComponentInstalled(String name, String version) throws InventoryException {
        if (name == null || version == null)
            throw new InventoryException("The name and version are required for verifying if the component is installed.");
        for (Component component : this.getInstalledComponents()) {
            if (name.equals(component.getName()) && version.equals(component.getVersion())) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean isDistributionInstalled(String name, String version) throws InventoryException {
        if (name == null || version == null)
            throw new InventoryException("The name and version are required for verifying if the distribution is installed.");
        for (Distribution distribution : this.getInstalledDistributions()) {
            if (name.equals(distribution.getName()) && version.equals(distribution.getVersion())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds a ComponentReference from the wrapper's name and version with the home's class
     * loader, so the lower layer can match it against its own data; failures are logged at SEVERE
     * before being rethrown.
     */
    @Override
    public Collection<Distribution> getInstalledDistributions(Component component) throws InventoryException {
        if(null == component)
            throw new InventoryException("The component is required for retrieving the installed distributions.");
        try {
            Home home = Home.getHome(this._homeDir);
            return this.getDistributionsFromDistributionsTargets(home.getInstalledDistributions(new ComponentReference(component.getName(), component.getVersion(), home.getClassLoader())));
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when retrieving the installed distributions.", anyException);
            throw new InventoryException(anyException);
        }
    }

    /**
     * The argument is the public FeatureSet; it is converted into the data-layer
     * com.oracle.cie.gdr.dao.ftr.FeatureSet, built from name, version and the home's class loader,
     * before the query.
     */
    @Override
    public Collection<Distribution> getInstalledDistributions(FeatureSet featureSet) throws InventoryException {
        if (null == featureSet)
            throw new InventoryException("The feature set is required for retrieving the installed distributions.");
        try {
            Home home = Home.getHome(this._homeDir);
            return this.getDistributionsFromDistributionsTargets(home.getInstalledDistributions(new com.oracle.cie.gdr.dao.ftr.FeatureSet(featureSet.getName(), featureSet.getVersion(), home.getClassLoader())));
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when retrieving the installed distributions.", anyException);
            throw new InventoryException(anyException);
        }
    }
    
    /**
     * Same conversion as the distribution lookup by component, but the result goes through
     * getFeatureSets.
     */
    @Override
    public Collection<FeatureSet> getInstalledFeatureSets(Component component) throws InventoryException {
        if(null == component)
            throw new InventoryException("The component is required for retrieving the installed feature sets.");
        try {
            Home home = Home.getHome(this._homeDir);
            return this.getFeatureSets(home.getInstalledFeatureSets(new ComponentReference(component.getName(), component.getVersion(), home.getClassLoader())));
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when retrieving the installed feature sets.", anyException);
            throw new InventoryException(anyException);
        }
    }

    /**
     * Wraps raw distribution targets, reusing a wrapper from InventoryCache keyed by this metadata
     * home plus distribution name and version, and storing a new DistributionImpl when none is
     * found. The LinkedHashSet keeps first-seen order and holds one entry for the same instance;
     * two targets with the same name and version that the cache resolves to one wrapper appear
     * once.
     */
    Collection<Distribution> getDistributionsFromDistributionsTargets(Collection<DistributionTarget> distributionsTargets) throws InventoryException {
        Collection<Distribution> distributions = new LinkedHashSet<Distribution>();
        for (DistributionTarget distributionTarget : distributionsTargets) {
        	Distribution cachedDistribution = InventoryCache.getInstance().getDistribution(this._metaDataHome, distributionTarget.getDistributionName(), distributionTarget.getDistributionVersion());
        	if (null == cachedDistribution) {
        		cachedDistribution = new DistributionImpl(distributionTarget, this._metaDataHome);
        		InventoryCache.getInstance().putDistribution(this._metaDataHome, cachedDistribution);
        	}
        	distributions.add(cachedDistribution);
        }
        return distributions;
    }

    @Override
    Collection<FeatureSet> getFeatureSets(Collection<com.oracle.cie.gdr.dao.ftr.FeatureSet> featureSets) throws InventoryException {
        Collection<FeatureSet> featureSetsWrappers = new LinkedHashSet<FeatureSet>();
        FeatureSet cachedFeatureSet = null;
        for (com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet : featureSets) {
            cachedFeatureSet = InventoryCache.getInstance().getFeatureSet(this._metaDataHome, featureSet.getName(), featureSet.getVersion());
            if (null == cachedFeatureSet) {
                cachedFeatureSet = new FeatureSetImpl(featureSet, this._metaDataHome, Mode.DEINSTALL);
                InventoryCache.getInstance().putFeatureSet(this._metaDataHome, cachedFeatureSet);
            }
            featureSetsWrappers.add(cachedFeatureSet);
        }
        return featureSetsWrappers;
    }

    /**
     * Maps a null patch to null. Otherwise it builds a new PatchImpl without consulting
     * InventoryCache, so repeated calls return distinct wrappers.
     */
    Patch getPatch(com.oracle.cie.gdr.dao.pch.Patch patch) {
        if (patch != null) {
            return new PatchImpl(patch, this._metaDataHome, Mode.DEINSTALL);
        }
        return null;
    }

    /**
     * Uses an ArrayList, so every input patch yields an entry in input order, even when two
     * resolve to the same cached wrapper by patch id.
     */
    Collection<Patch> getPatches(Collection<com.oracle.cie.gdr.dao.pch.Patch> patches) throws InventoryException {
        Collection<Patch> patchesWrappers = new ArrayList<Patch>();
        Patch cachedPatch = null;
        for (com.oracle.cie.gdr.dao.pch.Patch patch : patches) {
        	cachedPatch = InventoryCache.getInstance().getPatch(this._metaDataHome, patch.getPatchId());
        	if (null == cachedPatch) {
	            cachedPatch = new PatchImpl(patch, this._metaDataHome, Mode.DEINSTALL);
	            InventoryCache.getInstance().putPatch(this._metaDataHome, cachedPatch);
        	}
            patchesWrappers.add(cachedPatch);
        }
        return patchesWrappers;
    }

    /**
     * Null and empty ids are refused up front. A null from the Home lookup passes through getPatch
     * and is returned as null.
     */
    @Override
    public Patch getInstalledPatch(String patchId) throws InventoryException {
        if (StringUtil.isNullOrEmpty(patchId))
            throw new InventoryException("The name and version parameters are required.");
        try {
            return this.getPatch(Home.getHome(this._homeDir).getInstalledPatch(patchId));
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when loading installed patch.", anyException);
            throw new InventoryException(anyException);
        }
    }
    
    @Override
    public Collection<Patch> getInstalledPatches() throws InventoryException {
        try {
            return this.getPatches(Home.getHome(this._homeDir).getInstalledPatches());
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when loading installed patches.", anyException);
            throw new InventoryException(anyException);
        }
    }

    /**
     * Patch queries by component use the data-layer cpd.Component type, whereas the distribution
     * and feature-set queries above use ComponentReference.
     */
    @Override
    public Collection<Patch> getInstalledPatches(Component component) throws InventoryException {
        if (null == component)
            throw new InventoryException("The component parameter is required.");
        try {
            Home home = Home.getHome(this._homeDir);
            return this.getPatches(home.getInstalledPatches(new com.oracle.cie.gdr.dao.cpd.Component(component.getName(), component.getVersion(), home.getClassLoader())));
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when loading installed patches.", anyException);
            throw new InventoryException(anyException);
        }
    }

    /**
     * Resolves the public feature set to the installed data-layer feature with the same name and
     * version, stopping at the first match. matchingFeature stays null when nothing matches, and
     * that value is what is passed to getInstalledPatches.
     */
    @Override
    public Collection<Patch> getInstalledPatches(FeatureSet featureSet) throws InventoryException {
        if (null == featureSet) {
            throw new InventoryException("The feature set parameter is required.");
        }
        com.oracle.cie.gdr.dao.ftr.FeatureSet matchingFeature = null;
        try {
            for (com.oracle.cie.gdr.dao.ftr.FeatureSet feature : Home.getHome(this._homeDir).getInstalledFeatures()) {
                if (featureSet.getName().equals(feature.getName()) && featureSet.getVersion().equals(feature.getVersion())) {
                    matchingFeature = feature;
                    break;
                }
            }
            return this.getPatches(Home.getHome(this._homeDir).getInstalledPatches(matchingFeature));
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when loading installed patches.", anyException);
            throw new InventoryException(anyException);
        }
    }

    /**
     * Finds the first installed target whose distribution name and version equal the argument's
     * and takes its underlying data-layer Distribution for the patch query; with no match the null
     * initial value is passed on.
     */
    @Override
    public Collection<Patch> getInstalledPatches(Distribution distribution) throws InventoryException {
        if (null == distribution) {
            throw new InventoryException("The distribution parameter is required.");
        }
        com.oracle.cie.gdr.dao.dbd.Distribution matchingDistribution = null;
        try {
            for (DistributionTarget distributionTarget : Home.getHome(this._homeDir).getInstalledDistributions()) {
                if (distribution.getName().equals(distributionTarget.getDistributionName()) && distribution.getVersion().equals(distributionTarget.getDistributionVersion())) {
                    matchingDistribution = distributionTarget.getDistribution();
                    break;
                }
            }
            return this.getPatches(Home.getHome(this._homeDir).getInstalledPatches(matchingDistribution));
        } catch(Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when loading installed patches.", anyException);
            throw new InventoryException(anyException);
        }
    }

    /**
     * patchId goes to the Home unchecked; any failure is logged with the id and rewrapped.
     */
    @Override
    public boolean isPatchInstalled(String patchId) throws InventoryException {
        try {
            return Home.getHome(this._homeDir).isPatchInstalled(patchId);
        } catch (Exception anyException) {
            _log.log(Level.SEVERE, "A problem occurred when verifying if patch " + patchId + " is installed.", anyException);
            throw new InventoryException(anyException);
        }
    }


    /**
     * Delegates to the Home only; InventoryCache is not touched, so wrappers cached earlier stay
     * in place unless cleanInventoryCache is called.
     */
    @Override
    public void refresh() throws InventoryException
    {
        try {
            Home.getHome(this._homeDir).refresh();
        } catch (Exception e) {
            throw new InventoryException(e);
        }
    }

    /**
     * Keeps a feature only when its type and subtype are both non-empty and equal the arguments,
     * and skips null entries. A feature with type "x" and subtype "y" matches ("x", "y") but not
     * ("x", null), since equals(null) is false; an empty argument can never match because empty
     * values are filtered first.
     */
    @Override
    public Collection<FeatureSet> getInstalledFeatureSets(String type, String subtype) throws InventoryException {
        List<FeatureSet> filteredInstalledFeatures = new ArrayList<FeatureSet>();
        for (FeatureSet feature : this.getInstalledFeatureSets()) {
            if (feature != null) {
                if (!StringUtil.isNullOrEmpty(feature.getType()) && feature.getType().equals(type)) {
                    if (!StringUtil.isNullOrEmpty(feature.getSubType()) && feature.getSubType().equals(subtype)) {
                        filteredInstalledFeatures.add(feature);
                    }
                }
            }
        }
        return filteredInstalledFeatures;
    }

    /**
     * Type-only variant of the filter above; subtype is ignored, so ("x") returns every feature
     * whose type is "x".
     */
    @Override
    public Collection<FeatureSet> getInstalledFeatureSets(String type) throws InventoryException {
        List<FeatureSet> filteredInstalledFeatures = new ArrayList<FeatureSet>();
        for (FeatureSet feature : this.getInstalledFeatureSets()) {
            if (feature != null) {
                if (!StringUtil.isNullOrEmpty(feature.getType()) && feature.getType().equals(type)) {
                    filteredInstalledFeatures.add(feature);
                }
            }
        }
        return filteredInstalledFeatures;
    }
    
    /**
     * Uses the two-argument getHome with true, as isFederatedHome does, then reads the GUID from
     * the home's registry.
     */
    @Override
    public String getGlobalUniqueID() throws InventoryException {
        try {
            return Home.getHome(_homeDir, true).getRegistry().getGuid();
        } catch (Exception anyException) {
            throw new InventoryException(anyException);
        }
    }

    @Override
    public boolean isFederatedHome() throws InventoryException {
        try {
            Home home = Home.getHome(_homeDir, true);
            return home.isFederatedHome();
        } catch (Exception e) {
            throw new InventoryException(e);
        }
    }

    /**
     * Convenience overload that fixes the ordering to FederatedSorting.DIRECT_FIRST.
     */
    @Override
    public Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship, boolean includeSelf) throws InventoryException {
        return getFederatedOracleHomeInventories(relationship, FederatedSorting.DIRECT_FIRST, includeSelf);
    }  
    
    /**
     * Unlike the other queries, this also accepts a legacy home: a valid home is resolved through
     * Home.getHome, and otherwise LegacyHome.getHome is used when HomeHelper recognizes a legacy
     * layout. If neither applies, home stays null.
     */
    @Override
    public Collection<OracleHomeInventory> getFederatedOracleHomeInventories(FederatedRelationship relationship, FederatedSorting sorting, boolean includeSelf) throws InventoryException {
        Collection<OracleHomeInventory> inventories = new ArrayList<OracleHomeInventory>();
        Home home = null;
        try {
            if (Home.isValidHome(this._homeDir)) {
                home = Home.getHome(this._homeDir);
            } else {
                if (HomeHelper.isLegacyHome(this._homeDir)) {
                    home = LegacyHome.getHome(this._homeDir);
                }
            }
        } catch (Exception e) {
            throw new InventoryException(e);
        }
        // The order of the returned set follows the sorting argument, and the output list keeps
        // that order.
        Set<Home> federatedHomes = home.getFederatedHomes(relationship, sorting, includeSelf);
        
        // A new factory is created on each call; each federated home other than this one gets its
        // inventory from it.
        OracleHomeInventoryFactory factory = new OracleHomeInventoryFactory();
        for (Home federatedHome : federatedHomes) {
            // this instance stands for its own home in the result
            if (home.equals(federatedHome)) {
                inventories.add(this);
            } else {
                inventories.add(factory.createInventory(federatedHome));
            }
        }
        return inventories;
    }
}
