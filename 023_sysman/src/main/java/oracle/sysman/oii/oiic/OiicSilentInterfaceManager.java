package oracle.sysman.oii.oiic;

import java.util.Enumeration;
import java.util.logging.Logger;

import oracle.sysman.oii.oiis.OiisVariable;

/**
 * Connects a run without a user interface with the console and the log.
 */
public class OiicSilentInterfaceManager extends OiicSessionInterfaceManager
{
    private static final Logger _logger = Logger.getLogger(OiicSilentInterfaceManager.class.getName());

    /**
     * Logs the variables of the session, NAME = value.
     */
    public void logVarDetails()
    {
        OiicInstallTimeSession session = getSession();
        // Without a session or session variables nothing is logged.
        if (session == null || session.getSessionContext() == null)
        {
            return;
        }
        // Hashtable enumeration order is unspecified, so the log order can differ from the order
        // the variables were given.
        for (Enumeration<OiisVariable> vars = session.getSessionContext().getAllVariables(); vars.hasMoreElements();)
        {
            OiisVariable var = vars.nextElement();
            _logger.info(var.getName() + " = " + var.getValueAsString());
        }
    }
}
