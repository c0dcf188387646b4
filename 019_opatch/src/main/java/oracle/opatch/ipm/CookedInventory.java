/*
 * Turns the raw inventory of an Oracle home into the arrays OPatch reads. getInstance keeps one
 * shared object and reloads it from each RawInventory passed, so the getters always answer for the
 * latest load. reload fills the component arrays first, then splits the one-offs into active and
 * inactive by gathering every superseded id before classifying any of them. The conflict-map
 * queries and the NextGen readers use the home path of the last raw inventory, so they need a
 * reload first; destroyObject clears the arrays and drops the shared object.
 */
package oracle.opatch.ipm;

import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.OracleHomeInventory;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.opatch.NGOUIInventoryFactory;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.conflicttextualinterpreter.IPatch;
import oracle.opatch.conflicttextualinterpreter.NPatchRelations;
import oracle.opatch.conflicttextualinterpreter.OracleHomeConflictMap;
import oracle.opatch.opatchlogger.OLogger;
import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallCompInvEntry;
import oracle.sysman.oii.oiii.OiiiInstallOneoffInvEntry;
import oracle.sysman.oii.oiii.OiiiVersion;

/**
 * The inventory of the Oracle home as OPatch uses it, built from the raw inventory: installed
 * components, and each one-off as a OneOffEntry loaded from the patch metadata kept under the
 * home's inventory (the XML_INV_LOC folder of the one-off), with the install time as applied
 * date. A one-off that another installed one-off supersedes is inactive.
 */
public class CookedInventory
{
    /**
     * Shared object, created once under the class lock and kept until destroyObject.
     */
    private static CookedInventory instance = null;

    private RawInventory rawInventory;
    private InstalledComponent[] installedComponents;
    private InstalledComponent[] topLevelComponents;
    private OneOffEntry[] activePatches;
    private OneOffEntry[] inactivePatches;
    private OneOffEntry[] allPatches;

    /**
     * Private, so objects come only from getInstance.
     */
    private CookedInventory()
    {
    }

    /**
     * The cooked inventory, built afresh from the raw one.
     */
    protected static synchronized CookedInventory getInstance(RawInventory raw)
    {
        if (instance == null)
        {
            instance = new CookedInventory();
        }
        // The same object is reloaded on every call, so a call with another raw inventory replaces
        // the arrays that earlier callers read through the getters.
        return instance.reload(raw);
    }

    protected CookedInventory reload(RawInventory raw)
    {
        OLogger.debug(new StringBuffer("CookedInventory::reload()"));
        // Kept for its home path, which the conflict-map and NextGen queries read later.
        rawInventory = raw;

        Vector comps = raw.getRawInstalledProducts();
        // One wrapper per raw entry, in the same order as the raw vector.
        installedComponents = new InstalledComponent[comps.size()];
        for (int i = 0; i < comps.size(); i++)
        {
            installedComponents[i] = new InstalledComponent((OiiiInstallCompInvEntry) comps.get(i));
        }
        List<InstalledComponent> topLevel = new ArrayList<InstalledComponent>();
        // Each top-level id is matched to the first installed component with the same name and
        // version; an id with no match is left out, so topLevelComponents can be shorter than the
        // raw top-level list.
        for (OiiiCompInstallID id : raw.getTopLevelComps())
        {
            for (InstalledComponent ic : installedComponents)
            {
                if (ic.getID().equals(id.getName()) && ic.getCompInstallID().getVersion().equals(id.getVersion()))
                {
                    topLevel.add(ic);
                    // Stops at the first match, so each top-level id adds at most one component.
                    break;
                }
            }
        }
        topLevelComponents = topLevel.toArray(new InstalledComponent[topLevel.size()]);

        Vector oneoffs = raw.getRawOneOffList();
        // Every superseded id is collected from all one-offs before any is classified, so a
        // one-off is inactive even when the one superseding it comes later; for one-offs [A, B]
        // where B supersedes A, the set is {A}, so A is inactive and B active.
        Set<String> superseded = new HashSet<String>();
        for (Object o : oneoffs)
        {
            superseded.addAll(((OiiiInstallOneoffInvEntry) o).getSupersededOneOffsList());
        }
        List<OneOffEntry> active = new ArrayList<OneOffEntry>();
        List<OneOffEntry> inactive = new ArrayList<OneOffEntry>();
        for (Object o : oneoffs)
        {
            OiiiInstallOneoffInvEntry entry = (OiiiInstallOneoffInvEntry) o;
            // The metadata is loaded for every one-off, active or inactive alike.
            OneOffEntry oneOff = cook(raw.getOracleHomePath(), entry);
            if (superseded.contains(entry.getID()))
            {
                inactive.add(oneOff);
            }
            else
            {
                active.add(oneOff);
            }
        }
        activePatches = active.toArray(new OneOffEntry[active.size()]);
        inactivePatches = inactive.toArray(new OneOffEntry[inactive.size()]);
        // Active ones come first and inactive ones after, so allPatches lists every active one-off
        // ahead of the inactive ones; activePatches was copied before this step and is not
        // affected.
        active.addAll(inactive);
        allPatches = active.toArray(new OneOffEntry[active.size()]);
        return this;
    }

    /**
     * Loads the patch metadata of the one-off from its folder below the home's inventory; the
     * folder name is used as the patch id, without searching the inventory again.
     */
    private static OneOffEntry cook(String oracleHomePath, OiiiInstallOneoffInvEntry entry)
    {
        // Only the last element of the XML inventory location is taken as the patch folder name; a
        // location ending in .../12345 gives 12345.
        String patchDir = Paths.get(entry.getXMLInvLocation()).getFileName().toString();
        // The session-wide search flag is saved here, switched off for the lookup, and restored in
        // finally, so the global setting comes back even when the lookup throws.
        boolean search = OPatchEnv.needSearchTripletID();
        OneOffEntry oneOff = null;
        try
        {
            OPatchEnv.needSearchTripletID(false);
            oneOff = HomeInventoryHelper.getOneOffEntry(oracleHomePath, patchDir);
        }
        finally
        {
            OPatchEnv.needSearchTripletID(search);
        }
        // The applied date is set only when the raw entry has a timestamp; otherwise the date
        // loaded with the metadata stays.
        if (entry.getTimestamp() != null)
        {
            oneOff.setAppliedDate(entry.getTimestamp());
        }
        return oneOff;
    }

    protected OneOffEntry[] getInstalledPatches()
    {
        return activePatches;
    }

    protected OneOffEntry[] getAllInstalledPatches()
    {
        return activePatches;
    }

    protected OneOffEntry[] getInactivePatches()
    {
        return inactivePatches;
    }

    protected OneOffEntry[] getInstalledPatchesIncludeInactive()
    {
        return allPatches;
    }

    /**
     * Installed patch set updates that later ones made inactive, with their sub-patches.
     */
    protected OneOffEntry[] getInactivePSUTrain()
    {
        // The conflict map is asked for all patches, inactive ones included, and the home path of
        // the last reload; rawInventory is null before any reload and after clearInventory.
        List<OneOffEntry> train = OracleHomeConflictMap.getInstance(allPatches, rawInventory.getOracleHomePath())
                                                       .getSubsetPSUTrain();
        return train.toArray(new OneOffEntry[train.size()]);
    }

    protected HashMap<IPatch, NPatchRelations> getRelationsMap()
    {
        return OracleHomeConflictMap.getInstance(allPatches, rawInventory.getOracleHomePath()).getRelationsMap();
    }

    protected InstalledComponent[] getInstalledComponents()
    {
        return installedComponents;
    }

    protected InstalledComponent[] getTopLevelInstalledComponents()
    {
        return topLevelComponents;
    }

    /**
     * True for a database home (top-level oracle.server) of version 12.1.0.0.0 or later.
     */
    protected boolean isDesiredHome()
    {
        // Only top-level components count, and the comparison is >= 0, so a component at exactly
        // 12.1.0.0.0 already qualifies.
        for (InstalledComponent ic : topLevelComponents)
        {
            if (ic.getID().equals("oracle.server")
                && ic.getCompInstallID().getVersion().compareTo(new OiiiVersion("12.1.0.0.0")) >= 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The distributions of a NextGen home; null for other homes or when they cannot be read.
     */
    protected InstalledComponent[] getNextGenInstalledDistributions()
    {
        if (!OPatchEnv.isNextGen())
        {
            return null;
        }
        try
        {
            // Any exception from opening or reading the NextGen inventory is logged at debug level
            // and turned into null, so null means either a non-NextGen home or an unreadable
            // inventory.
            OracleHomeInventory inv = NGOUIInventoryFactory.getOracleHomeInventory(rawInventory.getOracleHomePath());
            Collection<Distribution> dists = inv.getInstalledDistributions();
            List<InstalledComponent> result = new ArrayList<InstalledComponent>();
            for (Distribution d : dists)
            {
                // The version is turned into a string and parsed again into an OiiiVersion by
                // toInstalledComponent.
                result.add(toInstalledComponent(d.getName(), String.valueOf(d.getVersion())));
            }
            return result.toArray(new InstalledComponent[result.size()]);
        }
        catch (Exception e)
        {
            OLogger.debug("CookedInventory: cannot read the NextGen distributions: " + e.getMessage());
            return null;
        }
    }

    /**
     * The components of a NextGen home; null for other homes or when they cannot be read.
     */
    protected InstalledComponent[] getNextGenInstalledComponents()
    {
        if (!OPatchEnv.isNextGen())
        {
            return null;
        }
        try
        {
            OracleHomeInventory inv = NGOUIInventoryFactory.getOracleHomeInventory(rawInventory.getOracleHomePath());
            Collection<Component> comps = inv.getInstalledComponents();
            List<InstalledComponent> result = new ArrayList<InstalledComponent>();
            for (Component c : comps)
            {
                result.add(toInstalledComponent(c.getName(), String.valueOf(c.getVersion())));
            }
            return result.toArray(new InstalledComponent[result.size()]);
        }
        catch (Exception e)
        {
            OLogger.debug("CookedInventory: cannot read the NextGen components: " + e.getMessage());
            return null;
        }
    }

    private static InstalledComponent toInstalledComponent(String name, String version)
    {
        // Only the name and version go into the install id; the other constructor arguments are
        // null, and the display name is set to the same name.
        OiiiInstallCompInvEntry entry =
            new OiiiInstallCompInvEntry(new OiiiCompInstallID(name, new OiiiVersion(version), null), null, null, null);
        entry.setName(name);
        return new InstalledComponent(entry);
    }

    /**
     * Only the references held here are dropped; arrays that callers already hold stay with them.
     */
    protected void clearInventory()
    {
        rawInventory = null;
        installedComponents = null;
        topLevelComponents = null;
        activePatches = null;
        inactivePatches = null;
        allPatches = null;
    }

    /**
     * Synchronized with getInstance, so a destroy and a reload do not interleave; the next
     * getInstance builds a new object.
     */
    public static synchronized void destroyObject()
    {
        if (instance != null)
        {
            instance.clearInventory();
            instance = null;
        }
    }
}
