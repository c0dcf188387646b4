/*
 * Parses the text of a composite patch's composite.xml once, in the constructor, into the ordered
 * list of its sub-patch ids. It checks that the root is composite and that each sub_patch has a
 * non-empty patch_id. Malformed XML becomes a BundleXmlException and a wrong structure a
 * BundleValidationException; an IOException from the parser passes through.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import dbmodel.util.BundleValidationException;
import dbmodel.util.BundleXmlException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A composite patch's etc/config/composite.xml: the "composite" element lists its sub-patches in
 * apply order, each a "sub_patch" with its "patch_id".
 */
public class PatchCompositeXML {
    private static final String SUB_PATCH = "sub_patch";
    private static final String PATCH_ID = "patch_id";
    private final List<String> subPatches = new ArrayList<String>();

    public PatchCompositeXML(String compositeXml) throws BundleValidationException, IOException, BundleXmlException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Stops the parser from loading an external DTD the document may name, so parsing
            // needs nothing beyond the given text.
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            root = f.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(compositeXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (SAXException e) {
            throw new BundleXmlException("composite.xml cannot be parsed: " + e.getMessage(), e);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new BundleXmlException("composite.xml cannot be parsed: " + e.getMessage(), e);
        }
        if (!"composite".equals(root.getTagName())) {
            throw new BundleValidationException("composite.xml has no composite element but " + root.getTagName());
        }
        // Finds sub_patch elements at any depth below the root, in document order. Duplicates are
        // kept, and finding none gives an empty list.
        NodeList subs = root.getElementsByTagName(SUB_PATCH);
        for (int i = 0; i < subs.getLength(); i++) {
            Element sub = (Element) subs.item(i);
            String id = sub.getAttribute(PATCH_ID);
            // getAttribute returns an empty string for a missing attribute, so this catches both a
            // missing and an empty patch_id.
            if (id.isEmpty()) {
                throw new BundleValidationException("A sub_patch of composite.xml has no patch_id");
            }
            subPatches.add(id);
        }
    }

    /** The sub-patch ids in apply order. */
    public List<String> getSubPatches() {
        return subPatches;
    }
}
