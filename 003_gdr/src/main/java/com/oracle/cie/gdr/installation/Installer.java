package com.oracle.cie.gdr.installation;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.Set;

/**
 * An installation into a home: startInstall, then completeInstall, which lays down what was
 * selected and records it in the home.
 */
public interface Installer extends InstallerWrapper
{
    /**
     * Must run before completeInstall.
     */
    void startInstall() throws GdrException;

    void completeInstall() throws GdrException;

    Set<Component> getComponents();

    Set<Component> getSelectedComponents();

    long getRequiredSpace();

    File getHomeDir();
}
