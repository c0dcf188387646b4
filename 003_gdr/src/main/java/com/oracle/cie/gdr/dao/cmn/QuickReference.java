package com.oracle.cie.gdr.dao.cmn;

/**
 * A reference made in code to look items up by name and version.
 */
public class QuickReference extends Reference
{
    /**
     * Never equal to a Reference with the same name and version, because equality also compares
     * classes.
     */
    public QuickReference(String name, String version)
    {
        super(name, version);
    }
}
