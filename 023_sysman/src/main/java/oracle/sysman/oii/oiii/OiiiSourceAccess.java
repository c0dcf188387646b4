package oracle.sysman.oii.oiii;

import java.io.File;
import java.io.IOException;

import oracle.sysman.oii.oiix.OiixNextGenUtil;

/**
 * Where a session installs from: the root of the stage (the disk in use, for a stage on several
 * disks), with the files of each component under Components/&lt;name&gt;/&lt;version&gt;/DataFiles.
 * A stage on a web server (http:) cannot be read from here.
 */
public class OiiiSourceAccess
{
    private String m_root;
    private int m_disk = 1;

    public OiiiSourceAccess(String root)
    {
        m_root = root;
    }

    public String getAbsoluteSourceRoot()
    {
        return isHttpStage() ? m_root : new File(m_root).getAbsolutePath();
    }

    public boolean isHttpStage()
    {
        // The check is case-sensitive: only lower-case http: and https: prefixes count as a web
        // stage.
        return m_root.startsWith("http:") || m_root.startsWith("https:");
    }

    public OiiiStageInventory getStageInventory()
    {
        return OiixNextGenUtil.getStageinventory();
    }

    /**
     * Reads the stage from then on from the disk at that location.
     */
    public void createFileLoader(String location, int disk) throws IOException
    {
        // Checked before switching, so a missing disk leaves the current root and disk number in
        // place.
        if (!new File(location).isDirectory())
        {
            throw new IOException("The disk " + disk + " is not at " + location);
        }
        m_root = location;
        m_disk = disk;
    }

    public int getDisk()
    {
        return m_disk;
    }

    /**
     * The jar of files of the component.
     * @param destDir unused here: the jar is read where it is
     */
    public String fetchCompFilesJar(OiiiCompInstallID compID, String jarName, String destDir) throws IOException
    {
        if (isHttpStage())
        {
            // SocketException is an IOException, so callers that catch IOException get it too.
            throw new java.net.SocketException("The stage " + m_root + " on a web server cannot be reached.");
        }
        // For component oracle.x, version 1.0 and jar a.jar, this gives
        // <root>/Components/oracle.x/1.0/DataFiles/a.jar.
        File jar = new File(new File(new File(new File(getAbsoluteSourceRoot(), "Components"), compID.getName()),
            compID.getVersion().getVerString()), "DataFiles" + File.separator + jarName);
        if (!jar.isFile())
        {
            throw new IOException("The stage has no file " + jar);
        }
        return jar.getPath();
    }

    /**
     * Done with the jar fetched; it was read in place, so nothing is left to clean up.
     */
    public void releaseCompFilesJar(OiiiCompInstallID compID, String jar)
    {
    }
}
