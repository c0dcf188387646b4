package oracle.sysman.oii.oiii;

import java.util.Vector;

/**
 * Identifies an installed component: name, version, platforms, the earliest version it is
 * compatible with, its type (1 component, 2 patch component, 4 patch set) and flags.
 */
public class OiiiCompInstallID
{
    private String name;
    private OiiiVersion version;
    private Vector platforms;
    private OiiiVersion minCompatVersion;
    private int compType;
    private int invItemFlags;
    private OiiiReleaseLevels releaseLevels;

    public OiiiCompInstallID(String name, OiiiVersion version, Vector platforms,
                             OiiiVersion minCompatVersion, int compType, int invItemFlags,
                             OiiiReleaseLevels releaseLevels)
    {
        this.name = name;
        this.version = version;
        // A null platform list becomes empty, which canReplace treats as any platform.
        this.platforms = (platforms == null) ? new Vector() : platforms;
        this.minCompatVersion = minCompatVersion;
        this.compType = compType;
        this.invItemFlags = invItemFlags;
        this.releaseLevels = releaseLevels;
    }

    public OiiiCompInstallID(String name, OiiiVersion version, Vector platforms)
    {
        // The defaults are earliest compatible version 0.0.0.0.0 (no reference version is refused
        // for it), type 1 (component), and flags 2.
        this(name, version, platforms, new OiiiVersion("0.0.0.0.0"), 1, 2,
             OiiiReleaseLevels.DefaultReleaseLevel());
    }

    public String getName()
    {
        return name;
    }

    public OiiiVersion getVersion()
    {
        return version;
    }

    public void setVersion(OiiiVersion version)
    {
        this.version = version;
    }

    /**
     * The platform ids (strings) the component was installed for; empty means any.
     */
    public Vector getPlatforms()
    {
        // The vector returned is the one held here, so changes to it affect canReplace.
        return platforms;
    }

    public int getCompType()
    {
        return compType;
    }

    /**
     * True when this component can stand for the reference one on the platform: same name, a
     * version equal to or later than the reference (which must not be older than this one's
     * earliest compatible version), and installed for that platform, for any, or generic (0).
     */
    public boolean canReplace(OiiiCompInstallID ref, int platform)
    {
        // A null reference never matches, and names are compared case-sensitively.
        if (ref == null || !name.equals(ref.getName()))
        {
            return false;
        }
        // For example, this at 19.3 cannot replace a reference at 19.5.
        if (version.compareTo(ref.getVersion()) < 0)
        {
            return false;
        }
        // With no earliest compatible version this check is skipped. If this is at 19.5 with an
        // earliest version of 19.0, a reference at 18.0 is refused.
        if (minCompatVersion != null && ref.getVersion().compareTo(minCompatVersion) < 0)
        {
            return false;
        }
        // The platform number is compared as a string, so 46 matches only "46" in the list.
        return platforms.isEmpty() || platforms.contains(String.valueOf(platform))
               || platforms.contains("0");
    }

    /**
     * True for a component installed outside any Oracle home; this inventory records only
     * components of a home.
     */
    public boolean isNOHComp()
    {
        return false;
    }

    public String toString()
    {
        return name + " " + version;
    }
}
