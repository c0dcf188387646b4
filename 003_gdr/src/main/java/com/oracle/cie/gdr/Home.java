/*
 * Tracks one installed home: its normalized path, the metadata home in its inventory folder, and a
 * registry cached against the registry file's modification time. From that registry the installed
 * distributions are built lazily as DistributionTargets. Instances are shared through a static map
 * keyed by normalized path, and equals and hashCode go by that path. The distribution, feature set
 * and component queries go through getInstalledDistributions. Changes go through lockRegistry,
 * then unlockRegistry, which saves, releases the file lock and clears the caches. Federated homes
 * are found by a breadth-first walk over the homes each registry lists, plus those set for the
 * session.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.external.FederatedRelationship;
import com.oracle.cie.gdr.external.FederatedSorting;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.PatchHelper;
import com.oracle.cie.gdr.helpers.RegistryHelper;
import com.oracle.cie.gdr.nio.NioFileLockService;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A home installed by the installer. What is installed is recorded in its inventory folder
 * (inventory/): the registry (registry.xml) lists the distributions, feature sets, components,
 * targets and patches with their state, and the folder is a metadata home holding the definitions
 * of the installed distributions and feature sets; patches are kept in inventory/patches/. A home
 * may be federated with other homes it depends on (listed in the registry). Homes are shared per
 * location; the registry is read again when its file changes.
 */
public class Home
{
    public static final String INVENTORY_DIR = "inventory";

    /**
     * Shared instances keyed by absolute normalized path, guarded by the static synchronized
     * getHome.
     */
    private static final Map<Path, Home> HOMES = new HashMap<Path, Home>();

    private final Path _homePath;
    private final MetaDataHome _metaDataHome;
    /**
     * Homes set by setFederatedHomes for this run only; this class never writes them to the
     * registry.
     */
    private final Set<Path> _sessionFederatedHomes = new LinkedHashSet<Path>();
    private Registry _registry;
    /**
     * Modification time of the registry file when _registry was read; null while the file is
     * missing or empty.
     */
    private FileTime _registryTime;
    /**
     * Non-null exactly while this object holds the file lock; kept apart from _registry, which
     * reflects the file on disk.
     */
    private Registry _lockedRegistry;
    /**
     * Cached result of getInstalledDistributions; cleared whenever the registry is read again or
     * refreshed.
     */
    private List<DistributionTarget> _distributions;

    protected Home(Path homePath)
    {
        // Normalized so that two spellings of one location make equal homes.
        _homePath = homePath.toAbsolutePath().normalize();
        _metaDataHome = new MetaDataHome(_homePath.resolve(INVENTORY_DIR), false, false, true);
    }

    public static Home getHome(File homeDir) throws IOException, DataHandlerException, GdrException
    {
        return getHome(homeDir.toPath());
    }

    public static Home getHome(Path homeDir) throws IOException, DataHandlerException, GdrException
    {
        return getHome(homeDir, false);
    }

    /**
     * The home at the location (it need not exist yet); with refresh, read again from the disk.
     */
    public static synchronized Home getHome(Path homeDir, boolean refresh) throws IOException, DataHandlerException, GdrException
    {
        // Example: /x/home and /x/./home/../home both normalize to /x/home and get the same
        // instance; a relative path is first resolved against the working directory.
        Path key = homeDir.toAbsolutePath().normalize();
        Home home = HOMES.get(key);
        if (home == null)
        {
            // A new home has read nothing yet, so refresh matters only for one already cached.
            home = new Home(key);
            HOMES.put(key, home);
        }
        else if (refresh)
        {
            home.refresh();
        }
        return home;
    }

    /**
     * Whether the location is a home installed by the installer (it has a registry).
     */
    public static boolean isValidHome(Path homeDir)
    {
        // Only checks that the file exists; the path is neither normalized nor read, and getHome
        // accepts locations that fail this check.
        return Files.isRegularFile(homeDir.resolve(INVENTORY_DIR).resolve(RegistryHelper.REGISTRY_FILE));
    }

    public File getHome()
    {
        return _homePath.toFile();
    }

    public Path getHomePath()
    {
        return _homePath;
    }

    public ClassLoader getClassLoader()
    {
        return _metaDataHome.getClassLoader();
    }

    public MetaDataHome getMetaDataHome()
    {
        return _metaDataHome;
    }

    public Path getInventoryDirectoryPath()
    {
        return _homePath.resolve(INVENTORY_DIR);
    }

    public Path getRegistryFilePath()
    {
        return getInventoryDirectoryPath().resolve(RegistryHelper.REGISTRY_FILE);
    }

    public File getRegistryFile()
    {
        return getRegistryFilePath().toFile();
    }

    public RegistryHelper getRegistryHelper()
    {
        return RegistryHelper.getInstance(getClassLoader());
    }

    /**
     * The registry; an empty one (with a new unique id) while the home has none.
     */
    public synchronized Registry getRegistry()
    {
        Path file = getRegistryFilePath();
        try
        {
            // A missing file and an empty file both give null, which selects the empty registry
            // below.
            FileTime time = Files.isRegularFile(file) && Files.size(file) > 0 ? Files.getLastModifiedTime(file) : null;
            // The registry is read again on first use or when the timestamp moved. While there is
            // no file both times are null, so the generated registry and its id are kept across
            // calls rather than a new id each time.
            if (_registry == null || !java.util.Objects.equals(time, _registryTime))
            {
                _registry = time == null ? new Registry(UUID.randomUUID().toString())
                    : (Registry) getRegistryHelper().getRootWrapper(file);
                _registryTime = time;
                // Distributions built from the old registry are dropped so that the next
                // getInstalledDistributions rebuilds them.
                _distributions = null;
            }
        }
        catch (IOException | DataHandlerException e)
        {
            // Unchecked, so callers of this query need not declare I/O failures.
            throw new IllegalStateException("Unable to read the registry " + file, e);
        }
        return _registry;
    }

    /**
     * Locks the registry file for this program and returns the registry to change; unlockRegistry
     * saves it.
     */
    public synchronized Registry lockRegistry() throws IOException, DataHandlerException, GdrException
    {
        // A second call while locked returns the same object without locking again; one
        // unlockRegistry ends it.
        if (_lockedRegistry != null)
        {
            return _lockedRegistry;
        }
        Path file = getRegistryFilePath();
        // A lock failure raises GdrException before any state is set, so isRegistryLocked stays
        // false.
        if (!NioFileLockService.getFileLock(file))
        {
            throw new GdrException("Unable to lock the registry " + file);
        }
        FileChannel fc = NioFileLockService.getFileChannel(file);
        // An empty file gives a fresh registry that reuses the id getRegistry currently has, so
        // that id survives the first save.
        _lockedRegistry = fc.size() > 0 ? getRegistryHelper().getRegistry(fc) : new Registry(getRegistry().getGuid());
        return _lockedRegistry;
    }

    public boolean isRegistryLocked()
    {
        // True from lockRegistry until unlockRegistry on this object.
        return _lockedRegistry != null;
    }

    public void unlockRegistry() throws IOException, DataHandlerException, GdrException
    {
        unlockRegistry(true);
    }

    /**
     * Saves the locked registry (when persist) and releases the lock.
     */
    public synchronized void unlockRegistry(boolean persist) throws IOException, DataHandlerException, GdrException
    {
        if (_lockedRegistry == null)
        {
            // Unlocking when not locked does nothing.
            return;
        }
        Path file = getRegistryFilePath();
        try
        {
            if (persist)
            {
                // Saved through the channel opened for the lock, before the lock is released
                // below.
                getRegistryHelper().save(_lockedRegistry, NioFileLockService.getFileChannel(file));
            }
        }
        finally
        {
            // In finally, so a failed save still clears the locked registry and releases the file
            // lock.
            _lockedRegistry = null;
            NioFileLockService.releaseFileLock(file);
        }
        // Reached only when the save did not throw; it makes the next query read the saved file.
        refresh();
    }

    /**
     * Forgets what was read, so that the next query reads the home again.
     */
    public synchronized void refresh()
    {
        // Clearing the time as well as the registry makes getRegistry read again even when the
        // file's timestamp did not change.
        _registry = null;
        _registryTime = null;
        _distributions = null;
    }

    /**
     * Reads the installed distributions now rather than on first use.
     */
    public void disableLazyLoad()
    {
        // The result is ignored; the call only fills the cache.
        getInstalledDistributions();
    }

    /**
     * The distributions installed (with the state of their feature sets and components).
     */
    public synchronized List<DistributionTarget> getInstalledDistributions()
    {
        // Called before the cache check because getRegistry clears _distributions when the file
        // has changed.
        Registry registry = getRegistry();
        if (_distributions == null)
        {
            List<DistributionTarget> targets = new ArrayList<DistributionTarget>();
            for (DistributionInfo info : registry.getDistributions())
            {
                // Distributions not marked installed are skipped without reading their
                // definitions.
                if (!info.getStatus().isInstalled())
                {
                    continue;
                }
                try
                {
                    // The definition is read from the inventory metadata home and paired with its
                    // registry info, which supplies the state.
                    Distribution distribution = DistributionHelper.getInstance(getClassLoader())
                        .getDistribution(_metaDataHome, info.getName(), info.getVersion());
                    targets.add(new DistributionTarget(_metaDataHome, distribution, info));
                }
                catch (IOException | DataHandlerException | GdrException e)
                {
                    // Any unreadable installed distribution fails the whole query, and nothing is
                    // cached then.
                    throw new IllegalStateException("Unable to read the installed distribution " + info.getName() + " "
                                                    + info.getVersion() + " of " + _homePath, e);
                }
            }
            _distributions = targets;
        }
        // A copy, so changing the returned list leaves the cache alone; the DistributionTarget
        // objects themselves are shared.
        return new ArrayList<DistributionTarget>(_distributions);
    }

    public DistributionTarget getInstalledDistribution(String name, String version)
    {
        for (DistributionTarget target : getInstalledDistributions())
        {
            // Exact name and version; the first in registry order wins.
            if (target.getDistributionName().equals(name) && target.getDistributionVersion().equals(version))
            {
                return target;
            }
        }
        return null;
    }

    /**
     * The installed distributions that installed the component.
     */
    public Collection<DistributionTarget> getInstalledDistributions(ComponentReference component)
    {
        List<DistributionTarget> found = new ArrayList<DistributionTarget>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            for (ComponentReference ref : target.getInstalledComponents())
            {
                // isMatching decides the match, and break adds each distribution at most once.
                if (ref.isMatching(component))
                {
                    found.add(target);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The installed distributions that installed the feature set.
     */
    public Collection<DistributionTarget> getInstalledDistributions(FeatureSet feature)
    {
        List<DistributionTarget> found = new ArrayList<DistributionTarget>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            // The feature set's equals is checked against the installed feature sets only.
            if (target.getInstalledFeatureSets().contains(feature))
            {
                found.add(target);
            }
        }
        return found;
    }

    /**
     * The installed distributions that hold the feature set, installed or not.
     */
    public Collection<DistributionTarget> getDistributionTargetsForFeature(FeatureSet feature)
    {
        List<DistributionTarget> found = new ArrayList<DistributionTarget>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            // Compares against getFeatureSets, which in a registry-built target still holds only
            // the feature sets the registry lists, whatever their status.
            if (target.getFeatureSets().contains(feature))
            {
                found.add(target);
            }
        }
        return found;
    }

    public Set<FeatureSet> getInstalledFeatures()
    {
        // A feature set found in two distributions appears once, as the set's equality decides.
        Set<FeatureSet> installed = new LinkedHashSet<FeatureSet>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            installed.addAll(target.getInstalledFeatureSets());
        }
        return installed;
    }

    /**
     * The installed feature set of the reference's name (and version, when it has one).
     */
    public FeatureSet getInstalledFeature(Reference ref)
    {
        for (FeatureSet feature : getInstalledFeatures())
        {
            // A null version matches any version, so the first installed feature set of that name,
            // in distribution order, is returned; e.g. name f with no version, with f 1.0 and f
            // 2.0 installed, gives whichever comes first.
            if (feature.getName().equals(ref.getName()) && (ref.getVersion() == null || feature.getVersion().equals(ref.getVersion())))
            {
                return feature;
            }
        }
        return null;
    }

    /**
     * The installed feature sets that hold the component.
     */
    public Set<FeatureSet> getInstalledFeatureSets(ComponentReference component)
    {
        Set<FeatureSet> found = new LinkedHashSet<FeatureSet>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            for (FeatureSet feature : target.getInstalledFeatureSets())
            {
                // Only installed components of installed feature sets are compared.
                for (ComponentReference ref : target.getInstalledComponents(feature))
                {
                    if (ref.isMatching(component))
                    {
                        found.add(feature);
                    }
                }
            }
        }
        return found;
    }

    public Set<ComponentReference> getInstalledComponents()
    {
        Set<ComponentReference> installed = new LinkedHashSet<ComponentReference>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            installed.addAll(target.getInstalledComponents());
        }
        return installed;
    }

    public boolean isComponentInstalled(String name, String version)
    {
        return getInstalledComponent(name, version) != null;
    }

    public ComponentReference getInstalledComponent(String name, String version)
    {
        return getInstalledComponent(name, version, null);
    }

    /**
     * The installed component of that name and version (and patch level, when given); null when
     * there is none.
     */
    public ComponentReference getInstalledComponent(String name, String version, String patchLevel)
    {
        for (ComponentReference ref : getInstalledComponents())
        {
            // A null patchLevel skips the patch check; a given one must equal the component's own
            // patch level, so a component without a patch level never matches.
            if (ref.getName().equals(name) && ref.getVersion().equals(version)
                && (patchLevel == null || patchLevel.equals(ref.getPatchLevel())))
            {
                return ref;
            }
        }
        return null;
    }

    /**
     * The product families of the installed distributions.
     */
    public Collection<String> getProductFamilies()
    {
        Set<String> families = new LinkedHashSet<String>();
        // Read straight from the registry, so no distribution definitions are loaded.
        for (DistributionInfo info : getRegistry().getDistributions())
        {
            if (info.getStatus().isInstalled())
            {
                families.addAll(info.getProductFamilies());
            }
        }
        return families;
    }

    /**
     * The patches recorded in the home (inventory/patches).
     */
    public Set<Patch> getInstalledPatches() throws GdrException
    {
        try
        {
            // The patches are read again on each call; nothing here caches them.
            return PatchHelper.getInstance(getClassLoader()).getPatches(getInventoryDirectoryPath().toFile());
        }
        catch (IOException | DataHandlerException e)
        {
            // Wrapped in GdrException, unlike registry failures, so the patch lookups keep a
            // checked exception.
            throw new GdrException("Unable to read the patches of " + _homePath, e);
        }
    }

    public Patch getInstalledPatch(String patchId) throws GdrException
    {
        for (Patch patch : getInstalledPatches())
        {
            // Exact id comparison; the first match in set order wins.
            if (patch.getPatchId().equals(patchId))
            {
                return patch;
            }
        }
        return null;
    }

    public boolean isPatchInstalled(String patchId) throws GdrException
    {
        return getInstalledPatch(patchId) != null;
    }

    /**
     * The patches of the component (by name and version).
     */
    public Set<Patch> getInstalledPatches(Component component) throws GdrException
    {
        // Only the name and version are carried over, so matching ignores anything else on the
        // component.
        return getInstalledPatches(java.util.Collections.singleton(new ComponentReference(component.getName(), component.getVersion())));
    }

    /**
     * The patches of any component of the feature set; none for no feature set.
     */
    public Set<Patch> getInstalledPatches(FeatureSet feature) throws GdrException
    {
        return feature == null ? new LinkedHashSet<Patch>() : getInstalledPatches(feature.getComponentReferences());
    }

    /**
     * The patches of any component installed by the distribution; none for no distribution.
     */
    public Set<Patch> getInstalledPatches(Distribution distribution) throws GdrException
    {
        Set<ComponentReference> components = new LinkedHashSet<ComponentReference>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            // Distribution equality decides; no match leaves the set empty and so yields no
            // patches.
            if (target.getDistribution().equals(distribution))
            {
                components.addAll(target.getInstalledComponents());
            }
        }
        return getInstalledPatches(components);
    }

    private Set<Patch> getInstalledPatches(Collection<ComponentReference> components) throws GdrException
    {
        Set<Patch> found = new LinkedHashSet<Patch>();
        for (Patch patch : getInstalledPatches())
        {
            for (ComponentReference patched : patch.getComponents())
            {
                for (ComponentReference component : components)
                {
                    // A patch that touches several of the components is added once, since found is
                    // a set.
                    if (patched.isMatching(component))
                    {
                        found.add(patch);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Federates the home, for the session, with the homes it depends on.
     */
    public void setFederatedHomes(Collection<File> homes)
    {
        // Replaces rather than adds: the previous session list is cleared first.
        _sessionFederatedHomes.clear();
        for (File home : homes)
        {
            _sessionFederatedHomes.add(home.toPath().toAbsolutePath().normalize());
        }
    }

    public boolean isFederatedHome()
    {
        // Calls getRegistry, so it may read the registry file again.
        return !getRegistry().getFederatedHomes().isEmpty() || !_sessionFederatedHomes.isEmpty();
    }

    /**
     * The homes this home depends on, directly or through other homes, the direct ones first;
     * with includeSelf, this home first.
     */
    public Set<Home> getFederatedHomes(FederatedRelationship relationship, FederatedSorting sorting, boolean includeSelf)
    {
        Set<Home> homes = new LinkedHashSet<Home>();
        // This home seeds the walk; the set keeps visit order and stops cycles, since a home
        // already present is not queued again.
        homes.add(this);
        List<Home> queue = new ArrayList<Home>(homes);
        // The queue grows while it is walked by index, which gives breadth-first order; e.g. A
        // lists B and C, B lists C and D: the result is A, B, C, D.
        for (int i = 0; i < queue.size(); i++)
        {
            for (Path location : queue.get(i).getDirectFederatedHomes())
            {
                try
                {
                    // Shared instance without refresh; its getRegistry still checks the file's
                    // timestamp.
                    Home home = getHome(location);
                    if (homes.add(home))
                    {
                        queue.add(home);
                    }
                }
                catch (IOException | DataHandlerException | GdrException e)
                {
                    // One unreadable federated home fails the whole walk.
                    throw new IllegalStateException("Unable to read the federated home " + location, e);
                }
            }
        }
        if (!includeSelf)
        {
            // Removed after the walk, so homes reached through this one are still found.
            homes.remove(this);
        }
        return homes;
    }

    private Set<Path> getDirectFederatedHomes()
    {
        // Session homes come first, then those the registry lists; duplicates collapse in the set.
        Set<Path> locations = new LinkedHashSet<Path>(_sessionFederatedHomes);
        for (String location : getRegistry().getFederatedHomes())
        {
            // Stored as strings; a relative one resolves against the working directory once
            // getHome makes it absolute.
            locations.add(java.nio.file.Paths.get(location));
        }
        return locations;
    }

    public Set<Home> getChainedFederatedHomes(boolean includeSelf)
    {
        return getFederatedHomes(FederatedRelationship.CHAINED_DEPENDENCY, FederatedSorting.DIRECT_FIRST, includeSelf);
    }

    public Set<Home> getAllFederatedHomes(boolean includeSelf)
    {
        // Gives the same result as getChainedFederatedHomes.
        return getChainedFederatedHomes(includeSelf);
    }

    /**
     * The feature sets installed in the federated homes.
     */
    public Set<FeatureSet> getFederatedInstalledFeatures(FederatedRelationship relationship, boolean includeSelf)
    {
        Set<FeatureSet> features = new LinkedHashSet<FeatureSet>();
        for (Home home : getFederatedHomes(relationship, FederatedSorting.DIRECT_FIRST, includeSelf))
        {
            // Homes are taken in walk order, so with includeSelf this home's feature sets come
            // first.
            features.addAll(home.getInstalledFeatures());
        }
        return features;
    }

    /**
     * The first federated home with the feature set installed; null when there is none.
     */
    public Home getFeatureSetFederatedHome(FeatureSet feature, FederatedRelationship relationship)
    {
        for (Home home : getFederatedHomes(relationship, FederatedSorting.DIRECT_FIRST, false))
        {
            // includeSelf is false here, so this home's own installation is never the answer.
            if (home.getInstalledFeatures().contains(feature))
            {
                return home;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality of normalized paths, consistent with the HOMES key and hashCode.
        return o instanceof Home && ((Home) o)._homePath.equals(_homePath);
    }

    @Override
    public int hashCode()
    {
        return _homePath.hashCode();
    }

    @Override
    public String toString()
    {
        return _homePath.toString();
    }
}
