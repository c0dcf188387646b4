/*
 * Parses and writes a home's registry through an open FileChannel and searches its distribution,
 * feature and component entries. A read pulls the whole channel into memory and parses it from a
 * byte array. A save serializes first, then truncates and rewrites the channel and forces it to
 * disk. Name and version lookups all go through findAll: the name must be equal, and the version
 * is either any (null), the current one, or optionally the original one; find takes the first
 * match. Patch queries flatten the entries and test each one's sessions with
 * getSessionInfoForPatch.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.rgy.BaseInfoReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.FeatureInfo;
import com.oracle.cie.gdr.dao.rgy.PatchInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.SessionAction;
import com.oracle.cie.gdr.dao.rgy.SessionInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes a home's registry (inventory/registry.xml) and looks entries up in it. The
 * lookups by name and version match the current version, or with matchOriginal also the version
 * an entry was first installed with.
 */
public class RegistryHelper extends GdrHelper<Registry>
{
    public static final String REGISTRY_FILE = "registry.xml";

    private static RegistryHelper _instance;

    private RegistryHelper(ClassLoader classLoader)
    {
        super(Registry.class, classLoader);
    }

    public static synchronized RegistryHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new RegistryHelper(null);
        }
        return _instance;
    }

    /**
     * A null loader returns the shared instance; any other loader gets a new, unshared helper on
     * every call.
     */
    public static RegistryHelper getInstance(ClassLoader classLoader)
    {
        return classLoader == null ? getInstance() : new RegistryHelper(classLoader);
    }

    public String getNamespace()
    {
        return "http://xmlns.oracle.com/cie/gdr/rgy";
    }

    public String getRootElement()
    {
        return "registry";
    }

    public String getPath()
    {
        return "";
    }

    /**
     * The registry in the channel (read from its start).
     */
    public Registry getRegistry(FileChannel fc) throws IOException, DataHandlerException
    {
        // The buffer holds the whole file, sized from the channel at this moment; the int cast
        // limits it to files under 2 GiB.
        ByteBuffer buf = ByteBuffer.allocate((int) fc.size());
        // Reading starts at byte 0 wherever an earlier read or write left the channel, so the same
        // channel can be read again after a save.
        fc.position(0L);
        // A read may fill the buffer in several pieces; all the work is in the condition, which
        // stops when the buffer is full or read returns -1 at end of stream.
        while (buf.hasRemaining() && fc.read(buf) >= 0)
        {
        }
        // Only buf.position() bytes are parsed, so a file that shrank after its size was taken is
        // read only up to its real end.
        return (Registry) getRootWrapper(new ByteArrayInputStream(buf.array(), 0, buf.position()));
    }

    /**
     * Replaces the content of the channel by the registry.
     */
    public void save(Registry registry, FileChannel fc) throws IOException, DataHandlerException
    {
        // Serializing into memory first means a write failure throws before truncate, leaving the
        // file as it was.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        registry.getDataHandler().write(out);
        fc.truncate(0L);
        fc.position(0L);
        // The stream is not closed, because closing a stream from Channels.newOutputStream closes
        // the channel, which the caller owns.
        Channels.newOutputStream(fc).write(out.toByteArray());
        // force(true) pushes both content and file metadata to the storage device before
        // returning.
        fc.force(true);
    }

    /**
     * A new session of the registry (numbered after its last one), for an install or deinstall.
     */
    public SessionInfo getRegistrySession(Registry registry, Mode mode)
    {
        // Any mode that is not a deinstall is recorded as an install session.
        return getRegistrySession(registry, mode.isDeInstallMode() ? SessionAction.deinstall : SessionAction.install);
    }

    public SessionInfo getRegistrySession(Registry registry, SessionAction action)
    {
        // The counter is raised and stored in the registry before the session takes it, so a
        // registry with 4 sessions gives number 5; the new SessionInfo is not added to the
        // registry here.
        registry.setSessions(registry.getSessions() + 1);
        return new SessionInfo(registry.getSessions(), action);
    }

    /**
     * Records the homes the session's home is federated with.
     */
    public void persistSessionFederatedHomes(Registry registry, Home home) throws IOException
    {
        // Each location is stored as an absolute, normalized path, so a relative spelling or one
        // with .. of an already recorded home adds no duplicate.
        for (Home federated : home.getChainedFederatedHomes(false))
        {
            String location = federated.getHomePath().toAbsolutePath().normalize().toString();
            if (!registry.getFederatedHomes().contains(location))
            {
                registry.getFederatedHomes().add(location);
            }
        }
    }

    public DistributionInfo getDistributionInfo(Registry registry, String name, String version)
    {
        return find(registry.getDistributions(), name, version, false);
    }

    public FeatureInfo getFeatureInfo(Collection<FeatureInfo> infos, String name, String version)
    {
        return find(infos, name, version, false);
    }

    public FeatureInfo getFeatureInfo(Collection<FeatureInfo> infos, String name, String version, boolean matchOriginal)
    {
        return find(infos, name, version, matchOriginal);
    }

    public List<FeatureInfo> getFeatureInfos(Collection<FeatureInfo> infos, String name, String version, boolean matchOriginal)
    {
        return findAll(infos, name, version, matchOriginal);
    }

    public ComponentInfo getComponentInfo(Collection<ComponentInfo> infos, String name, String version)
    {
        return find(infos, name, version, false);
    }

    public ComponentInfo getComponentInfo(Collection<ComponentInfo> infos, String name, String version, boolean matchOriginal)
    {
        return find(infos, name, version, matchOriginal);
    }

    public List<ComponentInfo> getComponentInfos(Collection<ComponentInfo> infos, String name, String version, boolean matchOriginal)
    {
        return findAll(infos, name, version, matchOriginal);
    }

    /**
     * Targets and patches match by name alone: the null version accepts any version.
     */
    public TargetInfo getTargetInfo(Collection<TargetInfo> infos, String referenceQualifier)
    {
        return find(infos, referenceQualifier, null, false);
    }

    public PatchInfo getPatchInfo(Collection<PatchInfo> infos, String patchId)
    {
        return find(infos, patchId, null, false);
    }

    public List<FeatureInfo> getAllFeatureInfos(Registry registry)
    {
        // Features of every distribution, installed or not, in distribution order.
        List<FeatureInfo> all = new ArrayList<FeatureInfo>();
        for (DistributionInfo d : registry.getDistributions())
        {
            all.addAll(d.getFeatures());
        }
        return all;
    }

    /**
     * The component entries of all feature sets of the distributions.
     */
    public List<ComponentInfo> getComponentInfos(Collection<DistributionInfo> distributions)
    {
        List<ComponentInfo> all = new ArrayList<ComponentInfo>();
        for (DistributionInfo d : distributions)
        {
            for (FeatureInfo f : d.getFeatures())
            {
                all.addAll(f.getComponents());
            }
        }
        return all;
    }

    public List<ComponentInfo> getAllComponentInfos(Registry registry)
    {
        return getComponentInfos(registry.getDistributions());
    }

    public Collection<FeatureInfo> getInstalledFeatureInfos(Collection<DistributionInfo> distributions)
    {
        // A feature counts only when both it and its distribution are installed; features of an
        // uninstalled distribution are skipped whatever their own status.
        List<FeatureInfo> installed = new ArrayList<FeatureInfo>();
        for (DistributionInfo d : distributions)
        {
            if (d.getStatus().isInstalled())
            {
                for (FeatureInfo f : d.getFeatures())
                {
                    if (f.getStatus().isInstalled())
                    {
                        installed.add(f);
                    }
                }
            }
        }
        return installed;
    }

    public Collection<ComponentInfo> getInstalledComponentInfos(Collection<DistributionInfo> distributions)
    {
        List<ComponentInfo> installed = new ArrayList<ComponentInfo>();
        for (FeatureInfo f : getInstalledFeatureInfos(distributions))
        {
            for (ComponentInfo c : f.getComponents())
            {
                // A component also needs its own installed status, on top of its feature's and
                // distribution's.
                if (c.getStatus().isInstalled())
                {
                    installed.add(c);
                }
            }
        }
        return installed;
    }

    public Collection<ComponentInfo> getInstalledComponentInfos(Registry registry)
    {
        return getInstalledComponentInfos(registry.getDistributions());
    }

    public List<FeatureInfo> getFeatureInfosForPatch(Registry registry, String patchUpi)
    {
        return getFeatureInfosForPatch(registry, patchUpi, false);
    }

    /**
     * The feature entries with a session of the patch; installed ones only unless all.
     */
    public List<FeatureInfo> getFeatureInfosForPatch(Registry registry, String patchUpi, boolean all)
    {
        return withPatchSession(getAllFeatureInfos(registry), patchUpi, all);
    }

    public List<ComponentInfo> getComponentInfosForPatch(Registry registry, String patchUpi)
    {
        return getComponentInfosForPatch(registry, patchUpi, false);
    }

    /**
     * The component entries with a session of the patch; installed ones only unless all.
     */
    public List<ComponentInfo> getComponentInfosForPatch(Registry registry, String patchUpi, boolean all)
    {
        return withPatchSession(getAllComponentInfos(registry), patchUpi, all);
    }

    /**
     * The component entries that list the patch among their patches.
     */
    public List<ComponentInfo> getComponentInfosForPatchId(Registry registry, String patchId)
    {
        List<ComponentInfo> found = new ArrayList<ComponentInfo>();
        for (ComponentInfo c : getAllComponentInfos(registry))
        {
            // Matches on the component's patch list, not on its sessions as
            // getComponentInfosForPatch does.
            if (getPatchInfo(c.getPatches(), patchId) != null)
            {
                found.add(c);
            }
        }
        return found;
    }

    /**
     * The installed component entries with a session of the patch, each with that session.
     */
    public Map<ComponentInfo, SessionInfo> getComponentInfosSessionMapForPatch(Registry registry, String patchUpi)
    {
        // Only installed components are kept; each value is non-null, since the filter already
        // required a session of the patch.
        return sessionMap(getComponentInfosForPatch(registry, patchUpi, false), patchUpi);
    }

    public Map<ComponentInfo, SessionInfo> getAllComponentInfosSessionMapForPatch(Registry registry, String patchUpi)
    {
        // Same mapping, but uninstalled components are kept too.
        return sessionMap(getComponentInfosForPatch(registry, patchUpi, true), patchUpi);
    }

    public SessionInfo getSessionInfoForPatch(BaseInfoReference info, String patchUpi)
    {
        return getSessionInfoForPatch(info.getSessions(), patchUpi, false);
    }

    public SessionInfo getSessionInfoForPatch(List<SessionInfo> sessions, String patchUpi)
    {
        return getSessionInfoForPatch(sessions, patchUpi, false);
    }

    /**
     * The first session of the patch, or with latest the last one; null when there is none.
     */
    public SessionInfo getSessionInfoForPatch(List<SessionInfo> sessions, String patchUpi, boolean latest)
    {
        SessionInfo found = null;
        for (SessionInfo s : sessions)
        {
            // A session may carry several patch ids. Without latest the first match in list order
            // returns at once; with latest the loop runs to the end and keeps the last, e.g.
            // sessions 2, 5, 7 holding the patch in 2 and 7 give 2, or 7 with latest.
            if (s.getPatchIdsSet().contains(patchUpi))
            {
                if (!latest)
                {
                    return s;
                }
                found = s;
            }
        }
        return found;
    }

    public List<SessionInfo> getSessionInfos(BaseInfoReference info, SessionAction action)
    {
        // The result keeps the order getSortedSessions gives.
        return filterSessionInfos(info.getSortedSessions(), action);
    }

    /**
     * The sessions with any of the actions, in their order.
     */
    public List<SessionInfo> filterSessionInfos(List<SessionInfo> sessions, SessionAction... actions)
    {
        List<SessionInfo> found = new ArrayList<SessionInfo>();
        for (SessionInfo s : sessions)
        {
            // With no actions given nothing matches and the list is empty.
            if (Arrays.asList(actions).contains(s.getAction()))
            {
                found.add(s);
            }
        }
        return found;
    }

    private <I extends BaseInfoReference> List<I> withPatchSession(Collection<I> infos, String patchUpi, boolean all)
    {
        List<I> found = new ArrayList<I>();
        for (I info : infos)
        {
            // The first session of the patch is used only to test that one exists.
            if ((all || info.getStatus().isInstalled()) && getSessionInfoForPatch(info.getSessions(), patchUpi) != null)
            {
                found.add(info);
            }
        }
        return found;
    }

    private Map<ComponentInfo, SessionInfo> sessionMap(List<ComponentInfo> infos, String patchUpi)
    {
        Map<ComponentInfo, SessionInfo> map = new LinkedHashMap<ComponentInfo, SessionInfo>();
        for (ComponentInfo c : infos)
        {
            // The value is the first session of the patch in list order, not the latest.
            map.put(c, getSessionInfoForPatch(c.getSessions(), patchUpi));
        }
        return map;
    }

    private static <I extends BaseInfoReference> I find(Collection<I> infos, String name, String version, boolean matchOriginal)
    {
        List<I> found = findAll(infos, name, version, matchOriginal);
        // First match in the collection's iteration order, or null; later matches are ignored.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <I extends BaseInfoReference> List<I> findAll(Collection<I> infos, String name, String version, boolean matchOriginal)
    {
        List<I> found = new ArrayList<I>();
        // A null collection gives an empty result rather than failing.
        if (infos == null)
        {
            return found;
        }
        for (I info : infos)
        {
            // A null name never matches. A null version accepts any; otherwise the current version
            // must be equal, or with matchOriginal the original one, e.g. searching 1.2 with
            // matchOriginal finds an entry now at 1.3 first installed at 1.2.
            if (name != null && name.equals(info.getName())
                && (version == null || version.equals(info.getVersion()) || matchOriginal && version.equals(info.getOriginalVersion())))
            {
                found.add(info);
            }
        }
        return found;
    }
}
