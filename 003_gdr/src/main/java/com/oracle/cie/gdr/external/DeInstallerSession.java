package com.oracle.cie.gdr.external;

import java.nio.file.Path;

/**
 * The home a deinstallation removes installed items from.
 */
public interface DeInstallerSession
{
    /**
     * DeInstaller casts any session to DeInstallationSession, so other implementations fail.
     */
    Path getHomePath();
}
