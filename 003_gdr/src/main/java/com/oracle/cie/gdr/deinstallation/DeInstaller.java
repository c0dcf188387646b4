/*
 * Chooses what to remove once, in the constructor, and keeps it in _selectedFeatures and
 * _componentsMap, which deInstall walks in insertion order. Between startComponentDeInstall and
 * completeComponentDeInstall, each open component holds a reference counter in
 * _componentRefCounters; components whose count falls to zero gather in _removedComponents for the
 * registry update. The registry is locked, read for a session and unlocked through three protected
 * hooks, so a subclass can reuse a lock and session that it already holds. The _started flag
 * rejects out-of-order calls.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Removes installed feature sets or components of a home: the expected order of calls is
 * startDeInstall, then for each component startComponentDeInstall (true when its files must go)
 * and completeComponentDeInstall, then completeDeInstall, which marks in the registry as not
 * installed the feature sets removed, the components no installed item uses any more, and the
 * distributions left without installed feature sets. deInstall runs all the steps and removes the
 * files.
 */
public abstract class DeInstaller
{
    /**
     * The cast fails with ClassCastException when another DeInstallerSession implementation is
     * passed.
     */
    private final DeInstallationSession _session;
    private final Set<FeatureSet> _selectedFeatures = new LinkedHashSet<FeatureSet>();
    /**
     * Holds each selected feature set with the components the helper chose to remove from it.
     */
    private final Map<FeatureSet, Collection<Component>> _componentsMap = new LinkedHashMap<FeatureSet, Collection<Component>>();
    /**
     * A non-empty map means some component deinstall was started but never completed, and
     * completeDeInstall then refuses to run.
     */
    private final Map<Component, ReferenceCounter> _componentRefCounters = new HashMap<Component, ReferenceCounter>();
    /**
     * updateRegistry marks these as not installed under every installed feature set.
     */
    private final Set<Component> _removedComponents = new LinkedHashSet<Component>();
    /**
     * When false, no feature set reference counters are touched and no feature set is marked not
     * installed.
     */
    private final boolean _removeFeatures;
    /**
     * Stays null when the inventory has no de-install info file, and is passed to the helper as
     * is.
     */
    private DeInstallInfo _deInstallInfo;
    /**
     * Set by startDeInstall and cleared only when completeDeInstall succeeds, so a failed
     * completion leaves it set.
     */
    private boolean _started;

    /**
     * Selects the installed feature sets named and their installed components, only those named
     * when components is not null. When only components are named, the feature sets holding them
     * are selected and stay installed; when nothing is named, all the feature sets are removed.
     */
    protected DeInstaller(DeInstallerSession session, Set<Reference> features, Set<Reference> components)
        throws GdrException, IOException, DataHandlerException
    {
        _session = (DeInstallationSession) session;
        // Worked cases: (null, null) gives true; (named, anything) gives true; (null, named) gives
        // false, where only components go.
        _removeFeatures = features != null || components == null;
        Home home = getHome();
        Path deInstallInfoFile = DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfoFilePath(home.getInventoryDirectoryPath());
        if (Files.exists(deInstallInfoFile))
        {
            _deInstallInfo = DeInstallInfoHelper.getInstance(home.getClassLoader()).getDeInstallInfo(deInstallInfoFile);
        }
        // A null filter means no component filter; each named reference is rewritten as a
        // ComponentReference with the same name and version.
        Set<Reference> componentFilter = null;
        if (components != null)
        {
            componentFilter = new LinkedHashSet<Reference>();
            for (Reference ref : components)
            {
                componentFilter.add(new ComponentReference(ref.getName(), ref.getVersion()));
            }
        }
        for (DistributionTarget distribution : home.getInstalledDistributions())
        {
            Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
            for (FeatureSet feature : distribution.getInstalledFeatureSets())
            {
                // A feature set already selected under an earlier distribution is skipped, so it
                // is selected once, under the first distribution.
                if (!_selectedFeatures.contains(feature) && (features == null || named(features, feature)))
                {
                    featureSets.add(feature);
                }
            }
            Map<FeatureSet, Collection<Component>> componentsMap = FeatureSetHelper.getInstance(home.getClassLoader())
                .getDeInstallerComponentMap(featureSets, distribution.getDirectoryMap(), _session.getServiceHolder(),
                                            _deInstallInfo, home.getMetaDataHome(), componentFilter);
            for (Map.Entry<FeatureSet, Collection<Component>> entry : componentsMap.entrySet())
            {
                // When only components are named, a feature set that holds none of them is
                // dropped. For example, naming C keeps only the feature sets whose chosen
                // components are not empty.
                if (_removeFeatures || !entry.getValue().isEmpty())
                {
                    _selectedFeatures.add(entry.getKey());
                    _componentsMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Names must match exactly; a reference without a version matches every version of that name.
     */
    private static boolean named(Set<Reference> refs, FeatureSet feature)
    {
        for (Reference ref : refs)
        {
            if (ref.getName().equals(feature.getName())
                && (ref.getVersion() == null || ref.getVersion().equals(feature.getVersion())))
            {
                return true;
            }
        }
        return false;
    }

    public Home getHome()
    {
        return _session.getHome();
    }

    public DeInstallInfo getDeInstallInfo()
    {
        return _deInstallInfo;
    }

    public Set<FeatureSet> getSelectedFeatures()
    {
        return _selectedFeatures;
    }

    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        return _componentsMap;
    }

    public void startDeInstall() throws GdrException
    {
        if (_started)
        {
            throw new GdrException("The deinstallation was already started.");
        }
        _started = true;
    }

    /**
     * @return true when no other installed item uses the component, so its files must be removed
     */
    public boolean startComponentDeInstall(Component component) throws GdrException
    {
        if (!_started)
        {
            throw new GdrException("The deinstallation was not started.");
        }
        // A component can be open only once at a time; it may be started again after
        // completeComponentDeInstall.
        if (_componentRefCounters.containsKey(component))
        {
            throw new GdrException("Already deinstalling component: " + component);
        }
        // The counter stays held in the map until completeComponentDeInstall releases it.
        ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
            ReferenceCounter.RefType.components, component.getName(), component.getVersion());
        _componentRefCounters.put(component, refCounter);
        // A count of 1 means only this use remains, so true and the files go; a count of 3 gives
        // false and the files stay.
        return refCounter.getRefCount() <= 1;
    }

    public void completeComponentDeInstall(Component component) throws GdrException
    {
        // Removing before the check means an unknown component throws without changing any state.
        ReferenceCounter refCounter = _componentRefCounters.remove(component);
        if (refCounter == null)
        {
            throw new GdrException("Not currently deinstalling component: " + component);
        }
        // Example: a count of 1 drops to 0 and the component is recorded as removed; a count of 2
        // drops to 1 and it stays installed.
        refCounter.decrement();
        if (refCounter.getRefCount() == 0)
        {
            _removedComponents.add(component);
        }
        ReferenceCounter.releaseReferenceCounter(refCounter);
    }

    /**
     * Records the deinstallation of the selected feature sets in the registry of the home.
     */
    public void completeDeInstall() throws GdrException
    {
        // Requires startDeInstall and a matching complete call for every started component.
        if (!_started || !_componentRefCounters.isEmpty())
        {
            throw new GdrException("The deinstallation was not started or a component deinstallation was never finished.");
        }
        try
        {
            Registry registry = getLockedRegistry();
            try
            {
            SessionInfo session = getRegistrySession(registry);
            Set<FeatureSet> removedFeatures = new LinkedHashSet<FeatureSet>();
            // When only components are named, this loop runs over an empty set, so only component
            // statuses change.
            for (FeatureSet feature : _removeFeatures ? _selectedFeatures : new LinkedHashSet<FeatureSet>())
            {
                ReferenceCounter refCounter = ReferenceCounter.getReferenceCounter(getHome().getHomePath(),
                    ReferenceCounter.RefType.featuresets, feature.getName(), feature.getVersion());
                // A feature set counts as removed only when its count reaches zero, for example 1
                // to 0; from 2 it only drops to 1.
                refCounter.decrement();
                ReferenceCounter.releaseReferenceCounter(refCounter);
                if (refCounter.getRefCount() == 0)
                {
                    removedFeatures.add(feature);
                }
            }
            // Runs before the distribution pass because that pass reads the feature statuses set
            // here.
            updateRegistry(registry, session, removedFeatures);
            for (DistributionInfo dinfo : registry.getDistributions())
            {
                boolean installed = false;
                for (FeatureInfo finfo : dinfo.getFeatures())
                {
                    // A distribution with no installed feature left, or with no feature at all,
                    // ends with installed false.
                    installed |= finfo.getStatus().isInstalled();
                }
                // Distributions already not installed are left alone, so they gain no extra
                // session.
                if (!installed && dinfo.getStatus().isInstalled())
                {
                    dinfo.setStatus(Status.notinstalled);
                    dinfo.addSession(session);
                }
            }
            }
            finally
            {
                // Runs even when the update throws; the patch subclass makes it do nothing.
                unlockRegistry();
            }
        }
        catch (IOException | DataHandlerException e)
        {
            throw new GdrException(e);
        }
        // Reached only on success, so a later startDeInstall on this instance is allowed again.
        _started = false;
    }

    private void updateRegistry(Registry registry, SessionInfo session, Set<FeatureSet> removedFeatures)
    {
        for (DistributionInfo dinfo : registry.getDistributions())
        {
            for (FeatureInfo finfo : dinfo.getFeatures())
            {
                // Feature sets already not installed are skipped along with their components.
                if (!finfo.getStatus().isInstalled())
                {
                    continue;
                }
                for (FeatureSet feature : removedFeatures)
                {
                    if (feature.getName().equals(finfo.getName()) && feature.getVersion().equals(finfo.getVersion()))
                    {
                        finfo.setStatus(Status.notinstalled);
                        finfo.addSession(session);
                    }
                }
                // The status check above ran before the feature was marked, so the components of a
                // feature set removed in this call are still processed.
                for (ComponentInfo cinfo : finfo.getComponents())
                {
                    for (Component component : _removedComponents)
                    {
                        // Only installed component entries change, so each gains the session once,
                        // and its targets are marked with it.
                        if (component.getName().equals(cinfo.getName()) && component.getVersion().equals(cinfo.getVersion())
                            && cinfo.getStatus().isInstalled())
                        {
                            cinfo.setStatus(Status.notinstalled);
                            cinfo.addSession(session);
                            for (TargetInfo tinfo : cinfo.getTargets())
                            {
                                tinfo.setStatus(Status.notinstalled);
                                tinfo.addSession(session);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Overridable hook; by default it takes the home's registry lock.
     */
    protected Registry getLockedRegistry() throws IOException, DataHandlerException, GdrException
    {
        return getHome().lockRegistry();
    }

    protected void unlockRegistry() throws IOException, DataHandlerException, GdrException
    {
        getHome().unlockRegistry();
    }

    /**
     * By default, gets a session of the home's registry in DEINSTALL mode.
     */
    protected SessionInfo getRegistrySession(Registry registry) throws GdrException
    {
        return getHome().getRegistryHelper().getRegistrySession(registry, Mode.DEINSTALL);
    }

    /**
     * Runs all the steps, removing the files of the components no other installed item uses,
     * and the folders left empty.
     */
    public void deInstall() throws GdrException
    {
        // Throws if this instance is already started, so deInstall cannot overlap a manual run.
        startDeInstall();
        Path home = getHome().getHomePath();
        for (Collection<Component> components : _componentsMap.values())
        {
            for (Component component : components)
            {
                // Files are deleted only when no other installed item uses the component.
                if (startComponentDeInstall(component))
                {
                    for (ComponentTarget target : component.getComponentTargets())
                    {
                        for (FileTarget fileTarget : target.getFileTargets())
                        {
                            // A relative destination resolves under the home; an absolute one
                            // resolves to itself.
                            remove(home, home.resolve(fileTarget.getDest()));
                        }
                    }
                }
                // Called whether or not the files were deleted, so the count always drops by one.
                completeComponentDeInstall(component);
            }
        }
        completeDeInstall();
    }

    private static void remove(Path home, Path file) throws GdrException
    {
        try
        {
            // A symbolic link is itself deleted; its target is not.
            if (Files.isRegularFile(file) || Files.isSymbolicLink(file))
            {
                Files.delete(file);
            }
            // Climbs from the path (or its parent, when it is not a directory) deleting empty
            // folders, stopping at the home or outside it. Example: with home /h, removing
            // /h/a/b/f deletes b if empty, then a if empty, and stops at /h.
            for (Path dir = Files.isDirectory(file) ? file : file.getParent();
                 dir != null && dir.startsWith(home) && !dir.equals(home) && Files.isDirectory(dir); dir = dir.getParent())
            {
                // Try-with-resources closes the listing; any entry found ends the climb.
                try (Stream<Path> entries = Files.list(dir))
                {
                    if (entries.findAny().isPresent())
                    {
                        break;
                    }
                }
                Files.delete(dir);
            }
        }
        catch (IOException e)
        {
            // Failures on the file or on any folder are reported against the original file path.
            throw new GdrException("Unable to remove " + file, e);
        }
    }
}
