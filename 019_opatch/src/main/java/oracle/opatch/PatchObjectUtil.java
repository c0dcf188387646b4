/*
 * Turns a patch's metadata XML files into the program's model objects, and holds the path and
 * platform helpers they need. The parseXMLFile overloads build a DOM that the getContent* readers
 * walk. Those readers use the small element helpers (children, value, attr, isTrue, ids,
 * nameVersionPairs) to pull out attributes, falling back to element text. Paths read from the
 * metadata go through filterString or getPlatformDependentPath, so they come out relative to the
 * Oracle home and in this machine's separator form. The platform and backup helpers answer single
 * questions from the read services, the patch's platform list and the rollback list.
 */
package oracle.opatch;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.opatch.conflicttextualinterpreter.cbcc.FileMapping;
import oracle.opatch.conflicttextualinterpreter.cbcc.FileMappingImpl;
import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchfafmw.OPatchFmwDS;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers around PatchObject: reading a patch's metadata files (etc/config/inventory.xml,
 * checksum, deploy, interview, file-mapping and maintenance-alias files), paths and platforms.
 */
public class PatchObjectUtil
{
    /**
     * Stripped by filterString only when it begins the trimmed path; the token anywhere else is
     * left in place.
     */
    static final String ORACLE_HOME_TOKEN = "%ORACLE_HOME%";

    // ---- loading patches ----

    public static PatchObject loadPatch(String patchLocation)
    {
        // Unchecked exceptions from getInstance pass through unchanged, while checked ones are
        // wrapped in a RuntimeException with the same message and cause, so callers need no throws
        // clause.
        try
        {
            return PatchObject.getInstance(patchLocation);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The patch with this id as installed in the home. */
    public static PatchObject loadPatch(String oracleHomePath, String patchID)
    {
        // Same wrapping as loadPatch(String): runtime exceptions as they are, checked ones
        // wrapped.
        try
        {
            return PatchObject.getInstance(oracleHomePath, patchID);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // ---- XML ----

    public static Document parseXMLFile(Path file) throws Exception
    {
        // The stream is closed by try-with-resources even when parsing throws.
        try (InputStream in = Files.newInputStream(file))
        {
            return parseXMLFile(in);
        }
    }

    public static Document parseXMLFile(InputStream in) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        // With this feature set, any document that carries a DOCTYPE makes parse throw, and entity
        // references are not expanded (line above).
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(in);
        // Normalizing merges adjacent text nodes and drops empty ones across the tree, so later
        // text reads see one text node per run.
        document.getDocumentElement().normalize();
        return document;
    }

    /** Child elements of parent, optionally only those with the given name. */
    static List<Element> children(Element parent, String name)
    {
        List<Element> list = new ArrayList<Element>();
        // A null parent gives an empty list, so callers can loop without a null check.
        if (parent == null)
            return list;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            // Only direct children are taken, text and comment nodes are skipped, and a null name
            // accepts every element.
            if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
                list.add((Element)n);
        }
        return list;
    }

    /** The element's value: its text, else its "value" attribute; "" when neither. */
    static String value(Element e)
    {
        // getTextContent joins the text of all descendants; if that is blank after trimming, the
        // "value" attribute is used, and DOM gives "" for a missing attribute.
        String text = e.getTextContent();
        if (text != null && !text.trim().equals(""))
            return text.trim();
        return e.getAttribute("value");
    }

    /** The first attribute of e among names that is set; "" when none. */
    static String attr(Element e, String... names)
    {
        // The first name present wins even if its value is empty: number="" with id="7" returns
        // "".
        for (String n : names)
        {
            if (e.hasAttribute(n))
                return e.getAttribute(n);
        }
        return "";
    }

    private static boolean isTrue(Element e)
    {
        // An empty value counts as true, so a bare <sql_patch/> sets the flag; "yes" and "TRUE"
        // are true, while "no" or "1" are false.
        String v = value(e);
        return v.equals("") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes");
    }

    /** Ids listed under e: each child's "number" or "id" attribute, else its text. */
    private static List<String> ids(Element e)
    {
        List<String> list = new ArrayList<String>();
        for (Element c : children(e, null))
        {
            // After "number" and "id", "name" is also consulted; a child with none of them, such
            // as <oneoff>123</oneoff>, yields its text "123".
            String id = attr(c, "number", "id", "name");
            list.add(id.equals("") ? value(c) : id);
        }
        return list;
    }

    private static ArrayList nameVersionPairs(PatchInventory inv, Element e)
    {
        ArrayList list = new ArrayList();
        for (Element c : children(e, null))
        {
            ArrayList versions = new ArrayList();
            for (Element v : children(c, "version"))
                versions.add(value(v));
            // The "version" attribute is used only when there are no "version" child elements, so
            // child elements take precedence over the attribute.
            if (versions.isEmpty() && c.hasAttribute("version"))
                versions.add(c.getAttribute("version"));
            // The name comes from "name", else "internal_name"; the shutdown flag is true only for
            // the text "true", ignoring case.
            list.add(inv.getNameVersionPairObject(attr(c, "name", "internal_name"), versions,
                                                  "true".equalsIgnoreCase(c.getAttribute("shutdown"))));
        }
        return list;
    }

    /**
     * Reads a patch's inventory.xml ("oneoff_inventory"): ids, creation date, bugs, platforms,
     * related patches, flags and descriptions.
     */
    public static PatchInventory getContentInventory(Document document) throws Exception
    {
        PatchInventory inv = new PatchInventory();
        Element root = document.getDocumentElement();
        // Walks only the root's direct children, and unknown tags are ignored; a repeated tag
        // overwrites scalar fields but appends to the list fields filled with add or addAll.
        for (Element e : children(root, null))
        {
            String tag = e.getNodeName();
            // The "number" attribute is preferred, else the element text; the id is checked for
            // emptiness after the loop.
            if (tag.equals("patch_id"))
                inv.patchID = attr(e, "number").equals("") ? value(e) : e.getAttribute("number");
            else if (tag.equals("unique_patch_id"))
                inv.setPSENumber(value(e));
            else if (tag.equals("temp_unique_patch_id"))
                inv.setTmpPSENumber(value(e));
            else if (tag.equals("date_of_patch"))
            {
                String year = e.getAttribute("year"), month = e.getAttribute("month");
                String day = e.getAttribute("day"), time = e.getAttribute("time");
                String zone = e.getAttribute("zone");
                inv.setCreationTime(year, month, day, time, zone);
                inv.setRawCreationDate(day + " " + month + " " + year + ", " + time);
                // For time "10:15:30 hrs", hms is "10_15_30", so the formatted date is
                // month_day_year_10_15_30 built from the attribute values; a missing attribute
                // contributes "".
                String hms = time.replace("hrs", "").trim().replace(':', '_');
                inv.setFormatCreationDate(month + "_" + day + "_" + year + "_" + hms);
            }
            else if (tag.equals("base_bugs"))
            {
                // Each "bug" child is appended; a missing number or description becomes "".
                for (Element b : children(e, "bug"))
                    inv.bugsToFix.add(new Bug(b.getAttribute("number"), b.getAttribute("description")));
            }
            else if (tag.equals("os_platforms"))
            {
                for (Element p : children(e, "platform"))
                    inv.supportedPlatforms.add(new Platform(p.getAttribute("name"), p.getAttribute("id")));
            }
            else if (tag.equals("executables"))
            {
                for (Element x : children(e, "executable"))
                {
                    String path = attr(x, "path", "name");
                    // The path comes from "path", then "name", then the element text, and
                    // filterString makes it home-relative in platform form.
                    inv.executablesList.add(filterString(path.equals("") ? value(x) : path));
                }
            }
            else if (tag.equals("prereq_oneoffs"))
                inv.prereqOneOffs.addAll(ids(e));
            else if (tag.equals("coreq_oneoffs"))
                inv.coreqOneOffs.addAll(ids(e));
            else if (tag.equals("overlay_oneoffs"))
                inv.overLayOneOffs.addAll(ids(e));
            else if (tag.equals("prereq_bugs"))
                inv.prereqBugsList.addAll(ids(e));
            else if (tag.equals("wls_prereq_oneoffs"))
            {
                for (Element w : children(e, null))
                {
                    String id = attr(w, "number", "id");
                    // A prerequisite is required unless its "required" attribute says "false", so
                    // an absent attribute means required.
                    inv.wlsPrereqOneOffs.add(new WLSPatch(id.equals("") ? value(w) : id,
                                                          !"false".equalsIgnoreCase(w.getAttribute("required"))));
                }
            }
            else if (tag.equals("update_components"))
            {
                // A fresh list replaces any earlier one, so only the last update_components
                // element counts.
                ArrayList comps = new ArrayList();
                for (Element c : children(e, null))
                    comps.add(new UpdateComponent(attr(c, "name", "internal_name"),
                                                  c.getAttribute("from_version"),
                                                  c.getAttribute("to_version")));
                inv.setUpdateCompsList(comps);
            }
            else if (tag.equals("target_entities"))
            {
                for (Element t : children(e, null))
                    inv.targetEntities.add(new TargetEntity(t.getAttribute("type"), t.getAttribute("version")));
            }
            else if (tag.equals("application_dirs"))
            {
                for (Element d : children(e, null))
                    inv.applicationDirs.add(attr(d, "path").equals("") ? value(d) : d.getAttribute("path"));
            }
            else if (tag.equals("system_components"))
                inv.systemComponentList = nameVersionPairs(inv, e);
            else if (tag.equals("applications"))
                inv.applicationShutdownList = nameVersionPairs(inv, e);
            else if (tag.equals("products"))
                inv.setProductsList(nameVersionPairs(inv, e));
            else if (tag.equals("constituent"))
                inv.constituentActiveField = attr(e, "active").equals("") ? value(e) : e.getAttribute("active");
            else if (tag.equals("patch_type"))
                inv.patchType = value(e);
            else if (tag.equals("sub_type"))
                inv.subType = value(e);
            else if (tag.equals("product_family"))
                inv.productFamily = value(e);
            else if (tag.equals("product_type"))
                inv.applicableProductType = value(e);
            else if (tag.equals("patching_model"))
                inv.setPatchModel(value(e));
            else if (tag.equals("patch_language"))
                inv.setPatchLanguage(value(e));
            else if (tag.equals("patch_characteristics"))
                inv.setPatchCharateristic(value(e));
            else if (tag.equals("patch_description"))
                inv.setPatchDescription(value(e));
            else if (tag.equals("bundle_description"))
                inv.setBundleDescription(value(e));
            else if (tag.equals("minimum_opatch_version"))
                inv.setMinOPatchVersion(value(e));
            else if (tag.equals("esys_patch_id"))
                inv.setESysPatchID(value(e));
            else if (tag.equals("regressed_patch_id"))
                inv.setRegressedPatchId(value(e));
            else if (tag.equals("instance_shutdown"))
                inv.instanceShutdown = isTrue(e);
            else if (tag.equals("instance_shutdown_message"))
                inv.instanceShutdownMessage = value(e);
            else if (tag.equals("online_rac_installable"))
                inv.rollingPatch = isTrue(e);
            else if (tag.equals("sql_migrate"))
                inv.sqlMigrate = isTrue(e);
            else if (tag.equals("sql_patch"))
                inv.sqlPatch = isTrue(e);
            else if (tag.equals("sql_patch_database_startup_mode"))
                inv.sqlPatchDatabaseStartupMode = value(e);
            else if (tag.equals("auto"))
                inv.setAuto(isTrue(e));
            else if (tag.equals("translatable"))
                inv.setTranslatable(isTrue(e));
            else if (tag.equals("translation"))
                inv.couldBeTranslation(isTrue(e));
            else if (tag.equals("not_rollbackable"))
            {
                // Both fields come from the same value, so rollbackable is always the opposite of
                // not_rollbackable.
                inv.setNotRollbackable(isTrue(e));
                inv.rollbackable = !isTrue(e);
            }
            else if (tag.equals("cannot_autorollback"))
                inv.cannotAutoRollback = isTrue(e);
            else if (tag.equals("exit_if_prescript_error"))
                inv.setExitIfPreScriptError(isTrue(e));
            else if (tag.equals("mini_patchset"))
                inv.setMiniPatchSet(isTrue(e));
            else if (tag.equals("fmw_rolling"))
                inv.isFmwRolling = isTrue(e);
            else if (tag.equals("fmw_feature_bearing"))
                inv.isFmwFeatureBearing = isTrue(e);
            else if (tag.equals("in_house_testing"))
                inv.inHouseTestingPatch = isTrue(e);
            else if (tag.equals("delete_old_directory"))
                inv.setDeleteOldDirectory(isTrue(e));
            else if (tag.equals("ojvm"))
                inv.setOjvmPatch(isTrue(e));
            else if (tag.equals("rhp"))
                inv.setRhpPatch(isTrue(e));
            else if (tag.equals("rrp_rolling"))
                inv.setRrpRollingPatch(isTrue(e));
            else if (tag.equals("ru"))
            {
                // The tag's presence alone sets the flag; the version is "" when the attribute is
                // absent. The rur branch below does the same.
                inv.setRu(true);
                inv.setRUVersion(attr(e, "version"));
            }
            else if (tag.equals("rur"))
            {
                inv.setRur(true);
                inv.setRURVersion(attr(e, "version"));
            }
        }
        // Checked after every child is read, so a missing or empty patch_id fails the whole read.
        if (inv.patchID == null || inv.patchID.equals(""))
            throw new Exception("The patch inventory has no patch id.");
        return inv;
    }

    /** Reads a checksum file: "file" elements with "path", "checksum" and "app_dir". */
    public static ChecksumEntity[] getContentChecksum(Document document)
    {
        // getElementsByTagName finds "file" elements at any depth in document order, and its
        // length fixes the array size.
        NodeList files = document.getElementsByTagName("file");
        ChecksumEntity[] list = new ChecksumEntity[files.getLength()];
        for (int i = 0; i < list.length; i++)
        {
            Element f = (Element)files.item(i);
            list[i] = new ChecksumEntity(f.getAttribute("path"), f.getAttribute("checksum"),
                                         f.getAttribute("app_dir"));
        }
        return list;
    }

    public static ChecksumEntity[] loadChecksumFile(Path checksumFile)
    {
        // A null path or an absent or non-regular file gives an empty array instead of an error.
        if (checksumFile == null || !Files.isRegularFile(checksumFile))
            return new ChecksumEntity[0];
        try
        {
            return getContentChecksum(parseXMLFile(checksumFile));
        }
        catch (Exception e)
        {
            // Parse failures are rethrown unchecked with the file path added to the message.
            throw new RuntimeException("Cannot read checksum file \"" + checksumFile + "\": "
                                       + e.getMessage(), e);
        }
    }

    /** One deployment per child element of the deploy file's root. */
    public static OPatchFmwDS.DeployDS[] getContentDeploy(Document document)
    {
        // The array gets one entry per direct child element of the root, each built with the
        // no-argument constructor.
        List<Element> entries = children(document.getDocumentElement(), null);
        OPatchFmwDS.DeployDS[] list = new OPatchFmwDS.DeployDS[entries.size()];
        for (int i = 0; i < list.length; i++)
            list[i] = new OPatchFmwDS.DeployDS();
        return list;
    }

    /**
     * Reads an interview file: "context_var" elements with "name", "desc", "value" and the flags
     * "env", "prompt", "required", "visible" (visible unless "false").
     */
    public static InterviewContextVar[] getContentInterview(Document document)
    {
        NodeList vars = document.getElementsByTagName("context_var");
        InterviewContextVar[] list = new InterviewContextVar[vars.getLength()];
        for (int i = 0; i < list.length; i++)
        {
            Element v = (Element)vars.item(i);
            // env, prompt and required are true only for "true", ignoring case; visible is true
            // unless it says "false", so an absent attribute means visible.
            list[i] = new InterviewContextVar(v.getAttribute("name"), v.getAttribute("desc"),
                                              v.getAttribute("value"),
                                              "true".equalsIgnoreCase(v.getAttribute("env")),
                                              "true".equalsIgnoreCase(v.getAttribute("prompt")),
                                              "true".equalsIgnoreCase(v.getAttribute("required")),
                                              !"false".equalsIgnoreCase(v.getAttribute("visible")));
        }
        return list;
    }

    /**
     * Reads file-mapping.xml: "file" elements with "path" and "checksum", each holding "bug"
     * elements with "number".
     */
    public static FileMapping getContentFileMapping(Document document, PatchObject patchObject)
    {
        FileMappingImpl mapping = new FileMappingImpl();
        NodeList files = document.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++)
        {
            Element f = (Element)files.item(i);
            List<String> bugs = new ArrayList<String>();
            // Only direct "bug" children count; a file without any gets an empty bug list.
            for (Element b : children(f, "bug"))
                bugs.add(b.getAttribute("number"));
            // The mapped path is put into this platform's separator form before it is stored.
            mapping.addFile(getPlatformDependentPath(f.getAttribute("path")),
                            f.getAttribute("checksum"), bugs);
        }
        return mapping;
    }

    /** Keys of maintenance_alias.xml: the "key" attribute (else text) of each "alias" element. */
    public static Set<String> getContentMaintenanceAlias(Path file) throws Exception
    {
        // The HashSet collapses duplicate keys and keeps no order.
        Set<String> keys = new HashSet<String>();
        NodeList aliases = parseXMLFile(file).getElementsByTagName("alias");
        for (int i = 0; i < aliases.getLength(); i++)
        {
            Element a = (Element)aliases.item(i);
            String key = a.getAttribute("key");
            // The "key" attribute is preferred, else the element's value.
            keys.add(key.equals("") ? value(a) : key);
        }
        return keys;
    }

    // ---- paths ----

    /**
     * A path of the patch metadata relative to the Oracle home: "%ORACLE_HOME%" and the
     * separators after it are dropped, so "%ORACLE_HOME%/lib" becomes "lib" (platform form).
     */
    public static String filterString(String path)
    {
        if (path == null)
            return null;
        // Input is trimmed first, so " %ORACLE_HOME%\\lib/x.so " becomes "lib/x.so" on a '/'
        // platform after the token and leading separators go.
        String s = path.trim();
        if (s.startsWith(ORACLE_HOME_TOKEN))
            s = s.substring(ORACLE_HOME_TOKEN.length());
        // Every leading separator is stripped, not just one, and a path that was only the token
        // and separators returns "".
        while (s.startsWith("/") || s.startsWith("\\"))
            s = s.substring(1);
        if (s.equals(""))
            return "";
        return getPlatformDependentPath(s);
    }

    /** The path with the separators of this platform. */
    public static String getPlatformDependentPath(String path)
    {
        if (path == null)
            return null;
        // On a '/' platform backslashes become '/'; elsewhere '/' becomes the platform separator,
        // so "lib/x.so" turns into "lib\\x.so" on Windows.
        if (File.separatorChar == '/')
            return path.replace('\\', '/');
        return path.replace('/', File.separatorChar);
    }

    public static String[] getPlatformDependentPath(String[] paths)
    {
        // A null array gives null, and null elements stay null through the single-path overload.
        if (paths == null)
            return null;
        String[] result = new String[paths.length];
        for (int i = 0; i < paths.length; i++)
            result[i] = getPlatformDependentPath(paths[i]);
        return result;
    }

    // ---- platforms ----

    public static int getARU_ID(String oracleHomePath, IIPMReadServices readServices)
    {
        // A null ARU id from the read services is reported as 0.
        Integer id = readServices.getARUID();
        return (id == null) ? 0 : id.intValue();
    }

    /** The ARU platform id of this machine from its OS name and architecture; 0 if unknown. */
    public static int getIdFromUname(String oracleHomePath)
    {
        // Both properties are lowercased and default to "", so a missing property just matches no
        // branch.
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // Only "amd64" and "x86_64" count as 64-bit x86.
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        if (os.startsWith("linux"))
        {
            // Linux on amd64 returns 226. An arch not listed, such as "ppc64le", falls through to
            // 0.
            if (x64)
                return 226;
            if (arch.equals("aarch64"))
                return 541;
            if (arch.equals("s390x"))
                return 209;
            // endsWith("86") catches "x86", "i386" and "i686".
            if (arch.endsWith("86"))
                return 46;
        }
        else if (os.startsWith("sunos"))
            return x64 ? 267 : 23;
        else if (os.startsWith("aix"))
            return 212;
        else if (os.startsWith("hp-ux"))
            return 197;
        else if (os.startsWith("windows"))
            return x64 ? 233 : 912;
        return 0;
    }

    /** True when the patch lists the home's platform or a generic one. */
    public static boolean patchApplicableOnPlatform(String oracleHomePath,
                                                    IIPMReadServices readServices,
                                                    PatchObject patchObject)
    {
        // The ARU id is compared as a string, so 226 matches a platform id of "226" exactly.
        String aru = String.valueOf(getARU_ID(oracleHomePath, readServices));
        Platform[] platforms = patchObject.getPlatforms();
        for (int i = 0; i < platforms.length; i++)
        {
            String id = platforms[i].getID();
            // The loop returns true at the first platform matching either the home's id or any
            // generic id; an empty platform list gives false.
            if (id.equals(aru) || java.util.Arrays.asList(oracle.opatch.opatchprereq.PrereqResource.GENERIC_PLATFORM_ID).contains(id))
                return true;
        }
        return false;
    }

    // ---- backups ----

    /**
     * A restore backup may be a link into the patch storage only for a file that one of the
     * patches rolled back first has touched (its copy is kept there); other files are copied.
     */
    public static boolean checkCreateSimlink(CopyAction action, OneOffEntry[] rollbackList)
    {
        // The backup target is resolved against the Oracle home before it is looked up among the
        // files the rollback list has touched.
        return isTouched(action.getParentFilePath(OPatchEnv.getOracleHome()), rollbackList);
    }

    public static boolean checkCreateSimlink(DeleteAction action, OneOffEntry[] rollbackList)
    {
        // The DeleteAction overload follows the same rule as the CopyAction one.
        return isTouched(action.getParentFilePath(OPatchEnv.getOracleHome()), rollbackList);
    }

    private static boolean isTouched(String file, OneOffEntry[] rollbackList)
    {
        // On Windows the answer is always false, so backups there are always copies.
        if (OPatchEnv.isWindows())
            return false;
        // A null rollback list gives false.
        for (int i = 0; rollbackList != null && i < rollbackList.length; i++)
        {
            String[][] touched = rollbackList[i].getFilesTouched(OPatchEnv.getOracleHome());
            for (int j = 0; j < touched.length; j++)
            {
                // Entries with fewer than two elements are skipped, and the second element must
                // equal the file path exactly as a string.
                if (touched[j].length > 1 && file.equals(touched[j][1]))
                    return true;
            }
        }
        return false;
    }
}
