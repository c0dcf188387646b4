/*
 * Turns bundle.xml text into a SystemPatchBundleXML with JAXB. The constructor builds the
 * unmarshaller once and every readBundle call reuses it; JAXB unmarshallers are not thread-safe,
 * so one helper should not be used by several threads at once.
 */
package dbmodel.util;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;

import dbmodel.bundle_xml.SystemPatchBundleXML;

/**
 * Reads the bundle.xml of an engineered system patch.
 */
public class BundleXmlHelper {
    private final Unmarshaller unmarshaller;

    public BundleXmlHelper() throws BundleXmlException {
        try {
            unmarshaller = JAXBContext.newInstance(SystemPatchBundleXML.class).createUnmarshaller();
        } catch (JAXBException e) {
            throw new BundleXmlException("Failed to create JAXB context due to: " + e, e);
        }
    }

    /**
     * The bundle of the given bundle.xml text.
     */
    public SystemPatchBundleXML readBundle(String xmlContent) throws BundleXmlException, BundleValidationException {
        // Null input is reported as a BundleXmlException, not as a validation failure.
        if (xmlContent == null) {
            throw new BundleXmlException("bundle.xml is null!");
        }
        try {
            return (SystemPatchBundleXML) unmarshaller.unmarshal(new StringReader(xmlContent));
        } catch (UnmarshalException e) {
            // UnmarshalException is a subclass of JAXBException, which is caught below, so it has
            // to be caught first; the linked exception's message is preferred when there is one.
            throw new BundleValidationException("bundle.xml is not valid: "
                + (e.getLinkedException() != null ? e.getLinkedException().getMessage() : e.getMessage()), e);
        } catch (JAXBException e) {
            throw new BundleXmlException("Unexpected error " + e + " occured while unmarshalling bundle.xml", e);
        }
    }
}
