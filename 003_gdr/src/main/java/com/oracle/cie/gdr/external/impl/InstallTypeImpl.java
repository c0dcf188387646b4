package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.session.CommonSession;

/**
 * An install type of a distribution, for the installer front end, seen against the home of the
 * session (the distribution installs into it). Two are equal when their names are.
 */
public class InstallTypeImpl implements InstallType
{
    private final com.oracle.cie.gdr.dao.dbd.InstallType _installType;
    private final CommonSession _session;

    public InstallTypeImpl(com.oracle.cie.gdr.dao.dbd.InstallType installType, CommonSession session)
    {
        _installType = installType;
        // The session is read on every call, so answers follow later changes to its home or
        // distribution.
        _session = session;
    }

    public String getName()
    {
        return _installType.getName();
    }

    /**
     * The custom install type is the one named Custom.
     */
    public boolean isCustom()
    {
        // Case-insensitive, so "custom" and "CUSTOM" count as well.
        return "Custom".equalsIgnoreCase(getName());
    }

    /**
     * The name; install types have no localized names here.
     */
    public String getLocalizedExternalName()
    {
        return getName();
    }

    /**
     * Incompatible when the home holds the distribution in another version.
     */
    public boolean isIncompatible()
    {
        DistributionTarget distribution = _session.getDistributionTarget();
        Home home = _session.getHome();
        // Without a distribution or a home nothing can conflict, so the answer is compatible.
        if (distribution == null || home == null)
        {
            return false;
        }
        for (DistributionTarget installed : home.getInstalledDistributions())
        {
            // Same name but another version, e.g. 12.2 installed and 14.1 offered, makes it
            // incompatible.
            if (installed.getDistributionName().equals(distribution.getDistributionName())
                && !installed.getDistributionVersion().equals(distribution.getDistributionVersion()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Installed when the home holds the distribution (this version) with all its feature sets.
     */
    public boolean isInstalled()
    {
        DistributionTarget distribution = _session.getDistributionTarget();
        Home home = _session.getHome();
        DistributionTarget installed = distribution == null || home == null ? null
            : home.getInstalledDistribution(distribution.getDistributionName(), distribution.getDistributionVersion());
        // Compares counts only: a home holding 3 of the distribution's 3 feature sets counts as
        // installed.
        return installed != null && installed.getInstalledFeatureSets().size() == distribution.getFeatureSets().size();
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal to any InstallType of the same name, whatever its class; hashCode matches on the
        // name too.
        return o instanceof InstallType && getName().equals(((InstallType) o).getName());
    }

    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
