/*
 * Reads platform group definitions from a properties resource into GroupInfoHolder objects keyed
 * by id, sorting each member into platforms or subgroups by its sign. load parses every entry
 * first. Only then, in a second pass, does it clear the top-level flag of each group that another
 * group holds, so the flag is correct only on the objects load returns.
 */
package com.oracle.cie.gdr.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * A group of platforms: its (negative) id, name, and the platforms and groups it holds. The groups
 * are read from the resource groups.properties of this package (id=name:member,member; members
 * below zero are groups); a group that no other group holds is top level.
 */
public class GroupInfoHolder
{
    private final int _id;
    private final String _name;
    /**
     * Kept in insertion order, so members appear as listed; a member repeated in one line is kept
     * once.
     */
    private final Set<Integer> _platforms = new LinkedHashSet<Integer>();
    private final Set<Integer> _groups = new LinkedHashSet<Integer>();
    /**
     * Starts true; only load clears it, and only after every group has been read.
     */
    private boolean _topLevel = true;

    public GroupInfoHolder(int id, String name)
    {
        _id = id;
        _name = name;
    }

    /**
     * The groups of groups.properties by id.
     */
    public static Map<Integer, GroupInfoHolder> load() throws IOException
    {
        Properties p = new Properties();
        try (InputStream in = GroupInfoHolder.class.getResourceAsStream("groups.properties"))
        {
            if (in == null)
            {
                throw new IOException("groups.properties not found");
            }
            p.load(in);
        }
        Map<Integer, GroupInfoHolder> groups = new TreeMap<Integer, GroupInfoHolder>();
        for (String id : p.stringPropertyNames())
        {
            // Splits at the first colon only: "-2=Unix:1,2,-3" gives name Unix, platforms 1 and 2,
            // and subgroup -3. A value with no colon is a group with no members.
            String[] def = p.getProperty(id).split(":", 2);
            GroupInfoHolder group = new GroupInfoHolder(Integer.parseInt(id.trim()), def[0].trim());
            for (String member : def.length > 1 ? def[1].split(",") : new String[0])
            {
                // Skips blank members, such as the one left by a trailing comma; a non-numeric
                // member makes parseInt throw NumberFormatException.
                if (member.trim().length() > 0)
                {
                    int m = Integer.parseInt(member.trim());
                    (m < 0 ? group._groups : group._platforms).add(m);
                }
            }
            groups.put(group._id, group);
        }
        // A separate pass is needed because a group may name a subgroup defined later in the file;
        // a subgroup id with no definition of its own is ignored.
        for (GroupInfoHolder group : groups.values())
        {
            for (Integer member : group._groups)
            {
                if (groups.containsKey(member))
                {
                    groups.get(member)._topLevel = false;
                }
            }
        }
        return groups;
    }

    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    public boolean isTopLevel()
    {
        return _topLevel;
    }

    public Set<Integer> getPlatforms()
    {
        return _platforms;
    }

    public Set<Integer> getGroups()
    {
        return _groups;
    }
}
