/*
 * Holds the central list of homes and, loaded on demand per home index, each home's components,
 * top-level components and one-offs, keeping in-memory objects and the parsed XML documents side
 * by side. Every per-home lookup goes through load(), which caches a HomeInventory for the index,
 * including an empty one for unknown homes or homes without an inventory. Each method that changes
 * data edits both the DOM and the matching vector, then sets a dirty flag. save() writes only the
 * documents whose flag is set, so edits stay in memory until it is called. The static XML helpers
 * at the end look only at direct children of an element.
 */
package oracle.sysman.oii.oiii;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.InventoryFactory;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;

import oracle.sysman.oii.oiic.OiicInstVersion;
import oracle.sysman.oii.oiix.OiixLanguage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The inventory of all homes: the home list of the central inventory
 * (&lt;inventory&gt;/ContentsXML/inventory.xml, HOME elements with NAME, LOC, IDX and CRS; a
 * relative LOC is taken from the inventory folder), and for each home, read on first use, its
 * own inventory &lt;home&gt;/inventory/ContentsXML/comps.xml:
 * <pre>
 * PRD_LIST
 *   TL_LIST/COMP_REF NAME VER                  top-level components
 *   COMP_LIST/COMP NAME VER CMP_TYPE INSTALL_TIME
 *       EXT_NAME, DESC, LANG_LIST/LANG ID, PLAT_LIST/PLAT ID
 *   ONEOFF_LIST/ONEOFF REF_ID UNIQ_ID ROLLBACK(T|F) XML_INV_LOC ACT_INST_VER INSTALL_TIME
 *       DESC, REF_LIST/REF NAME VER HOME_IDX, BUG_LIST/BUG, FILE_LIST/FILE PATH OWNER DIR,
 *       LANG_LIST/LANG ID, SUPERSEDED_LIST/ONEOFF_REF REF_ID
 * </pre>
 * A NextGen home (no comps.xml, but &lt;home&gt;/inventory/registry.xml) is read through the gdr
 * inventory API: its installed components, its distributions as top-level components and its
 * patches as one-offs; it is read-only here (its patches are recorded by the gdr home operations).
 * A home without either has no inventory: its lookups return null. Changes to one-offs and
 * versions are made to the loaded document and written by save().
 */
public class OiiiInstallInventory extends OiiiAreaInventory
{
    /**
     * Used both to read INSTALL_TIME attributes and to write them for new one-offs. English month
     * abbreviations make written files parse the same under any default locale.
     */
    static final String TIME_FORMAT = "yyyy.MMM.dd HH:mm:ss z";

    /**
     * Absolute, normalized inventory folder. Relative LOC attributes are resolved against it,
     * while absolute ones come back unchanged from Path.resolve.
     */
    private Path root;
    private Path centralFile;
    /**
     * Parsed inventory.xml, replaced by each readHomes(). addHome and removeHome edit it in place,
     * and save() writes it back to centralFile.
     */
    private Document centralDoc;
    /**
     * Set by addHome and removeHome, and cleared only after a successful write or a reload.
     */
    private boolean centralDirty;
    /**
     * One entry per HOME element, in document order; getHomes hands out copies of this list.
     */
    private Vector<OiiiOracleHomeInfo> homes = new Vector<OiiiOracleHomeInfo>();
    /**
     * Cache keyed by home index. An entry stays until reload, removeHome or a failed parse, so
     * edits to a home's document survive between calls until saved.
     */
    private Map<Integer, HomeInventory> homeInvs = new HashMap<Integer, HomeInventory>();

    /** The loaded comps.xml of one home. */
    private static class HomeInventory
    {
        /**
         * comps.xml path, set even when that file is absent; null only for an index with no
         * registered home.
         */
        Path file;
        /**
         * Null for NextGen homes and homes without comps.xml. Edits check this, so only a
         * comps.xml home can become dirty.
         */
        Document doc;
        /**
         * The three vectors are null together when the home has no readable inventory, and
         * non-null together otherwise; lookups return null on the first case.
         */
        Vector<OiiiInstallCompInvEntry> comps;
        Vector<OiiiCompInstallID> topLevel;
        Vector<OiiiInstallOneoffInvEntry> oneoffs;
        /**
         * Set only after the document was changed; save() writes the file then clears it.
         */
        boolean dirty;
    }

    /**
     * Fails with IOException when inventory.xml is missing, or with the IllegalStateException from
     * parse when it is not readable XML.
     */
    OiiiInstallInventory(String inventoryLocation) throws IOException
    {
        // A relative inventory location is taken from the process working directory.
        root = Paths.get(inventoryLocation).toAbsolutePath().normalize();
        centralFile = root.resolve("ContentsXML").resolve("inventory.xml");
        readHomes();
    }

    private void readHomes() throws IOException
    {
        if (!Files.isRegularFile(centralFile))
        {
            throw new IOException("The central inventory file " + centralFile + " does not exist.");
        }
        // Cleared first so a reload replaces the list instead of appending to it.
        homes.clear();
        centralDoc = parse(centralFile);
        // child() returns only the first HOME_LIST; a document without one yields no homes.
        Element list = child(centralDoc.getDocumentElement(), "HOME_LIST");
        if (list == null)
        {
            return;
        }
        for (Element home : children(list, "HOME"))
        {
            homes.add(toHomeInfo(home));
        }
    }

    private OiiiOracleHomeInfo toHomeInfo(Element home)
    {
        // An absolute LOC is kept as written, and a relative one is joined to the inventory
        // folder, so both end up as full paths.
        String loc = root.resolve(home.getAttribute("LOC")).normalize().toString();
        // IDX is trimmed before parsing, and a non-numeric value throws NumberFormatException. CRS
        // counts as true in any letter case.
        OiiiOracleHomeInfo info = new OiiiOracleHomeInfo(home.getAttribute("NAME"), loc,
                                                         Integer.parseInt(home.getAttribute("IDX").trim()),
                                                         "true".equalsIgnoreCase(home.getAttribute("CRS")));
        // getAttribute gives an empty string for a missing attribute, so a missing TYPE or "O"
        // gives type 0, and any other value gives 1.
        info.homeType = home.getAttribute("TYPE").length() == 0 || "O".equals(home.getAttribute("TYPE")) ? 0 : 1;
        // A home without REFHOMELIST or NODE_LIST makes child() return null, and children(null)
        // yields an empty list, so these loops simply do nothing.
        for (Element ref : children(child(home, "REFHOMELIST"), "REFHOME"))
        {
            info.refHomes.add(root.resolve(ref.getAttribute("LOC")).normalize().toString());
        }
        for (Element node : children(child(home, "NODE_LIST"), "NODE"))
        {
            info.nodes.add(node.getAttribute("NAME"));
        }
        return info;
    }

    /**
     * Writes an empty central inventory (no homes) in the folder when it holds none.
     */
    static void createIfMissing(Path inventoryLocation) throws IOException
    {
        // An existing file is never touched, so calling this on a populated inventory leaves its
        // homes as they are.
        Path file = inventoryLocation.resolve("ContentsXML").resolve("inventory.xml");
        if (!Files.isRegularFile(file))
        {
            // Creates ContentsXML and any missing parent folders before the file is written.
            Files.createDirectories(file.getParent());
            // SAVED_WITH records the running installer version, and the document starts with an
            // empty HOME_LIST that addHome later fills.
            Files.write(file, ("<?xml version=\"1.0\" standalone=\"yes\" ?>\n<INVENTORY>\n<VERSION_INFO>\n"
                               + "   <SAVED_WITH>" + OiicInstVersion.getInstallerVersion().getVerString() + "</SAVED_WITH>\n"
                               + "   <MINIMUM_VER>2.1.0.6.0</MINIMUM_VER>\n</VERSION_INFO>\n<HOME_LIST>\n</HOME_LIST>\n"
                               + "</INVENTORY>\n").getBytes("UTF-8"));
        }
    }

    /**
     * Reads the central inventory again, and the home inventories when next used.
     */
    public synchronized void reloadInstallInventory() throws IOException
    {
        // Dropping the cache discards unsaved one-off and version edits of every home. Clearing
        // centralDirty likewise drops unsaved home additions and removals, because readHomes
        // replaces centralDoc.
        homeInvs.clear();
        centralDirty = false;
        readHomes();
    }

    /**
     * Registers a home (name and absolute location) with the next free index; save() writes it.
     */
    public synchronized OiiiOracleHomeInfo addHome(String name, String location)
    {
        // The new index is one above the highest in use, and gaps are not reused. Indexes 1 and 3
        // give 4, and an empty list gives 1.
        int index = 0;
        for (OiiiOracleHomeInfo home : homes)
        {
            index = Math.max(index, home.getIndex().intValue());
        }
        Element list = child(centralDoc.getDocumentElement(), "HOME_LIST");
        if (list == null)
        {
            // A central document without HOME_LIST gets one appended at the end of its root.
            list = (Element) centralDoc.getDocumentElement().appendChild(centralDoc.createElement("HOME_LIST"));
        }
        Element e = (Element) list.appendChild(centralDoc.createElement("HOME"));
        e.setAttribute("NAME", name);
        // The location is written absolute, so toHomeInfo and any later read resolve it to itself.
        e.setAttribute("LOC", Paths.get(location).toAbsolutePath().normalize().toString());
        e.setAttribute("TYPE", "O");
        e.setAttribute("IDX", String.valueOf(index + 1));
        // The info is built from the new element, so it matches what readHomes will produce after
        // save() and a reload.
        OiiiOracleHomeInfo home = toHomeInfo(e);
        homes.add(home);
        centralDirty = true;
        return home;
    }

    /**
     * Removes the home from the central inventory; save() writes it.
     */
    public synchronized void removeHome(OiiiOracleHomeInfo home)
    {
        // HOME elements are matched by their trimmed IDX text, and every element with that index
        // is removed. children() returns a separate list, so removing nodes during the loop does
        // not disturb it.
        Element list = child(centralDoc.getDocumentElement(), "HOME_LIST");
        for (Element e : children(list, "HOME"))
        {
            if (e.getAttribute("IDX").trim().equals(String.valueOf(home.getIndex())))
            {
                list.removeChild(e);
            }
        }
        // The list entry is found again by index, so a different info object with the same index
        // also works; the cached home inventory and any unsaved edits to it are dropped.
        homes.remove(getHome(home.getIndex().intValue()));
        homeInvs.remove(home.getIndex());
        centralDirty = true;
    }

    public Vector getHomes()
    {
        // A copy, so callers can change the returned vector without affecting the registered
        // homes.
        return new Vector<OiiiOracleHomeInfo>(homes);
    }

    /**
     * The home at that location, comparing absolute, normalized (and where they exist, real)
     * paths; null when no home is registered there.
     */
    public OiiiOracleHomeInfo getHomeWithLocation(String location)
    {
        if (location == null)
        {
            return null;
        }
        // Both sides pass through canonical(), so a symbolic link or a path with ".." still
        // matches the registered home; the first match in list order wins.
        String wanted = canonical(location);
        for (OiiiOracleHomeInfo home : homes)
        {
            if (canonical(home.getLocation()).equals(wanted))
            {
                return home;
            }
        }
        return null;
    }

    public OiiiOracleHomeInfo getHomeInfo(int index)
    {
        // Null when no home has that index.
        return getHome(index);
    }

    /**
     * The installed entry of exactly that component (name and version) in the home.
     */
    public Object getCompInvEntry(OiiiCompInstallID compID, int homeIndex)
    {
        // Takes the first match in COMP_LIST order; a null list, for a home without inventory,
        // also gives null.
        Vector entries = getCompInvEntries(compID.getName(), compID.getVersion(), homeIndex);
        return (entries == null || entries.isEmpty()) ? null : entries.get(0);
    }

    /**
     * The installed library compatible with the one asked for. This inventory records no
     * libraries, so there is none.
     */
    public OiiiLibInvEntry getCompatLibInvEntry(OiiiLibraryID libraryID, int libType, int homeIndex)
    {
        return null;
    }

    /**
     * Linear scan over the registered homes; the first home with that index is returned.
     */
    private OiiiOracleHomeInfo getHome(int index)
    {
        for (OiiiOracleHomeInfo home : homes)
        {
            if (home.getIndex().intValue() == index)
            {
                return home;
            }
        }
        return null;
    }

    /**
     * Matches names exactly and case-sensitively, and throws instead of returning null, so the
     * by-name callers fail with a one-off error.
     */
    private OiiiOracleHomeInfo getHomeWithName(String name) throws OiiiOneoffException
    {
        for (OiiiOracleHomeInfo home : homes)
        {
            if (home.getName().equals(name))
            {
                return home;
            }
        }
        throw new OiiiOneoffException("No Oracle home named \"" + name + "\" in the inventory.");
    }

    public Vector getAllCompsVect(int homeIndex)
    {
        HomeInventory inv = load(homeIndex);
        // The vector is copied, but the entries in it are the cached objects, so changes to them
        // are seen by later lookups.
        return (inv.comps == null) ? null : new Vector<OiiiInstallCompInvEntry>(inv.comps);
    }

    public Vector<OiiiCompInstallID> getTopLevelComps(int homeIndex)
    {
        HomeInventory inv = load(homeIndex);
        return (inv.topLevel == null) ? null : new Vector<OiiiCompInstallID>(inv.topLevel);
    }

    /**
     * The installed entries of the component; empty when it is not installed.
     */
    public Vector getCompInvEntries(String compName, int homeIndex)
    {
        return getCompInvEntries(compName, null, homeIndex);
    }

    /**
     * The installed entries of the component in that version (any version for null); an entry a
     * patch set update moved to that version (getHighestCompVersion) is in it too.
     */
    public Vector getCompInvEntries(String compName, OiiiVersion version, int homeIndex)
    {
        // Returns null, not an empty vector, when the home has no inventory at all; an empty
        // vector means the inventory has no matching entry.
        HomeInventory inv = load(homeIndex);
        if (inv.comps == null)
        {
            return null;
        }
        Vector<OiiiInstallCompInvEntry> result = new Vector<OiiiInstallCompInvEntry>();
        for (OiiiInstallCompInvEntry comp : inv.comps)
        {
            OiiiCompInstallID id = comp.getCompInstallID();
            // The name must match exactly. With a version given, an entry counts if either its
            // recorded version or its highest version after patch set updates equals it, so one
            // entry can answer two versions.
            if (id.getName().equals(compName)
                && (version == null || id.getVersion().equals(version) || comp.getHighestCompVersion().equals(version)))
            {
                result.add(comp);
            }
        }
        return result;
    }

    /**
     * Whether a patch set update recorded in the home's comps.xml (PATCHSET_UPDATE) moves the
     * component.
     */
    public boolean isComponentInPatchSetUpdate(String compName, int homeIndex)
    {
        // A null result from a home without inventory is caught by the loop guard, so such a home
        // gives false.
        Vector comps = getCompInvEntries(compName, homeIndex);
        for (int i = 0; comps != null && i < comps.size(); i++)
        {
            OiiiInstallCompInvEntry comp = (OiiiInstallCompInvEntry) comps.get(i);
            // True for the first entry that has a patch entry recorded, or whose highest version
            // is later than its own version, for example one moved by a PATCHSET_UPDATE.
            if (comp.getPatchInvEntry() != null || comp.getHighestCompVersion().laterThan(comp.getVersion()))
            {
                return true;
            }
        }
        return false;
    }

    public Vector getAllOneoffInvEntries(int homeIndex)
    {
        HomeInventory inv = load(homeIndex);
        return (inv.oneoffs == null) ? null : new Vector<OiiiInstallOneoffInvEntry>(inv.oneoffs);
    }

    /**
     * As getAllOneoffInvEntries(int); every one-off of this inventory is recorded in XML.
     */
    public Vector getAllOneoffInvEntries(int homeIndex, boolean excludeXmlPatches)
    {
        // excludeXmlPatches changes nothing here.
        return getAllOneoffInvEntries(homeIndex);
    }

    /**
     * The one-off with that id; one without languages is preferred. Null when not installed.
     */
    public OiiiInstallOneoffInvEntry getOneoffInvEntry(String patchID, int homeIndex)
    {
        return getOneoffInvEntry(patchID, null, null, homeIndex);
    }

    public OiiiInstallOneoffInvEntry getOneoffInvEntry(String patchID, String homeName) throws OiiiOneoffException
    {
        return getOneoffInvEntry(patchID, getHomeWithName(homeName).getIndex().intValue());
    }

    /**
     * The one-off with that id and, when given, exactly these languages and this unique id.
     */
    public OiiiInstallOneoffInvEntry getOneoffInvEntry(String patchID, Vector langs, String uniqID, int homeIndex)
    {
        // The rules, in order: the id must match, a non-empty unique id must match, and languages,
        // when asked for, must match as a set. Without languages, an entry with none wins over
        // earlier ones. Example: entries with [fr], [] and [de] and no languages asked return the
        // [] one; asking for [de] returns only the [de] one.
        HomeInventory inv = load(homeIndex);
        if (inv.oneoffs == null)
        {
            return null;
        }
        OiiiInstallOneoffInvEntry found = null;
        for (OiiiInstallOneoffInvEntry entry : inv.oneoffs)
        {
            if (!entry.getID().equals(patchID))
            {
                continue;
            }
            // A null or empty uniqID means any unique id is accepted.
            if (uniqID != null && uniqID.length() > 0 && !uniqID.equals(entry.getUniqID()))
            {
                continue;
            }
            if (langs != null && langs.size() > 0)
            {
                if (sameLangs(langs, entry.getLangs()))
                {
                    return entry;
                }
                continue;
            }
            if (entry.getLangs().isEmpty())
            {
                return entry;
            }
            // Keeps the first entry that has languages, returned only when no language-free entry
            // for the id exists.
            if (found == null)
            {
                found = entry;
            }
        }
        return found;
    }

    /**
     * A new one-off entry for the named home, not yet added to the inventory.
     */
    public OiiiInstallOneoffInvEntry createOneoffInvEntry(String patchID, Vector bugs, boolean rollbackable,
                                                          String homeName) throws OiiiOneoffException
    {
        // Stamped with the current time, and throws when no home has that name. Nothing is stored
        // until addOneoffInvEntry is called.
        return new OiiiInstallOneoffInvEntry(patchID, bugs, rollbackable,
                                             getHomeWithName(homeName).getIndex().intValue(), new Date());
    }

    /**
     * A new one-off entry with its patched files (OiiiFileMapFileEntry), languages and unique id,
     * not yet added to the inventory.
     */
    public OiiiInstallOneoffInvEntry createOneoffInvEntry(String patchID, Vector bugs, Vector files,
                                                          boolean rollbackable, Vector langs, String uniqID,
                                                          int homeIndex) throws OiiiOneoffException
    {
        // The index is checked against the registered homes, so an entry is never created for an
        // unknown home.
        if (getHome(homeIndex) == null)
        {
            throw new OiiiOneoffException("No Oracle home with index " + homeIndex + " in the inventory.");
        }
        OiiiInstallOneoffInvEntry entry = new OiiiInstallOneoffInvEntry(patchID, bugs, rollbackable, homeIndex,
                                                                        new Date());
        if (files != null)
        {
            // The files are appended to the entry's own list; a null vector adds none.
            entry.getFilesPatched().addAll(files);
        }
        entry.setLangs(langs);
        entry.setUniqID(uniqID);
        return entry;
    }

    /**
     * Records the one-off in the named home; refused when the home has no comps.xml or the same
     * one-off (id, unique id, languages) is already there.
     */
    public void addOneoffInvEntry(OiiiInstallOneoffInvEntry entry, String homeName) throws OiiiOneoffException
    {
        // Throws when the name is unknown; otherwise loads, and caches, the home's inventory.
        HomeInventory inv = load(getHomeWithName(homeName).getIndex().intValue());
        // Both a NextGen home and a home with no inventory files have no document, so they are
        // refused here.
        if (inv.doc == null)
        {
            throw new OiiiOneoffException("The Oracle home \"" + homeName + "\" has no comps.xml inventory.");
        }
        // Duplicates are found with sameOneoff: same id, same unique id and the same language set.
        for (OiiiInstallOneoffInvEntry old : inv.oneoffs)
        {
            if (sameOneoff(old, entry))
            {
                throw new OiiiOneoffException("Patch " + entry.getID() + " is already in the inventory.");
            }
        }
        Element root = inv.doc.getDocumentElement();
        Element list = child(root, "ONEOFF_LIST");
        if (list == null)
        {
            // A comps.xml without ONEOFF_LIST gets one appended at the end of its root.
            list = (Element) root.appendChild(inv.doc.createElement("ONEOFF_LIST"));
        }
        // The DOM and the cached vector are changed together, so save() writes the one-off and
        // later lookups already find it.
        list.appendChild(toElement(inv.doc, entry));
        inv.oneoffs.add(entry);
        inv.dirty = true;
    }

    public void removeOneoffInvEntry(OiiiInstallOneoffInvEntry entry) throws OiiiOneoffException
    {
        // The home comes from the entry's own index, not from a name.
        HomeInventory inv = load(entry.getOHIndex());
        if (inv.doc != null)
        {
            Element list = child(inv.doc.getDocumentElement(), "ONEOFF_LIST");
            for (int i = 0; i < inv.oneoffs.size(); i++)
            {
                // Only the first matching cached entry is removed, even if more match.
                if (sameOneoff(inv.oneoffs.get(i), entry))
                {
                    for (Element e : children(list, "ONEOFF"))
                    {
                        // Each ONEOFF element is read back into an entry so it is compared by the
                        // same rule as the cached list; only the first matching element is
                        // removed.
                        if (sameOneoff(toEntry(e, entry.getOHIndex()), entry))
                        {
                            list.removeChild(e);
                            break;
                        }
                    }
                    // Removing by position is safe because the method returns right after, before
                    // the loop could go on.
                    inv.oneoffs.remove(i);
                    inv.dirty = true;
                    return;
                }
            }
        }
        // Also reached for NextGen homes and homes without comps.xml, whose one-offs cannot be
        // removed here.
        throw new OiiiOneoffException("Patch " + entry.getID() + " is not in the inventory.");
    }

    /**
     * Sets the version of every installed entry of the component; false when there is none.
     */
    public boolean updateCompVersion(String compName, OiiiVersion version, Integer homeIndex)
    {
        // homeIndex is unboxed, so a null Integer throws NullPointerException.
        HomeInventory inv = load(homeIndex.intValue());
        if (inv.doc == null)
        {
            return false;
        }
        boolean found = false;
        Element root = inv.doc.getDocumentElement();
        // Each string names a parent list and its child tag, split at the slash. COMP_LIST/COMP
        // gives parent COMP_LIST and children COMP.
        for (String list : new String[] { "COMP_LIST/COMP", "TL_LIST/COMP_REF" })
        {
            Element parent = child(root, list.substring(0, list.indexOf('/')));
            if (parent == null)
            {
                continue;
            }
            for (Element e : children(parent, list.substring(list.indexOf('/') + 1)))
            {
                if (e.getAttribute("NAME").equals(compName))
                {
                    // Every element with the name is set to the new version, whatever its old
                    // version was.
                    e.setAttribute("VER", version.getVerString());
                    found = true;
                }
            }
        }
        // The cached ids are updated too. A top-level id read from comps.xml may be the same
        // object as a component's id, so it is simply set twice.
        for (OiiiInstallCompInvEntry comp : inv.comps)
        {
            if (comp.getCompInstallID().getName().equals(compName))
            {
                comp.getCompInstallID().setVersion(version);
            }
        }
        for (OiiiCompInstallID id : inv.topLevel)
        {
            if (id.getName().equals(compName))
            {
                id.setVersion(version);
            }
        }
        // Marked dirty only when the DOM changed, and |= keeps an earlier unsaved change marked.
        inv.dirty |= found;
        return found;
    }

    /**
     * Writes the central inventory, and the comps.xml of every home, changed since they were read.
     */
    synchronized void save() throws IOException
    {
        // Flags are cleared only after their write succeeds. When one write throws, that file and
        // every file not yet reached stay dirty for the next save().
        if (centralDirty)
        {
            write(centralDoc, centralFile);
            centralDirty = false;
        }
        for (HomeInventory inv : homeInvs.values())
        {
            // Only documents edited through addOneoffInvEntry, removeOneoffInvEntry or
            // updateCompVersion are dirty, and those always have a document to write.
            if (!inv.dirty)
            {
                continue;
            }
            write(inv.doc, inv.file);
            inv.dirty = false;
        }
    }

    /**
     * The output replaces the file's contents directly, indented and UTF-8 encoded. Any failure
     * becomes an IOException that keeps the original exception as its cause.
     */
    private static void write(Document doc, Path file) throws IOException
    {
        try
        {
            dropBlankText(doc.getDocumentElement());
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(file.toFile()));
        }
        catch (Exception e)
        {
            throw new IOException("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /** Removes the layout whitespace read with the file, so the writer indents it afresh. */
    private static void dropBlankText(Node node)
    {
        // The next sibling is taken before a possible removal, since a detached node no longer has
        // one. Text with any non-blank character is kept, and other nodes are searched
        // recursively.
        Node n = node.getFirstChild();
        while (n != null)
        {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().length() == 0)
            {
                node.removeChild(n);
            }
            else
            {
                dropBlankText(n);
            }
            n = next;
        }
    }

    /**
     * The entry is cached before anything is read, so an unknown index, or a home without
     * inventory files, keeps returning the same empty inventory without touching the disk again.
     */
    private synchronized HomeInventory load(int homeIndex)
    {
        HomeInventory inv = homeInvs.get(homeIndex);
        if (inv != null)
        {
            return inv;
        }
        inv = new HomeInventory();
        homeInvs.put(homeIndex, inv);
        OiiiOracleHomeInfo home = getHome(homeIndex);
        // With no home at that index, every lookup on the cached entry returns null.
        if (home == null)
        {
            return inv;
        }
        inv.file = Paths.get(home.getLocation(), "inventory", "ContentsXML", "comps.xml");
        if (!Files.isRegularFile(inv.file))
        {
            // comps.xml takes precedence, and the registry is read only when comps.xml is absent
            // but registry.xml exists. With neither, the home has no inventory.
            if (Files.isRegularFile(Paths.get(home.getLocation(), "inventory", "registry.xml")))
            {
                loadNextGen(inv, home);
            }
            return inv;
        }
        try
        {
            inv.doc = parse(inv.file);
        }
        catch (IllegalStateException e)
        {
            homeInvs.remove(homeIndex);
            throw e;
        }
        Element root = inv.doc.getDocumentElement();
        // The vectors are created only after a successful parse, so a parse failure leaves them
        // null.
        inv.comps = new Vector<OiiiInstallCompInvEntry>();
        inv.topLevel = new Vector<OiiiCompInstallID>();
        inv.oneoffs = new Vector<OiiiInstallOneoffInvEntry>();
        Element list = child(root, "COMP_LIST");
        for (Element e : children(list, "COMP"))
        {
            String type = e.getAttribute("CMP_TYPE");
            Vector<String> plats = new Vector<String>();
            for (Element p : children(child(e, "PLAT_LIST"), "PLAT"))
            {
                plats.add(p.getAttribute("ID"));
            }
            // An empty CMP_TYPE is read as 1, and a non-empty one is trimmed and parsed. The
            // remaining arguments are the same for every component.
            OiiiCompInstallID id = new OiiiCompInstallID(e.getAttribute("NAME"), new OiiiVersion(e.getAttribute("VER")),
                                                         plats, new OiiiVersion("0.0.0.0.0"),
                                                         type.length() == 0 ? 1 : Integer.parseInt(type.trim()), 2,
                                                         OiiiReleaseLevels.DefaultReleaseLevel());
            OiiiInstallCompInvEntry comp = new OiiiInstallCompInvEntry(id, home, langs(e),
                                                                       parseTime(e.getAttribute("INSTALL_TIME")));
            // EXT_NAME, when present, becomes the display name; otherwise the internal name is
            // used.
            String extName = childText(e, "EXT_NAME");
            comp.setName(extName == null ? id.getName() : extName);
            comp.setDescription(childText(e, "DESC"));
            inv.comps.add(comp);
        }
        // Each COMP_REF reuses the id object of a component with the same name and version, so a
        // version set on one is seen by the other. With several matches the last one wins; with
        // none, a standalone id is created.
        for (Element e : children(child(root, "TL_LIST"), "COMP_REF"))
        {
            OiiiCompInstallID tl = null;
            for (OiiiInstallCompInvEntry comp : inv.comps)
            {
                OiiiCompInstallID id = comp.getCompInstallID();
                if (id.getName().equals(e.getAttribute("NAME"))
                    && id.getVersion().equals(new OiiiVersion(e.getAttribute("VER"))))
                {
                    tl = id;
                }
            }
            inv.topLevel.add(tl != null ? tl : new OiiiCompInstallID(e.getAttribute("NAME"),
                                                                  new OiiiVersion(e.getAttribute("VER")), null));
        }
        for (Element e : children(child(root, "ONEOFF_LIST"), "ONEOFF"))
        {
            inv.oneoffs.add(toEntry(e, homeIndex));
        }
        // PATCHSET_UPDATE elements are not added as one-offs. Each one is built with no bugs, and
        // is rollbackable unless ROLLBACK is exactly "F".
        for (Element e : children(child(root, "ONEOFF_LIST"), "PATCHSET_UPDATE"))
        {
            OiiiInstallMiniPatchsetInvEntry patchSet =
                new OiiiInstallMiniPatchsetInvEntry(e.getAttribute("REF_ID"), new Vector<String>(),
                                                    !"F".equals(e.getAttribute("ROLLBACK")), homeIndex,
                                                    parseTime(e.getAttribute("INSTALL_TIME")));
            // Each REF moves every component with that name, whatever its recorded version, to
            // TO_VER; this is the highest version that getCompInvEntries also matches against.
            for (Element r : children(child(e, "REF_LIST"), "REF"))
            {
                for (OiiiInstallCompInvEntry comp : inv.comps)
                {
                    if (comp.getCompInstallID().getName().equals(r.getAttribute("NAME")))
                    {
                        comp.updatedBy(patchSet, new OiiiVersion(r.getAttribute("TO_VER")));
                    }
                }
            }
        }
        return inv;
    }

    /**
     * Fills the inventory of a NextGen home from its registry, as the gdr inventory API gives it;
     * left empty (no inventory) when the registry cannot be read.
     */
    private static void loadNextGen(HomeInventory inv, OiiiOracleHomeInfo home)
    {
        // Fills local vectors first and assigns them only at the end, so an InventoryException
        // leaves all three null and the home reads as having no inventory.
        int homeIndex = home.getIndex().intValue();
        Vector<OiiiInstallCompInvEntry> comps = new Vector<OiiiInstallCompInvEntry>();
        Vector<OiiiCompInstallID> topLevel = new Vector<OiiiCompInstallID>();
        Vector<OiiiInstallOneoffInvEntry> oneoffs = new Vector<OiiiInstallOneoffInvEntry>();
        try
        {
            OracleHomeInventory registry = InventoryFactory.getOracleHomeInventory(Paths.get(home.getLocation()));
            for (Component c : registry.getInstalledComponents())
            {
                // Registry components carry no languages or install time, and their display name
                // is the component name.
                OiiiInstallCompInvEntry comp =
                    new OiiiInstallCompInvEntry(new OiiiCompInstallID(c.getName(), new OiiiVersion(c.getVersion()),
                                                                      null), home, null, null);
                comp.setName(c.getName());
                comps.add(comp);
            }
            for (Distribution d : registry.getInstalledDistributions())
            {
                topLevel.add(new OiiiCompInstallID(d.getName(), new OiiiVersion(d.getVersion()), null));
            }
            for (Patch p : registry.getInstalledPatches())
            {
                // A patch without an install date gets a null timestamp; each patch is recorded
                // with no bugs and as rollbackable.
                Date installed = (p.getInstallDate() == null) ? null : p.getInstallDate().getTime();
                oneoffs.add(new OiiiInstallOneoffInvEntry(p.getPatchId(), new Vector<String>(), true, homeIndex,
                                                          installed));
            }
        }
        catch (InventoryException e)
        {
            return;
        }
        inv.comps = comps;
        inv.topLevel = topLevel;
        inv.oneoffs = oneoffs;
    }

    /**
     * Inverse of toElement. Missing attributes read as empty strings, so ROLLBACK counts as true
     * unless it is exactly "F".
     */
    private static OiiiInstallOneoffInvEntry toEntry(Element e, int homeIndex)
    {
        Vector<String> bugs = new Vector<String>();
        for (Element b : children(child(e, "BUG_LIST"), "BUG"))
        {
            bugs.add(b.getTextContent().trim());
        }
        OiiiInstallOneoffInvEntry entry =
            new OiiiInstallOneoffInvEntry(e.getAttribute("REF_ID"), bugs, !"F".equals(e.getAttribute("ROLLBACK")),
                                          homeIndex, parseTime(e.getAttribute("INSTALL_TIME")));
        entry.setUniqID(e.getAttribute("UNIQ_ID"));
        entry.setDescription(childText(e, "DESC"));
        entry.setActInstVer(e.getAttribute("ACT_INST_VER"));
        entry.setLangs(langs(e));
        // XML_INV_LOC is set only when non-empty, so a missing attribute leaves the entry's own
        // default.
        if (e.getAttribute("XML_INV_LOC").length() > 0)
        {
            entry.setXmlInventoryLocation(e.getAttribute("XML_INV_LOC"));
        }
        for (Element r : children(child(e, "REF_LIST"), "REF"))
        {
            // A REF without HOME_IDX refers to the home the one-off belongs to.
            String idx = r.getAttribute("HOME_IDX");
            entry.addBaseComp(new OiiiCompIdOhPair(new OiiiCompInstallID(r.getAttribute("NAME"),
                                                                         new OiiiVersion(r.getAttribute("VER")), null),
                                                   idx.length() == 0 ? homeIndex : Integer.parseInt(idx.trim())));
        }
        for (Element f : children(child(e, "FILE_LIST"), "FILE"))
        {
            // attr() returns null for a missing OWNER or DIR; toElement omits null values, so a
            // written entry reads back the same.
            entry.getFilesPatched().add(new OiiiFileMapFileEntry(f.getAttribute("PATH"), attr(f, "OWNER"),
                                                                 attr(f, "DIR")));
        }
        Vector<String> superseded = new Vector<String>();
        for (Element s : children(child(e, "SUPERSEDED_LIST"), "ONEOFF_REF"))
        {
            superseded.add(s.getAttribute("REF_ID"));
        }
        entry.setSupersededOneOffsList(superseded);
        return entry;
    }

    /**
     * Writes the fields that toEntry reads, so removeOneoffInvEntry can match an added one-off
     * against its element. LANG_LIST and SUPERSEDED_LIST are written only when non-empty.
     */
    private static Element toElement(Document doc, OiiiInstallOneoffInvEntry entry)
    {
        Element e = doc.createElement("ONEOFF");
        e.setAttribute("REF_ID", entry.getID());
        e.setAttribute("UNIQ_ID", entry.getUniqID());
        e.setAttribute("ROLLBACK", entry.isRollbackable() ? "T" : "F");
        e.setAttribute("XML_INV_LOC", entry.getXMLInvLocation());
        e.setAttribute("ACT_INST_VER", entry.getActInstVer());
        e.setAttribute("INSTALL_TIME", new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(entry.getTimestamp()));
        e.appendChild(doc.createElement("DESC")).setTextContent(entry.getDescription());
        Element list = (Element) e.appendChild(doc.createElement("REF_LIST"));
        for (OiiiCompIdOhPair pair : entry.getBaseComps())
        {
            Element ref = (Element) list.appendChild(doc.createElement("REF"));
            ref.setAttribute("NAME", pair.getCompInstallID().getName());
            ref.setAttribute("VER", pair.getCompInstallID().getVersion().getVerString());
            ref.setAttribute("HOME_IDX", String.valueOf(pair.getOHIndex()));
        }
        list = (Element) e.appendChild(doc.createElement("BUG_LIST"));
        for (Object bug : entry.getBugs())
        {
            list.appendChild(doc.createElement("BUG")).setTextContent(String.valueOf(bug));
        }
        list = (Element) e.appendChild(doc.createElement("FILE_LIST"));
        for (Object o : entry.getFilesPatched())
        {
            OiiiFileMapFileEntry f = (OiiiFileMapFileEntry) o;
            Element file = (Element) list.appendChild(doc.createElement("FILE"));
            file.setAttribute("PATH", f.getFilePath());
            // OWNER and DIR are omitted when null, which attr() turns back into null on reading.
            if (f.getOwnerFilePath() != null)
            {
                file.setAttribute("OWNER", f.getOwnerFilePath());
            }
            if (f.getParentDirPath() != null)
            {
                file.setAttribute("DIR", f.getParentDirPath());
            }
        }
        if (!entry.getLangs().isEmpty())
        {
            list = (Element) e.appendChild(doc.createElement("LANG_LIST"));
            for (Object lang : entry.getLangs())
            {
                ((Element) list.appendChild(doc.createElement("LANG"))).setAttribute("ID", String.valueOf(lang));
            }
        }
        if (!entry.getSupersededOneOffsList().isEmpty())
        {
            list = (Element) e.appendChild(doc.createElement("SUPERSEDED_LIST"));
            for (String id : entry.getSupersededOneOffsList())
            {
                ((Element) list.appendChild(doc.createElement("ONEOFF_REF"))).setAttribute("REF_ID", id);
            }
        }
        return e;
    }

    /**
     * The id and unique id must be equal strings, while languages are compared as sets.
     */
    private static boolean sameOneoff(OiiiInstallOneoffInvEntry a, OiiiInstallOneoffInvEntry b)
    {
        return a.getID().equals(b.getID()) && a.getUniqID().equals(b.getUniqID())
               && sameLangs(a.getLangs(), b.getLangs());
    }

    private static boolean sameLangs(Vector a, Vector b)
    {
        // Each element is compared by its string form, with order and duplicates ignored. [fr, de]
        // and [de, fr, fr] are equal, and two empty vectors are equal.
        HashSet<String> x = new HashSet<String>();
        HashSet<String> y = new HashSet<String>();
        for (Object o : a)
        {
            x.add(String.valueOf(o));
        }
        for (Object o : b)
        {
            y.add(String.valueOf(o));
        }
        return x.equals(y);
    }

    private static Vector langs(Element e)
    {
        // Joins the LANG ids with a comma after each, "en" and "fr" giving "en,fr,", and hands the
        // text to OiixLanguage.strToVect.
        StringBuffer buff = new StringBuffer();
        for (Element l : children(child(e, "LANG_LIST"), "LANG"))
        {
            buff.append(l.getAttribute("ID")).append(",");
        }
        return OiixLanguage.strToVect(buff.toString());
    }

    private static Date parseTime(String time)
    {
        try
        {
            // Empty or missing times, and times not in TIME_FORMAT, give null instead of an error.
            // A new formatter per call means no formatter is shared between threads.
            return (time == null || time.length() == 0) ? null
                   : new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(time);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * The real path resolves symbolic links when the location exists. A path that does not exist
     * falls back to its absolute, normalized form, so it can still match.
     */
    private static String canonical(String location)
    {
        Path p = Paths.get(location).toAbsolutePath().normalize();
        try
        {
            return p.toRealPath().toString();
        }
        catch (IOException e)
        {
            return p.toString();
        }
    }

    private static String attr(Element e, String name)
    {
        // Unlike getAttribute, this returns null for a missing attribute instead of an empty
        // string.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static Document parse(Path file)
    {
        try
        {
            // Entity references are left unexpanded. Any failure, whether a missing file,
            // malformed XML or parser setup, is rethrown as an unchecked IllegalStateException
            // with the cause; load() catches it to drop the cache entry.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(file.toFile());
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns the first direct child with that tag, or null, and also null for a null parent.
     */
    static Element child(Element parent, String name)
    {
        List<Element> all = children(parent, name);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Returns the trimmed text of the first such child, or null when there is none.
     */
    static String childText(Element parent, String name)
    {
        Element e = child(parent, name);
        return (e == null) ? null : e.getTextContent().trim();
    }

    /**
     * Returns only direct element children with exactly that tag name, in document order. Because
     * the result is a new list, callers may remove those nodes while looping. A null parent gives
     * an empty list, so calls like children(child(e, "X"), "Y") need no null check.
     */
    static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        if (parent == null)
        {
            return result;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && n.getNodeName().equals(name))
            {
                result.add((Element) n);
            }
        }
        return result;
    }
}
