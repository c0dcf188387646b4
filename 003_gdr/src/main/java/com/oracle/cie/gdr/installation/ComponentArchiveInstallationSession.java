/*
 * Builds an installation session that picks feature sets from a ship home's metadata and loads
 * their components against a home. The public constructor sets the component filter before
 * selecting features, because setSelectedFeatures reads that filter both to choose feature sets
 * and, through loadComponents, to limit components. Each selection builds a new target from the
 * selectable and installed feature sets, selects with prerequisites, loads the components, copies
 * the home's statuses onto them and wraps them in a ComponentLoader.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Installation of feature sets or component archives of a ship home into a home, under a given
 * directory map: the feature sets named (or, when only components are named, those holding one
 * of them), with the feature sets they depend on, and their components, limited to the components
 * named and to the component filter of the installer info.
 */
public class ComponentArchiveInstallationSession extends InstallationSession
{
    private final DirectoryMap _directoryMap;
    /**
     * Null means no limit by component.
     */
    private Set<Reference> _componentFilter;
    private FeatureSelectionTarget _featureSelectionTarget;
    /**
     * Null until setSelectedFeatures runs, as is the loader, so getComponentsMap needs a selection
     * first.
     */
    private Set<FeatureSet> _selectedFeatures;
    private ComponentLoader _componentLoader;

    public ComponentArchiveInstallationSession(File shipHomeDir, File homeDir, boolean gdrLabelRequired,
                                               Set<Reference> featureSetRefs, Set<Reference> componentRefs,
                                               DirectoryMap directoryMap, Set<Integer> selectPlatformIds,
                                               Set<Integer> selectLocaleIds, InstallerInfo installerInfo)
        throws GdrException, IOException, DataHandlerException, DependencyException
    {
        this(ComponentHelper.getInstance().findMetaDataHome(shipHomeDir, gdrLabelRequired), homeDir.toPath(),
             directoryMap, selectPlatformIds, selectLocaleIds, installerInfo, null);
        setComponentFilter(componentRefs);
        setSelectedFeatures(featureSetRefs);
    }

    protected ComponentArchiveInstallationSession(MetaDataHome metaDataHome, Path homeDir, DirectoryMap directoryMap,
                                                  Set<Integer> selectPlatformIds, Set<Integer> selectLocaleIds,
                                                  InstallerInfo installerInfo,
                                                  Map<Reference, Component> previouslyLoadedComponents)
        throws GdrException, IOException, DataHandlerException
    {
        super(metaDataHome, homeDir, selectPlatformIds, selectLocaleIds, previouslyLoadedComponents);
        _directoryMap = directoryMap;
        setInstallerInfo(installerInfo);
    }

    /**
     * Limits the installation to the components named (null: no limit).
     */
    protected void setComponentFilter(Set<Reference> componentRefs)
    {
        _componentFilter = null;
        if (componentRefs != null)
        {
            _componentFilter = new LinkedHashSet<Reference>();
            for (Reference ref : componentRefs)
            {
                // Each reference becomes a ComponentReference with the same name and version, the
                // type of a feature set's component references, which holdsFilteredComponent looks
                // up in this set.
                _componentFilter.add(new ComponentReference(ref.getName(), ref.getVersion()));
            }
        }
    }

    /**
     * The feature sets the selection is made from.
     */
    protected Set<FeatureSet> getSelectableFeatures() throws GdrException, IOException, DataHandlerException
    {
        return FeatureSetHelper.getInstance(getHome().getClassLoader()).getFeatureSets(getMetaDataHome());
    }

    /**
     * The distribution the installation is recorded under, if any.
     */
    public Distribution getDistribution()
    {
        return getDistributionTarget() == null ? null : getDistributionTarget().getDistribution();
    }

    @Override
    public DirectoryMap getDirectoryMap()
    {
        return _directoryMap;
    }

    @Override
    public FeatureSelectionTarget getFeatureSelectionTarget()
    {
        return _featureSelectionTarget;
    }

    @Override
    public Set<FeatureSet> getSelectedFeatures()
    {
        return _selectedFeatures;
    }

    @Override
    public ComponentLoader getComponentLoader()
    {
        return _componentLoader;
    }

    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return _componentLoader.getComponentsMap();
    }

    /**
     * Selects the feature sets featureRefs names, with their prerequisites. Without names, all
     * the selectable feature sets are selected, or those holding one of the components named.
     * A name that is not selectable is an error.
     */
    @Override
    public void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException
    {
        try
        {
            // A new target is built on every call, so an earlier selection does not carry over.
            _featureSelectionTarget = FeatureSelectionTargetFactory.getFeatureSelectionTarget(getSelectableFeatures(),
                                                                                              getHome().getInstalledFeatures());
        }
        catch (IOException | DataHandlerException e)
        {
            throw new GdrException("Unable to read the feature sets of " + getMetaDataHome(), e);
        }
        // Clears whatever the target starts with, so only the features chosen below and their
        // prerequisites end up selected.
        _featureSelectionTarget.unselectAll();
        // Starts as every requested reference and loses each one matched; what remains names
        // feature sets not found.
        Set<Reference> unknown = new LinkedHashSet<Reference>();
        if (featureRefs != null)
        {
            unknown.addAll(featureRefs);
        }
        for (FeatureSet feature : _featureSelectionTarget.getFeatures())
        {
            Reference ref = null;
            // A reference without a version matches any version of its name, but is removed after
            // its first match, so only the first such feature set is selected. When several
            // references match one feature set the last wins; the others stay in unknown and cause
            // the error below.
            for (Reference featureRef : unknown)
            {
                if (featureRef.getName().equals(feature.getName())
                    && (featureRef.getVersion() == null || featureRef.getVersion().equals(feature.getVersion())))
                {
                    ref = featureRef;
                }
            }
            // With names, only matched feature sets are selected; without, each one
            // holdsFilteredComponent accepts. When ref is null, remove(null) changes nothing.
            if (ref != null || (featureRefs == null && holdsFilteredComponent(feature)))
            {
                _featureSelectionTarget.selectWithPrerequisites(feature, true);
                unknown.remove(ref);
            }
        }
        if (!unknown.isEmpty())
        {
            throw new GdrException("The feature sets " + unknown + " are not found in " + getMetaDataHome());
        }
        // Keeps the target's selection order, prerequisites included.
        _selectedFeatures = new LinkedHashSet<FeatureSet>(_featureSelectionTarget.getOrderedSelection());
        loadComponents();
    }

    private boolean holdsFilteredComponent(FeatureSet feature)
    {
        // No component filter means every feature set qualifies.
        if (_componentFilter == null)
        {
            return true;
        }
        for (ComponentReference ref : feature.getComponentReferences())
        {
            if (_componentFilter.contains(ref))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the feature sets and components (and their targets) the state they have in the home.
     */
    private void setHomeStates(Map<FeatureSet, Collection<Component>> componentsMap)
    {
        for (Map.Entry<FeatureSet, Collection<Component>> entry : componentsMap.entrySet())
        {
            // Looked up by name and version; a feature set not installed in the home keeps the
            // status it was loaded with.
            FeatureSet installed = getHome().getInstalledFeature(new Reference(entry.getKey().getName(), entry.getKey().getVersion()));
            if (installed != null)
            {
                entry.getKey().setStatus(installed.getStatus());
            }
            for (Component component : entry.getValue())
            {
                ComponentReference installedRef = getHome().getInstalledComponent(component.getName(), component.getVersion());
                if (installedRef != null)
                {
                    // Target statuses are copied by reference qualifier from the installed entry.
                    component.getComponentReference().setStatus(installedRef.getStatus());
                    for (ComponentTarget target : component.getComponentTargets())
                    {
                        component.getComponentReference().setComponentTargetStatus(target.getReferenceQualifier(),
                            installedRef.getComponentTargetStatus(target.getReferenceQualifier()));
                    }
                }
            }
        }
    }

    /**
     * Loads the components of the selected feature sets, with their targets under the directory
     * map, and sets the installation state of each against the home.
     */
    private void loadComponents() throws GdrException
    {
        Set<Reference> filter = _componentFilter;
        // A non-empty installer filter replaces the session filter, narrowed to their intersection
        // when both exist: {a, b} and {b, c} give {b}. An empty installer filter leaves the
        // session filter, possibly null, in use.
        if (getInstallerInfo() != null && !getInstallerInfo().getComponentFilter().isEmpty())
        {
            filter = new LinkedHashSet<Reference>(getInstallerInfo().getComponentFilter());
            if (_componentFilter != null)
            {
                filter.retainAll(_componentFilter);
            }
        }
        try
        {
            Map<FeatureSet, Collection<Component>> componentsMap = FeatureSetHelper.getInstance(getHome().getClassLoader())
                .getInstallerComponentMap(Mode.INSTALL, _selectedFeatures, null, getDirectoryMap(), null,
                                          getServiceHolder(), getMetaDataHome(), filter, getPreviouslyLoadedComponents());
            // Home statuses are copied before setInstallationStates runs; getDistribution is null
            // when there is no distribution target.
            setHomeStates(componentsMap);
            setInstallationStates(getDistribution(), componentsMap);
            // The loader changes only on success; on an IO or parse failure the old loader stays
            // while _selectedFeatures already holds the new selection.
            _componentLoader = new ComponentLoader(componentsMap);
        }
        catch (IOException | DataHandlerException e)
        {
            throw new GdrException("Unable to load the components of " + _selectedFeatures, e);
        }
    }
}
