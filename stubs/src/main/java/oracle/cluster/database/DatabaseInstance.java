// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.database;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.server.Node;

/**
 * An instance of a database of the description: "name@node", or "name@node:down" for one that
 * is not running.
 */
public class DatabaseInstance
{
    private final String dbName;
    private final String name;
    private final String nodeName;
    final boolean running;

    public DatabaseInstance(String dbName, String spec)
    {
        this.dbName = dbName;
        String[] parts = spec.split("[@:]");
        this.name = parts[0];
        this.nodeName = parts.length > 1 ? parts[1] : "";
        this.running = parts.length < 3 || !"down".equalsIgnoreCase(parts[2]);
    }

    /**
     * The resource name of the instance.
     */
    public String getName()
    {
        return "ora." + dbName + "." + name + ".inst";
    }

    public String getUserAssignedName()
    {
        return name;
    }

    public boolean isRunning() throws InstanceException, SoftwareModuleException
    {
        return running;
    }

    String nodeName()
    {
        return nodeName;
    }

    public Node node() throws InstanceException
    {
        return new Node(nodeName);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
