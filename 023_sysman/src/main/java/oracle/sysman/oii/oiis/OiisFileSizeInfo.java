package oracle.sysman.oii.oiis;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The sizes of a component's files, by platform, language and destination.
 */
public class OiisFileSizeInfo
{
    private Map<String, Long> sizes = new HashMap<String, Long>();
    private Map<String, Integer> destIndexMapping = new HashMap<String, Integer>();

    /**
     * The sizes kept for an install of those languages (Locales) on those platforms: entries are
     * keyed "platform/language/destination".
     */
    public OiisFileSizeInfo getFileSizeInfoForInstall(Vector langs, Vector<Integer> plats)
    {
        // The returned object holds only the matching sizes and destination indexes; this one is
        // left unchanged.
        OiisFileSizeInfo result = new OiisFileSizeInfo();
        for (Map.Entry<String, Long> e : sizes.entrySet())
        {
            // The limit of 3 keeps the slashes of the destination: "2/en/%ORACLE_HOME%/bin" gives
            // "2", "en" and "%ORACLE_HOME%/bin". A non-numeric platform part throws
            // NumberFormatException.
            String[] key = e.getKey().split("/", 3);
            // A language matches when its text appears in the text of the whole list.
            if (plats.contains(Integer.valueOf(key[0])) && langs.toString().contains(key[1]))
            {
                result.sizes.put(e.getKey(), e.getValue());
                result.destIndexMapping.put(key[2], destIndexMapping.get(key[2]));
            }
        }
        return result;
    }

    public Map<String, Integer> getDestIndexMapping()
    {
        return destIndexMapping;
    }
}
