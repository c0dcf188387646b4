/*
 * Reads automation XML from a file, path, stream or string into an Automation object tree,
 * optionally checking it first against a schema bundled on the classpath. The path and stream
 * entry points read the whole input into a string line by line, then hand it to the string
 * overload, which validates and unmarshals. One shared instance holds the compiled schema and the
 * JAXB context, both built once when the class initializes. If either fails to build, an unchecked
 * exception ends class initialization. Static helpers turn a patching phase's wrapped actions into
 * a plain list.
 */
package oracle.opatch.automation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import oracle.opatch.automation.jaxb.ActionType;
import oracle.opatch.automation.jaxb.Automation;
import oracle.opatch.automation.jaxb.PatchingPhase;
import oracle.opatch.wrappers.WrapperFactory;

import org.xml.sax.SAXException;

/**
 * Helper to read automation XML. The content is validated against
 * automation.xsd and unmarshalled into the JAXB classes of
 * oracle.opatch.automation.jaxb.
 */

public class AutomationHelper {

    /**
     * Built eagerly during class initialization, so a broken schema or JAXB setup fails on first
     * use of the class rather than on a later read.
     */
    private static final AutomationHelper thisObj = new AutomationHelper();
    private final Schema schema;
    private final JAXBContext jbc;

    private AutomationHelper() {
        // create schema for validation
        SchemaFactory sf =
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        try {
            schema =
                sf.newSchema(this.getClass().getResource("/oracle/opatch/automation/xsd/automation.xsd"));
        } catch (SAXException ex) {
            throw new AutomationXMLException("Automation Schema is not valid",
                                             ex);
        }
        // create JAXB context
        try {
            jbc =
JAXBContext.newInstance("oracle.opatch.automation.jaxb", this.getClass().getClassLoader());
        } catch (JAXBException ex) {
            throw new AutomationXMLException("Failed to get JAXB context", ex);
        }
    }

    public static AutomationHelper getInstance() {
        return thisObj;
    }

    @Deprecated
    public Automation readAutomation(File xmlFile,
                                     boolean validate) throws AutomationXMLValidationException {
        // Converts the File to a Path through the wrapper factory's NIO service, then takes the
        // Path route.
        Path rawAutoPath =
            WrapperFactory.getNioServiceWrapper().getPath(xmlFile.toString());
        return readAutomation(rawAutoPath, validate);
    }

    public Automation readAutomation(Path xmlFile,
                                     boolean validate) throws AutomationXMLValidationException {
        try {
            return readAutomation(getFileContent(xmlFile), validate);
        } catch (IOException e) {
            // The exception message is null, so the wrapped IOException carries the only detail.
            throw new AutomationXMLValidationException(null, e);
        }
    }

    public Automation readAutomation(InputStream stream,
                                     boolean validate) throws AutomationXMLValidationException {
        try {
            return readAutomation(getContent(stream), validate);
        } catch (IOException e) {
            throw new AutomationXMLValidationException(null, e);
        }
    }

    public Automation readAutomation(String content,
                                     boolean validate) throws AutomationXMLValidationException {

        // With validate false, content that breaks schema rules can still unmarshal as long as it
        // maps onto the JAXB classes.
        if (validate) {
            // validate xml file with schema
            Validator v = schema.newValidator();
            try {
                // no external DTDs or schemas are fetched while validating
                v.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                v.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
                // When validating, the content is parsed twice: once here and once by the
                // unmarshaller below.
                v.validate(new StreamSource(new StringReader(content)));
            } catch (SAXException ex) {
                throw new AutomationXMLValidationException("Error validating automation",
                                                           ex);
            } catch (IOException ex) {
                throw new AutomationXMLValidationException("Error reading automation",
                                                           ex);
            }
        }

        // getting classes for parsing
        Unmarshaller unmarshal = null;
        try {
            // A fresh unmarshaller is made for each call because unmarshallers are not
            // thread-safe, while the JAXBContext is.
            unmarshal = jbc.createUnmarshaller();
        } catch (JAXBException ex) {
            throw new AutomationXMLException("Error creating unmarshaller", ex);
        }
        Object obj;
        try {
            // DTDs and external entities are not processed
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // Unmarshalling with a declared type binds the root to Automation whatever the root
            // element is called, so only schema validation checks the root name.
            @SuppressWarnings("unchecked")
            JAXBElement<Automation> root =
                unmarshal.unmarshal(xif.createXMLStreamReader(new StringReader(content)),
                                    Automation.class);
            obj = root.getValue();
        } catch (JAXBException ex) {
            throw new AutomationXMLValidationException("Error unmarshalling automation",
                                                       ex);
        } catch (XMLStreamException ex) {
            throw new AutomationXMLValidationException("Error unmarshalling automation",
                                                       ex);
        }

        // This also rejects a null value, since instanceof is false for null.
        if (!(obj instanceof Automation)) {
            throw new AutomationXMLException("Error: The file does not contain valid Automation XML!",
                                             null);
        }

        return (Automation)obj;
    }

    /**
     * Files.newBufferedReader decodes UTF-8, and each line gets a newline appended, so "a\r\nb"
     * becomes "a\nb\n".
     */
    private String getFileContent(Path path) throws IOException {
        assert path != null;
        assert Files.isRegularFile(path);
        StringBuilder sb = new StringBuilder();
        BufferedReader br = Files.newBufferedReader(path);
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        br.close();
        return sb.toString();
    }

    private String getContent(InputStream is) throws IOException {
        assert is != null;
        StringBuilder sb = new StringBuilder();
        // With no charset given, InputStreamReader uses the platform default. This differs from
        // the UTF-8 used for paths. Closing the reader also closes the caller's stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        br.close();
        return sb.toString();
    }

    /**
     * Same result as getActions; it only delegates.
     */
    public static List<ActionType> getActionOrContextList(PatchingPhase p) {
        return getActions(p);
    }

    public static List<ActionType> getActions(PatchingPhase p) {
        // A null phase yields a new empty list rather than null, so callers can iterate without a
        // check.
        if (p == null)
            return new ArrayList<ActionType>();
        @SuppressWarnings("unchecked")
        List<JAXBElement<? extends ActionType>> jaxbElements =
            p.getAction();
        List<ActionType> result = new ArrayList<ActionType>();
        // Only each element's value is kept. The element name, which may tell action kinds apart,
        // is dropped. The returned list is new, so changing it does not alter the phase.
        for (JAXBElement<? extends ActionType> jaxbElement : jaxbElements) {
            result.add(jaxbElement.getValue());
        }
        return result;
    }

}
