// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: an environment model, its topology and credentials, and where a discovery starts
// (the domain, its Oracle home and folder, or its admin server).
package oracle.fmwplatform.envspec.model;

import java.util.List;

import oracle.fmwplatform.credentials.credential.Credentials;
import oracle.fmwplatform.credentials.credential.UsernamePasswordCredential;
import oracle.fmwplatform.envspec.exception.FMWEnvSpecException;
import oracle.fmwplatform.envspec.model.topology.Domain;
import oracle.fmwplatform.envspec.model.topology.Host;
import oracle.fmwplatform.envspec.model.topology.OracleHome;
import oracle.fmwplatform.envspec.model.topology.Topology;

public class EnvironmentModel
{
    private final Topology _topology;
    private Credentials _credentials = new Credentials();
    String _oracleHomePath;
    String _domainPath;
    String _adminUrl;
    UsernamePasswordCredential _adminCredential;

    EnvironmentModel(Topology topology)
    {
        _topology = topology;
    }

    public Topology getTopology()
    {
        return _topology;
    }

    public List<Host> getHosts()
    {
        return _topology.getHosts();
    }

    public List<OracleHome> getOracleHomes()
    {
        return _topology.getOracleHomes();
    }

    public Domain getDomainById(String domainId) throws FMWEnvSpecException
    {
        for (Domain domain : _topology.getDomains())
        {
            if (domain.getId().equals(domainId))
            {
                return domain;
            }
        }
        throw new FMWEnvSpecException("No domain " + domainId + " in the environment model.");
    }

    public Credentials getCredentials()
    {
        return _credentials;
    }

    public void setCredentials(Credentials credentials)
    {
        _credentials = credentials;
    }
}
