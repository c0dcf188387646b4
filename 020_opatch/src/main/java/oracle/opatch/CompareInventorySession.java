/*
 * Compares two inventory XML files. Each file is parsed into a DOM, and the ID attributes of PATCH
 * elements and the ID plus VERSION of COMPONENT elements are collected into sorted sets. The
 * differences in each direction fill a CompareOutput. process(String) takes both file names from
 * OPatchEnv and prints the result, while process(String, String) returns the result to its caller.
 * A file that cannot be read or parsed ends the comparison with a RuntimeException.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.wrappers.WrapperFactory;

/**
 * "opatch compare a.xml b.xml": compares two inventories written by "opatch lsinventory -xml"
 * (layout in LsInventoryToXML) by patch ID and by component ID and version.
 */
public class CompareInventorySession extends OPatchSession
{
    /** What one inventory has that the other has not. */
    public static class CompareOutput
    {
        private final String file1;
        private final String file2;
        /**
         * diff fills these lists while walking TreeSets, so each list comes out in ascending
         * string order.
         */
        private final List<String> patchesOnlyIn1 = new ArrayList<String>();
        private final List<String> patchesOnlyIn2 = new ArrayList<String>();
        private final List<String> componentsOnlyIn1 = new ArrayList<String>();
        private final List<String> componentsOnlyIn2 = new ArrayList<String>();

        /**
         * Package-private: only process creates one, and diff then fills its lists directly
         * through the fields.
         */
        CompareOutput(String file1, String file2)
        {
            this.file1 = file1;
            this.file2 = file2;
        }

        public String getFirstFile() { return file1; }
        public String getSecondFile() { return file2; }
        public List<String> getPatchesOnlyInFirst() { return patchesOnlyIn1; }
        public List<String> getPatchesOnlyInSecond() { return patchesOnlyIn2; }
        /** Components as "ID VERSION". */
        public List<String> getComponentsOnlyInFirst() { return componentsOnlyIn1; }
        public List<String> getComponentsOnlyInSecond() { return componentsOnlyIn2; }

        /**
         * True only when all four lists are empty; since both sides are sets, the order of
         * elements in the files never matters.
         */
        public boolean isSame()
        {
            return patchesOnlyIn1.isEmpty() && patchesOnlyIn2.isEmpty()
                && componentsOnlyIn1.isEmpty() && componentsOnlyIn2.isEmpty();
        }

        public String toString()
        {
            StringBuffer b = new StringBuffer();
            b.append("Patches only in \"").append(file1).append("\": ").append(patchesOnlyIn1).append("\n");
            b.append("Patches only in \"").append(file2).append("\": ").append(patchesOnlyIn2).append("\n");
            b.append("Components only in \"").append(file1).append("\": ").append(componentsOnlyIn1).append("\n");
            b.append("Components only in \"").append(file2).append("\": ").append(componentsOnlyIn2).append("\n");
            b.append(isSame() ? "The two inventories are the same." : "The two inventories differ.");
            return b.toString();
        }
    }

    public CompareInventorySession(String name, boolean readOnly)
    {
        super(name, readOnly);
    }

    public void process(String oracleHomePath)
    {
        // oracleHomePath is not used; the two file names come from OPatchEnv.
        CompareOutput out = process(OPatchEnv.getXMLCompare_loc1(), OPatchEnv.getXMLCompare_loc2());
        OLogger.println(out.toString());
    }

    public CompareOutput process(String fileName1, String fileName2) throws RuntimeException
    {
        CompareOutput out = new CompareOutput(fileName1, fileName2);
        // Both files are parsed before comparing, so if the second one cannot be read the call
        // throws and no partial result is returned.
        Document d1 = read(fileName1);
        Document d2 = read(fileName2);
        // Patches match on ID alone, so the same ID with other attributes that differ still counts
        // as equal.
        diff(entries(d1, "PATCH", false), entries(d2, "PATCH", false), out.patchesOnlyIn1, out.patchesOnlyIn2);
        // Components match on ID and VERSION together, so a version change shows up on both sides,
        // e.g. "X 1" only in the first file and "X 2" only in the second.
        diff(entries(d1, "COMPONENT", true), entries(d2, "COMPONENT", true), out.componentsOnlyIn1, out.componentsOnlyIn2);
        return out;
    }

    public boolean helpPresent()
    {
        return true;
    }

    public void displayHelp()
    {
        String helpFile = "compare_help.txt";
        StringBuffer helpM = new StringBuffer("\n");
        try {
            // The help text is a resource beside this class; if it is absent the stream is null,
            // building the reader throws, and the catch prints message OUI-67108 with the file
            // name.
            InputStream is = getClass().getResourceAsStream(helpFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                helpM.append(line).append("\n");
            }
            br.close();
            OLogger.println(helpM.toString());
        } catch (Exception e) {
            OLogger.println(OLogger.getString("OUI-67108", new Object[] {helpFile}));
        }
    }

    private static Document read(String fileName)
    {
        // Resolved through the NIO wrapper, so the path may land on a repository file system
        // instead of the default one.
        Path file = WrapperFactory.getNioServiceWrapper().getPath(fileName);
        try (InputStream is = Files.newInputStream(file)) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These settings turn off external entities, external DTD loading, XInclude and entity
            // expansion, so parsing does not fetch other files or URLs named inside the document.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            return dbf.newDocumentBuilder().parse(is);
        } catch (Exception e) {
            // Any failure, whether I/O or parsing, becomes a RuntimeException that carries the
            // file name and the cause.
            throw new RuntimeException("Cannot read inventory xml file \"" + fileName + "\": " + e.getMessage(), e);
        }
    }

    // key "ID" (or "ID VERSION" for components) of every element with the tag, sorted
    private static Set<String> entries(Document doc, String tag, boolean withVersion)
    {
        // The TreeSet drops duplicate keys and sorts them, which fixes the order of the output
        // lists.
        Set<String> set = new TreeSet<String>();
        // getElementsByTagName matches elements at any depth of the document, not only direct
        // children of the root.
        NodeList nl = doc.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) {
            Element e = (Element) nl.item(i);
            String key = e.getAttribute("ID");
            if (withVersion) {
                // Example: ID "X" with VERSION "1.0" gives the key "X 1.0".
                key = key + " " + e.getAttribute("VERSION");
            }
            set.add(key);
        }
        return set;
    }

    /**
     * Every key of a that is absent from b goes to onlyA, and every key of b absent from a goes to
     * onlyB; keys found in both are left out.
     */
    private static void diff(Set<String> a, Set<String> b, List<String> onlyA, List<String> onlyB)
    {
        for (String k : a) {
            if (!b.contains(k)) {
                onlyA.add(k);
            }
        }
        for (String k : b) {
            if (!a.contains(k)) {
                onlyB.add(k);
            }
        }
    }
}
