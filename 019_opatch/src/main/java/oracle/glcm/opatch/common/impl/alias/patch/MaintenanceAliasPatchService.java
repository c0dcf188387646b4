/*
 * Keeps the maintenance alias patch file as an XML document that is read whole into a
 * MaintenanceAliasPatchRec and written back whole from one. Loading parses with a DOM builder,
 * turns each PatchRec element into a patch record and each MaintenanceAliasRec element into an
 * alias record through the builders of the shared factory, and storing rebuilds the document from
 * the record's two lists before serialising it over the file. The lookup helpers work only on a
 * record already in memory, so a change is made by loading, editing the record and storing it
 * again.
 */
package oracle.glcm.opatch.common.impl.alias.patch;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.glcm.opatch.common.api.alias.MaintenanceAliasException;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasPatchBuilderFactory;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasPatchRec;
import oracle.glcm.opatch.common.api.alias.patch.MaintenanceAliasRec;
import oracle.glcm.opatch.common.api.alias.patch.PatchRec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the maintenance alias patch file of a home, which records the applied patches
 * that carry maintenance aliases and, for each alias key, the UPIs of those patches:
 * <pre>
 * &lt;MaintenanceAliasPatch&gt;
 *   &lt;PatchRec PatchUpi="" id="" PatchLocation="" CreationTime="" ApplicationTime=""/&gt;
 *   &lt;MaintenanceAliasRec PatchUpis="" key=""/&gt;
 * &lt;/MaintenanceAliasPatch&gt;
 * </pre>
 * Times are written as ISO-8601 instants, and PatchUpis as a comma-separated list.
 */
public class MaintenanceAliasPatchService {
    /**
     * A single shared instance made eagerly at class load; the protected constructor still lets a
     * subclass create its own.
     */
    private static final MaintenanceAliasPatchService INSTANCE = new MaintenanceAliasPatchService();

    private static final String ROOT = "MaintenanceAliasPatch";
    private static final String PATCH_REC = "PatchRec";
    private static final String ALIAS_REC = "MaintenanceAliasRec";

    /**
     * Each instance owns one builder factory, and the load path builds every record through it, so
     * callers that build records get the same implementation classes a loaded file yields.
     */
    private final MaintenanceAliasPatchBuilderFactory builderFactory = new MaintenanceAliasPatchBuilderFactoryImpl();

    protected MaintenanceAliasPatchService() {
    }

    public static MaintenanceAliasPatchService getInstance() {
        return INSTANCE;
    }

    public MaintenanceAliasPatchBuilderFactory getMaintenanceAliasPatchBuilderFactory() {
        return builderFactory;
    }

    /**
     * Writes an empty maintenance alias patch file, with no patch and no alias.
     */
    public void initMaintenanceAliasPatch(Path file) throws MaintenanceAliasException {
        storeMaintenanceAliasPatch(new MaintenanceAliasPatchRecImpl(), file);
    }

    public MaintenanceAliasPatchRec loadMaintenanceAliasPatch(Path file) throws MaintenanceAliasException {
        Element root;
        try (InputStream in = Files.newInputStream(file)) {
            // Any failure to open or parse, including a missing file or malformed XML, is wrapped
            // with the file path; the stream is closed either way.
            root = newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new MaintenanceAliasException("Failed to read the maintenance alias patch file " + file, e);
        }
        MaintenanceAliasPatchRec rec = new MaintenanceAliasPatchRecImpl();
        // getElementsByTagName matches at any depth below the root, in document order, so records
        // nested deeper are picked up as well.
        NodeList patches = root.getElementsByTagName(PATCH_REC);
        for (int i = 0; i < patches.getLength(); i++) {
            Element p = (Element) patches.item(i);
            // A missing attribute comes back from getAttribute as an empty string, so an absent
            // time becomes null through toDate rather than failing.
            rec.addPatchRec(builderFactory.getPatchRecBuilder(p.getAttribute("PatchUpi"))
                .setId(p.getAttribute("id"))
                .setPatchLocation(p.getAttribute("PatchLocation"))
                .setCreationTime(toDate(p.getAttribute("CreationTime")))
                .setApplicationTime(toDate(p.getAttribute("ApplicationTime")))
                .build());
        }
        NodeList aliases = root.getElementsByTagName(ALIAS_REC);
        for (int i = 0; i < aliases.getLength(); i++) {
            Element a = (Element) aliases.item(i);
            Set<String> upis = new LinkedHashSet<String>();
            // An empty or blank PatchUpis attribute yields no UPIs; for example "12, 34,,34" gives
            // the set [12, 34], trimmed, without blanks, and with the duplicate dropped while the
            // order is kept.
            for (String upi : a.getAttribute("PatchUpis").split(",")) {
                if (!upi.trim().isEmpty()) {
                    upis.add(upi.trim());
                }
            }
            // The alias key is taken as written, so two elements with the same key give two
            // separate alias records.
            rec.addMaintenanceAliasRec(builderFactory.getMaintenanceAliasRecBuilder(a.getAttribute("key"))
                .setPatchUpis(upis).build());
        }
        return rec;
    }

    public void storeMaintenanceAliasPatch(MaintenanceAliasPatchRec rec, Path file)
        throws MaintenanceAliasException {
        try {
            // The whole document is rebuilt from the record, so anything in the old file that the
            // record does not hold is lost on store.
            Document doc = newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            doc.appendChild(root);
            for (PatchRec p : rec.getPatchRecs()) {
                Element e = doc.createElement(PATCH_REC);
                e.setAttribute("PatchUpi", text(p.getPatchUpi()));
                e.setAttribute("id", text(p.getId()));
                e.setAttribute("PatchLocation", text(p.getPatchLocation()));
                e.setAttribute("CreationTime", toText(p.getCreationTime()));
                e.setAttribute("ApplicationTime", toText(p.getApplicationTime()));
                root.appendChild(e);
            }
            for (MaintenanceAliasRec a : rec.getMaintenanceAliasRecs()) {
                Element e = doc.createElement(ALIAS_REC);
                // An empty UPI set writes an empty attribute, which loading turns back into an
                // empty set.
                e.setAttribute("PatchUpis", String.join(",", a.getPatchUpis()));
                e.setAttribute("key", text(a.getMaintenanceAliasKey()));
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Files.newOutputStream creates the file or truncates an existing one, and the XML is
            // then written into it.
            try (OutputStream out = Files.newOutputStream(file)) {
                t.transform(new DOMSource(doc), new StreamResult(out));
            }
        } catch (Exception e) {
            // Parse and write failures alike come out as one MaintenanceAliasException carrying
            // the target path.
            throw new MaintenanceAliasException("Failed to write the maintenance alias patch file " + file, e);
        }
    }

    /**
     * The patch record of the UPI, or null if there is none.
     */
    public PatchRec retrievePatch(MaintenanceAliasPatchRec rec, String patchUpi) {
        // Linear scan in list order; with several records for one UPI the first wins.
        for (PatchRec p : rec.getPatchRecs()) {
            if (p.getPatchUpi().equals(patchUpi)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The alias records whose key is among the keys. The keys found are removed from the given
     * set, which then holds the keys that have no record yet. The returned set may be added to.
     */
    public Set<MaintenanceAliasRec> filterMaintenanceAlias(MaintenanceAliasPatchRec rec,
                                                           Set<String> maintenanceAliasKeys) {
        // For example keys {A, B, C} and records with keys A, C and D return the records of A and
        // C and leave {B} in the caller's set.
        Set<MaintenanceAliasRec> found = new HashSet<MaintenanceAliasRec>();
        for (MaintenanceAliasRec a : rec.getMaintenanceAliasRecs()) {
            // Using remove as the test means a second record with an already matched key is not
            // returned, since the key is gone by then.
            if (maintenanceAliasKeys.remove(a.getMaintenanceAliasKey())) {
                found.add(a);
            }
        }
        return found;
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Secure processing is switched on for every builder used here, for parsing as well as for
        // creating new documents.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newDocumentBuilder();
    }

    private static String text(String s) {
        // Null strings are written as empty attributes, which load then reads back as empty
        // strings rather than null.
        return s == null ? "" : s;
    }

    private static String toText(Date d) {
        // Instant.toString gives an ISO-8601 UTC form with millisecond precision at most, which
        // Instant.parse in toDate reads back to the same Date.
        return d == null ? "" : d.toInstant().toString();
    }

    private static Date toDate(String s) {
        // A non-empty value that is not an ISO-8601 instant makes Instant.parse throw
        // DateTimeParseException, which is not wrapped in MaintenanceAliasException.
        return s.isEmpty() ? null : Date.from(Instant.parse(s));
    }
}
