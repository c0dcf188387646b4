package com.oracle.cie.gdr.selection;

/**
 * The state of an item of a home's registry. An upgraded item (replaced by a later version that
 * now stands in its entry) still counts as installed.
 */
public enum Status
{
    installed,
    notinstalled,
    upgraded;

    public boolean isInstalled()
    {
        // An upgraded item counts as installed too; only notinstalled is false.
        return this != notinstalled;
    }

    public boolean isNotInstalled()
    {
        return this == notinstalled;
    }

    public boolean isUpgraded()
    {
        return this == upgraded;
    }
}
