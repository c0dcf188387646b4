package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.InstallType;

/**
 * An install type of a distribution, for the installer front end. Two are equal when their names
 * are.
 */
public class InstallTypeImpl implements InstallType
{
    private final com.oracle.cie.gdr.dao.dbd.InstallType _installType;

    public InstallTypeImpl(com.oracle.cie.gdr.dao.dbd.InstallType installType)
    {
        _installType = installType;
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
     * Install types are not checked against homes here: none is incompatible or installed.
     */
    public boolean isIncompatible()
    {
        return false;
    }

    public boolean isInstalled()
    {
        return false;
    }

    @Override
    public boolean equals(Object o)
    {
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
