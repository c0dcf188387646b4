// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.database;

public enum DatabaseType
{
    RAC,
    RACOneNode,
    SINGLE
}
