package oracle.sysman.oii.oiic;

import oracle.sysman.oii.oiif.oiifb.OiifbIRetry;
import oracle.sysman.oii.oiif.oiifj.OiifjInstallErrorDlg;
import oracle.sysman.oii.oiif.oiifr.OiifrProgressActionListener;

/**
 * Connects the running session with the user: this one with the console (silent and API runs);
 * interactive runs use a graphic manager.
 */
public class OiicSessionInterfaceManager
{
    /**
     * Created when the class loads; getInterfaceManager returns this one instance.
     */
    private static OiicSessionInterfaceManager interfaceManager = new OiicSilentInterfaceManager();

    private OiicInstallTimeSession session;
    private OiifrProgressActionListener progressListener;

    public static synchronized OiicSessionInterfaceManager getInterfaceManager()
    {
        return interfaceManager;
    }

    public OiicInstallTimeSession getSession()
    {
        return session;
    }

    /**
     * Who is told how the session progresses; null when no one.
     */
    public OiifrProgressActionListener getProgressListener()
    {
        return progressListener;
    }

    public void setProgressListener(OiifrProgressActionListener listener)
    {
        // Replaces any earlier listener; null leaves none.
        progressListener = listener;
    }

    /**
     * What asks the user what to do after a failure (retry, ignore, stop).
     */
    public OiifbIRetry getRetryHandler(String message, int buttons, int type)
    {
        // Each call makes a new dialog. How it answers in silent or headless runs is decided by
        // OiifjInstallErrorDlg.
        return new OiifjInstallErrorDlg(message, buttons);
    }

    /**
     * What asks the user whether to stop the installation or only the failed part.
     */
    public OiicInstallCancelHandler getInstallCancelHandler(int buttons, String message, int type)
    {
        // Each call makes a new handler.
        return new OiicInstallCancelHandler(buttons, message);
    }

    public void setSession(OiicInstallTimeSession session)
    {
        this.session = session;
    }
}
