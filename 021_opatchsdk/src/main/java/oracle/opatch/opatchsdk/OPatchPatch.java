package oracle.opatch.opatchsdk;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import oracle.opatch.ArchiveAction;
import oracle.opatch.CompositePatchObject;
import oracle.opatch.CopyAction;
import oracle.opatch.JarAction;
import oracle.opatch.MakeAction;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.PatchObject;
import oracle.opatch.opatchactions.DeleteAction;
import oracle.opatch.opatchactions.StringSubsAction;
import oracle.opatch.opatchactions.hotpatchAction;
import oracle.opatch.opatchactions.onewaycopyAction;
import oracle.opatch.opatchprereq.PQSession;
import oracle.opatch.patchsdk.OPatchZipStringResource;

/**
 * A patch as the SDK shows it: either a patch installed in an Oracle Home (read from its
 * inventory entry) or a patch unzipped at a location.
 */
public class OPatchPatch implements Comparable<OPatchPatch>
{
    /**
     * The inventory entry of the patch; for a patch at a location it is made from the patch.
     */
    OneOffEntry patch;

    /**
     * Every constructor sets both this and patch.
     */
    PatchObject po;

    /**
     * Empty, not null, until setOracleHome; getActions passes it to every action it wraps.
     */
    private String oracleHome = "";

    /**
     * For an installed patch; the patch object comes from the inventory entry.
     */
    protected OPatchPatch(OneOffEntry patch)
    {
        this.patch = patch;
        this.po = patch.getPatchObject();
    }

    /**
     * Reads the patch unzipped at the given location.
     */
    public OPatchPatch(String patchLocation) throws OPatchException
    {
        try {
            po = PatchObject.getInstance(patchLocation);
            patch = po.toOneOffEntry("");
        } catch (Exception e) {
            // OPatchException takes only a message, so the stack trace is copied in to point at
            // the original failure; the cause itself is not kept.
            OPatchException oe = new OPatchException(e.getMessage());
            oe.setStackTrace(e.getStackTrace());
            throw oe;
        }
    }

    /**
     * For constituents already read; no failure here is turned into OPatchException.
     */
    private OPatchPatch(PatchObject po)
    {
        this.po = po;
        this.patch = po.toOneOffEntry("");
    }

    /**
     * Reads the single patches of a patch held in the map of a zip archive: one for each
     * inventory entry (".../etc/config/inventory.xml") with its action entry beside it, keyed by
     * the location of the patch in the archive (the entry name without "/etc/config/...").
     */
    public static Map<String, OPatchPatch> getPatches(Map map)
    {
        // Both maps must be present, or the loops below throw NullPointerException; values are the
        // entry bytes.
        Map inventories = (Map) map.get(OPatchZipStringResource.INVENTORY);
        Map actions = (Map) map.get(OPatchZipStringResource.ACTION);
        Map<String, byte[]> actionsByLocation = new HashMap<String, byte[]>();
        for (Object e : actions.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            // Keyed by patch location, e.g. "p1/etc/config/actions.xml" gives "p1"; of two
            // actions.xml under one location only the later is kept.
            actionsByLocation.put(stripEtcConfig((String) entry.getKey(), "actions.xml"), (byte[]) entry.getValue());
        }
        Map<String, OPatchPatch> patches = new HashMap<String, OPatchPatch>();
        for (Object e : inventories.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            String location = stripEtcConfig((String) entry.getKey(), "inventory.xml");
            byte[] actionsXml = actionsByLocation.get(location);
            // One inventory without its actions.xml fails the whole read; actions.xml files with
            // no inventory are ignored.
            if (actionsXml == null) {
                throw new RuntimeException("The patch at \"" + location + "\" in the archive has no actions.xml.");
            }
            try {
                patches.put(location, new OPatchPatch(new PatchObject(new ByteArrayInputStream((byte[]) entry.getValue()),
                                                                      new ByteArrayInputStream(actionsXml), null)));
            } catch (Exception ex) {
                // Keeps the cause; a read failure of one patch fails the whole archive.
                throw new RuntimeException("The patch at \"" + location + "\" in the archive cannot be read: "
                                           + ex.getMessage(), ex);
            }
        }
        // A HashMap, so the order of the patches is not kept.
        return patches;
    }

    /**
     * Reads the patches unzipped at a location: the constituents of a composite patch, each in
     * its own folder, or else the one patch at the location.
     */
    public static OPatchPatch[] getPatches(String patchLocation) throws OPatchException
    {
        // No composite: the location holds the one patch, and its read failures come as
        // OPatchException.
        if (!PQSession.isComposite(patchLocation)) {
            return new OPatchPatch[] { new OPatchPatch(patchLocation) };
        }
        try {
            PatchObject[] subPatches = CompositePatchObject.getCompositeSubPatches(patchLocation);
            OPatchPatch[] patches = new OPatchPatch[subPatches.length];
            for (int i = 0; i < subPatches.length; i++) {
                patches[i] = new OPatchPatch(subPatches[i]);
            }
            return patches;
        } catch (RuntimeException e) {
            throw new OPatchException(e.getMessage());
        }
    }

    /**
     * As getPatches(String), with the symbols of the patch (such as %ORACLE_HOME%) left
     * unresolved, for reading a patch without a home to resolve them against.
     */
    public static OPatchPatch[] getPatchesNoSymbolResolve(String patchLocation) throws OPatchException
    {
        // Restores the earlier setting rather than true, so an outer caller that turned resolving
        // off keeps it off.
        boolean resolve = OPatchEnv.isSymbolResolveEnabled();
        OPatchEnv.setSymbolResolveEnabled(false);
        try {
            return getPatches(patchLocation);
        } finally {
            OPatchEnv.setSymbolResolveEnabled(resolve);
        }
    }

    /**
     * The IDs of the constituents of the composite patch this patch belongs to, in apply order,
     * read from the composite.xml beside it; empty for a patch that is no composite.
     */
    public List<String> getSubPatchIds()
    {
        String location = getPatchLocation();
        // Without a location there is no composite.xml to look for.
        if (!isComposite() || location == null) {
            return new ArrayList<String>();
        }
        String compositeXml = CompositePatchObject.getCompositeFilePath(location);
        // Empty means no composite.xml at the location; a constituent lies in its own folder
        // inside the composite, so the parent is tried next.
        if (compositeXml.equals("")) {
            compositeXml = CompositePatchObject.getCompositeFilePath(new File(location).getParent());
        }
        if (compositeXml.equals("")) {
            return new ArrayList<String>();
        }
        // Copied into an ArrayList, so callers may add or remove entries.
        return new ArrayList<String>(Arrays.asList(CompositePatchObject.getConstituentList(compositeXml)));
    }

    private static String stripEtcConfig(String entryName, String file)
    {
        return entryName.replaceFirst("(^|[/\\\\])etc[/\\\\]config[/\\\\]" + file.replace(".", "\\.") + "$", "");
    }

    public OneOffEntry getOneOffEntry()
    {
        return patch;
    }

    public PatchObject getPo()
    {
        return po;
    }

    /**
     * The patch ID without any language suffix.
     */
    public String getPatchId()
    {
        return patch.getPatchID();
    }

    /**
     * The patch ID with the language suffix of a translation patch, e.g. "123_fr".
     */
    public String getPatchLanguageId()
    {
        return patch.getID();
    }

    /**
     * The language of a translation patch, or null for a patch that is no translation.
     */
    public Locale getPatchLanguage()
    {
        if (!patch.couldBeTranslation()) {
            return null;
        }
        return new Locale(patch.getPatchLanguage());
    }

    public String getCookedPatchID()
    {
        return patch.getCookedPatchID();
    }

    public boolean isComposite()
    {
        return patch.getIsComposite();
    }

    public String getPatchLocation()
    {
        return po.getPatchLocation();
    }

    public OPatchPatchType getPatchType()
    {
        // Any other type, null included, counts as SINGLETON; case is ignored.
        return "snowball".equalsIgnoreCase(po.getPatchType()) ? OPatchPatchType.SNOWBALL
                                                               : OPatchPatchType.SINGLETON;
    }

    /**
     * The creation time of the patch, read from the creation date of its inventory entry
     * ("dd MMM yyyy, HH:mm:ss hrs" followed by the time zone), or null if it cannot be read.
     */
    public Date getCreationTime()
    {
        String date = patch.getCreationDate();
        if (date == null) {
            return null;
        }
        try {
            // Locale.ENGLISH so month names parse whatever the default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.ENGLISH);
            StringTokenizer st = new StringTokenizer(date, " ");
            // More than five space-separated tokens means a zone follows "hrs", and the last token
            // is taken as its ID; otherwise the default time zone applies.
            if (st.countTokens() > 5) {
                String zone = date.substring(date.lastIndexOf(' ') + 1);
                // An unknown zone ID gives GMT, not an error.
                df.setTimeZone(TimeZone.getTimeZone(zone));
            }
            // parse reads only as far as the pattern goes, so " hrs" and the zone after it are not
            // parsed.
            return df.parse(date);
        } catch (Exception e) {
            // Any unreadable date gives null rather than an error.
            return null;
        }
    }

    /**
     * The Oracle Home the patch is installed in; empty for a patch at a location.
     */
    public String getOracleHome()
    {
        return oracleHome;
    }

    protected void setOracleHome(String oracleHome)
    {
        this.oracleHome = oracleHome;
    }

    /**
     * Returns the actions of the given component of this patch, each wrapped as its SDK action.
     * Actions of kinds the SDK does not show are left out.
     */
    public OPatchAction[] getActions(OPatchComponent component)
    {
        List<OPatchAction> actions = new ArrayList<OPatchAction>();
        // Kinds are checked in this order, so an action matching several is wrapped by the first.
        for (PatchAction pa : component.getPatchComponent().getAllActions()) {
            OPatchAction oa = null;
            if (pa instanceof CopyAction) {
                oa = new OPatchCopyAction((CopyAction) pa);
            } else if (pa instanceof JarAction) {
                oa = new OPatchJarAction((JarAction) pa);
            } else if (pa instanceof ArchiveAction) {
                oa = new OPatchArchiveAction((ArchiveAction) pa);
            } else if (pa instanceof MakeAction) {
                oa = new OPatchMakeAction((MakeAction) pa);
            } else if (pa instanceof hotpatchAction) {
                oa = new OPatchOnlineAction((hotpatchAction) pa);
            } else if (pa instanceof onewaycopyAction) {
                oa = new OPatchOnewayCopyAction((onewaycopyAction) pa);
            } else if (pa instanceof DeleteAction) {
                oa = new OPatchDeleteAction((DeleteAction) pa);
            } else if (pa instanceof StringSubsAction) {
                oa = new OPatchStringSubsAction((StringSubsAction) pa);
            }
            if (oa != null) {
                oa.setOracleHome(oracleHome);
                actions.add(oa);
            }
        }
        return actions.toArray(new OPatchAction[actions.size()]);
    }

    /**
     * Two patches are the same when their IDs, language included, are.
     */
    @Override
    public boolean equals(Object o)
    {
        // Based on getPatchLanguageId like hashCode and compareTo, so the three agree; a patch and
        // its translation differ.
        return (o instanceof OPatchPatch)
                && getPatchLanguageId().equals(((OPatchPatch) o).getPatchLanguageId());
    }

    @Override
    public int hashCode()
    {
        return getPatchLanguageId().hashCode();
    }

    @Override
    public int compareTo(OPatchPatch other)
    {
        // Plain string order: "9" sorts after "10", as '9' comes after '1'.
        return getPatchLanguageId().compareTo(other.getPatchLanguageId());
    }

    @Override
    public String toString()
    {
        return getPatchLanguageId();
    }
}
