/*
 * loadInventory finds the home's name by matching the home against the HOME entries of the central
 * inventory named by the inventory pointer. It then reads the patch ids from the home's own
 * comps.xml. The results stay in one shared instance, so the getters return the last load; before
 * any load the name is null and the set is empty.
 */
package com.oracle.glcm.patch.auto.rhp.repository.system;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.rhp.OPatchautoRHPHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the provisioning path knows of the home: its name in the central inventory (that the
 * inventory pointer names) and the patches its own inventory lists.
 */
public class OracleHomeInformationLoader {
    private static final OracleHomeInformationLoader _instance = new OracleHomeInformationLoader();

    private String _homeName;
    private Set<String> _installedPatches = new LinkedHashSet<String>();

    public static OracleHomeInformationLoader getInstance() {
        return _instance;
    }

    public void loadInventory(String oracleHome) throws ProductDriverException {
        if (oracleHome == null || !new File(oracleHome).isDirectory()) {
            throw new ProductDriverException(OPatchAutoHelper.getLocalizedString("OracleHomeInformationLoader.no.home",
                                                                                 oracleHome));
        }
        File home = new File(oracleHome).getAbsoluteFile();
        // The name is set before the patches are read, and the set is cleared first. So if
        // comps.xml cannot be read, the new name stays and the patch set is empty.
        _homeName = findHomeName(home);

        _installedPatches.clear();
        NodeList oneoffs = parse(new File(home, "inventory/ContentsXML/comps.xml")).getElementsByTagName("ONEOFF");
        for (int i = 0; i < oneoffs.getLength(); i++) {
            // Each ONEOFF element adds its REF_ID. An element without that attribute adds an empty
            // string, and repeated ids count once.
            _installedPatches.add(((Element) oneoffs.item(i)).getAttribute("REF_ID"));
        }
    }

    public String getHomeName() {
        return _homeName;
    }

    public Set<String> getInstalledPatches() {
        return _installedPatches;
    }

    private String findHomeName(File home) throws ProductDriverException {
        File invPtr = new File(OPatchautoRHPHelper.getInventoryPointerLocation());
        Properties pointer = new Properties();
        try (InputStream in = new FileInputStream(invPtr)) {
            pointer.load(in);
        } catch (IOException e) {
            throw new ProductDriverException(OPatchAutoHelper.getLocalizedString("OracleHomeInformationLoader.read.failed",
                                                                                 invPtr), e);
        }
        // A relative inventory location is taken from the folder of the pointer file, a relative
        // home location from the inventory folder.
        File inventory = new File(pointer.getProperty("inventory_loc", ""));
        // A pointer at /etc/oraInst.loc with inventory_loc=oraInventory gives /etc/oraInventory. A
        // pointer without that key resolves to the pointer's own folder.
        if (!inventory.isAbsolute()) {
            inventory = new File(invPtr.getAbsoluteFile().getParentFile(), inventory.getPath());
        }
        NodeList homes = parse(new File(inventory, "ContentsXML/inventory.xml")).getElementsByTagName("HOME");
        for (int i = 0; i < homes.getLength(); i++) {
            Element entry = (Element) homes.item(i);
            File loc = new File(entry.getAttribute("LOC"));
            if (!loc.isAbsolute()) {
                loc = new File(inventory, loc.getPath());
            }
            // Canonical paths make a link, or a path with .., match the entry it points to. The
            // first matching entry wins.
            if (canonical(loc).equals(canonical(home))) {
                return entry.getAttribute("NAME");
            }
        }
        throw new ProductDriverException(OPatchAutoHelper.getLocalizedString("OracleHomeInformationLoader.not.registered",
                                                                             home, inventory));
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // A path that cannot be made canonical is compared in absolute form instead.
            return file.getAbsoluteFile();
        }
    }

    private static Document parse(File file) throws ProductDriverException {
        try {
            // Any parse or parser setup failure is reported as a read failure naming the file.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new ProductDriverException(OPatchAutoHelper.getLocalizedString("OracleHomeInformationLoader.read.failed",
                                                                                 file), e);
        }
    }
}
