package com.oracle.cie.dependency.mgmt;

/**
 * The version of an artifact; the base version is without its qualifier (after a '-').
 */
public class Version
{
    private final String _version;

    public Version(String version)
    {
        _version = version;
    }

    public String getVersion()
    {
        return _version;
    }

    public String getBaseVersion()
    {
        // Only the first dash splits: "1.2-beta-3" has base "1.2". A version with no dash is its
        // own base.
        int dash = _version.indexOf('-');
        return dash < 0 ? _version : _version.substring(0, dash);
    }

    @Override
    public String toString()
    {
        return _version;
    }
}
