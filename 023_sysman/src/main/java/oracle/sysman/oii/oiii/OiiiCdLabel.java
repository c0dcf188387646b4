/*
 * Reads a disk's disk.label as a Java properties file. readLabelFile must run before the getters;
 * until then they return null and 0.
 */
package oracle.sysman.oii.oiii;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The label of a disk of a stage: the file disk.label at its root (label=&lt;stage label&gt;,
 * disk=&lt;number&gt;).
 */
public class OiiiCdLabel
{
    public static final String LABEL_FILE = "disk.label";

    private String m_label;
    private int m_diskNumber;

    public void readLabelFile(String location) throws IOException
    {
        Properties p = new Properties();
        // The stream is closed even if loading fails; a missing file raises an IOException.
        try (InputStream in = Files.newInputStream(new File(location, LABEL_FILE).toPath()))
        {
            p.load(in);
        }
        // Null when the file has no label key.
        m_label = p.getProperty("label");
        try
        {
            // The disk number is 1 when the key is absent; "disk=2 " gives 2, and "disk=two"
            // raises the IOException below.
            m_diskNumber = Integer.parseInt(p.getProperty("disk", "1").trim());
        }
        catch (NumberFormatException e)
        {
            // By this point the label has already been taken from this file.
            throw new IOException("The disk label of " + location + " has no disk number.");
        }
    }

    public String getLabel()
    {
        return m_label;
    }

    public int getDiskNumber()
    {
        return m_diskNumber;
    }
}
