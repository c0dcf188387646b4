// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.cmdtools;

import oracle.cluster.common.ClusterDescription;

public class SRVCTLUtil
{
    private final String crsHome;

    public SRVCTLUtil(String crsHome)
    {
        this.crsHome = crsHome;
        ClusterDescription.seenHome(crsHome);
    }

    /**
     * The home of the management database (mgmtdb.home), or an empty string when there is none.
     */
    public String getMgmtDBHome()
    {
        ClusterDescription d = ClusterDescription.find();
        if (d == null || !d.isCrsHome(crsHome))
        {
            return "";
        }
        String home = d.path("mgmtdb.home");
        return home == null ? "" : home;
    }
}
