package oracle.sysman.oii.oiic;

/**
 * Connects the running session with the user: this one with the console (silent and API runs);
 * interactive runs use a graphic manager.
 */
public class OiicSessionInterfaceManager
{
    private static OiicSessionInterfaceManager interfaceManager = new OiicSessionInterfaceManager();

    private OiicInstallTimeSession session;

    public static synchronized OiicSessionInterfaceManager getInterfaceManager()
    {
        return interfaceManager;
    }

    public OiicInstallTimeSession getSession()
    {
        return session;
    }

    public void setSession(OiicInstallTimeSession session)
    {
        this.session = session;
    }
}
