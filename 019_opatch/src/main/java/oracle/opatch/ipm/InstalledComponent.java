package oracle.opatch.ipm;

import java.util.Vector;

import oracle.sysman.oii.oiii.OiiiCompInstallID;
import oracle.sysman.oii.oiii.OiiiInstallCompInvEntry;

/**
 * A component installed in the Oracle home, as listed by lsinventory. Sorted by name, then id.
 */
public class InstalledComponent implements Comparable<InstalledComponent>
{
    private OiiiInstallCompInvEntry entry;

    public InstalledComponent(OiiiInstallCompInvEntry entry)
    {
        this.entry = entry;
    }

    /**
     * The internal name, such as "oracle.server".
     */
    public String getID()
    {
        return entry.getCompInstallID().getName();
    }

    /**
     * The display name; the internal name when the inventory has none.
     */
    public String getName()
    {
        String name = entry.getName();
        // An empty display name counts as missing too, so listing falls back to the id.
        return (name == null || name.length() == 0) ? getID() : name;
    }

    public String getVersion()
    {
        return entry.getCompInstallID().getVersion().getVerString();
    }

    public String getDesc()
    {
        String desc = entry.getDescription();
        // A missing description reads as the empty string, never null.
        return (desc == null) ? "" : desc;
    }

    /**
     * The installed languages (locales).
     */
    public Vector getLanguages()
    {
        return entry.getLanguages();
    }

    public OiiiCompInstallID getCompInstallID()
    {
        return entry.getCompInstallID();
    }

    public int compareTo(InstalledComponent other)
    {
        // Names compare ignoring case, ids exactly, so two components differing only in name case
        // are ordered by id.
        int c = getName().compareToIgnoreCase(other.getName());
        return (c != 0) ? c : getID().compareTo(other.getID());
    }

    public String toString()
    {
        return "InstalledComponent " + getID() + " " + getVersion();
    }
}
