package oracle.sysman.oii.oiii;

import java.util.Vector;

/**
 * The inventory of a stage (the components a source location offers), kept by the next-gen
 * installer helpers for the session that installs from it.
 */
public class OiiiStageInventory
{
    private final Vector<OiiiStageCompInvEntry> m_entries = new Vector<OiiiStageCompInvEntry>();

    public void addStageCompInvEntry(OiiiStageCompInvEntry entry)
    {
        m_entries.addElement(entry);
    }

    /**
     * The components of the stage of the type (0 for every type) and, with checkPlatform, for the
     * platform (or for any).
     */
    public Vector<OiiiStageCompInvEntry> getAllCompsSet(int compType, int platform, boolean checkPlatform)
    {
        Vector<OiiiStageCompInvEntry> comps = new Vector<OiiiStageCompInvEntry>();
        for (OiiiStageCompInvEntry entry : m_entries)
        {
            OiiiCompInstallID id = entry.getCompInstallID();
            Vector plats = id.getPlatforms();
            // Platform ids are matched as strings, so platform 46 matches "46"; an empty list or
            // "0" means any platform.
            if ((compType == 0 || id.getCompType() == compType)
                && (!checkPlatform || plats.isEmpty() || plats.contains(String.valueOf(platform)) || plats.contains("0")))
            {
                comps.addElement(entry);
            }
        }
        return comps;
    }

    /**
     * The entry of the component (same name and version); null when the stage has none.
     */
    public OiiiStageCompInvEntry getStageCompInvEntry(OiiiCompInstallID id)
    {
        for (OiiiStageCompInvEntry entry : m_entries)
        {
            // Versions compare numerically, so 19.0 finds an entry of 19.0.0.0.0; the first entry
            // added wins.
            if (entry.getName().equals(id.getName()) && entry.getVersion().equals(id.getVersion()))
            {
                return entry;
            }
        }
        return null;
    }
}
