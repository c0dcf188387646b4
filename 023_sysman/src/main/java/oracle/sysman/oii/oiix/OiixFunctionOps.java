package oracle.sysman.oii.oiix;

import java.util.StringTokenizer;

/**
 * String helpers of the installer.
 */
public class OiixFunctionOps
{
    /**
     * Splits a string at any of the delimiter characters; empty tokens are dropped. A null string
     * gives an empty array.
     */
    public static String[] explodeString(String str, String delims)
    {
        if (str == null)
        {
            return new String[0];
        }
        // Each character of delims is a delimiter on its own: "a,,b;c" with ",;" gives a, b and c.
        StringTokenizer st = new StringTokenizer(str, delims);
        String[] parts = new String[st.countTokens()];
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = st.nextToken();
        }
        return parts;
    }

    /**
     * The strings joined with the separator between them.
     */
    public static String implodeList(String[] list, String separator)
    {
        // Null elements appear as "null".
        return String.join(separator, list);
    }
}
