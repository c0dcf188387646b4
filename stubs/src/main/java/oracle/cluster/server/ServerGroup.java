// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The servers a database runs on: its configured nodes (administrator managed) or a server pool
 * (policy managed) of the description.
 */
public class ServerGroup
{
    private final String pool;
    private final List<String> configured;
    private final List<String> running;

    public ServerGroup(String pool, List<String> configured, List<String> running)
    {
        this.pool = pool;
        this.configured = configured;
        this.running = running;
    }

    public boolean isServerPool()
    {
        return pool != null;
    }

    public List<Server> configuredServers() throws ServerGroupException
    {
        return servers(configured);
    }

    /**
     * The servers of the group where the database's instances run.
     */
    public List<Server> servers() throws ServerGroupException
    {
        return servers(running);
    }

    private static List<Server> servers(List<String> nodes)
    {
        List<Server> out = new ArrayList<Server>();
        for (String n : nodes)
        {
            out.add(new Server(new Node(n)));
        }
        return out;
    }
}
