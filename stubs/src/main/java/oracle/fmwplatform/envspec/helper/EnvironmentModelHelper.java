// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: queries on an environment model's topology by id, address and path.
package oracle.fmwplatform.envspec.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.fmwplatform.envspec.exception.FMWEnvSpecException;
import oracle.fmwplatform.envspec.model.EnvironmentModel;
import oracle.fmwplatform.envspec.model.topology.Domain;
import oracle.fmwplatform.envspec.model.topology.Host;
import oracle.fmwplatform.envspec.model.topology.MappedDomain;
import oracle.fmwplatform.envspec.model.topology.MappedOracleHome;
import oracle.fmwplatform.envspec.model.topology.OracleHome;
import oracle.fmwplatform.envspec.model.topology.ServerBinding;

public class EnvironmentModelHelper
{
    public List<String> getHostIds(EnvironmentModel model)
    {
        List<String> ids = new ArrayList<String>();
        for (Host host : model.getHosts())
        {
            ids.add(host.getId());
        }
        return ids;
    }

    public String getHostAddress(EnvironmentModel model, String hostId)
    {
        Host host = host(model, hostId);
        return host == null ? null : host.getAddress();
    }

    public String getHostId(EnvironmentModel model, List<String> addresses)
    {
        for (Host host : model.getHosts())
        {
            if (addresses.contains(host.getAddress()))
            {
                return host.getId();
            }
        }
        return null;
    }

    public List<String> getOracleHomeIdsForHost(EnvironmentModel model, String hostId)
    {
        List<String> ids = new ArrayList<String>();
        Host host = host(model, hostId);
        for (MappedOracleHome home : host == null ? new ArrayList<MappedOracleHome>() : host.getMappedOracleHomes())
        {
            ids.add(home.getOracleHome().getId());
        }
        return ids;
    }

    public String getOracleHomePath(EnvironmentModel model, String homeId)
    {
        for (OracleHome home : model.getOracleHomes())
        {
            if (home.getId().equals(homeId))
            {
                return home.getPath();
            }
        }
        return null;
    }

    /** The home the domain is mapped on. */
    public String getOracleHomeId(EnvironmentModel model, String domainId) throws FMWEnvSpecException
    {
        for (Host host : model.getHosts())
        {
            for (MappedOracleHome home : host.getMappedOracleHomes())
            {
                for (MappedDomain domain : home.getMappedDomains())
                {
                    if (domain.getDomain().getId().equals(domainId))
                    {
                        return home.getOracleHome().getId();
                    }
                }
            }
        }
        throw new FMWEnvSpecException("Domain " + domainId + " is on no Oracle home of the environment model.");
    }

    public List<String> getDomainIds(EnvironmentModel model, String homeId)
    {
        List<String> ids = new ArrayList<String>();
        for (Host host : model.getHosts())
        {
            for (MappedOracleHome home : host.getMappedOracleHomes())
            {
                if (home.getOracleHome().getId().equals(homeId))
                {
                    for (MappedDomain domain : home.getMappedDomains())
                    {
                        if (!ids.contains(domain.getDomain().getId()))
                        {
                            ids.add(domain.getDomain().getId());
                        }
                    }
                }
            }
        }
        return ids;
    }

    public String getDomainPath(EnvironmentModel model, String domainId)
    {
        for (Domain domain : model.getTopology().getDomains())
        {
            if (domain.getId().equals(domainId))
            {
                return domain.getPath();
            }
        }
        return null;
    }

    public String getAdminServerId(EnvironmentModel model, String domainId) throws FMWEnvSpecException
    {
        return model.getDomainById(domainId).getAdminServerId();
    }

    public List<String> getServerIds(EnvironmentModel model, String domainId) throws FMWEnvSpecException
    {
        List<String> ids = new ArrayList<String>();
        for (ServerBinding binding : model.getDomainById(domainId).getServerBindings())
        {
            ids.add(binding.getServerRef());
        }
        return ids;
    }

    /** The servers of the domain at domainPath, of the home at homePath, on a host with one of the addresses. */
    public List<String> getServerIds(EnvironmentModel model, List<String> addresses, String domainPath, String homePath)
    {
        List<String> ids = new ArrayList<String>();
        for (MappedDomain domain : mappedDomains(model, addresses, domainPath, homePath))
        {
            ids.addAll(domain.getServerRefs());
        }
        return ids;
    }

    public String getNodeManagerId(EnvironmentModel model, List<String> addresses, String domainPath, String homePath)
    {
        for (MappedDomain domain : mappedDomains(model, addresses, domainPath, homePath))
        {
            if (domain.getNodeManager() != null)
            {
                return domain.getNodeManager().getId();
            }
        }
        return null;
    }

    public String getServerListenAddress(EnvironmentModel model, String serverId) throws FMWEnvSpecException
    {
        return binding(model, serverId).getListenAddress();
    }

    public boolean isAdminServer(EnvironmentModel model, String serverId) throws FMWEnvSpecException
    {
        for (Domain domain : model.getTopology().getDomains())
        {
            if (serverId.equals(domain.getAdminServerId()))
            {
                return true;
            }
        }
        binding(model, serverId);
        return false;
    }

    private ServerBinding binding(EnvironmentModel model, String serverId) throws FMWEnvSpecException
    {
        for (Domain domain : model.getTopology().getDomains())
        {
            for (ServerBinding binding : domain.getServerBindings())
            {
                if (binding.getServerRef().equals(serverId))
                {
                    return binding;
                }
            }
        }
        throw new FMWEnvSpecException("No server " + serverId + " in the environment model.");
    }

    private Host host(EnvironmentModel model, String hostId)
    {
        for (Host host : model.getHosts())
        {
            if (host.getId().equals(hostId))
            {
                return host;
            }
        }
        return null;
    }

    private List<MappedDomain> mappedDomains(EnvironmentModel model, List<String> addresses, String domainPath, String homePath)
    {
        List<MappedDomain> found = new ArrayList<MappedDomain>();
        for (Host host : model.getHosts())
        {
            if (addresses.contains(host.getAddress()))
            {
                for (MappedOracleHome home : host.getMappedOracleHomes())
                {
                    if (samePath(home.getOracleHome().getPath(), homePath))
                    {
                        for (MappedDomain domain : home.getMappedDomains())
                        {
                            if (samePath(domain.getDomain().getPath(), domainPath))
                            {
                                found.add(domain);
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    private static boolean samePath(String a, String b)
    {
        return a != null && b != null && new File(a).getAbsoluteFile().toPath().normalize()
            .equals(new File(b).getAbsoluteFile().toPath().normalize());
    }
}
