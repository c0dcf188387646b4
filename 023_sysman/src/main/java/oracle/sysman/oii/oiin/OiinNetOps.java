package oracle.sysman.oii.oiin;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name and address of this host.
 */
public class OiinNetOps
{
    /**
     * The instance holds no state: each call resolves the host anew.
     */
    private static final OiinNetOps instance = new OiinNetOps();

    public static OiinNetOps getNetOps()
    {
        return instance;
    }

    /**
     * The host name, "localhost" when this host's name cannot be resolved.
     */
    public String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            // Callers always get a name, even when the host's own name does not resolve.
            return "localhost";
        }
    }

    /**
     * The address of the host name, the loopback address when it cannot be resolved.
     */
    public String getHostAddress()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
