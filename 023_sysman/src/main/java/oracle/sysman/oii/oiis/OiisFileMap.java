package oracle.sysman.oii.oiis;

import java.util.HashMap;
import java.util.Map;

/**
 * The file groups of a component, by name.
 */
public class OiisFileMap
{
    private final Map<String, OiisFileGroup> m_groups = new HashMap<String, OiisFileGroup>();

    /**
     * A group added under an existing name replaces the earlier one.
     */
    public void addFileGroup(String name, OiisFileGroup group)
    {
        m_groups.put(name, group);
    }

    /** the group of that name; null when there is none */
    public OiisFileGroup getFileGroup(String name)
    {
        return m_groups.get(name);
    }
}
