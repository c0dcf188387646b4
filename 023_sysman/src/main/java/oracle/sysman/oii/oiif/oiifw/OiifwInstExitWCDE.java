/*
 * Ends a successful installation. When the session is an OiicInstallSession, the end-of-install
 * messages it saved are written to the console first. Then the success message, holding the
 * ORACLE_HOME value, is written, and exit code 0 is set.
 */
package oracle.sysman.oii.oiif.oiifw;

import oracle.sysman.oii.oiic.OiicExitCode;
import oracle.sysman.oii.oiic.OiicInstallSession;
import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiif.oiifb.OiifbWizOperation;
import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;
import oracle.sysman.oii.oiis.OiisVariable;
import oracle.sysman.oii.oiix.OiixResourceBundle;

/**
 * The end of an installation: tells the user it succeeded and what is left to do (the messages the
 * session saved), and sets the exit code 0.
 */
public class OiifwInstExitWCDE implements OiifbWizOperation
{
    private final OiicSessionContext m_context;

    public OiifwInstExitWCDE(OiicSessionContext context)
    {
        m_context = context;
    }

    public void initialize() throws OiifbEndIterateException
    {
    }

    public int doOperation(boolean isBack) throws OiifbEndIterateException
    {
        // Other kinds of session have no saved messages, so only the success message is written
        // for them.
        if (m_context.getSession() instanceof OiicInstallSession)
        {
            for (String msg : ((OiicInstallSession) m_context.getSession()).getEndOfInstallMessages())
            {
                OiiolTextLogger.writeMessageToConsole(msg);
            }
        }
        // With no ORACLE_HOME variable, an empty string fills the message.
        OiisVariable home = m_context.getVariable("ORACLE_HOME");
        OiiolTextLogger.writeMessageToConsole(OiixResourceBundle.getString(
            "oracle.sysman.oii.oiir.OiirRuntimeRes", "S_INSTALL_SUCCESSFUL",
            new Object[] { home == null ? "" : home.getValueAsString() }));
        OiicExitCode.setExitCode(0);
        // Returns 0 whether the wizard moves forward or back.
        return 0;
    }

    public void dispose()
    {
    }
}
