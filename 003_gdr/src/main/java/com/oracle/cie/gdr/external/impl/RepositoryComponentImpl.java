/*
 * Resolves a component name and requested version against the repositories and keeps the result as
 * an immutable name and version pair. The static factory is the only way to build one. It asks the
 * resolver for the component archive version under a fixed archive key and fails with
 * InventoryException when none matches. Otherwise it builds the instance from the resolved
 * version.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.repository.RepositoryProcessor;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;

/**
 * A component whose archive the repositories hold.
 */
class RepositoryComponentImpl implements Component
{
    private final String _name;
    private final String _version;

    private RepositoryComponentImpl(String name, String version)
    {
        _name = name;
        _version = version;
    }

    /**
     * The component of that name and version as the resolver resolves it.
     */
    static Component newInstance(String name, String version, RepositoryProcessor processor,
                                 RepositoryVersionResolver resolver) throws Exception
    {
        Version v = resolver.getComponentArchiveVersion("com.oracle.cie.gdr.carb", name, version);
        if (v == null)
        {
            throw new InventoryException("The component " + name + ":" + version + " is in none of the repositories.");
        }
        // Stores the resolved version, not the argument, so getVersion and toString report the
        // version the repositories hold.
        return new RepositoryComponentImpl(name, v.getVersion());
    }

    public String getName()
    {
        return _name;
    }

    public String getVersion()
    {
        return _version;
    }

    @Override
    public String toString()
    {
        // Renders as name:version; a component foo resolved to 1.2.0 prints foo:1.2.0.
        return _name + ":" + _version;
    }
}
