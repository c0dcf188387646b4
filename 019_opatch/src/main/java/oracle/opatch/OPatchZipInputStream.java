package oracle.opatch;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A zip input stream that also knows the Unix mode of each entry, read from the central
 * directory of the zip file.
 */
public class OPatchZipInputStream extends ZipInputStream
{
    private final String zipFile;

    public OPatchZipInputStream(InputStream in, String zipFile)
    {
        super(in);
        // The path is kept so the zip can be opened a second time. Reading modes never moves this
        // stream.
        this.zipFile = zipFile;
    }

    /** Entry name to Unix mode (0 when the zip keeps none). */
    public HashMap getPermissionInfo() throws IOException
    {
        HashMap modes = new HashMap();
        // Modes are kept only in the central directory, which this stream does not read. A
        // separate ZipFile is opened for them and closed before returning.
        try (ZipFile zip = new ZipFile(zipFile))
        {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements())
            {
                ZipArchiveEntry e = entries.nextElement();
                // The value can hold the file type bits as well as the permissions: 0100644 octal
                // is a regular file with rw-r--r--. A duplicate entry name keeps the last mode
                // read.
                modes.put(e.getName(), Integer.valueOf(e.getUnixMode()));
            }
        }
        return modes;
    }
}
