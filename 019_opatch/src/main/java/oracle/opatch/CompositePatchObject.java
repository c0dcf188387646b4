package oracle.opatch;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.opatch.ipm.IIPMReadServices;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A composite patch: a top folder holding one sub-patch (constituent) per folder, named by its
 * id. The active constituent carries etc/config/composite.xml, a "composite" element listing
 * the constituents in apply order as "sub_patch" elements with "patch_id"; every constituent's
 * inventory names the active one in its "constituent" element.
 */
public class CompositePatchObject
{
    static final String SUB_PATCH = "sub_patch";

    /** The installed patch folder of a patch in the home's inventory. */
    private static String ohPatchLocation(String oracleHomePath, String patchID)
    {
        // Gives <home>/inventory/oneoffs/<patchID>.
        return oracleHomePath + File.separator + "inventory" + File.separator + "oneoffs"
            + File.separator + patchID;
    }

    // ---- composite.xml ----

    /**
     * The composite.xml of the composite at location: in the location itself, or in one of its
     * sub-patch folders; "" when there is none.
     */
    public static String getCompositeFilePath(String location)
    {
        if (location == null || location.equals(""))
            return "";
        // The location's own composite.xml wins over any in its sub-folders.
        String own = PatchObject.getCompositeFilePath(location);
        if (new File(own).isFile())
            return own;
        File[] subs = new File(location).listFiles(File::isDirectory);
        // listFiles returns null when location is not a readable directory; the result is then "".
        if (subs != null)
        {
            // listFiles order is unspecified. Sorting by path makes the first match the same on
            // every run when several sub-folders hold a composite.xml.
            Arrays.sort(subs);
            for (File sub : subs)
            {
                String path = PatchObject.getCompositeFilePath(sub.getPath());
                if (new File(path).isFile())
                    return path;
            }
        }
        return "";
    }

    /** The composite.xml kept in the home for the composite an installed patch belongs to. */
    public static String getCompositeFilePathFromOH(String oracleHomePath, String patchID)
    {
        // The patch id is first mapped to its active constituent, because composite.xml lives in
        // the active constituent's folder.
        return PatchObject.getCompositeFilePath(
            ohPatchLocation(oracleHomePath, getActiveConstituent(oracleHomePath, patchID)));
    }

    public static String[] getConstituentList(String compositeXmlPath)
    {
        try (InputStream in = new FileInputStream(compositeXmlPath))
        {
            return getConstituentList(in);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot read composite file \"" + compositeXmlPath + "\": "
                                       + e.getMessage(), e);
        }
    }

    /** The constituent ids of a composite.xml, in apply order. */
    public static String[] getConstituentList(InputStream compositeXml)
    {
        try
        {
            Document doc = PatchObjectUtil.parseXMLFile(compositeXml);
            List<String> ids = new ArrayList<String>();
            for (Element e : PatchObjectUtil.children(doc.getDocumentElement(), SUB_PATCH))
                ids.add(e.getAttribute("patch_id"));
            return ids.toArray(new String[ids.size()]);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot read composite file: " + e.getMessage(), e);
        }
    }

    /** The constituent ids of the composite file, in apply order; empty when id is not one. */
    public static ArrayList getCompositesOrder(String patchID, String compositeXmlPath)
    {
        ArrayList order = new ArrayList(Arrays.asList(getConstituentList(compositeXmlPath)));
        // The result is empty both when the composite lists no constituents and when patchID is
        // not one of them.
        return order.contains(patchID) ? order : new ArrayList();
    }

    /**
     * The composite.xml of location when it is a valid composite: every listed constituent has
     * its folder with an inventory. "" when location is no composite.
     */
    public static String validateComposite(String location)
    {
        String xml = getCompositeFilePath(location);
        if (xml.equals(""))
            return "";
        // Three levels up from composite.xml reach the constituent folder, and getParent is the
        // composite's top folder. top/1001/etc/config/composite.xml gives top.
        String top = new File(xml).getParentFile().getParentFile().getParentFile().getParent();
        for (String id : getConstituentList(xml))
        {
            // Only the constituent's inventory file is checked. A missing one throws rather than
            // returning "".
            if (!new File(PatchObject.getInventoryFilePath(top + File.separator + id)).isFile())
                throw new RuntimeException("Constituent " + id + " listed in \"" + xml
                                           + "\" is missing from " + top + ".");
        }
        return xml;
    }

    /**
     * For a patch read from an archive: map holds, under COMPOSITE, the composite.xml entries
     * and, under INVENTORY, the inventory entries (name to bytes). Valid when there is one
     * composite.xml and each constituent it lists has an inventory.
     */
    public static Boolean validateComposite(Map map)
    {
        Map composites = (Map)map.get(oracle.opatch.patchsdk.OPatchZipStringResource.COMPOSITE);
        Map inventories = (Map)map.get(oracle.opatch.patchsdk.OPatchZipStringResource.INVENTORY);
        // More than one composite.xml entry is as invalid as none.
        if (composites == null || composites.size() != 1 || inventories == null)
            return Boolean.FALSE;
        byte[] xml = (byte[])composites.values().iterator().next();
        for (String id : getConstituentList(new ByteArrayInputStream(xml)))
        {
            boolean found = false;
            for (Object key : inventories.keySet())
                found |= ((String)key).endsWith(PatchObject.getInventoryFilePath(id));
            if (!found)
                return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    // ---- active constituent ----

    public static String getActiveConstituent(String inventoryFile)
    {
        try (InputStream in = new FileInputStream(inventoryFile))
        {
            return getActiveConstituent(in);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot read inventory \"" + inventoryFile + "\": "
                                       + e.getMessage(), e);
        }
    }

    /** The active constituent an inventory names; null when it is no composite constituent. */
    public static String getActiveConstituent(InputStream inventory)
    {
        try
        {
            return PatchObjectUtil.getContentInventory(PatchObjectUtil.parseXMLFile(inventory))
                .constituentActiveField;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot read patch inventory: " + e.getMessage(), e);
        }
    }

    /** The active constituent of an installed patch; null when it is no constituent. */
    public static String getActiveField(String oracleHomePath, String patchID)
    {
        String inv = PatchObject.getInventoryFilePath(ohPatchLocation(oracleHomePath, patchID));
        // A patch without an inventory in the home counts as no constituent instead of failing.
        if (!new File(inv).isFile())
            return null;
        return getActiveConstituent(inv);
    }

    /** The active constituent of an installed patch, or the patch itself when none. */
    public static String getActiveConstituent(String oracleHomePath, String patchID)
    {
        String active = getActiveField(oracleHomePath, patchID);
        // An empty active field is treated the same as none.
        return (active == null || active.equals("")) ? patchID : active;
    }

    /** Marks patch as the active constituent in the home's inventory of each given patch. */
    public static void updateActiveXMLField(OneOffEntry[] patches, String oracleHomePath,
                                            String activePatch)
    {
        // The first failure stops the loop; inventories already rewritten stay changed.
        for (int i = 0; patches != null && i < patches.length; i++)
        {
            Path inv = Paths.get(PatchObject.getInventoryFilePath(
                ohPatchLocation(oracleHomePath, patches[i].getID())));
            try
            {
                Document doc = PatchObjectUtil.parseXMLFile(inv);
                Element root = doc.getDocumentElement();
                List<Element> fields = PatchObjectUtil.children(root, "constituent");
                // The constituent element is added when missing; otherwise only the first one is
                // updated.
                Element field = fields.isEmpty() ? (Element)root.appendChild(doc.createElement("constituent"))
                                                 : fields.get(0);
                // Any text in the element is cleared, so the active attribute alone names the
                // active constituent.
                field.setTextContent("");
                field.setAttribute("active", activePatch);
                // The whole inventory document is written back over the original file.
                try (OutputStream out = Files.newOutputStream(inv))
                {
                    TransformerFactory.newInstance().newTransformer()
                        .transform(new DOMSource(doc), new StreamResult(out));
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException("Cannot update the active constituent in \"" + inv
                                           + "\": " + e.getMessage(), e);
            }
        }
    }

    // ---- constituents ----

    /** The constituents of the composite at location, loaded, in apply order. */
    public static PatchObject[] getCompositeSubPatches(String location)
    {
        String xml = getCompositeFilePath(location);
        if (xml.equals(""))
            return new PatchObject[0];
        String[] ids = getConstituentList(xml);
        String top = new File(xml).getParentFile().getParentFile().getParentFile().getParent();
        PatchObject[] patches = new PatchObject[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            try
            {
                // Each constituent is loaded from top/<id>; one failure aborts the whole load.
                patches[i] = PatchObject.getInstance(top + File.separator + ids[i]);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Cannot load constituent " + ids[i] + " of \""
                                           + location + "\": " + e.getMessage(), e);
            }
        }
        return patches;
    }

    public static OneOffEntry[] getConstituentsInOrder(String location, String oracleHomePath,
                                                       String sessionName)
    {
        PatchObject[] patches = getCompositeSubPatches(location);
        OneOffEntry[] entries = new OneOffEntry[patches.length];
        for (int i = 0; i < patches.length; i++)
            entries[i] = patches[i].toOneOffEntry(oracleHomePath);
        return entries;
    }

    /** Every constituent of an installed composite, newest first. */
    public static ArrayList getCompositeAutoRBOrder(String patchID, String oracleHomePath)
    {
        ArrayList order = new ArrayList(Arrays.asList(
            getConstituentList(getCompositeFilePathFromOH(oracleHomePath, patchID))));
        // composite.xml lists apply order, so the reverse is rollback order, last applied first.
        Collections.reverse(order);
        return order;
    }

    /** The constituents of an installed composite still in the home, newest first. */
    public static String[] getConstituentsToRollback(String oracleHomePath, String patchID)
    {
        List<String> ids = new ArrayList<String>();
        for (Object id : getCompositeAutoRBOrder(patchID, oracleHomePath))
        {
            // Constituents whose folder is gone from the home are skipped.
            if (new File(ohPatchLocation(oracleHomePath, (String)id)).isDirectory())
                ids.add((String)id);
        }
        return ids.toArray(new String[ids.size()]);
    }

    private static OneOffEntry[] installedPatches(String oracleHomePath)
    {
        IIPMReadServices readServices = PrereqSession.getReadServices(oracleHomePath);
        OneOffEntry[] installed = readServices.getInstalledPatchesIncludeInactive();
        // A null result from the read services is treated as no installed patches.
        return (installed == null) ? new OneOffEntry[0] : installed;
    }

    /** The given constituents that are already installed (same id and unique patch id). */
    public static OneOffEntry[] GetIdenticalPatch(OneOffEntry[] patches, String oracleHomePath)
    {
        return identical(patches, oracleHomePath, true);
    }

    /** The given constituents that are not yet installed. */
    public static OneOffEntry[] GetNonIdenticalPatch(OneOffEntry[] patches, String oracleHomePath)
    {
        return identical(patches, oracleHomePath, false);
    }

    private static OneOffEntry[] identical(OneOffEntry[] patches, String oracleHomePath,
                                           boolean wanted)
    {
        List<OneOffEntry> installed = Arrays.asList(installedPatches(oracleHomePath));
        List<OneOffEntry> result = new ArrayList<OneOffEntry>();
        for (int i = 0; patches != null && i < patches.length; i++)
        {
            // Matching uses OneOffEntry.equals against every installed patch, inactive ones
            // included.
            if (installed.contains(patches[i]) == wanted)
                result.add(patches[i]);
        }
        return result.toArray(new OneOffEntry[result.size()]);
    }

    /**
     * A conflict between an incoming constituent and an installed patch is no conflict when the
     * installed patch is a constituent of the same composite.
     */
    public static boolean canIgnoreConflictWithOneOff(String oracleHomePath, OneOffEntry incoming,
                                                      OneOffEntry[] patchesToApply,
                                                      OneOffEntry installed)
    {
        // The conflict is ignored only when both patches are composite constituents.
        if (incoming == null || installed == null || !incoming.getIsComposite()
            || !installed.getIsComposite())
            return false;
        String active = incoming.getConstituentActiveField();
        // A shared active constituent means both belong to the same composite.
        if (active != null && active.equals(installed.getConstituentActiveField()))
            return true;
        for (int i = 0; patchesToApply != null && i < patchesToApply.length; i++)
        {
            // An installed constituent that is also in the apply list, matched by id, is not a
            // conflict.
            if (patchesToApply[i].getIsComposite()
                && patchesToApply[i].getID().equals(installed.getID()))
                return true;
        }
        return false;
    }

    /**
     * A constituent of an installed composite cannot be rolled back alone: rolling back any of
     * them needs its active constituent in the list too.
     */
    public static void isCompositeAutoRollbackable(String patchID, OneOffEntry[] rollback,
                                                   String oracleHomePath)
    {
        isCompositeAutoRollbackable(patchID, rollback, new OneOffEntry[0], oracleHomePath);
    }

    public static void isCompositeAutoRollbackable(String patchID, OneOffEntry[] rollback,
                                                   OneOffEntry[] notNeeded,
                                                   String oracleHomePath)
    {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; rollback != null && i < rollback.length; i++)
            ids.add(rollback[i].getID());
        // Patches reported as not needed count as included, so they also satisfy the check.
        for (int i = 0; notNeeded != null && i < notNeeded.length; i++)
            ids.add(notNeeded[i].getID());
        for (int i = 0; rollback != null && i < rollback.length; i++)
        {
            OneOffEntry e = rollback[i];
            String active = e.getConstituentActiveField();
            // Non-composite entries, and constituents with no active field, always pass. The first
            // offending entry throws.
            if (e.getIsComposite() && active != null && !ids.contains(active))
                throw new RuntimeException("Patch " + patchID + " would roll back constituent "
                                           + e.getID() + " of composite patch " + active
                                           + " without the composite itself.");
        }
    }

    /**
     * Applying a patch over a composite of which it is a subset leaves nothing to do: fails
     * when every patch to roll back for it is a constituent of one installed composite.
     */
    public static void isCompositeSubset(ConflictMatrixOutput output, OneOffEntry[] rollback,
                                         OneOffEntry patch, String oracleHomePath,
                                         String sessionName)
    {
        OneOffEntry[] notNeeded = output.getListOfPatchesNotNeeded();
        if (notNeeded == null)
            return;
        for (int i = 0; i < notNeeded.length; i++)
        {
            // The patch is matched by identity or by equals.
            if (notNeeded[i] == patch || notNeeded[i].equals(patch))
            {
                String active = null;
                // A null or empty rollback list never counts as a subset.
                boolean subset = rollback != null && rollback.length > 0;
                for (int j = 0; subset && j < rollback.length; j++)
                {
                    String entryActive = rollback[j].getConstituentActiveField();
                    // Every entry must be a constituent with the same active constituent as those
                    // before it. Active fields A, A, B end the loop with subset false.
                    subset = rollback[j].getIsComposite() && entryActive != null
                             && (active == null || active.equals(entryActive));
                    // On success all the active fields are equal, so the message names the one
                    // composite they share.
                    active = entryActive;
                }
                if (subset)
                    throw new RuntimeException(sessionName + ": patch " + patch.getID()
                                               + " is a subset of composite patch "
                                               + active
                                               + " in the Oracle Home.");
            }
        }
    }
}
