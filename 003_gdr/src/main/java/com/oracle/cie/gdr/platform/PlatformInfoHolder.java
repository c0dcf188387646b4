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

    @Override
    public String toString()
    {
        return _name + " (" + _id + ")";
    }
}
