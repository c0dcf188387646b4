// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: how a discovery runs (offline from the files or online from the admin server).
package oracle.fmwplatform.envspec.environment.topology;

public class DiscoveryOptions
{
    private final Class _environmentClass;

    public DiscoveryOptions(boolean flag1, boolean flag2, Class environmentClass)
    {
        _environmentClass = environmentClass;
    }

    public Class getEnvironmentClass()
    {
        return _environmentClass;
    }
}
