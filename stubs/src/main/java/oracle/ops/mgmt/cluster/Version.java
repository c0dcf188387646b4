// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.ops.mgmt.cluster;

public class Version
{
    private final String version;

    public Version(String version)
    {
        this.version = version;
    }

    @Override
    public String toString()
    {
        return version;
    }
}
