package oracle.opatch.patchsdk;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.opatch.patchsdk.util.BundleValidationException;
import oracle.opatch.patchsdk.util.BundleXmlException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the bundle.xml of a bundle patch:
 * <pre>
 * &lt;bundle type="GI_BUNDLE"&gt;
 *   &lt;patch location="12345"&gt;&lt;target&gt;crs&lt;/target&gt;&lt;target&gt;rac&lt;/target&gt;&lt;/patch&gt;
 *   ...
 * &lt;/bundle&gt;
 * </pre>
 * The patch elements give the order in which the sub patches are applied.
 */
public class OPatchGIBundleXmlHelper {
    /**
     * @throws BundleXmlException when the text is no well formed XML
     * @throws BundleValidationException when it is XML of another form (such as the bundle.xml of
     *         an engineered system patch)
     */
    public OPatchGIBundleXML readBundle(String xmlContent) throws BundleXmlException, BundleValidationException {
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE fails the parse, so no DTD or external entity is read. A parser that
            // lacks this feature makes setFeature throw, which also ends up as BundleXmlException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xmlContent))).getDocumentElement();
        } catch (Exception e) {
            throw new BundleXmlException("bundle.xml cannot be parsed: " + e.getMessage(), e);
        }
        // A missing type attribute reads as empty, so absent and empty are both rejected, as is
        // any other root element.
        if (!"bundle".equals(root.getTagName()) || root.getAttribute("type").length() == 0) {
            throw new BundleValidationException("bundle.xml has no <bundle type=\"...\"> root element.");
        }
        List<String> order = new ArrayList<String>();
        Map<String, List<String>> targets = new HashMap<String, List<String>>();
        // Patch elements are found at any depth, in document order, and that order becomes the
        // apply order.
        NodeList patches = root.getElementsByTagName("patch");
        for (int i = 0; i < patches.getLength(); i++) {
            Element patch = (Element) patches.item(i);
            String location = patch.getAttribute("location");
            if (location.length() == 0) {
                throw new BundleValidationException("A patch element of bundle.xml has no location.");
            }
            List<String> patchTargets = new ArrayList<String>();
            // Only targets inside this patch element are read.
            NodeList t = patch.getElementsByTagName("target");
            for (int j = 0; j < t.getLength(); j++) {
                // Whitespace around a target name is dropped.
                patchTargets.add(t.item(j).getTextContent().trim());
            }
            order.add(location);
            // A repeated location appears twice in the order, but the map keeps only the targets
            // of its last element.
            targets.put(location, patchTargets);
        }
        return new OPatchGIBundleXML(root.getAttribute("type"), order, targets);
    }
}
