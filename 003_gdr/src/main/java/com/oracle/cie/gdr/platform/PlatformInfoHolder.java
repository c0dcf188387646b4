package com.oracle.cie.gdr.platform;

/**
 * A platform an install may be for: its id and name.
 */
public class PlatformInfoHolder
{
    private final int _id;
    private final String _name;

    public PlatformInfoHolder(int id, String name)
    {
        _id = id;
        _name = name;
    }

    public int getId()
    {
        return _id;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * The folder (and ARU) name of the platform: its name.
     */
    public String getDirectoryName()
    {
        // Returns the name unchanged.
        return _name;
    }

    /**
     * True for another name of the platform; the platforms here have only their name.
     */
    public boolean isAlias(String name)
    {
        return false;
    }

    /**
     * The platform this one is a variant of; the platforms here are no variants.
     */
    public PlatformInfoHolder getParent()
    {
        return null;
    }

    public boolean hasParent()
    {
        // This follows getParent, so it is always false here.
        return getParent() != null;
    }

    @Override
    public String toString()
    {
        // For example, "a (3)".
        return _name + " (" + _id + ")";
    }
}
