package oracle.sysman.oix.oixd;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads XML files into DOM documents (no namespaces, no validation; whitespace text is kept).
 */
public class OixdDOMReader
{
  private OixdDOMReader()
  {
  }

  public static Document getDocument(String sFile)
    throws IOException, SAXException, ParserConfigurationException
  {
    // Makes a new factory and builder on each call. A malformed file throws SAXException and an
    // unreadable one IOException.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(sFile));
  }
}
