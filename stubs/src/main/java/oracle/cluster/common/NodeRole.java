// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.common;

/**
 * The role a node is configured for in a cluster.
 */
public enum NodeRole
{
    HUB("hub"),
    LEAF("leaf");

    private final String roleStr;

    NodeRole(String roleStr)
    {
        this.roleStr = roleStr;
    }

    public String getRoleStr()
    {
        return roleStr;
    }
}
