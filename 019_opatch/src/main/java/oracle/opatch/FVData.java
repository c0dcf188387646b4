package oracle.opatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File versions of incoming snowball patches: the version each copied file gets, and the delete
 * versions recorded per file.
 */
public class FVData
{
    /**
     * Maps a file name to the version its copy gets. There is one version per file, so a later put
     * replaces the earlier one.
     */
    private Map<String, String> copyMap = new HashMap<String, String>();
    private Map<String, List<String>> deleteMap = new HashMap<String, List<String>>();

    public Map<String, String> getCopyMap()
    {
        return copyMap;
    }

    public void setCopyMap(Map<String, String> copyMap)
    {
        this.copyMap = copyMap;
    }

    public Map<String, List<String>> getDeleteMap()
    {
        return deleteMap;
    }

    /**
     * The setters replace the maps themselves. A map passed in is kept as is, not copied, and may
     * be null.
     */
    public void setDeleteMap(Map<String, List<String>> deleteMap)
    {
        this.deleteMap = deleteMap;
    }
}
