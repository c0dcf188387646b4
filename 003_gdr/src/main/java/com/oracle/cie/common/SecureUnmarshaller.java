package com.oracle.cie.common;

import java.io.InputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Unmarshals XML with a parser that refuses document type declarations, so no external entity
 * of the document is ever read.
 */
public class SecureUnmarshaller {
    /**
     * Static use only.
     */
    private SecureUnmarshaller() {
    }

    public static Object unmarshal(Unmarshaller unmarshaller, InputStream in)
        throws JAXBException, SAXException, ParserConfigurationException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // JAXB binds elements by namespace, so the reader must report namespaces.
        spf.setNamespaceAware(true);
        // A parser that does not know a feature makes setFeature throw, so nothing is read with
        // such a parser.
        spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // External entities are turned off as well, as a second guard.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        return unmarshaller.unmarshal(new SAXSource(reader, new InputSource(in)));
    }
}
