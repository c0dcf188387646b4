// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: how its start and stop actions reach a domain's servers and node manager, through
// the domain's own scripts in <domain>/bin (startWebLogic.sh and stopWebLogic.sh for the admin
// server, startManagedWebLogic.sh and stopManagedWebLogic.sh <server> <admin url> for the others,
// startNodeManager.sh and stopNodeManager.sh).
package oracle.fmwplatform.actionframework;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.fmwplatform.envspec.exception.FMWEnvSpecException;
import oracle.fmwplatform.envspec.model.EnvironmentModel;
import oracle.fmwplatform.envspec.model.topology.Domain;
import oracle.fmwplatform.envspec.model.topology.Host;
import oracle.fmwplatform.envspec.model.topology.MappedDomain;
import oracle.fmwplatform.envspec.model.topology.MappedOracleHome;
import oracle.fmwplatform.envspec.model.topology.ServerBinding;

public final class DomainScripts
{
    /** Exit code and output of a script. */
    public static final class Outcome
    {
        public final int code;
        public final String output;

        Outcome(int code, String output)
        {
            this.code = code;
            this.output = output;
        }
    }

    private DomainScripts()
    {
    }

    public static Outcome server(EnvironmentModel model, String domainId, String serverId, boolean start)
        throws FMWEnvSpecException, IOException
    {
        Domain domain = model.getDomainById(domainId);
        List<String> command = new ArrayList<String>();
        if (serverId.equals(domain.getAdminServerId()))
        {
            command.add(script(domain, start ? "startWebLogic.sh" : "stopWebLogic.sh"));
        }
        else
        {
            command.add(script(domain, start ? "startManagedWebLogic.sh" : "stopManagedWebLogic.sh"));
            command.add(serverId);
            command.add(adminUrl(domain));
        }
        return run(domain, command);
    }

    public static Outcome nodeManager(EnvironmentModel model, String nodeManagerId, boolean start)
        throws FMWEnvSpecException, IOException
    {
        for (Host host : model.getHosts())
        {
            for (MappedOracleHome home : host.getMappedOracleHomes())
            {
                for (MappedDomain mapped : home.getMappedDomains())
                {
                    if (mapped.getNodeManager() != null && mapped.getNodeManager().getId().equals(nodeManagerId))
                    {
                        List<String> command = new ArrayList<String>();
                        command.add(script(mapped.getDomain(), start ? "startNodeManager.sh" : "stopNodeManager.sh"));
                        return run(mapped.getDomain(), command);
                    }
                }
            }
        }
        throw new FMWEnvSpecException("No node manager " + nodeManagerId + " in the environment model.");
    }

    private static String script(Domain domain, String name)
    {
        return new File(domain.getPath(), "bin/" + name).getAbsolutePath();
    }

    private static String adminUrl(Domain domain)
    {
        for (ServerBinding binding : domain.getServerBindings())
        {
            if (binding.getServerRef().equals(domain.getAdminServerId()))
            {
                return "t3://" + binding.getListenAddress() + ":" + binding.getListenPort();
            }
        }
        return null;
    }

    private static Outcome run(Domain domain, List<String> command) throws IOException
    {
        Process process = new ProcessBuilder(command).directory(new File(domain.getPath()))
            .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        try
        {
            return new Outcome(process.waitFor(), output);
        }
        catch (InterruptedException e)
        {
            throw new IOException(e);
        }
    }
}
