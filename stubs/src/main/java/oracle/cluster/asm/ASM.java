// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.asm;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.AlreadyStoppedException;

public class ASM
{
    private final ClusterDescription desc;

    ASM(ClusterDescription desc)
    {
        this.desc = desc;
    }

    public String getName()
    {
        return desc.value("asm.name", "+ASM");
    }

    public List<ASMInstance> instances() throws AlreadyStoppedException, SoftwareModuleException
    {
        if (!desc.flag("crs.running"))
        {
            throw new AlreadyStoppedException("PRCA-1004 : ASM is stopped");
        }
        List<ASMInstance> out = new ArrayList<ASMInstance>();
        for (String spec : desc.list("asm.instances"))
        {
            out.add(new ASMInstance(spec));
        }
        return out;
    }
}
