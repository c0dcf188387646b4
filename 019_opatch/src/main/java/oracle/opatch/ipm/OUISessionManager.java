package oracle.opatch.ipm;

import java.io.IOException;

/**
 * Keeps the current inventory session of OPatch.
 */
public class OUISessionManager
{
    private static OUIInventorySession current = null;

    /**
     * The open inventory session; null when none is open.
     */
    public static synchronized OUIInventorySession getInventorySession()
    {
        return current;
    }

    /**
     * Opens a session on the inventory of the home, ending the open one.
     */
    static synchronized OUIInventorySession startInventorySession(String oracleHomePath) throws IOException
    {
        // The old session ends before the new one is built, so if building fails no session is
        // current.
        if (current != null)
        {
            current.endSession();
        }
        current = new OUIInventorySession(oracleHomePath);
        return current;
    }

    static synchronized void sessionEnded(OUIInventorySession session)
    {
        // Only the current session clears it, so ending an older session leaves a newer one in
        // place.
        if (current == session)
        {
            current = null;
        }
    }
}
