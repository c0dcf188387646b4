package oracle.sysman.oii.oiip.oiipg;

import java.io.File;

/**
 * Tells whether this host is a node of a cluster: it is when the clusterware's registry pointer
 * (/etc/oracle/ocr.loc, or /var/opt/oracle/ocr.loc on Solaris and HP-UX) exists.
 */
public class OiipgDetectCluster
{
    private static final OiipgDetectCluster instance = new OiipgDetectCluster();

    public static OiipgDetectCluster getDetectCluster()
    {
        return instance;
    }

    public boolean isClusterMode()
    {
        // isFile, not exists: a folder of that name does not count. The check is made anew on each
        // call.
        return new File("/etc/oracle/ocr.loc").isFile() || new File("/var/opt/oracle/ocr.loc").isFile();
    }
}
