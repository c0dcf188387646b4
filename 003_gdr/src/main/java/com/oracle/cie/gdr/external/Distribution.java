package com.oracle.cie.gdr.external;

/**
 * A distribution installed in a home.
 */
public interface Distribution {
    /**
     * Name and version together identify the distribution.
     */
    String getName();

    String getVersion();

    /**
     * The map of the directory symbols of the distribution to directories.
     */
    DirectoryMap getDirectoryMap();
}
