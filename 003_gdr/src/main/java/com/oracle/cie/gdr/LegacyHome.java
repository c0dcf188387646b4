package com.oracle.cie.gdr;

import java.nio.file.Path;

/**
 * A home installed by the classic installer (its inventory is inventory/ContentsXML/comps.xml):
 * it has no registry, so nothing of the installer's is installed in it, but it can be federated
 * with.
 */
public class LegacyHome extends Home
{
    private LegacyHome(Path homePath)
    {
        super(homePath);
    }

    /**
     * Creates a new home object on each call; nothing here checks the folder or caches the result.
     */
    public static LegacyHome getHome(Path homeDir)
    {
        return new LegacyHome(homeDir);
    }
}
