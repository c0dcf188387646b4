package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.helpers.PlatformInfoHelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The platforms an operation is for; with none given, or the generic platform, it is for all.
 */
public class PlatformService
{
    private final Set<Integer> _platforms = new LinkedHashSet<Integer>();

    public PlatformService(Collection<Integer> platformIds)
    {
        if (platformIds != null)
        {
            _platforms.addAll(platformIds);
        }
    }

    public Set<Integer> getPlatforms()
    {
        return _platforms;
    }

    public boolean isGeneric()
    {
        // No platforms means all platforms, so an empty selection matches every name.
        return _platforms.isEmpty() || _platforms.contains(PlatformInfoHelper.GENERIC_PLATFORM);
    }

    /**
     * Whether the named platform is among those of the operation.
     */
    public boolean containsName(String name)
    {
        if (isGeneric())
        {
            return true;
        }
        for (int id : _platforms)
        {
            // The name is compared without regard to case.
            if (name.equalsIgnoreCase(PlatformInfoHelper.getInstance().getPlatformName(id)))
            {
                return true;
            }
        }
        return false;
    }

    public boolean containsAllNames(Collection<String> names)
    {
        // An empty collection gives true.
        for (String name : names)
        {
            if (!containsName(name))
            {
                return false;
            }
        }
        return true;
    }
}
