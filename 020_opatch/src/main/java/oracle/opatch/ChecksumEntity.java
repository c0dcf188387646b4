package oracle.opatch;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * One file entry of a patch's checksum file ("checksum_info" with "file" elements carrying
 * "path", "checksum" and the optional "app_dir"). A checksum of "-1" is still to be computed. A
 * relative path is taken below the Oracle home, or below the current version directory of its
 * application directory.
 */
public class ChecksumEntity
{
    private String path;
    private String checksum;
    private String appDir;

    public ChecksumEntity(String path, String checksum, String appDir)
    {
        this.path = path;
        // Null or empty becomes "-1", the marker for a checksum still to compute.
        this.checksum = (checksum == null || checksum.equals("")) ? "-1" : checksum;
        // Null becomes "" so the appDir.equals checks never fail on null.
        this.appDir = (appDir == null) ? "" : appDir;
    }

    public String getPath()
    {
        return path;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public String getAppDir()
    {
        return appDir;
    }

    /** Computes the checksum of the file this entry names in the home. */
    public void setChecksum(String oracleHomePath, PatchObject pObject)
    {
        String file = getComputeFilePath(oracleHomePath, pObject);
        try
        {
            // Replaces the stored value, including a "-1" marker.
            checksum = OPatchSessionHelper.computeChecksum(file);
        }
        catch (IOException e)
        {
            // IOException is rethrown unchecked with the file name, so callers need not declare
            // it.
            throw new RuntimeException("Cannot compute checksum of \"" + file + "\"", e);
        }
    }

    public String getComputeFilePath(String oracleHomePath, PatchObject pObject)
    {
        Map<String, String> verDirs = pObject.getCurrentAppVerDirs();
        // Current version directories are used only when the patch reports a non-empty map;
        // otherwise its application version.
        return getComputeFilePath(oracleHomePath, verDirs != null && verDirs.size() > 0,
                                  pObject.getApplicationVersion(), verDirs);
    }

    /**
     * The file path in the home. With an application directory the file lies in its version
     * directory: the current one from currentAppVerDirs when useCurrentDirs is set, else
     * appVersion.
     */
    public String getComputeFilePath(String oracleHomePath, boolean useCurrentDirs,
                                     String appVersion, Map currentAppVerDirs)
    {
        // Absolute paths are taken as they are, ignoring home and application directory.
        if (new File(path).isAbsolute())
            return path;
        StringBuffer buff = new StringBuffer(oracleHomePath);
        if (!appDir.equals(""))
        {
            buff.append(File.separator).append(appDir);
            // With current dirs, an appDir missing from the map gives no version directory;
            // appVersion is not used then.
            String ver = useCurrentDirs && currentAppVerDirs != null
                ? (String)currentAppVerDirs.get(appDir) : appVersion;
            if (ver != null && !ver.equals(""))
                buff.append(File.separator).append(ver);
        }
        // Example: home /u01/oh, app_dir app1, version 1.2 and path lib/a.jar give
        // /u01/oh/app1/1.2/lib/a.jar with / as separator.
        buff.append(File.separator).append(path);
        return buff.toString();
    }

    public String toString()
    {
        return "file \"" + path + "\" checksum \"" + checksum + "\""
            + (appDir.equals("") ? "" : " app_dir \"" + appDir + "\"");
    }
}
