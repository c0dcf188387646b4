/*
 * Builds the objects of the common patching API. createPatch parses a patch's inventory XML once
 * and captures the values in an anonymous Patch. getPatchCheckResults seeds a result map from that
 * patch's components, and createComponentCheckResult makes the mutable entries of that map. One
 * shared instance is exposed, and the protected constructor still allows subclasses.
 */
package oracle.glcm.opatch.common.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.glcm.opatch.common.helpers.PatchHelper;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Makes the objects of the common patching API.
 */
public class BasePatchFactory implements PatchFactory {
    private static final BasePatchFactory INSTANCE = new BasePatchFactory();

    protected BasePatchFactory() {
    }

    public static BasePatchFactory instance() {
        return INSTANCE;
    }

    /**
     * Returns empty check results for the patch; each component is NOT_EVALUATED until a result
     * is set for it.
     */
    public PatchCheckResults getPatchCheckResults(final Patch patch) {
        // A LinkedHashMap keeps the components in patch order. A setResult for a component already
        // present replaces its value in place, and any other component is appended at the end.
        final Map<PatchInventory.Component, ComponentCheckResult> results =
            new LinkedHashMap<PatchInventory.Component, ComponentCheckResult>();
        if (patch.getComponents() != null) {
            for (PatchInventory.Component c : patch.getComponents()) {
                results.put(c, createComponentCheckResult(c, Result.NOT_EVALUATED, null));
            }
        }
        // The returned object reads and writes this same map, and getComponentCheckResults hands
        // out the live map, so results set later are visible to every holder.
        return new PatchCheckResults() {
            public void setResult(PatchInventory.Component component, Result result, String details) {
                results.put(component, createComponentCheckResult(component, result, details));
            }

            public Map<PatchInventory.Component, ComponentCheckResult> getComponentCheckResults() {
                return results;
            }

            public Patch getPatch() {
                return patch;
            }
        };
    }

    public ComponentCheckResult createComponentCheckResult(final PatchInventory.Component component,
                                                           final Result result, final String details) {
        return new ComponentCheckResult() {
            // Result and details start from the arguments and can be replaced later through the
            // setters; the component stays fixed.
            private Result _result = result;
            private String _details = details;

            public PatchInventory.Component getComponent() {
                return component;
            }

            public Result getResult() {
                return _result;
            }

            public String getDetails() {
                return _details;
            }

            public void setResult(Result result) {
                _result = result;
            }

            public void setDetails(String details) {
                _details = details;
            }

            @Override
            public String toString() {
                // This reads, for example, "core 12.2: FAILED (no match)", and " (details)" is
                // appended only when details are not null.
                return component.getName() + " " + component.getVersion() + ": " + _result
                       + (_details != null ? " (" + _details + ")" : "");
            }
        };
    }

    /**
     * Reads the patch from its etc/config/inventory.xml: the "number" of patch_id, the text of
     * unique_patch_id and sub_type, and the components of required_components (internal_name,
     * version, opt_req "R" for required).
     */
    public Patch createPatch(String patchLocation)
        throws PatchNotFoundException, InvalidPatchMetadataException, PatchMetadataLoadingException {
        // The metadata path is resolved relative to the patch location. A missing file, or a
        // directory at that path, raises PatchNotFoundException before any parsing.
        File inventory = new File(patchLocation, "etc/config/inventory.xml");
        if (!inventory.isFile()) {
            throw new PatchNotFoundException("No patch metadata " + inventory + " was found.");
        }
        final Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            root = factory.newDocumentBuilder().parse(inventory).getDocumentElement();
        } catch (Exception e) {
            throw new PatchMetadataLoadingException("Failed to read the patch metadata " + inventory, e);
        }
        // attribute returns an empty string when there is no patch_id element or its number
        // attribute is blank, so both cases raise InvalidPatchMetadataException here.
        final String id = attribute(root, "patch_id", "number");
        if (id.isEmpty()) {
            throw new InvalidPatchMetadataException("The patch metadata " + inventory + " has no patch id.");
        }
        final String upi = text(root, "unique_patch_id");
        final PatchSubType subType;
        try {
            // An IllegalArgumentException from fromValue is rethrown as
            // InvalidPatchMetadataException, keeping the cause.
            subType = PatchSubType.fromValue(text(root, "sub_type"));
        } catch (IllegalArgumentException e) {
            throw new InvalidPatchMetadataException("Unknown sub type in the patch metadata " + inventory, e);
        }
        final List<PatchInventory.Component> components = new ArrayList<PatchInventory.Component>();
        NodeList list = root.getElementsByTagName("component");
        for (int i = 0; i < list.getLength(); i++) {
            final Element c = (Element) list.item(i);
            // getElementsByTagName searches the whole tree, so only component elements that are
            // direct children of required_components are kept, in document order.
            if (!"required_components".equals(c.getParentNode().getNodeName())) {
                continue;
            }
            components.add(new PatchInventory.Component() {
                public String getName() { return c.getAttribute("internal_name"); }
                public String getVersion() { return c.getAttribute("version"); }
                public String getPatchLevel() { return null; }
                // Every value other than "O" counts as required, including a missing opt_req
                // attribute, which DOM reads as an empty string.
                public boolean isRequired() { return !"O".equals(c.getAttribute("opt_req")); }
            });
        }
        return new Patch() {
            public String getPatchId() { return id; }
            public String getPatchUpi() { return upi; }
            public PatchSubType getPatchSubType() { return subType; }
            public List<PatchInventory.Component> getComponents() { return Collections.unmodifiableList(components); }
            public String getPatchLocation() { return patchLocation; }
            @Override
            public boolean equals(Object o) { return o instanceof Patch && id.equals(((Patch) o).getPatchId()); }
            @Override
            public int hashCode() { return id.hashCode(); }
        };
    }

    /**
     * The configuration inventory of the domain, in its patch configuration inventory file (made
     * when first updated).
     */
    public DomainConfigInventory getDomainConfigInventory(String domainLocation) {
        // The inventory object only remembers the file path; nothing is read until one of its
        // methods is called.
        return new DomainConfigInventoryFile(new File(PatchHelper.getPatchConfigInventoryFileLocation(domainLocation)));
    }

    private static String attribute(Element root, String tag, String name) {
        NodeList list = root.getElementsByTagName(tag);
        // Only the first matching element is read and its attribute is trimmed. A missing element
        // or attribute gives an empty string.
        return list.getLength() > 0 ? ((Element) list.item(0)).getAttribute(name).trim() : "";
    }

    /** The text of the first element of the tag, else its "value" attribute. */
    private static String text(Element root, String tag) {
        NodeList list = root.getElementsByTagName(tag);
        if (list.getLength() == 0) {
            return "";
        }
        String text = list.item(0).getTextContent().trim();
        // For example, <sub_type>X</sub_type> gives "X", while <sub_type value="X"/> has empty
        // text and so falls back to the attribute.
        return text.isEmpty() ? ((Element) list.item(0)).getAttribute("value").trim() : text;
    }
}
