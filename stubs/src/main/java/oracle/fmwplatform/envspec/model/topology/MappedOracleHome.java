// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: an Oracle home on a host, with the domains mapped on it.
package oracle.fmwplatform.envspec.model.topology;

import java.util.ArrayList;
import java.util.List;

public class MappedOracleHome
{
    private OracleHome oracleHome;
    private List<MappedDomain> mappedDomains = new ArrayList<MappedDomain>();

    MappedOracleHome()
    {
    }

    public MappedOracleHome(OracleHome oracleHome)
    {
        this.oracleHome = oracleHome;
    }

    public OracleHome getOracleHome()
    {
        return oracleHome;
    }

    public List<MappedDomain> getMappedDomains()
    {
        return mappedDomains;
    }
}
