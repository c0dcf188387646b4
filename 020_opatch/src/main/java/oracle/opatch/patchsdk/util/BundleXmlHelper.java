/*
 * Turns bundle.xml content from a file path, a string or a stream into a SystemPatchBundleXML
 * object, using one JAXB unmarshaller bound to the bundle XSD. The constructor builds that
 * unmarshaller once, and every readBundle overload reuses it. Schema violations arrive as
 * UnmarshalException and are rethrown as BundleValidationException, while other JAXB failures
 * become BundleXmlException. Error text is shortened by digoutMessage, which walks the cause chain
 * to the first non-blank message.
 */
package oracle.opatch.patchsdk.util;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.UnmarshalException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import oracle.opatch.patchsdk.bundle_xml.SystemPatchBundleXML;
import oracle.opatch.wrappers.WrapperFactory;

import org.xml.sax.SAXException;

/**
 * Assist to parse the the bundle.xml
 *
 */
public class BundleXmlHelper extends BundleXmlUtilBase {

	/**
	 * Creates the helper and its schema-validating unmarshaller.
	 * 
	 * @throws BundleXmlException
	 */
	public BundleXmlHelper() throws BundleXmlException {
		// Set before creatUnmarshaller, because its catch blocks log through this logger.
		logger = Logger.getLogger(getClass().getName());
		creatUnmarshaller();

	}

	private void creatUnmarshaller() throws BundleXmlException {
		try {
			SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// The leading slash makes the lookup start at the classpath root rather than at this
			// class's package.
			Schema schema = sf.newSchema(getClass().getResource("/" + xsdFileName));
			JAXBContext context = JAXBContext.newInstance(getClasses());
			unmarshaller = context.createUnmarshaller();
			// With a schema attached, validation errors stop unmarshalling instead of being
			// ignored. JAXB unmarshallers are not thread-safe, so one helper must not be used by
			// several threads at once.
			unmarshaller.setSchema(schema);
		} catch (JAXBException e) {
			String msg = "Failed to create JAXB context due to: " + digoutMessage(e);
			logger.log(Level.SEVERE, msg);
			throw new BundleXmlException(msg, e);
		} catch (SAXException e) {
			String msg = "The Bundle schema is invalid: " + digoutMessage(e);
			logger.log(Level.SEVERE, msg);
			throw new BundleXmlException(msg, e);
		}

	}

	/**
	 * Handles conversion of an .xml file to the required SystemPatchBundleXML object
	 * 
	 * @param xmlFile
	 *            : The complete xml file path, which required to parsed in xml.
	 * @return SystemPatchBundleXML object
	 * @throws BundleXmlException
	 * @throws BundleValidationException
	 */

	public SystemPatchBundleXML readBundle(Path xmlFile) throws BundleXmlException, BundleValidationException {

		if (xmlFile == null) {
			throw new BundleXmlException("xml file is null!");
		}
		// xmlFileName is static, since main reads it. This path therefore replaces the value for
		// every instance, and it is the name the error messages below report.
		xmlFileName = xmlFile.toAbsolutePath().toString();
		try (InputStream inputStream = Files.newInputStream(xmlFile)) {
			SystemPatchBundleXML bundleObject = (SystemPatchBundleXML) unmarshaller.unmarshal(inputStream);
			return bundleObject;

		} catch (UnmarshalException e) {
			// UnmarshalException extends JAXBException, so it must be caught first; it carries
			// both schema and well-formedness errors.
			String msg = xmlFileName + " is not valid: " + digoutMessage(e) + " Schema is " + xsdFileName;
			logger.log(Level.SEVERE, msg);
			throw new BundleValidationException(msg, e);
		} catch (JAXBException e) {
			String msg = "Unexpected error " + digoutMessage(e) + " occured while unmarshalling " + xmlFileName;
			logger.log(Level.SEVERE, msg);
			throw new BundleXmlException(msg, e);
		} catch (Exception e) {
			// Reached for I/O errors while opening or closing the file, and for a
			// ClassCastException when the root element maps to another type; the exception is
			// wrapped without logging.
			throw new BundleXmlException(e);
		}
	}

	public SystemPatchBundleXML readBundle(String xmlContent) throws BundleValidationException, BundleXmlException {
		try {
			// A null xmlContent makes the StringReader constructor throw NullPointerException,
			// which is not caught here.
			return (SystemPatchBundleXML) unmarshaller.unmarshal(new StringReader(xmlContent));
		} catch (UnmarshalException e) {
			String msg = " bundle.xml is not valid:" + digoutMessage(e) + ". xml is " + xmlContent + " Schema is "
					+ xsdFileName;
			logger.log(Level.SEVERE, msg);
			throw new BundleValidationException(msg, e);
		} catch (JAXBException e) {
			String msg = "Unexpected error " + digoutMessage(e) + " occured while unmarshalling bundle.xml: "
					+ xmlContent;
			logger.log(Level.SEVERE, msg);
			throw new BundleXmlException(msg, e);
		}
	}

	public SystemPatchBundleXML readBundle(InputStream xmlContent)
			throws BundleValidationException, BundleXmlException {
		try {
			// The stream is read but not closed here; the caller keeps ownership of it.
			return (SystemPatchBundleXML) unmarshaller.unmarshal(xmlContent);
		} catch (UnmarshalException e) {
			String msg = " bundle.xml is not valid:" + digoutMessage(e) + ". xml is " + xmlContent + " Schema is "
					+ xsdFileName;
			logger.log(Level.SEVERE, msg);
			throw new BundleValidationException(msg, e);
		} catch (JAXBException e) {
			String msg = "Unexpected error " + digoutMessage(e) + " occured while unmarshalling bundle.xml: "
					+ xmlContent;
			logger.log(Level.SEVERE, msg);
			throw new BundleXmlException(msg, e);
		}
	}

	/**
	 * Test entry point: parses the default bundle xml and the V3 bundle xml.
	 * 
	 * @param args
	 */

	public static void main(String[] args) {
		try {
			BundleXmlHelper helper = new BundleXmlHelper();
			// Reads the file named by xmlFileName as it stands at startup, then the V3 sample. A
			// failure in either read, or in the constructor, lands in the catch below.
			helper.readBundle(WrapperFactory.getNioServiceWrapper().getPath(xmlFileName));

			System.out.println(
					"\n**********  BundleXmlHelper: TESTING System Patch bundle xml: newly generated XSD (model/xml) with old test XML  **************");
			System.out.println("**********************************************************\n");

			System.out.println(
					"\n**********  BundleXmlHelper: TESTING System Patch bundle V3 xml: newly generated XSD (model/xml) with old test v3 XML  **************");
			helper.readBundle(WrapperFactory.getNioServiceWrapper().getPath(xmlV3FileName));

			System.out.println("**********************************************************\n");

		} catch (Throwable t) {
			System.out.println(" Exception = " + t.getMessage());
			t.printStackTrace();
		}

	}

	/**
	 * Method to dig out the exception and show only root-cause message etc.
	 * 
	 * @param t
	 * @return the first non-blank message in the cause chain, or null if there is none
	 */
	static String digoutMessage(Throwable t) {
		// A blank message such as "  " counts as missing. Example: a JAXBException with a null
		// message that wraps a SAXParseException returns the SAXParseException's message. If no
		// link in the chain has text, null comes back, and the callers' string concatenation
		// prints "null".
		if (t.getMessage() == null || t.getMessage().trim().length() == 0) {
			Throwable cause = t.getCause();
			if (cause == null) {
				return null;
			} else {
				return digoutMessage(cause);
			}
		} else {
			return t.getMessage();
		}
	}

}
