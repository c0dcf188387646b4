// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: an Oracle home of the topology.
package oracle.fmwplatform.envspec.model.topology;

public class OracleHome
{
    private String id;
    private String path;

    OracleHome()
    {
    }

    public OracleHome(String id, String path)
    {
        this.id = id;
        this.path = path;
    }

    public String getId()
    {
        return id;
    }

    public String getPath()
    {
        return path;
    }
}
