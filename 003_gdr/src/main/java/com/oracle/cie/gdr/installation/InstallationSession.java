/*
 * Compares the feature sets and components about to be installed with what the target home already
 * holds, and records on each one whether it is superseded by an installed copy, replaces one, is
 * omitted, or is already fully installed. Constructors locate or accept a metadata home and hand
 * it to CommonSession together with the home, platform and locale selections. In this class the
 * distribution loader, component loader, feature selection target and selected features all come
 * back null, so the tree, selectable-list and component-lookup methods yield empty results unless
 * those accessors return real objects. Installer info set by the caller feeds feature sizes and a
 * lazily built, cached map of external distributions. setInstallationStates mutates the feature
 * sets and components passed to it in place and clears their earlier superseding and replacing
 * state first, so it can be run again on the same objects.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.inv.DistributionReference;
import com.oracle.cie.gdr.dao.nfo.ExternalDeps;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.impl.InstallTypeImpl;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.external.impl.FeatureSetImpl;
import com.oracle.cie.gdr.selection.SelectableFeatureSet;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.session.CommonSession;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Session for installing a distribution into an Oracle Home.
 *
 *
 */
public class InstallationSession extends CommonSession implements InstallerSession {

    /**
     * Used only by validateInstallation, to log the exception it is about to throw.
     */
    private static final Logger _log = Logger.getLogger(InstallationSession.class.getName());

    /** Installer info, if any */
    private InstallerInfo _installerInfo;

    /** ExternalDistributions */
    private Map<ExternalFeatureReference, List<Reference>> _externalDistributions;

    /** Install type */
    private InstallType _installType;

    /** Distribution info, if any */
    private DistributionInfo _distributionInfo;

    /** Previously loaded components */
    private Map<Reference, Component> _previouslyLoadedComponents;


    /** Constructor
     *
     * @param shipHomeDir the distribution to be installed
     * @param homeDir the target of the installation
     * @param selectPlatformIds the platforms for which the selections are to be set
     * @param selectLocaleIds the locales for which the selections are to be set
     * @throws GdrException if the session fails to load the distribution
     * @throws IOException if the session fails to read files needed
     * @throws DataHandlerException if the session fails to read the inventory
     */
    public InstallationSession(
            File             shipHomeDir,
            File             homeDir,
            Set<Integer>     selectPlatformIds,
            Set<Integer>     selectLocaleIds)

    throws GdrException, IOException, DataHandlerException {
        // Chains with gdrLabelRequired set to true, so a ship home located through this
        // constructor must carry the GDR label.
        this(shipHomeDir, homeDir, selectPlatformIds, selectLocaleIds,true);
    }


    /**
     * Constructor that locates the metadata home of the ship home.
     *
     * @param shipHomeDir the distribution to be installed
     * @param homeDir the target of the installation
     * @param selectPlatformIds the platforms for which the selections are to be set
     * @param selectLocaleIds the locales for which the selections are to be set
     * @param gdrLabelRequired whether the ship home must carry a GDR label
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    public InstallationSession(
            File             shipHomeDir,
            File             homeDir,
            Set<Integer>     selectPlatformIds,
            Set<Integer>     selectLocaleIds,
            boolean gdrLabelRequired)

    throws GdrException, IOException, DataHandlerException {
        // The metadata home has to be found before the chained constructor can run, so this lookup
        // happens before any session state is set up.
        this(ComponentHelper.getInstance().findMetaDataHome(shipHomeDir, gdrLabelRequired),
                homeDir, selectPlatformIds, selectLocaleIds);
    }




    /**
     * Installer session
     * @param metaDataHome
     * @param homeDir
     * @param selectPlatformIds
     * @param selectLocaleIds
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    public InstallationSession(
            MetaDataHome metaDataHome,
            File             homeDir,
            Set<Integer>     selectPlatformIds,
            Set<Integer>     selectLocaleIds)

    throws GdrException, IOException, DataHandlerException {
        // With this File-based constructor the previously loaded components are never assigned, so
        // getPreviouslyLoadedComponents returns null.
        super(metaDataHome, homeDir, selectPlatformIds, selectLocaleIds);
    }

    /**
     * Create an InstallationSession.
     * @param metaDataHome
     * @param homeDir
     * @param selectPlatformIds
     * @param selectLocaleIds
     * @throws GdrException
     * @throws IOException
     * @throws DataHandlerException
     */
    public InstallationSession(
            MetaDataHome     metaDataHome,
            Path          homeDir,
            Set<Integer>     selectPlatformIds,
            Set<Integer>     selectLocaleIds)
    throws GdrException, IOException, DataHandlerException{
        // Passes null for the previously loaded components, so sessions built this way report no
        // such map.
        this(metaDataHome, homeDir, selectPlatformIds, selectLocaleIds, null);
    }

    /**
     * Most complete constructor. The map of previously loaded components is stored by reference,
     * so changes the caller makes to it afterwards are seen through getPreviouslyLoadedComponents.
     */
    public InstallationSession(
        MetaDataHome     metaDataHome,
        Path          homeDir,
        Set<Integer>     selectPlatformIds,
        Set<Integer>     selectLocaleIds,
        Map<Reference, Component> previouslyLoadedComponents)
    throws GdrException, IOException, DataHandlerException{

    super(metaDataHome, homeDir, selectPlatformIds, selectLocaleIds);
    // The field is assigned only after the superclass constructor returns, so it is still null
    // while CommonSession initialises.
    _previouslyLoadedComponents = previouslyLoadedComponents;
}


    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.session.CommonSession#getDistributionLoader()
     */
    @Override
    public DistributionLoader getDistributionLoader() {
        // No loader in this class. Because of that, getDistributionInfo falls back to the stored
        // field, and getDistributionTarget and getInstallerDistributionInfo return null.
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public DistributionInfo getDistributionInfo() {


        // Info from a loader takes priority over the field. With the null loader here, the value
        // given to setDistributionInfo is returned, or null if that was never called.
        return getDistributionLoader() != null ? getDistributionLoader().getDistributionInfo() : _distributionInfo;
    }

    public void setDistributionInfo (DistributionInfo distributionInfo) {
        _distributionInfo = distributionInfo;
    }

    public Collection<String> getProductFamilies() {
        // Resolves the helper through the home's class loader, so a home must be set before this
        // is called. The families are read from whatever getDistributionInfo returns.
        return DistributionInfoHelper.getInstance(getHome().getClassLoader()).getProductFamilies(getDistributionInfo());
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.session.CommonSession#getDistributionTarget()
     */
    @Override
    public DistributionTarget getDistributionTarget() {
        DistributionLoader distributionLoader = getDistributionLoader();
        // Returns null when there is no loader. containsComponent, the tree model and the
        // selectable-set list all check for null and return empty or false results instead of
        // failing.
        return distributionLoader == null ? null : distributionLoader.getDistributionTarget();
    }

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.session.CommonSession#getFeatureSelectionTarget()
     */
    @Override
    public FeatureSelectionTarget getFeatureSelectionTarget() {
        // This session exposes no feature selection target.
        return null;
    }

    @Override
    public Set<FeatureSet> getSelectedFeatures() {
        // Null stands for "no selection". getCurrentlySelectedFeatures, the tree model and the
        // selectable list all handle it as an empty selection.
        return null;
    };

    /* (non-Javadoc)
     * @see com.oracle.cie.gdr.session.CommonSession#getComponentLoader()
     */
    @Override
    public ComponentLoader getComponentLoader() {
        // No component loader is available in this session.
        return null;
    }

    /**
     * Selections are ignored here, so getSelectedFeatures keeps returning null whatever references
     * are passed.
     */
    @Override
    public void setSelectedFeatures(Set<Reference> featureRefs)
            throws GdrException, DependencyException {
        // do nothing
    }

    @Override
    public void setAuxiliaryDirectoryMap(String name) throws GdrException {
        // Every call fails, whatever name is given.
        throw new GdrException("Setting the auxiliary directory map not supported by this session.");
    }

    /**
     * @return the previouslyLoadedComponents
     */
    public Map<Reference, Component> getPreviouslyLoadedComponents() {
        // Holds the map passed to the five-argument constructor, and null for every other
        // constructor.
        return _previouslyLoadedComponents;
    }

    /**
     * Do not call this method as it will be variable relative to the base of the distribution.
     * @return Ship Home Directory
     * {@link #getShipHomeDirPath()}
     */
    @Override
    public File getShipHomeDir() {
        // Resolved from the metadata home on each call, not stored, so it follows whatever
        // metadata home the superclass holds.
        return getMetaDataHome().getComponentMetaDataHome();
    }

    public Path getShipHomeDirPath() {
        // Path form of the same component metadata home that getShipHomeDir returns.
        return getMetaDataHome().getComponentMetaDataHomePath();
    }

    public DirectoryMap getDirectoryMap() {
        // No directory map of its own. In setInstallationStates this null is the fallback when an
        // installed component cannot be traced to any installed distribution.
        return null;
    }

    /**
     * @return the installerInfo
     */
    public InstallerInfo getInstallerInfo() {
        // Null until setInstallerInfo is called. While it is null, getFeatureSize returns 0 and
        // getExternalDistributions returns null.
        return _installerInfo;
    }

    /**
     * @param installerInfo the installerInfo to set
     */
    public void setInstallerInfo(InstallerInfo installerInfo) {
        // getExternalDistributions builds and caches its map on the first call made with non-null
        // info. Setting different info after that call does not rebuild the cached map.
        _installerInfo = installerInfo;
    }


    @Override
    public void validateInstallation() throws DependencyException, GdrException {

        // Checks only that a home is present. No dependency check is done here even though the
        // signature allows DependencyException.
        if (getHome() == null) {
            GdrException ex = new GdrException(
                    "The home was not set. The installation cannot proceed "
                        + "without a valid home directory being provided.");

            // Logger.throwing records the exception at FINER level before it is rethrown to the
            // caller.
            _log.throwing(InstallationSession.class.getName(), "validateInstallation", ex);
            throw ex;
        }
    }

    @Override
    public Set<InstallType> getInstallTypes() {
        // The set holds a single entry: the helper's default install type, wrapped together with
        // this session.
        Set<InstallType> installTypes = new LinkedHashSet<InstallType> ();
        installTypes.add(new InstallTypeImpl(DistributionHelper.getInstance().createDefaultInstallType(), this));
        return installTypes;
    }

    @Override
    public InstallType getDefaultInstallType() {
        // Builds a new wrapper on every call, so whether two results count as equal is up to
        // InstallTypeImpl.
        return new InstallTypeImpl(DistributionHelper.getInstance().createDefaultInstallType(), this);
    }

    @Override
    public InstallType getInstallType() {
        // Stays null until setInstallType is called. getDefaultInstallType does not fill it in.
        return _installType;
    }

    @Override
    public void setInstallType(InstallType installType)
            throws DependencyException, GdrException {
        // Stored without any check, even though the signature allows dependency and GDR
        // exceptions.
        _installType = installType;
    }

    @Override
    public Set<com.oracle.cie.gdr.external.FeatureSet> getCurrentlySelectedFeatures (){
        // Wraps each selected feature set in INSTALL mode. The LinkedHashSet keeps selection
        // order, and the result is empty when getSelectedFeatures returns null.
        Set<com.oracle.cie.gdr.external.FeatureSet> features = new LinkedHashSet<com.oracle.cie.gdr.external.FeatureSet>();
        if (getSelectedFeatures() != null) {
            for (FeatureSet feature : getSelectedFeatures()) {
                features.add(new FeatureSetImpl(feature, getMetaDataHome(), Mode.INSTALL));
            }
        }
        return features;
    };

    @Override
    public File getHomeDir() {
        // Returns null when no home is set, rather than failing.
        return getHome() == null ? null : getHome().getHome();
    }

    @Override
    public void setHomeDir(File homeDir) throws GdrException {
        try {
            // Home.getHome reads the directory. Read or inventory errors are rethrown as
            // GdrException with the directory in the message.
            setHome(Home.getHome(homeDir));
        } catch (IOException | DataHandlerException e) {
            throw new GdrException("Unable to read the home " + homeDir, e);
        }
    }

    @Override
    public boolean containsComponent(String name, String version) {
        // Scans every component reference of every feature set in the target. A null version
        // matches any version: containsComponent("x", null) is true if any feature set lists x at
        // all. With no target the result is false.
        if (getDistributionTarget() != null) {
            for (FeatureSet feature : getDistributionTarget().getFeatureSets()) {
                for (ComponentReference ref : feature.getComponentReferences()) {
                    if (ref.getName().equals(name) && (version == null || version.equals(ref.getVersion()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public TreeModel getFeatureSelectionTreeModel(boolean includeInstalled) {
        // Same as the two-argument form with selectedOnly set to false, so every feature set that
        // passes the installed filter is included.
        return getFeatureSelectionTreeModel(includeInstalled, false);
    }

    @Override
    public TreeModel getFeatureSelectionTreeModel(boolean includeInstalled, boolean selectedOnly) {
        DistributionTarget target = getDistributionTarget();
        // The root shows the target's toString, or an empty label when there is no target. In that
        // case the model has a root and no children.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(target == null ? "" : target.toString());
        if (target != null) {
            Set<FeatureSet> selected = getSelectedFeatures();
            for (FeatureSet feature : target.getFeatureSets()) {
                // A feature set is skipped when it is already installed and includeInstalled is
                // false. When selectedOnly is set, a null selection excludes every feature set.
                if ((includeInstalled || !feature.getStatus().isInstalled())
                        && (!selectedOnly || (selected != null && selected.contains(feature)))) {
                    // Each feature set node is labelled "name version" and has one child leaf per
                    // component reference, labelled the same way.
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(feature.getName() + " " + feature.getVersion());
                    for (ComponentReference ref : feature.getComponentReferences()) {
                        node.add(new DefaultMutableTreeNode(ref.getName() + " " + ref.getVersion()));
                    }
                    root.add(node);
                }
            }
        }
        return new DefaultTreeModel(root);
    }

    @Override
    public List<SelectableFeatureSet> getSelectableFeatureSets(boolean visibleOnly, boolean selectedOnly) {
        // Returns an empty list, not null, when there is no distribution target.
        List<SelectableFeatureSet> selectable = new ArrayList<SelectableFeatureSet>();
        if (getDistributionTarget() != null) {
            Set<FeatureSet> selected = getSelectedFeatures();
            for (FeatureSet feature : getDistributionTarget().getFeatureSets()) {
                // Selection is worked out for every feature set, even when selectedOnly is false,
                // so each entry records whether it is selected.
                boolean isSelected = selected != null && selected.contains(feature);
                // visibleOnly drops dummy feature sets. selectedOnly keeps only the feature sets
                // found in the selection.
                if ((!visibleOnly || !feature.isDummy()) && (!selectedOnly || isSelected)) {
                    selectable.add(new SelectableFeatureSet(feature, isSelected));
                }
            }
        }
        return selectable;
    }

    @Override
    public Map<ExternalFeatureReference, List<Reference>> getExternalDistributions() {
        // Builds the map only once, and only after installer info is present. Before that the
        // method returns null, and later calls return the same cached map.
        if (_externalDistributions == null && _installerInfo != null) {
            _externalDistributions = new HashMap<>();
            ExternalDeps extDeps = _installerInfo.getExternalDeps();
            if (extDeps != null) {
                List<ExternalFeatureReference> extftrs = extDeps.getFeatures();
                // With no external dependencies, or an empty feature list, the cached map stays
                // empty rather than null.
                if ((extftrs != null) && !extftrs.isEmpty()) {
                    for (ExternalFeatureReference extftr : extftrs) {
                        List<Reference> refs = extftr.getDistributions();
                        // Each external feature reference maps to its distribution references as
                        // given. If two references are equal, the later one's list overwrites the
                        // earlier one's.
                        _externalDistributions.put(extftr, refs);
                    }
                }
            }
        }

        return _externalDistributions;
    }

    @Override
    public long getFeatureSize(Reference featureRef) {
        // Without installer info no size is known, so the result is 0.
        long size = 0;
        InstallerInfo installerInfo = getInstallerInfo();
        if (installerInfo != null) {
            // First find the session's installerDistInfo:
            return (InstallerInfoHelper.getInstance().getInstallerFeatureSize(getInstallerDistributionInfo(), featureRef.getName(), featureRef.getVersion()));
        }

        return size;
    }


    public InstallerDistributionInfo getInstallerDistributionInfo() {
        // Without a distribution loader (none in this class; a subclass may supply one) there is
        // no distribution to look up, so there is no entry.
        DistributionLoader distributionLoader = getDistributionLoader();
        // Finds the installer's entry for this session's distribution by the loader's name and
        // version.
        return distributionLoader == null ? null : (InstallerInfoHelper.getInstance().getInstallerDistributionInfo(getInstallerInfo(), distributionLoader.getDistributionName(),distributionLoader.getDistributionVersion()));
    }


    @Override
    public long getTotalInstallationSize() {
        // Installed features are merged into the selected collection, so both are counted. Because
        // it is a set, a feature that is both selected and installed is sized once.
        Collection<FeatureSet> selectedFeatures = getSelectedFeatures();
        Set<FeatureSet> installedFeatures = this.getHome().getInstalledFeatures();
        if (installedFeatures != null && !(installedFeatures.isEmpty())) {
            selectedFeatures.addAll(installedFeatures);
        }
        long totalSize = 0;
        for (FeatureSet feature : selectedFeatures) {
            // Each feature is sized by name and version through getFeatureSize, and the sizes are
            // added up. For example, a selected set of size 10 and an installed one of size 5 give
            // 15.
            long size = getFeatureSize(InstallerConfig.createReference(feature.getName(), feature.getVersion()));
            totalSize += size;
        }
        return totalSize;
    }


    protected void setInstallationStates(Map<FeatureSet,Collection<Component>> componentsMap) throws GdrException {
        // Passing no distribution skips the partial-install check. Components then keep whatever
        // fully-installed flag they already had.
        setInstallationStates(null, componentsMap);
    }


    protected void setInstallationStates(Distribution distribution, Map<FeatureSet,Collection<Component>> componentsMap) throws GdrException {
        // A null or empty map returns at once, before the reset below, so no feature set or
        // component is touched.
        if (componentsMap == null || componentsMap.isEmpty()) {
            return;
        }

        Home home = getHome();
        DeInstallInfo deInstallInfo = null;
        // Without a home there are no installed distributions, and the installed-feature set is
        // empty, so nothing can match in the loops below.
        Collection<DistributionTarget> installedDistributions = (home != null) ? home.getInstalledDistributions() : null;
        Set<FeatureSet> allInstalledFeatures = (home != null) ? home.getInstalledFeatures() : new HashSet<FeatureSet>();
        // Feature Sets

        Set<Component> singletonFeatureSetComponents = new LinkedHashSet<Component>();

        // Reset the superseding/replacing state computed by any previous call
        for (FeatureSet featureSet : componentsMap.keySet()) {
            // Feature sets are mutated in place. Superseding, replacing, ref-count and dependency
            // state from an earlier call is cleared before anything is computed again.
            featureSet.setSuperseded(null);
            featureSet.setReplaces(null);
            featureSet.setInitialRefCount(0);
            featureSet.setReplacesDependencies(null);
            featureSet.setSupersedingDependencies(null);
        }

        // Per installed distribution, the dependencies whose initial ref count has already been
        // raised. A dependency shared by several replacing feature sets in one distribution is
        // therefore counted only once.
        Map<DistributionTarget, Set<FeatureSet>> incrementedReplacesDependenciesMap = new LinkedHashMap<DistributionTarget, Set<FeatureSet>>();
        // Maps each replacing feature set to, per installed distribution, the old dependencies its
        // new version no longer names. Each entry is confirmed or dropped after the main loop.
        Map<FeatureSet, Map<DistributionTarget, Set<FeatureSet>>> removedDependenciesMap = new HashMap<FeatureSet, Map<DistributionTarget, Set<FeatureSet>>>();
        // Per installed distribution, the names of every new dependency of the replacing feature
        // sets. Used after the loop to keep removed dependencies that some other feature set still
        // needs.
        Map<DistributionTarget, Set<String>> allDependencyNames = new HashMap<>();
        // If a feature set of the same name is installed in the home...
        for (FeatureSet featureSet : componentsMap.keySet()) {
            if (installedDistributions != null && !(installedDistributions.isEmpty())) {
                for (DistributionTarget installedDistribution : installedDistributions) {
                    Set<FeatureSet> installedFeatures = installedDistribution.getInstalledFeatureSets();
                    for (FeatureSet installedFeature : installedFeatures) {
                        // Feature sets are matched to installed ones by name only, across every
                        // installed distribution. Versions are compared afterwards.
                        if (featureSet.getName().equals(installedFeature.getName())) {
                            if (featureSet.isUpgradeInstalled()) {
                                // An upgrade-installed feature set is forced to singleton, so it
                                // takes part in the version comparison below.
                                featureSet.setSingleton(true);
                            }
                            // non-singleton feature sets are left alone
                            if (featureSet.isSingleton() || installedFeature.isSingleton()) {
                                // These components are remembered so that the component pass later
                                // treats them as singletons, even if they are not marked singleton
                                // themselves.
                                Collection<Component> components = componentsMap.get(featureSet);
                                singletonFeatureSetComponents.addAll(components);
                                Version version = new Version(featureSet.getVersion());
                                Version installedVersion = new Version(installedFeature.getVersion());
                                // In the branches below, negative means the new feature set is
                                // older than the installed one, positive means newer, and zero
                                // means the same version.
                                int versionCompare = version.compareTo(installedVersion);
                                if (versionCompare < 0) {
                                    // consider the superseding logic, see if we are earlier than the superseding feature set.
                                    String currentSupersedingVersion = featureSet.getSupersededVersion();
                                    // If the feature set names a superseded version and the
                                    // installed version is at or above it, superseding is not
                                    // applied to this installed feature. continue moves on to the
                                    // next installed feature set.
                                    if (!StringUtil.isNullOrEmpty(currentSupersedingVersion, true)) {
                                        // compare the installed to current superseded version, if installed is more
                                        // recent than this new one then we cannot really set superseding...
                                        if (installedVersion.compareTo(new Version(currentSupersedingVersion)) >= 0) {
                                            continue;
                                        }
                                    }
                                    // We're older, so we are superseded
                                    featureSet.setSuperseded(installedFeature);
                                    for (Component component : components) {
                                        component.setOmitted(true);
                                    }

                                }
                                else if (versionCompare > 0) {
                                    // We're newer, so our component should update the older one
                                    featureSet.addReplaces(installedFeature);
                                    featureSet.setInitialRefCount(0);
                                    // Dependencies are resolved against the selection target's
                                    // features and installed features. The result can include the
                                    // feature set itself, which is removed next.
                                    Set<FeatureSet> replacesDependencies = FeatureSetHelper.
                                        getInstance(home.getClassLoader()).getResolvedFeatureSetDependenciesFiltered(featureSet, this.getFeatureSelectionTarget().getFeatures(), this.getFeatureSelectionTarget().getInstalledFeatures(), null);
                                    replacesDependencies.remove(featureSet);
                                    if (!replacesDependencies.isEmpty()) {
                                        Set<FeatureSet> incrementedReplacesDependencies = incrementedReplacesDependenciesMap.get(installedDistribution);
                                        if (incrementedReplacesDependencies == null) {
                                            incrementedReplacesDependencies = new LinkedHashSet<FeatureSet>();
                                            incrementedReplacesDependenciesMap.put(installedDistribution, incrementedReplacesDependencies);
                                        }
                                        // Each dependency is counted at most once per installed
                                        // distribution, using the incremented set created just
                                        // above.
                                        for (FeatureSet replacesDependency : replacesDependencies) {
                                            if (!incrementedReplacesDependencies.contains(replacesDependency)) {
                                                // Now, see if the replaces dependency is a new dependency
                                                // we need to both see that it's an installed feature set and that
                                                // the replaced feature set *doesn't* need it
                                                if (allInstalledFeatures.contains(replacesDependency)) {
                                                    Set<FeatureSet> installedFeatureDeps = FeatureSetHelper.getInstance(home.getClassLoader())
                                                        .getResolvedFeatureSetDependenciesFiltered(installedFeature, allInstalledFeatures, null, null);
                                                    if (!installedFeatureDeps.contains(replacesDependency)) {
                                                        replacesDependency.incrementInitialRefCount();
                                                        incrementedReplacesDependencies.add(replacesDependency);
                                                    }
                                                }
                                                // If it's not an installed feature set, then it's a new dependency
                                                // However, we don't want to add the refcount again if there have
                                                // been multiple replacements of the same featureset
                                                else {
                                                    // In the event that a dependency is removed, and later feature
                                                    // does an upgrade of our dependency, then the replacesDependencies
                                                    // will have the updated dependency, and we can watch for that by
                                                    // checking and not incrementing the refcount if the dependency
                                                    // already has replaces.
                                                    if (!replacesDependency.hasReplaces()) {
                                                        replacesDependency.incrementInitialRefCount();
                                                        incrementedReplacesDependencies.add(replacesDependency);
                                                    }
                                                }
                                            }
                                        }
                                        // Recorded only when non-empty. Otherwise the field stays
                                        // at the null set by the reset.
                                        featureSet.setReplacesDependencies(replacesDependencies);
                                    }

                                    // Check for any dependency removals and add to featureSet.
                                    try {
                                        // Removed dependencies are only tracked when the installed feature set
                                        // is not dynamic.
                                        com.oracle.cie.gdr.dao.rgy.DistributionInfo distributionInfo = home.getRegistryHelper().getDistributionInfo(home.getRegistry(),
                                                        installedDistribution.getDistributionName(), installedDistribution.getDistributionVersion());

                                        FeatureInfo finfo = home.getRegistryHelper().getFeatureInfo(distributionInfo.getFeatures(),
                                                installedFeature.getName(), installedFeature.getVersion());
                                        // Removed dependencies are worked out only when registry
                                        // info exists for the feature and it is not dynamic.
                                        if (finfo != null && !finfo.isDynamic()) {
                                            List<FeatureSet> previousDependencies =
                                                FeatureSetHelper.getInstance(home.getClassLoader()).getResolvedFeatureDependencies(allInstalledFeatures, installedFeature);
                                            // Both resolved lists include their own feature set.
                                            // Each one removes its feature set so that only real
                                            // dependencies are compared.
                                            previousDependencies.remove(installedFeature);
                                            List<FeatureSet> newDependencies =
                                                FeatureSetHelper.getInstance(home.getClassLoader()).getResolvedFeatureDependencies(
                                                    getFeatureSelectionTarget().getFeatures(), featureSet);
                                            newDependencies.remove(featureSet);
                                            // Collect the names of the new dependencies per installed distribution
                                            for (FeatureSet newDependency : newDependencies) {
                                                // Name buckets are created on first use for each
                                                // installed distribution.
                                                Set<String> dependencyNames = allDependencyNames.get(installedDistribution);
                                                if (dependencyNames == null) {
                                                    dependencyNames = new HashSet<>();
                                                    allDependencyNames.put(installedDistribution, dependencyNames);
                                                }
                                                dependencyNames.add(newDependency.getName());
                                            }
                                            // Check for dependency removals and record in the removedDependenciesMap.
                                            // These dependencies may still be required by other selected feature sets.
                                            // We will determine this later, at which time we will add these
                                            // removedDependencies to the featureSet.removedDependencies
                                            for (FeatureSet previousDependency : previousDependencies) {
                                                boolean found = false;
                                                // Dependencies are compared by name, so a version
                                                // change is not a removal. For example, old deps {X
                                                // 1.0, Y} against new deps {X 2.0} record only Y.
                                                for (FeatureSet newDependency : newDependencies) {
                                                    if (newDependency.getName().equals(previousDependency.getName())) {
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (!found) {
                                                    // Not found, added to the removedDependenciesMap
                                                    Map<DistributionTarget, Set<FeatureSet>> removedDependenciesDist = removedDependenciesMap.get(featureSet);
                                                    if (removedDependenciesDist == null) {
                                                        removedDependenciesDist = new HashMap<>();
                                                        removedDependenciesMap.put(featureSet, removedDependenciesDist);
                                                    }
                                                    Set<FeatureSet> removedDependencies = removedDependenciesDist.get(installedDistribution);
                                                    if (removedDependencies == null) {
                                                        removedDependencies = new HashSet<>();
                                                        removedDependenciesDist.put(installedDistribution, removedDependencies);
                                                    }
                                                    removedDependencies.add(previousDependency);
                                                }
                                            }
                                        }
                                    } catch (DependencyException e) {
                                        // Dependency resolution failures are rethrown as
                                        // GdrException naming the installed feature set.
                                        throw new GdrException("Failed to calculate dependencies for superseded featureset "+installedFeature, e);
                                    }

                                    // now let's get any removed components while pretending we aren't singleton:
                                    Set<ComponentReference> installedComponents = installedDistribution.getInstalledComponents(installedFeature);
                                    for (ComponentReference installedComponent : installedComponents) {
                                        boolean found = false;
                                        for (Component component : components) {
                                            if (component.getName().equals(installedComponent.getName())) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            try {
                                                DirectoryMap directoryMap = installedDistribution.getDirectoryMap();
                                                // The de-install info is read at most once per call,
                                                // and only if its file exists in the inventory
                                                // directory. Otherwise null is passed to the helper.
                                                if (deInstallInfo == null) {
                                                    Path deInstallInfoFile =
                                                         DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfoFilePath(home.getInventoryDirectoryPath());
                                                    if (Files.exists(deInstallInfoFile)) {
                                                        deInstallInfo =
                                                            DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfo(deInstallInfoFile);
                                                    }
                                                }
                                                // Builds a de-install component from the installed
                                                // reference, the distribution's directory map and
                                                // the de-install info.
                                                Component removedComponent = FeatureSetHelper.getInstance(home.getClassLoader()).getDeInstallerComponent(installedComponent, directoryMap, this.getServiceHolder(), deInstallInfo, home.getMetaDataHome());

                                                featureSet.addRemovedComponent(removedComponent);
                                            }
                                            catch (Exception e) {
                                                // Any failure while building the removed component
                                                // is rethrown as GdrException naming that component.
                                                throw new GdrException("Failed to load removed feature set component's de-install information " + installedComponent, e);
                                            }
                                        }
                                    }
                                }
                                // same version: test for upgrades
                                else {
                                    // Notice, we're not updating anyone here...
                                    if (installedFeature.isUpgrades()) {
                                        // At equal versions nothing is replaced. The installed
                                        // feature set's upgrade information is just copied onto
                                        // the new one.
                                        featureSet.setUpgradesInHome(installedFeature.getUpgrades());
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        // Now account for removed dependencies not required by another selected featureSet.
        // allDependencyNames holds, per installed distribution, the names of the new dependencies of the
        // replacing feature sets.  If a certain removedDependency is not among them, we mark it as removed
        // and will later remove it from the installed featureSet
        for (Map.Entry<FeatureSet, Map<DistributionTarget, Set<FeatureSet>>> featureEntry : removedDependenciesMap.entrySet()) {
            for (Map.Entry<DistributionTarget, Set<FeatureSet>> distEntry : featureEntry.getValue().entrySet()) {
                // Created at most once per distribution entry, and only when at least one removed
                // dependency is actually recorded.
                DistributionReference distRef = null; 
                Set<String> dependencyNames = allDependencyNames.get(distEntry.getKey());
                for (FeatureSet removedDependency : distEntry.getValue()) {
                    // With no names for this distribution, every removed dependency is recorded.
                    // Otherwise a dependency is kept if some replacing feature set still names it.
                    if (dependencyNames == null || !dependencyNames.contains(removedDependency.getName())) {
                        // The removed dependency is NOT required by any other selected feature set, add it to removedDependencies
                        if (distRef == null) {
                            distRef = new DistributionReference(distEntry.getKey().getDistributionName(), distEntry.getKey().getDistributionVersion());
                        }
                        featureEntry.getKey().addRemovedDependency(distRef, removedDependency);
                    }
                }
            }
        }

        for (FeatureSet featureSet : componentsMap.keySet()) {
            // Runs only after the main loop has set every superseded flag, because the filtering
            // below reads other feature sets' superseded and replaces state.
            if (featureSet.isSuperseded()) {
                FeatureSet installedFeature = featureSet.getSuperseded();
                Set<FeatureSet> supersedingDependencies = FeatureSetHelper.
                                                            getInstance(home.getClassLoader()).getResolvedFeatureSetDependenciesFiltered(installedFeature, home.getInstalledFeatures(), null, componentsMap.keySet());
                // The installed feature set itself is taken out of its own resolved dependencies.
                supersedingDependencies.remove(installedFeature);

                // Remove any that are getting upgraded by other feature sets.
                Collection<FeatureSet> supersedingToRemove = new HashSet<FeatureSet>();
                for (FeatureSet supersedingDep : supersedingDependencies) {
                    for (FeatureSet fs : componentsMap.keySet()) {
                        // Check for feature sets to upgrade or replace other feature sets.
                        if ((fs.isSuperseded() && fs.getSuperseded().equals(supersedingDep)) ||
                                (fs.hasReplaces() && fs.getReplaces().contains(supersedingDep))) {
                            supersedingToRemove.add(supersedingDep);
                            break;
                        }
                    }
                }
                if (!supersedingToRemove.isEmpty()) {
                    supersedingDependencies.removeAll(supersedingToRemove);
                }

                featureSet.setSupersedingDependencies(supersedingDependencies);
            }
        }

        // Components
        Set<ComponentReference> installedComponents = home != null ? home.getInstalledComponents() : null;

        for (Collection<Component> components : componentsMap.values()) {
            for (Component component : components) {
                // Components are mutated in place, so earlier superseding and replacing results
                // are cleared before they are worked out again.
                component.setSuperseded(null);
                component.setReplaces(null);
                if (installedComponents != null && !(installedComponents.isEmpty())) {
                    String name = component.getName();
                    // A component is singleton if it is marked so, or if it belongs to a feature
                    // set that the feature-set pass matched as singleton.
                    boolean singleton = (component.isSingleton() || singletonFeatureSetComponents.contains(component));
                    for (ComponentReference installedComponent : installedComponents) {
                        if (name.equals(installedComponent.getName())) {
                            Version version = new Version(component.getVersion());
                            Version installedVersion = new Version(installedComponent.getVersion());
                            int versionCompare = version.compareTo(installedVersion);
                            // At equal versions the patch levels decide, with blank counting as
                            // "0". For example, new patch "2" against an installed blank gives "2"
                            // against "0", which is positive, so the component replaces.
                            if (versionCompare == 0) {
                                String patchLevel = component.getPatchLevel();
                                String installedPatchLevel = installedComponent.getPatchLevel();
                                if (StringUtil.isNullOrEmpty(patchLevel)) {
                                    patchLevel = "0";
                                }
                                if (StringUtil.isNullOrEmpty(installedPatchLevel)) {
                                    installedPatchLevel = "0";
                                }
                                version = new Version(patchLevel);
                                installedVersion = new Version(installedPatchLevel);
                                versionCompare = version.compareTo(installedVersion);
                            }
                            // An installed singleton forces singleton handling. A non-singleton
                            // match at the same version stops the scan for this component, and a
                            // different version leaves it unmarked.
                            if (!singleton && installedComponent.isSingleton()) {
                                singleton = true;
                            }
                            if (singleton) {
                                if (versionCompare < 0) {
                                    // consider the superseding logic, see if we are earlier than the superseding feature set.
                                    String currentSupersedingVersion = component.getSupersededVersion();
                                    if (!StringUtil.isNullOrEmpty(currentSupersedingVersion, true)) {
                                        // compare the installed to current superseded version, if installed is more
                                        // recent than this new one then we cannot really set superseding...
                                        if (installedVersion.compareTo(new Version(currentSupersedingVersion)) >= 0) {
                                            // If the installed version is at or above the
                                            // component's superseded version, superseding is
                                            // skipped for this installed component.
                                            continue;
                                        }
                                    }
                                    // We're older, so we are superseded
                                    component.setSuperseded(installedComponent);
                                    // The omitted flag is cleared, which undoes any omission set
                                    // by the feature-set pass for this component.
                                    component.setOmitted(false);
                                }
                                else if (versionCompare > 0) {
                                    // We're newer, so we need to uninstall the old one
                                    try {
                                        // The directory map comes from the first installed
                                        // distribution that holds the component. Otherwise it
                                        // falls back to getDirectoryMap, which is null in this
                                        // class.
                                        Collection<DistributionTarget> dists = home.getInstalledDistributions(installedComponent);
                                        DirectoryMap directoryMap = (dists != null && !(dists.isEmpty())) ?
                                                                    dists.iterator().next().getDirectoryMap() :
                                                                    getDirectoryMap();
                                        // The same lazily loaded de-install info is shared with
                                        // the feature-set pass, so its file is read at most once
                                        // per call.
                                        if (deInstallInfo == null) {
                                            Path deInstallInfoFile =
                                                DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfoFilePath(home.getInventoryDirectoryPath());
                                            if (Files.exists(deInstallInfoFile)) {
                                                deInstallInfo = DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfo(deInstallInfoFile);
                                            }
                                        }
                                        Component replacedComponent = FeatureSetHelper.getInstance(home.getClassLoader()).getDeInstallerComponent(installedComponent, directoryMap, this.getServiceHolder(), deInstallInfo, home.getMetaDataHome());
                                        // Recorded replacements are not omitted, so the newer
                                        // component is installed over the old one.
                                        component.addReplaces(replacedComponent);
                                        component.setOmitted(false);
                                    }
                                    catch (Exception e) {
                                        // Any failure while loading the replaced component's
                                        // de-install info is rethrown as GdrException.
                                        throw new GdrException("Failed to load replaced component's de-install information " + installedComponent, e);
                                    }
                                }
                            }
                            else if (versionCompare == 0) {
                                // Done with requirements.
                                break;
                            }
                        }
                    }
                }
            }
        }


        // Non-dynamic installations (dynamic installations do not ever have partially installed components, since the
        // GdrInstaller will install features or nothing, and will fail if some of the components are bad) need to mark if a
        // component is partially installed.
        if (distribution != null) {
            // We're only looking for installed components in our current distribution.  If any
            // are missing, we're partial.  We can have partial even if we have some extra
            // pieces.  However, there may also be extra installed versions of components.  This existence of extra versions
            // is not one of the problem cases that this check is concerned about.

            DistributionTarget distributionTarget = (home != null ? home.getInstalledDistribution(distribution.getName(), distribution.getVersion()) : null);
            // Only components recorded for this exact distribution name and version count here. A
            // missing distribution means no component is fully installed.
            Set<ComponentReference> currentDistributionInstalledComponents =
                    (distributionTarget != null) ? distributionTarget.getInstalledComponents() : null;

            for (Collection<Component> components : componentsMap.values()) {
                for (Component component : components) {
                    // A component that is not superseded starts as not fully installed. Only a
                    // matching reference whose targets are all installed can set it to true.
                    if (!component.isSuperseded()) {
                        // No matter how we get out below, we're not a fully installed component yet
                        component.setFullyInstalled(false);

                        ComponentReference componentReference = null;

                        if (currentDistributionInstalledComponents != null) {
                            String name = component.getName();
                            String version = component.getVersion();
                            String patchLevel = component.getPatchLevel();


                            for (ComponentReference ref : currentDistributionInstalledComponents) {
                                if (name.equals(ref.getName())) {
                                    if (version.equals(ref.getVersion())) {
                                        // A reference matches on name, version and patch level.
                                        // Two blank patch levels count as equal, while blank on
                                        // one side only does not match.
                                        if ((StringUtil.isNullOrEmpty(patchLevel, true) && StringUtil.isNullOrEmpty(ref.getPatchLevel(), true)) ||
                                            ((patchLevel != null) && patchLevel.equals(ref.getPatchLevel()))) {

                                            componentReference = ref;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // If we have a components, we're partially installed if any are not installed.  So,
                        // we only get component status at the target level.

                        if (componentReference != null) {
                            // Fully installed only if every component target has an installed
                            // status in the reference. A component with no targets and a matching
                            // reference counts as fully installed.
                            boolean targetNotInstalled = false;
                            Collection<ComponentTarget> componentTargets = component.getComponentTargets();
                            for (ComponentTarget componentTarget : componentTargets) {
                                Status status = componentReference.getComponentTargetStatus(componentTarget.getReferenceQualifier());
                                if (status == null || !status.isInstalled()) {
                                    targetNotInstalled = true;
                                }
                            }
                            component.setFullyInstalled(!targetNotInstalled);
                        }
                    }
                    else {
                        // Superseded components are always reported as fully installed, since the
                        // installed copy stays in place.
                        component.setFullyInstalled(true);
                    }
                }
            }
        }

        // Feature-set completeness is derived from the component flags set above. A feature set
        // must be among the home's installed features before it can be fully installed.
        Set<FeatureSet> installedFeatures = (home != null ? home.getInstalledFeatures() : null);
        for (FeatureSet feature : componentsMap.keySet()) {
            if (!feature.isSuperseded()) {
                if (installedFeatures != null && installedFeatures.contains(feature)) {
                    Collection<Component> components = componentsMap.get(feature);
                    // A single component that is not fully installed makes the whole feature set
                    // incomplete. A feature set with no components counts as complete.
                    boolean featureFullyInstalled = true;
                    for (Component component : components) {
                        if (!component.isFullyInstalled()) {
                            featureFullyInstalled = false;
                            break;
                        }
                    }
                    feature.setFullyInstalled(featureFullyInstalled);
                }
                else {
                    // A feature set the home does not list as installed is never fully installed.
                    feature.setFullyInstalled(false);
                }
            }
            // if feature is superseded, by definition it must be fully installed.
            else {
                // Superseded feature sets are marked fully installed, matching how superseded
                // components are treated.
                feature.setFullyInstalled(true);
            }
        }
    }

    /**
     * Hands the current home back to setHome, so whatever setHome derives from the home is worked
     * out again against the same home.
     */
    public void reload() throws GdrException  {
        // Reload the session:
        setHome(getHome());
    }


}
