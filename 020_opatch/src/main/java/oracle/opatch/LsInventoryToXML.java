/*
 * Loads an Oracle home's inventory through PrereqSession's read services and streams it as
 * hand-built XML text. createXML gathers the home name, path, cluster-home flag, local node,
 * components, patches and homes, and process writes them in a fixed order of sections. Every
 * attribute value goes through x before it is placed between double quotes.
 */
package oracle.opatch;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.ipm.InstalledComponent;

/**
 * Writes an Oracle Home inventory as XML ("opatch lsinventory -xml"). CompareInventorySession
 * reads the same layout:
 * <pre>
 * &lt;INVENTORY&gt;
 *   &lt;HOME NAME="" LOCATION="" CRS="" LOCAL_NODE=""&gt;&lt;NODE NAME=""/&gt;...&lt;/HOME&gt;
 *   &lt;ORACLE_HOMES&gt;&lt;ORACLE_HOME NAME="" LOCATION=""/&gt;...&lt;/ORACLE_HOMES&gt;
 *   &lt;COMPONENTS&gt;&lt;COMPONENT ID="" NAME="" VERSION=""/&gt;...&lt;/COMPONENTS&gt;
 *   &lt;PATCHES&gt;&lt;PATCH ID="" UPI="" DESCRIPTION="" APPLIED="" CREATED=""&gt;&lt;BUG ID=""/&gt;...&lt;/PATCH&gt;...&lt;/PATCHES&gt;
 * &lt;/INVENTORY&gt;
 * </pre>
 */
public class LsInventoryToXML
{
    private LsInventoryToXML() {}

    /** Loads the inventory of the home and writes it to out. */
    public static void createXML(String oracleHomePath, OutputStream out) throws IOException
    {
        IIPMReadServices rs = PrereqSession.getReadServices(oracleHomePath);
        // The node list passed here is always empty, so XML from createXML never has NODE elements
        // under HOME; only other callers of process can supply nodes.
        process(out, rs.getOracleHomeName(), oracleHomePath, rs.isCRSHome(), rs.getLocalNode(),
            new String[0], rs.getInstalledComponents(), rs.getAllInstalledPatches(), rs.getOracleHomes());
    }

    public static void process(OutputStream out, String oracleHomeName, String oracleHomePath,
                               boolean isCRS, String localNode, String[] nodeList,
                               InstalledComponent[] comps, OneOffEntry[] oneOffs,
                               OPatchSDK.OracleHome[] oracleHomes) throws IOException
    {
        // The writer encodes in UTF-8 to match the declaration written next. It is flushed at the
        // end but never closed, so out stays open and remains the caller's to close.
        Writer w = new OutputStreamWriter(out, "UTF-8");
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<INVENTORY>\n");
        w.write("  <HOME NAME=\"" + x(oracleHomeName) + "\" LOCATION=\"" + x(oracleHomePath)
            + "\" CRS=\"" + isCRS + "\" LOCAL_NODE=\"" + x(localNode) + "\">\n");
        // A null array is treated like an empty one: the guard stops the loop before any index,
        // leaving the enclosing element with no children.
        for (int i = 0; nodeList != null && i < nodeList.length; i++) {
            w.write("    <NODE NAME=\"" + x(nodeList[i]) + "\"/>\n");
        }
        w.write("  </HOME>\n  <ORACLE_HOMES>\n");
        for (int i = 0; oracleHomes != null && i < oracleHomes.length; i++) {
            w.write("    <ORACLE_HOME NAME=\"" + x(String.valueOf(oracleHomes[i].getName()))
                + "\" LOCATION=\"" + x(oracleHomes[i].getLocation()) + "\"/>\n");
        }
        w.write("  </ORACLE_HOMES>\n  <COMPONENTS>\n");
        for (int i = 0; comps != null && i < comps.length; i++) {
            w.write("    <COMPONENT ID=\"" + x(comps[i].getID()) + "\" NAME=\""
                + x(String.valueOf(comps[i].getName())) + "\" VERSION=\"" + x(comps[i].getVersion()) + "\"/>\n");
        }
        w.write("  </COMPONENTS>\n  <PATCHES>\n");
        // Each patch is written as an open PATCH tag, its BUG children, then its own closing tag,
        // so the bugs stay nested inside the patch that fixes them.
        for (int i = 0; oneOffs != null && i < oneOffs.length; i++) {
            OneOffEntry e = oneOffs[i];
            w.write("    <PATCH ID=\"" + x(e.getID()) + "\" UPI=\"" + x(e.getPSENumber())
                + "\" DESCRIPTION=\"" + x(e.getPatchDesc()) + "\" APPLIED=\"" + x(String.valueOf(e.getAppliedDate()))
                + "\" CREATED=\"" + x(e.getCreationDate()) + "\">\n");
            String[] bugs = e.getBugIDsFixed();
            // A patch whose bug list is null or empty still gets its closing tag, with no BUG
            // lines between.
            for (int j = 0; bugs != null && j < bugs.length; j++) {
                w.write("      <BUG ID=\"" + x(bugs[j]) + "\"/>\n");
            }
            w.write("    </PATCH>\n");
        }
        w.write("  </PATCHES>\n</INVENTORY>\n");
        w.flush();
    }

    /**
     * A null value becomes an empty attribute; for example, a patch with no creation date is
     * written with CREATED="". Any other value is passed through XMLConverter.getXMLString first.
     */
    private static String x(String s)
    {
        return (s == null) ? "" : XMLConverter.getXMLString(s);
    }
}
