/*
 * Checks the file from the XML input option. A missing option or an unreadable file fails before
 * parsing; otherwise the file is parsed with a default JAXP DocumentBuilder and any error becomes
 * a RuntimeException carrying the parser's message.
 */
package oracle.opatch.opatchutil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * Checks that the file given with -xmlinput is well-formed XML.
 */
public final class XmlValidator
{
    private XmlValidator()
    {
    }

    public static void validateXMLFile(String oracleHomePath) throws RuntimeException
    {
        String xml = UtilEnv.getXML();
        if (xml == null || xml.equals(""))
            throw new RuntimeException("Please use -xmlinput to give the XML file to validate.");
        Path file = WrapperFactory.getNioServiceWrapper().getPath(xml);
        if (!Files.isReadable(file))
            throw new RuntimeException("The XML file \"" + xml + "\" does not exist or is not readable.");
        try (InputStream in = Files.newInputStream(file))
        {
            // The default factory does not validate, so only well-formedness is checked, not a DTD
            // or schema; the parsed document is discarded.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        catch (Exception e)
        {
            OLogger.debug(new StringBuffer("XmlValidator: ").append(e.getMessage()));
            throw new RuntimeException("The XML file \"" + xml + "\" is not valid: " + e.getMessage(), e);
        }
    }
}
