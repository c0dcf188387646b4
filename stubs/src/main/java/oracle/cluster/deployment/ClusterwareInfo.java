// Stands in for the cluster management API of the cluster software (another product), which is
// not available here: answers from the sample cluster description (see ClusterDescription).
package oracle.cluster.deployment;

import java.io.File;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.cluster.common.ClusterDescription;
import oracle.cluster.common.NodeRole;
import oracle.cluster.install.InstallException;
import oracle.ops.mgmt.cluster.ClusterInfoException;
import oracle.ops.mgmt.cluster.NoSuchCRSHomeException;
import oracle.ops.mgmt.cluster.NoSuchExecutableException;

/**
 * How the grid home of the description (crs.home) is configured: crs.type is crs (a cluster) or
 * ha (single-instance high availability), crs.running tells whether its stack runs. The software
 * patch level is worked out from the grid home's own inventory.
 */
public class ClusterwareInfo
{
    private static ClusterDescription of(String home)
    {
        ClusterDescription.seenHome(home);
        ClusterDescription d = ClusterDescription.find();
        return d != null && d.isCrsHome(home) ? d : null;
    }

    public boolean isCRSConfigured(String home) throws InstallException
    {
        ClusterDescription d = of(home);
        return d != null && "crs".equalsIgnoreCase(d.value("crs.type", "crs"));
    }

    public boolean isHAConfigured(String home) throws InstallException
    {
        ClusterDescription d = of(home);
        return d != null && "ha".equalsIgnoreCase(d.value("crs.type", "crs"));
    }

    public boolean isCRSRunning(String home) throws InstallException
    {
        return isCRSConfigured(home) && of(home).flag("crs.running");
    }

    public boolean isHARunning(String home) throws InstallException
    {
        return isHAConfigured(home) && of(home).flag("crs.running");
    }

    /**
     * The configured grid home (as the description names it) when the given home is it.
     */
    public String getConfiguredCRSHome(String home) throws InstallException
    {
        ClusterDescription d = of(home);
        if (d == null)
        {
            throw new InstallException("PRCI-1105 : no grid home is configured for " + home);
        }
        return d.path("crs.home");
    }

    public String getCRSActiveVersionString(String home)
        throws NoSuchExecutableException, NoSuchCRSHomeException, ClusterInfoException, InstallException
    {
        return version(home);
    }

    public String getSIHAReleaseVersionString(String home)
        throws NoSuchExecutableException, NoSuchCRSHomeException, ClusterInfoException, InstallException
    {
        return version(home);
    }

    private String version(String home) throws NoSuchCRSHomeException, ClusterInfoException
    {
        if (home == null || !new java.io.File(home).isDirectory())
        {
            throw new NoSuchCRSHomeException("PRKC-1057 : the grid home " + home + " does not exist");
        }
        ClusterDescription d = of(home);
        if (d == null || d.value("crs.version", "").isEmpty())
        {
            throw new ClusterInfoException("PRKC-1056 : no clusterware version is known for " + home);
        }
        return d.value("crs.version");
    }

    /**
     * The unique names of the databases the high availability services manage.
     */
    public List<String> getHAManagedDatabases(String home) throws InstallException
    {
        ClusterDescription d = of(home);
        if (d == null)
        {
            throw new InstallException("PRCI-1105 : no grid home is configured for " + home);
        }
        return d.list("databases");
    }

    /**
     * The role a node of the cluster is configured for (node.<name>.role: hub or leaf, hub when
     * not given).
     */
    public NodeRole getNodeConfigRole(String home, String nodeName) throws InstallException
    {
        ClusterDescription d = of(home);
        if (d == null)
        {
            throw new InstallException("PRCI-1105 : no grid home is configured for " + home);
        }
        return "leaf".equalsIgnoreCase(d.value("node." + nodeName + ".role", "hub")) ? NodeRole.LEAF : NodeRole.HUB;
    }

    /**
     * The software patch level of the grid home on this node: the CRC-32 of the ids of the patches
     * its inventory lists (REF_ID of each ONEOFF in inventory/ContentsXML/comps.xml), sorted and
     * joined by commas; 0 without patches.
     */
    public String getSoftwarePatchLevel(String home) throws InstallException
    {
        if (of(home) == null)
        {
            throw new InstallException("PRCI-1105 : no grid home is configured for " + home);
        }
        TreeSet<String> ids = new TreeSet<String>();
        try
        {
            File comps = new File(home, "inventory/ContentsXML/comps.xml");
            NodeList oneoffs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(comps).getElementsByTagName("ONEOFF");
            for (int i = 0; i < oneoffs.getLength(); i++)
            {
                ids.add(((Element)oneoffs.item(i)).getAttribute("REF_ID"));
            }
        }
        catch (Exception e)
        {
            throw new InstallException("PRCI-1106 : cannot read the inventory of " + home + ": " + e.getMessage(), e);
        }
        if (ids.isEmpty())
        {
            return "0";
        }
        CRC32 crc = new CRC32();
        crc.update(String.join(",", ids).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue());
    }
}
