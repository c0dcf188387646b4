package oracle.opatch.patchsdk.util;

import java.util.logging.Logger;

import javax.xml.bind.Unmarshaller;

import oracle.opatch.patchsdk.bundle_xml.SystemPatchBundleXML;

/**
 * What a bundle.xml reader shares: the schema (a classpath resource), the JAXB classes it binds
 * to, the unmarshaller and logger of the reader, and the sample files its test entry point reads.
 */
public abstract class BundleXmlUtilBase {
    /** Classpath path of the schema of system_patch_bundle_xml. */
    protected static final String xsdFileName = "oracle/opatch/patchsdk/bundle_xml/system_patch_bundle_xml.xsd";
    /** The bundle.xml read last; the test entry point reads this one. */
    protected static String xmlFileName = "bundle.xml";
    /** The bundle.xml of the later format (with scripts) read by the test entry point. */
    protected static String xmlV3FileName = "bundle_v3.xml";

    /**
     * Both null here; the subclass that reads the file sets them.
     */
    protected Logger logger;
    protected Unmarshaller unmarshaller;

    /**
     * The classes the JAXB context is built from.
     */
    protected Class<?>[] getClasses() {
        // Only the root class is needed: JAXB reaches Subpatch, fvalue, Scripts and PatchingTool
        // through its fields.
        return new Class<?>[] { SystemPatchBundleXML.class };
    }
}
