/*
 * Opens the home at the given path once and pairs it with a single service holder, which every
 * deinstaller built on this session hands to the feature set helper. DeInstaller casts its session
 * to this class, so it needs this implementation of DeInstallerSession.
 */
package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.external.DeInstallerSession;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Deinstallation from an installed home, for every platform and locale it holds.
 */
public class DeInstallationSession implements DeInstallerSession
{
    private final Home _home;
    /**
     * Created with the session, so all deinstallers sharing this session share these services.
     */
    private final ServiceHolder _serviceHolder = new ServiceHolder();

    public DeInstallationSession(Path homePath) throws GdrException, IOException, DataHandlerException
    {
        _home = Home.getHome(homePath);
    }

    public Path getHomePath()
    {
        return _home.getHomePath();
    }

    public Home getHome()
    {
        return _home;
    }

    public ServiceHolder getServiceHolder()
    {
        return _serviceHolder;
    }
}
