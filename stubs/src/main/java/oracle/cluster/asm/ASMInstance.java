// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.asm;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.server.Node;

/**
 * An ASM instance of the description's asm.instances: "name@node".
 */
public class ASMInstance
{
    private final String name;
    private final Node node;

    ASMInstance(String spec)
    {
        String[] parts = spec.split("@");
        this.name = parts[0];
        this.node = new Node(parts.length > 1 ? parts[1] : "");
    }

    public String getName()
    {
        return name;
    }

    public Node node() throws SoftwareModuleException
    {
        return node;
    }
}
