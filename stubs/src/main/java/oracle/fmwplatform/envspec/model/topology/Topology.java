// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the topology of an environment (hosts, Oracle homes, domains), read and written as JSON.
package oracle.fmwplatform.envspec.model.topology;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Topology
{
    private List<Host> hosts = new ArrayList<Host>();
    private List<OracleHome> oracleHomes = new ArrayList<OracleHome>();
    private List<Domain> domains = new ArrayList<Domain>();

    static ObjectMapper mapper()
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }

    public static Topology read(File file) throws IOException
    {
        return mapper().readValue(file, Topology.class);
    }

    public List<Host> getHosts()
    {
        return hosts;
    }

    public List<OracleHome> getOracleHomes()
    {
        return oracleHomes;
    }

    public List<Domain> getDomains()
    {
        return domains;
    }

    public String toJsonCompactString()
    {
        try
        {
            return mapper().writeValueAsString(this);
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String toCompactString()
    {
        return toJsonCompactString();
    }

    @Override
    public String toString()
    {
        try
        {
            return mapper().enable(SerializationFeature.INDENT_OUTPUT).writeValueAsString(this);
        }
        catch (IOException e)
        {
            return super.toString();
        }
    }
}
