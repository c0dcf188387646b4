// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: makes the targets of the v2 actions.
package oracle.fmwplatform.envspec.model.targets;

public class ModelTargetFactory
{
    public static ModelTarget createDomainTarget(String domainId)
    {
        return new ModelTarget(ModelTarget.Type.DOMAIN, domainId, null);
    }

    public static ModelTarget createServerInDomainTarget(String serverId, String domainId)
    {
        return new ModelTarget(ModelTarget.Type.SERVER, serverId, domainId);
    }

    public static ModelTarget createNodeManagerOnHostTarget(String nodeManagerId, String hostId)
    {
        return new ModelTarget(ModelTarget.Type.NODEMANAGER, nodeManagerId, hostId);
    }
}
