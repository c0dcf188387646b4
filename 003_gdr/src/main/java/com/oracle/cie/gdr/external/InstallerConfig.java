package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * Builds what an installer front end hands to an installation session.
 */
public class InstallerConfig
{
    private InstallerConfig()
    {
    }

    /**
     * The reference to the feature set, component or distribution of that name and version.
     */
    public static Reference createReference(String name, String version)
    {
        return new Reference(name, version);
    }
}
