package oracle.opatch;

import java.io.File;

/**
 * Paths for the middleware clients run by the SDK's deploy and automation actions.
 */
public class FMWClientFactory
{
    /** home, path and file joined by one separator each, e.g. "OH/test/release/my.ear". */
    public static String sanitizePath(String oracleHomePath, String path, String fileName)
    {
        StringBuffer buff = new StringBuffer();
        for (String part : new String[] { oracleHomePath, path, fileName })
        {
            // Null or empty parts are skipped, so ("OH", null, "my.ear") gives "OH/my.ear" and
            // three missing parts give "".
            if (part == null || part.equals(""))
                continue;
            String p = PatchObjectUtil.getPlatformDependentPath(part);
            if (buff.length() > 0)
            {
                // Later parts lose leading separators, and one is added only if the buffer lacks
                // it: "OH/" and "/test" give "OH/test". The first part keeps its own.
                while (p.startsWith(File.separator))
                    p = p.substring(1);
                if (buff.charAt(buff.length() - 1) != File.separatorChar)
                    buff.append(File.separator);
            }
            buff.append(p);
        }
        return buff.toString();
    }

    /** Scratch folder of a patch's automation steps, in the patch's storage of the home. */
    public static String getTempLocation(String oracleHomePath, String cookedPatchID)
    {
        return OPatchEnv.getRollbackDirectoryPath(oracleHomePath, cookedPatchID) + File.separator
            + "fmw_temp";
    }
}
