package oracle.sysman.oii.oiic;

import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.gdr.external.InstallerSession;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.sysman.nextgen.NextGenInstallerException;
import oracle.sysman.nextgen.factory.GdrSessionFactory;
import oracle.sysman.nextgen.wizard.operation.NextGenInstallOperator;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;

/**
 * Installs without a user interface what the variables of the command line name: the
 * distribution of the ship home FROM_LOCATION into the home ORACLE_HOME (registered as
 * ORACLE_HOME_NAME) for the install type INSTALL_TYPE, through the installer API session, then
 * applies the updates of the installation (the patches of AUTO_UPDATES_LOCATION).
 */
public class OiicNextGenSilentInstall
{
    private static final Logger _logger = Logger.getLogger(OiicNextGenSilentInstall.class.getName());

    /**
     * @return the exit code: 0 when the home is installed, -1 when the installation failed
     */
    public static int install()
    {
        NextGenInstallOperator operator = new NextGenInstallOperator();
        // The operator is registered before the session is built, so it receives progress from
        // every step that follows.
        OiicSessionInterfaceManager.getInterfaceManager().setProgressListener(operator);
        try
        {
            // A scratch path that is already set is kept; a temporary folder is made only when
            // none is set.
            if (System.getProperty("oracle.installer.scratchPath") == null)
            {
                System.setProperty("oracle.installer.scratchPath",
                    TempFileHandler.getTempFolder("OraInstall", ".tmp", true).getAbsolutePath());
            }
            InstallerSession gdrSession = GdrSessionFactory.getGdrInstallSession();
            OiicNextGenInstallAPISession session = new OiicNextGenInstallAPISession(gdrSession);
            session.initialize();
            session.prepareForInstallOperations();
            session.install();
            // Returns whatever code the session recorded in OiicExitCode.
            return OiicExitCode.getExitCode();
        }
        catch (NextGenInstallerException | OiicInstallAPIException | OiicIllegalStateException | IOException e)
        {
            _logger.severe(e.getMessage());
            OiiolTextLogger.writeMessageToConsole(e.getMessage());
        }
        catch (Exception e)
        {
            _logger.severe(e.toString());
            OiiolTextLogger.writeMessageToConsole("The installation failed: " + e);
        }
        // Reached only after one of the failures above.
        return -1;
    }
}
