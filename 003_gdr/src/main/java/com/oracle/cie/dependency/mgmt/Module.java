package com.oracle.cie.dependency.mgmt;

import java.util.Map;

/**
 * The versions a module (a distribution) pins its dependencies to, by artifact name.
 */
public class Module
{
    private final Map<String, String> _versions;

    public Module(Map<String, String> versions)
    {
        // The map is kept as given, not copied, so later changes to it show here.
        _versions = versions;
    }

    public Map<String, String> getVersions()
    {
        return _versions;
    }
}
