// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a host of the topology and the Oracle homes mapped on it.
package oracle.fmwplatform.envspec.model.topology;

import java.util.ArrayList;
import java.util.List;

public class Host
{
    private String id;
    private String address;
    private List<MappedOracleHome> mappedOracleHomes = new ArrayList<MappedOracleHome>();

    Host()
    {
    }

    public Host(String id, String address)
    {
        this.id = id;
        this.address = address;
    }

    public String getId()
    {
        return id;
    }

    public String getAddress()
    {
        return address;
    }

    public List<MappedOracleHome> getMappedOracleHomes()
    {
        return mappedOracleHomes;
    }
}
