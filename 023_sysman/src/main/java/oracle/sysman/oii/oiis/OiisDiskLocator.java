package oracle.sysman.oii.oiis;

import java.io.File;
import java.io.IOException;

import oracle.sysman.oii.oiic.OiicSessionContext;
import oracle.sysman.oii.oiii.OiiiCdLabel;
import oracle.sysman.oii.oiii.OiiiDiskNotFoundException;

/**
 * Finds a disk of a stage on several disks: the folder Disk&lt;n&gt; beside the one in use, whose
 * label is the stage's, for that disk.
 */
public class OiisDiskLocator
{
    private final OiicSessionContext m_context;

    public OiisDiskLocator(OiicSessionContext context)
    {
        m_context = context;
    }

    /**
     * Looks in the parent of root for the folder Disk<n>; for root /stage/Disk1 and disk 2 that is
     * /stage/Disk2. Both label and disk number must match, so a folder of another stage, or a
     * misnumbered disk, is refused.
     */
    public String getDiskLocation(String root, String label, int disk) throws OiiiDiskNotFoundException
    {
        File parent = new File(root).getAbsoluteFile().getParentFile();
        File dir = new File(parent, "Disk" + disk);
        try
        {
            OiiiCdLabel found = new OiiiCdLabel();
            found.readLabelFile(dir.getPath());
            if (label.equals(found.getLabel()) && found.getDiskNumber() == disk)
            {
                return dir.getPath();
            }
        }
        catch (IOException e)
        {
            // not there, or no label
        }
        throw new OiiiDiskNotFoundException("The disk " + disk + " of " + label + " was not found at " + dir);
    }
}
