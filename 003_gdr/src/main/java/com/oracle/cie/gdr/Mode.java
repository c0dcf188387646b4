package com.oracle.cie.gdr;

/**
 * What an operation does to a home.
 */
public enum Mode
{
    INSTALL,
    DEINSTALL,
    PACKAGING,
    QUERY_INSTALL;

    /**
     * Whether the operation installs; a query of what an install would do counts.
     */
    public boolean isInstallMode()
    {
        // QUERY_INSTALL counts as both install and query, so code meant for real installs only
        // must also test isQueryInstallMode.
        return this == INSTALL || this == QUERY_INSTALL;
    }

    public boolean isDeInstallMode()
    {
        return this == DEINSTALL;
    }

    public boolean isPackagingMode()
    {
        return this == PACKAGING;
    }

    public boolean isQueryInstallMode()
    {
        return this == QUERY_INSTALL;
    }
}
