package oracle.sysman.oii.oiii;

import java.util.TreeSet;
import java.util.Vector;

/**
 * Identifies an installer library: name, version and the platforms it is built for.
 */
public class OiiiLibraryID
{
    private String name;
    private OiiiVersion version;
    private Vector<String> platforms;

    public OiiiLibraryID(String name, OiiiVersion version, Vector<String> platforms)
    {
        this.name = name;
        this.version = version;
        // Null becomes empty, which forPlatform reads as every platform. A vector that is given is
        // held, not copied.
        this.platforms = (platforms == null) ? new Vector<String>() : platforms;
    }

    /**
     * Sorts the platform list and drops repeats, so equal libraries compare equal.
     */
    public void optimizePlatList()
    {
        TreeSet<String> sorted = new TreeSet<String>(platforms);
        platforms = new Vector<String>(sorted);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof OiiiLibraryID))
        {
            return false;
        }
        OiiiLibraryID other = (OiiiLibraryID) o;
        // Platform lists compare in order: [a, b] differs from [b, a] until optimizePlatList has
        // sorted both.
        return name.equals(other.name) && version.equals(other.version) && platforms.equals(other.platforms);
    }

    public int hashCode()
    {
        // Platforms are left out, so the hash is the same before and after optimizePlatList.
        return name.hashCode() * 31 + version.hashCode();
    }

    public String toString()
    {
        return name + " " + version + " " + platforms;
    }

    public String getName()
    {
        return name;
    }

    public OiiiVersion getVersion()
    {
        return version;
    }

    /** the platform ids the library is for; none means every platform */
    public Vector<String> getPlatforms()
    {
        return platforms;
    }

    public boolean forPlatform(int platform)
    {
        // The platform is matched as its decimal string: 46 matches "46".
        return platforms.isEmpty() || platforms.contains(String.valueOf(platform));
    }
}
