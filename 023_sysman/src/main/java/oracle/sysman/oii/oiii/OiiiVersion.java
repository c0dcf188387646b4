package oracle.sysman.oii.oiii;

/**
 * A dotted numeric version such as 19.0.0.0.0. Missing trailing parts count as 0, so 19.0 equals
 * 19.0.0.0.0. Text that is not a dotted number gives an empty version string.
 */
public class OiiiVersion implements Comparable<OiiiVersion>
{
    private String verString;
    private int[] parts;

    public OiiiVersion(String version)
    {
        String v = (version == null) ? "" : version.trim();
        // Text such as "19c" or "1..2" becomes the empty version, which has no parts and equals
        // "0".
        if (!v.matches("\\d+(\\.\\d+)*"))
        {
            v = "";
        }
        verString = v;
        String[] tokens = (v.length() == 0) ? new String[0] : v.split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++)
        {
            // A part beyond the int range throws NumberFormatException.
            parts[i] = Integer.parseInt(tokens[i]);
        }
    }

    public String getVerString()
    {
        return verString;
    }

    /**
     * The version with its last part set to 0 ("12.2.0.1.180116" gives "12.2.0.1.0"), so that a
     * version compares without its patch level; a version without dots is given back as it is.
     */
    public static String maskLastVersionDigit(String version)
    {
        if (version == null || version.lastIndexOf('.') < 0)
        {
            return version;
        }
        // Works on the text alone, so "12." gives "12.0".
        return version.substring(0, version.lastIndexOf('.') + 1) + "0";
    }

    public boolean laterThan(OiiiVersion other)
    {
        return compareTo(other) > 0;
    }

    public int compareTo(OiiiVersion other)
    {
        int len = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < len; i++)
        {
            int a = (i < parts.length) ? parts[i] : 0;
            int b = (i < other.parts.length) ? other.parts[i] : 0;
            if (a != b)
            {
                return (a < b) ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof OiiiVersion) && compareTo((OiiiVersion) obj) == 0;
    }

    public int hashCode()
    {
        int h = 0;
        int last = parts.length;
        // Trailing zeros are dropped so that equal versions hash alike: 19.0 and 19.0.0.0.0 both
        // hash to 19.
        while (last > 0 && parts[last - 1] == 0)
        {
            last--;
        }
        for (int i = 0; i < last; i++)
        {
            h = 31 * h + parts[i];
        }
        return h;
    }

    public String toString()
    {
        return verString;
    }
}
