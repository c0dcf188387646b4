package oracle.opatch;

import java.io.File;
import java.nio.file.Paths;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The sql metadata of a patch (etc/config/patchmd.xml): the script to run against the database
 * after apply ("apply_sql") or after rollback ("rollback_sql"), each with a "path" below the
 * Oracle home. A script is only taken when one of the patch's copy actions delivers it.
 */
public class PatchmdXml
{
    private String sqlPath = "";

    public PatchmdXml(String oracleHomePath, String patchLocation, boolean apply,
                      ListIterator copyActions, String patchID)
    {
        String md = PatchObject.getEtcConfigPath(patchLocation) + File.separator + "patchmd.xml";
        // A patch without patchmd.xml has no sql, and sqlPath stays "".
        if (!new File(md).isFile())
            return;
        try
        {
            Document doc = PatchObjectUtil.parseXMLFile(Paths.get(md));
            NodeList list = doc.getElementsByTagName(apply ? "apply_sql" : "rollback_sql");
            if (list.getLength() == 0)
                return;
            // Only the first matching element is used; later ones are ignored.
            String rel = PatchObjectUtil.filterString(
                ((Element)list.item(0)).getAttribute("path"));
            String script = oracleHomePath + File.separator + rel;
            // This consumes copyActions: the iterator is left just past the match or at its end,
            // so a caller must rewind it before reading it again.
            while (copyActions != null && copyActions.hasNext())
            {
                CopyAction ca = (CopyAction)copyActions.next();
                // Paths are compared as File objects, not canonical paths, so "a/../b" does not
                // match "b".
                if (new File(ca.getParentFilePath(oracleHomePath)).equals(new File(script)))
                {
                    sqlPath = script;
                    return;
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot read \"" + md + "\" of patch " + patchID + ": "
                                       + e.getMessage(), e);
        }
    }

    /** The script to run; "" when the patch has none. */
    public String getSqlPath()
    {
        return sqlPath;
    }
}
