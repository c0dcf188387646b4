/*
 * Keeps one JAXB context for the PatchArchives root type, built lazily, and uses it to unmarshal
 * and marshal the mapping file. getInstance creates the shared binder on first use and wraps a
 * binding failure in PatchArchiveXmlException. Each load or save makes a fresh unmarshaller or
 * marshaller from that context. Any failure there, I/O or XML, is rethrown as
 * PatchArchiveXmlException naming the file and the cause's message.
 */
package oracle.opatch.opatchutil.archive;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.opatch.opatchutil.archive.jaxb.PatchArchives;

/**
 * Reads and writes the patch archive mapping file (.patch_archive_mapping.xml).
 */
public final class PatchArchiveJaxbBinder
{
    private static PatchArchiveJaxbBinder instance = null;

    private JAXBContext context;

    private PatchArchiveJaxbBinder() throws JAXBException
    {
        context = JAXBContext.newInstance(PatchArchives.class);
    }

    /**
     * Synchronized so two threads cannot both build a context; if construction throws, instance
     * stays null and the next call tries again.
     */
    public static synchronized PatchArchiveJaxbBinder getInstance() throws PatchArchiveXmlException
    {
        if (instance == null)
        {
            try
            {
                instance = new PatchArchiveJaxbBinder();
            }
            catch (JAXBException e)
            {
                throw new PatchArchiveXmlException("Cannot bind the patch archive mapping file.", e);
            }
        }
        return instance;
    }

    public PatchArchives loadFromXML(Path file) throws PatchArchiveXmlException
    {
        try (InputStream in = Files.newInputStream(file))
        {
            return (PatchArchives) context.createUnmarshaller().unmarshal(in);
        }
        catch (Exception e)
        {
            throw new PatchArchiveXmlException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    public void saveToXML(PatchArchives archives, Path file) throws PatchArchiveXmlException
    {
        try (OutputStream out = Files.newOutputStream(file))
        {
            Marshaller marshaller = context.createMarshaller();
            // Formatted output writes the XML indented, with one element per line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(archives, out);
        }
        catch (Exception e)
        {
            throw new PatchArchiveXmlException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }
}
