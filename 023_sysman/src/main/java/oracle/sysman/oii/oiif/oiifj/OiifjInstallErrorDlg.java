package oracle.sysman.oii.oiif.oiifj;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import oracle.sysman.oii.oiif.oiifb.OiifbIRetry;
import oracle.sysman.oii.oiix.OiixInstallUtil;

/**
 * Tells the user of a failed installation step and asks to retry, ignore (as the buttons allow)
 * or stop. Without a display, or in a silent run, there is no one to ask: the failure is ignored
 * when that is allowed, else the installation stops.
 */
public class OiifjInstallErrorDlg implements OiifbIRetry
{
    private static final Logger _logger = Logger.getLogger(OiifjInstallErrorDlg.class.getName());

    private final String m_message;
    private final int m_buttons;
    private boolean m_bExitOnCancel;

    public OiifjInstallErrorDlg(String message, int buttons)
    {
        m_message = message;
        m_buttons = buttons;
    }

    /** with true, stopping exits the installer (stop all); else only the current part stops */
    public void setExitOnCancel(boolean exitOnCancel)
    {
        m_bExitOnCancel = exitOnCancel;
    }

    public int doModal()
    {
        // Logged before anyone is asked, so silent runs keep the message too.
        _logger.warning(m_message);
        if (OiixInstallUtil.isSilent() || GraphicsEnvironment.isHeadless())
        {
            // No one is asked and RETRY is never returned. Example: buttons 6 (RETRY|IGNORE) gives
            // IGNORE; buttons 2 (RETRY) gives STOP_ALL whatever exitOnCancel is.
            return (m_buttons & IGNORE) != 0 ? IGNORE : STOP_ALL;
        }
        List<String> labels = new ArrayList<String>();
        List<Integer> answers = new ArrayList<Integer>();
        if ((m_buttons & RETRY) != 0)
        {
            labels.add("Retry");
            answers.add(RETRY);
        }
        if ((m_buttons & IGNORE) != 0)
        {
            labels.add("Ignore");
            answers.add(IGNORE);
        }
        // Stop is always offered, last, so labels is never empty and labels.get(0) always exists.
        labels.add("Stop");
        // Stop means stop all only with exitOnCancel.
        answers.add(m_bExitOnCancel ? STOP_ALL : STOP_THIS);
        int choice = JOptionPane.showOptionDialog(null, m_message, "Error", JOptionPane.DEFAULT_OPTION,
            JOptionPane.ERROR_MESSAGE, null, labels.toArray(), labels.get(0));
        // Closing the dialog returns -1 and counts as Stop. Any other index maps straight into
        // answers, which is built in step with labels.
        return choice < 0 ? answers.get(answers.size() - 1) : answers.get(choice);
    }
}
