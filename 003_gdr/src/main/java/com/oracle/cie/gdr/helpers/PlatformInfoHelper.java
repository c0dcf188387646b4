/*
 * Loads the id=name pairs of the platforms resource once, into a map ordered by numeric id, and
 * answers lookups from it: all ids, the ids of a group name, and the name of an id. getInstance
 * builds the single instance under a lock, so the resource is read only on first use. A missing or
 * unreadable resource makes that first call fail with IllegalStateException.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.platform.GroupInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The platforms an install may be for (resource platforms.properties of the platform package:
 * id=name); id 2000 stands for all of them.
 */
public class PlatformInfoHelper
{
    public static final int GENERIC_PLATFORM = 2000;

    private static PlatformInfoHelper _instance;

    private final Map<Integer, PlatformInfoHolder> _platforms = new TreeMap<Integer, PlatformInfoHolder>();

    private PlatformInfoHelper()
    {
        Properties p = new Properties();
        // getResourceAsStream gives null for an absent resource, and Properties.load(null) then
        // throws NullPointerException, which is reported the same way as a read error.
        try (InputStream in = PlatformInfoHolder.class.getResourceAsStream("platforms.properties"))
        {
            p.load(in);
        }
        catch (IOException | NullPointerException e)
        {
            throw new IllegalStateException("Unable to read the platforms", e);
        }
        for (String id : p.stringPropertyNames())
        {
            // Each key must be a decimal integer, or NumberFormatException escapes the
            // constructor; the TreeMap orders ids numerically, so keys 3 and 10 iterate as 3 then
            // 10.
            _platforms.put(Integer.valueOf(id), new PlatformInfoHolder(Integer.parseInt(id), p.getProperty(id)));
        }
    }

    public static synchronized PlatformInfoHelper getInstance()
    {
        if (_instance == null)
        {
            _instance = new PlatformInfoHelper();
        }
        return _instance;
    }

    public Map<Integer, PlatformInfoHolder> getPlatformInfoHolders()
    {
        return _platforms;
    }

    public Map<Integer, GroupInfoHolder> getGroupInfoHolders() throws IOException
    {
        return GroupInfoHolder.load();
    }

    public Set<Integer> getPlatformIds()
    {
        // A copy, so callers may change it without touching the map; ids keep ascending order.
        return new LinkedHashSet<Integer>(_platforms.keySet());
    }

    /**
     * The ids of a group of platforms: ALL_PLATFORMS, or one platform's name.
     */
    public Set<Integer> getPlatformIds(String group)
    {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (PlatformInfoHolder holder : _platforms.values())
        {
            // ALL_PLATFORMS matches every entry, GENERIC_PLATFORM too if the resource lists it;
            // other names compare case-insensitively, so an unknown or null group yields an empty
            // set.
            if ("ALL_PLATFORMS".equals(group) || holder.getName().equalsIgnoreCase(group))
            {
                ids.add(holder.getId());
            }
        }
        return ids;
    }

    /**
     * The id of the platform this runs on.
     */
    public int getCurrentPlatformId()
    {
        return com.oracle.glcm.installer.common.platform.PlatformHelper.getCurrentPlatform();
    }

    /**
     * The name of the platform; null for an unknown id.
     */
    public String getPlatformName(int id)
    {
        PlatformInfoHolder holder = _platforms.get(id);
        return holder == null ? null : holder.getName();
    }
}
