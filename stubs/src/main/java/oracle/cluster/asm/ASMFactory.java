// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.asm;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.ClusterException;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class ASMFactory
{
    private final ClusterDescription desc;

    private ASMFactory(ClusterDescription desc)
    {
        this.desc = desc;
    }

    public static ASMFactory getInstance() throws SoftwareModuleException
    {
        try
        {
            return new ASMFactory(ClusterDescription.get());
        }
        catch (ClusterException e)
        {
            throw new SoftwareModuleException(e.getMessage(), e);
        }
    }

    /**
     * The ASM of the cluster; none when the description lists no ASM instances.
     */
    public ASM getASM() throws NotExistsException, SoftwareModuleException
    {
        if (desc.list("asm.instances").isEmpty())
        {
            throw new NotExistsException("PRCA-1002 : ASM is not configured");
        }
        return new ASM(desc);
    }
}
