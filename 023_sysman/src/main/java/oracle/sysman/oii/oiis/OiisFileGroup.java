package oracle.sysman.oii.oiis;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.sysman.oii.oiix.OiixPlatform;

/**
 * A group of files of a component, kept in an archive (jar) or a folder of the stage. An old-style
 * group has one list of entries; a new-style one has default entries plus entries for each pair
 * of a language set and a platform set (by index), so that only the languages and platform
 * installed are copied.
 */
public class OiisFileGroup
{
    /**
     * Fields stay null until their setter is called; only the actions class can be read back here.
     */
    private final String m_jarName;
    private final String m_location;
    private final boolean m_bArchived;
    private final Vector m_defaultEntries;
    /**
     * A set's index is its position here; entries are keyed "langIndex.platIndex", so the first
     * pair added is "0.0".
     */
    private final Vector<Vector<String>> m_langSets = new Vector<Vector<String>>();
    private final Vector<Vector<Integer>> m_platSets = new Vector<Vector<Integer>>();
    private final Map<String, Vector> m_entries = new HashMap<String, Vector>();

    public OiisFileGroup(String jarName, String location, boolean archived, Vector defaultEntries)
    {
        m_jarName = jarName;
        m_location = location;
        m_bArchived = archived;
        m_defaultEntries = defaultEntries;
    }

    /**
     * Adds the entries of a language set and platform set (new-style groups).
     */
    public void addEntries(Vector<String> langSet, Vector<Integer> platSet, Vector entries)
    {
        // Sets are compared by content, so equal sets share one index and are never added twice.
        if (!m_langSets.contains(langSet))
        {
            m_langSets.add(langSet);
        }
        if (!m_platSets.contains(platSet))
        {
            m_platSets.add(platSet);
        }
        // Adding the same pair of sets again replaces its earlier entries.
        m_entries.put(m_langSets.indexOf(langSet) + "." + m_platSets.indexOf(platSet), entries);
    }

    /**
     * True only once addEntries has been called.
     */
    public boolean isNewStyleGroup()
    {
        return !m_entries.isEmpty();
    }

    public String getJarName()
    {
        return m_jarName;
    }

    public String getGroupLocation()
    {
        return m_location;
    }

    public boolean isGroupArchived()
    {
        return m_bArchived;
    }

    public Vector getDefaultEntries()
    {
        return m_defaultEntries;
    }

    /** the entries of an old-style group */
    public Vector getEntries()
    {
        return m_defaultEntries;
    }

    /**
     * The indexes of the language sets with a language of langs; with all, every set.
     */
    public Vector getRelevantLangSetList(Vector langs, boolean all)
    {
        Vector<Integer> sets = new Vector<Integer>();
        for (int i = 0; i < m_langSets.size(); i++)
        {
            // removeAll works on a copy so the stored set is left as it is; it returns true when
            // the set shares at least one language with langs.
            Vector<String> set = new Vector<String>(m_langSets.get(i));
            if (all || (langs != null && set.removeAll(langs)))
            {
                sets.add(i);
            }
        }
        return sets;
    }

    /** the indexes of the platform sets for this platform */
    public Vector getRelevantPlatSetList()
    {
        Vector<Integer> sets = new Vector<Integer>();
        for (int i = 0; i < m_platSets.size(); i++)
        {
            // Only sets holding the platform this process runs on count.
            if (m_platSets.get(i).contains(OiixPlatform.getCurrentPlatform()))
            {
                sets.add(i);
            }
        }
        return sets;
    }

    /**
     * False both when the pair has no entries and when its list is empty.
     */
    public boolean containsFileEntriesForLangPlat(int langSet, int platSet)
    {
        Vector entries = m_entries.get(langSet + "." + platSet);
        return entries != null && !entries.isEmpty();
    }

    /**
     * Null when nothing was added for that pair.
     */
    public Vector getEntriesForLangPlatSet(int langSet, int platSet)
    {
        return m_entries.get(langSet + "." + platSet);
    }

    /** the entries are held in memory: nothing is freed */
    public void unloadFileEntries(int langSet, int platSet)
    {
    }

    public void unloadFileEntries()
    {
    }
}
