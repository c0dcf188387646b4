/*
 * Wraps a group holder to answer which platform ids a group covers, directly or through nested
 * groups looked up by id with PlatformHelper.
 */
package com.oracle.glcm.installer.common.platform;

import com.oracle.cie.gdr.platform.GroupInfoHolder;

import java.util.Vector;

/**
 * A group of platforms: the platforms and groups it holds.
 */
public class PlatformGroupInfo
{
    private final GroupInfoHolder _holder;

    public PlatformGroupInfo(GroupInfoHolder holder)
    {
        _holder = holder;
    }

    public int getGroupID()
    {
        return _holder.getId();
    }

    public String getCommonName()
    {
        return _holder.getName();
    }

    public Vector<Integer> containedPlats()
    {
        // A copy, so callers may change the Vector without touching the holder's data.
        return new Vector<Integer>(_holder.getPlatforms());
    }

    public Vector<Integer> containedPlatGroups()
    {
        return new Vector<Integer>(_holder.getGroups());
    }

    /**
     * The platforms of the group and of the groups in it, and so on down.
     */
    public Vector<Integer> allContainedPlats()
    {
        // Starts from a copy of the direct platforms and appends, depth first, each nested group's
        // platforms not yet present. For example, direct [1,2] plus a nested group with [2,3]
        // gives [1,2,3]. An id with no group found, or one that resolves to this object, is
        // skipped.
        Vector<Integer> plats = containedPlats();
        for (Integer groupId : _holder.getGroups())
        {
            PlatformGroupInfo group = PlatformHelper.getPlatGroupInfo(groupId);
            if (group != null && group != this)
            {
                for (Integer plat : group.allContainedPlats())
                {
                    if (!plats.contains(plat))
                    {
                        plats.add(plat);
                    }
                }
            }
        }
        return plats;
    }

    public boolean containsPlat(int platId)
    {
        // Rebuilds the whole list on every call; platId is boxed, so contains compares Integer
        // values.
        return allContainedPlats().contains(platId);
    }
}
