// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: where a server of a domain listens.
package oracle.fmwplatform.envspec.model.topology;

public class ServerBinding
{
    private String serverRef;
    private String listenAddress;
    private int listenPort;

    ServerBinding()
    {
    }

    public ServerBinding(String serverRef, String listenAddress, int listenPort)
    {
        this.serverRef = serverRef;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
    }

    public String getServerRef()
    {
        return serverRef;
    }

    public String getListenAddress()
    {
        return listenAddress;
    }

    public int getListenPort()
    {
        return listenPort;
    }
}
