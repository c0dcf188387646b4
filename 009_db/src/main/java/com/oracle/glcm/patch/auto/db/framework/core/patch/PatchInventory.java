/*
 * Parses the text of a patch's inventory.xml once, in the constructor, scanning only the direct
 * children of the root and ignoring elements it does not know.
 * PatchUtils.setSingletonPatchInfoByPatchInventory copies the result into an OPatchSingleton.
 * Parse failures of any kind, and an inventory without a patch id, become a PatchPackageException,
 * so any constructed instance has a non-empty id.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What a patch's etc/config/inventory.xml says about it: its id, the active constituent of the
 * composite it belongs to, the OPatch version it needs, whether it is rolling, needs the
 * instances down or carries SQL (and in which database startup mode), and the platforms it
 * supports. A flag the file does not state
 * is null.
 */
public class PatchInventory {
    private String patchID;
    private String constituentID;
    private String minimumOPatchVersion;
    private Boolean rollingPatch;
    private Boolean instanceShutdownPatch;
    private Boolean sqlPatch;
    private Boolean sqlPatchInUpgradeMode;
    private final List<String> supportedPlatforms = new ArrayList<String>();

    /** Reads the content of an inventory.xml. */
    public PatchInventory(String inventoryXml) throws PatchPackageException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            root = f.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(inventoryXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new PatchPackageException("The patch inventory cannot be read: " + e.getMessage(), e);
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // Skips text, whitespace and comment nodes between elements.
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            if (tag.equals("patch_id")) {
                // The number attribute wins over the element text. If an element appears twice,
                // the later one overrides.
                patchID = e.hasAttribute("number") ? e.getAttribute("number") : e.getTextContent().trim();
            } else if (tag.equals("constituent")) {
                constituentID = e.hasAttribute("active") ? e.getAttribute("active") : e.getTextContent().trim();
            } else if (tag.equals("minimum_opatch_version")) {
                minimumOPatchVersion = e.getTextContent().trim();
            } else if (tag.equals("online_rac_installable")) {
                // Boolean.valueOf gives true only for "true" in any case, so other text such as
                // "yes" gives false. An absent element leaves null.
                rollingPatch = Boolean.valueOf(e.getTextContent().trim());
            } else if (tag.equals("instance_shutdown")) {
                instanceShutdownPatch = Boolean.valueOf(e.getTextContent().trim());
            } else if (tag.equals("sql_patch")) {
                sqlPatch = Boolean.valueOf(e.getTextContent().trim());
            } else if (tag.equals("sql_patch_database_startup_mode")) {
                // Only the text upgrade, in any case, gives true; normal, for example, gives
                // false.
                sqlPatchInUpgradeMode = Boolean.valueOf(e.getTextContent().trim().equalsIgnoreCase("upgrade"));
            } else if (tag.equals("os_platforms")) {
                // Platforms at any depth under os_platforms are added in document order, and
                // several os_platforms elements append to the same list.
                NodeList ps = e.getElementsByTagName("platform");
                for (int j = 0; j < ps.getLength(); j++) {
                    Element p = (Element) ps.item(j);
                    // The id attribute is preferred. Without one the name attribute is used, which
                    // gives an empty string when it is missing too.
                    supportedPlatforms.add(p.hasAttribute("id") ? p.getAttribute("id") : p.getAttribute("name"));
                }
            }
        }
        if (patchID == null || patchID.isEmpty()) {
            throw new PatchPackageException("The patch inventory names no patch id");
        }
    }

    public String getPatchID() {
        return patchID;
    }

    public String getConstituentID() {
        return constituentID;
    }

    public String getMinimumOPatchVersion() {
        return minimumOPatchVersion;
    }

    public Boolean getRollingPatch() {
        return rollingPatch;
    }

    public Boolean getInstanceShutdownPatch() {
        return instanceShutdownPatch;
    }

    public Boolean getSqlPatch() {
        return sqlPatch;
    }

    /** Whether the SQL of the patch is applied with the database started in upgrade mode. */
    public Boolean issqlPatchInUpgradeMode() {
        return sqlPatchInUpgradeMode;
    }

    /**
     * Returns the live list itself; PatchUtils copies it before handing it to a patch model.
     */
    public List<String> getSupportedPlatforms() {
        return supportedPlatforms;
    }
}
