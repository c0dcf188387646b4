package oracle.sysman.oii.oiic;

import java.util.logging.Logger;

import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;

/**
 * Asks what to do when an installation step fails without a way to go on: stop the whole
 * installation (STOP_ALL) or only the part that failed (STOP_THIS), as the buttons allow. Without
 * a user interface there is no one to ask: the message is shown and the whole installation stops.
 */
public class OiicInstallCancelHandler
{
    public static final int STOP_ALL = 1;
    public static final int STOP_THIS = 2;
    public static final int EXIT = 8;

    private static final Logger _logger = Logger.getLogger(OiicInstallCancelHandler.class.getName());

    private final int m_buttons;
    private final String m_message;

    public OiicInstallCancelHandler(int buttons, String message)
    {
        m_buttons = buttons;
        m_message = message;
    }

    public int doCancelOperation()
    {
        // Behaves as when exiting is not offered.
        return doCancelOperation(false);
    }

    /**
     * @param exitAllowed whether exiting the installer is a choice
     * @return the choice: STOP_ALL, STOP_THIS or EXIT
     */
    public int doCancelOperation(boolean exitAllowed)
    {
        // There is no one to ask, so the message is logged as SEVERE and shown on the console
        // before the choice is made.
        _logger.severe(m_message);
        OiiolTextLogger.writeMessageToConsole(m_message);
        // Example: with buttons STOP_ALL|STOP_THIS (3) the answer is STOP_ALL; with STOP_THIS
        // alone (2), or with 0, it is STOP_THIS.
        return (m_buttons & STOP_ALL) != 0 ? STOP_ALL : STOP_THIS;
    }
}
