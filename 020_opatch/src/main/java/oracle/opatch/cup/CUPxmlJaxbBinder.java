/*
 * Converts between PatchComponentInfoCUP objects and the files_changed_by_oui XML file, checking
 * both directions against an XSD loaded from the classpath beside this class. getInstance creates
 * one shared instance on first use, and that instance's single marshaller and unmarshaller serve
 * every later load and save.
 */
package oracle.opatch.cup;

import com.oracle.cie.common.SecureUnmarshaller;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.opatch.cup.jaxb.PatchComponentInfoCUP;
import oracle.opatch.opatchlogger.OLogger;

public class CUPxmlJaxbBinder
{
    private static final String xsdSchema = "files_changed_by_oui.xsd";
    private Marshaller marshaller;
    private Unmarshaller unmarshaller;
    private Schema schema;
    private volatile static CUPxmlJaxbBinder instance = null;

    public static CUPxmlJaxbBinder getInstance() throws Exception
    {

        // The lock is taken on every call, so two threads cannot both see null and build separate
        // JAXB contexts.
        synchronized (CUPxmlJaxbBinder.class)
        {
            if (instance == null)
            {
                instance = new CUPxmlJaxbBinder();
            }
        }
        return instance;
    }

    private CUPxmlJaxbBinder() throws Exception
    {
        try
        {
            final JAXBContext ctx = JAXBContext.newInstance(PatchComponentInfoCUP.class);
            final SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // getResource resolves the schema name relative to this class's package, so the XSD
            // has to be packaged next to this class.
            schema = schemaFactory.newSchema(getClass().getResource(xsdSchema));
            marshaller = ctx.createMarshaller();
            marshaller.setSchema(schema);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.FALSE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            unmarshaller = ctx.createUnmarshaller();
            // Giving both directions the same schema means reading and writing reject the same
            // invalid documents.
            unmarshaller.setSchema(schema);
        }
        catch (Exception e)
        {
            // Any setup failure, including a missing or invalid schema, is reported as one
            // CUPXmlException with a fixed message.
            throw new CUPXmlException("Failed to initialize jaxb context");
        }
    }

    public PatchComponentInfoCUP loadFromXML(Path xmlFile) throws CUPXmlException
    {
        OLogger.debug(" Loading Patch Info From Poh files_changed_by_oui.xml");
        // Null, missing, non-regular or unreadable paths are rejected before any stream is opened.
        if ((null != xmlFile) && Files.exists(xmlFile) && Files.isRegularFile(xmlFile) &&
                             Files.isReadable(xmlFile))
        {
            try(InputStream inputStream = Files.newInputStream(xmlFile))
            {
                final PatchComponentInfoCUP PatchCompInfoObj = (PatchComponentInfoCUP) SecureUnmarshaller.unmarshal(unmarshaller, inputStream);
                return PatchCompInfoObj;
            }
            catch (Exception e)
            {
                // Any read, parse or schema error raised while unmarshalling is rethrown as
                // CUPXmlException with the cause's text appended.
                throw new CUPXmlException("Can not unmarshal object:" + e);
            }
        }
        else
        {
            throw new CUPXmlException("Can not load Xml from an invalid File.");
        }
    }

    public void saveToXML(PatchComponentInfoCUP CUPObject, Path xmlFile) throws CUPXmlException
    {
        OLogger.debug("Marshal to file " + xmlFile);
        // A missing file is created; an existing path must be a readable regular file, and its
        // content is replaced because newOutputStream truncates by default.
        if (!Files.exists(xmlFile) || (Files.isRegularFile(xmlFile) && Files.isReadable(xmlFile)))
        {
            try(OutputStream outputStream = Files.newOutputStream(xmlFile))
            {
                // The marshaller checks the object against the schema, so an object that breaks it
                // ends in CUPXmlException.
                marshaller.marshal(CUPObject, outputStream);
                OLogger.debug("Finish Save files_change_by_oui XML.");
            }
            catch (Exception e)
            {
                throw new CUPXmlException("Can not marshal the object:" + e);
            }
        }
        else
        {
            throw new CUPXmlException("Can not load Xml from an invalid File.");
        }
    }
}
