package oracle.sysman.oii.oiif.oiifm;

import java.util.logging.Logger;

import oracle.sysman.oii.oiio.oiiol.OiiolTextLogger;

/**
 * Tells the user about errors and warnings. Without a window (silent runs) the message goes to
 * the console and the log, and the default choice is taken.
 */
public class OiifmAlert
{
    private static final Logger _logger = Logger.getLogger(OiifmAlert.class.getName());

    public static void displayError(String msg)
    {
        // Errors are logged as severe and also written to the console, so silent runs still show
        // them.
        _logger.severe(msg);
        OiiolTextLogger.writeMessageToConsole(msg);
    }

    /**
     * Shows the alert (title and message, of a kind with a set of buttons, the default one and an
     * icon) and returns the choice: here the default one.
     */
    public static int displayAlert(String title, String msg, int kind, int buttons, int defaultChoice, int icon)
    {
        // Every kind of alert is logged as a warning, whatever its kind or icon.
        _logger.warning(title + ": " + msg);
        OiiolTextLogger.writeMessageToConsole(title + ": " + msg);
        // No window asks the user, so callers always get back the defaultChoice they passed,
        // whatever the buttons.
        return defaultChoice;
    }
}
