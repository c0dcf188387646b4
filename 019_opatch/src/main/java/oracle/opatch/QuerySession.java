/*
 * Prints a patch's metadata from the location in OPatchEnv. The patch is loaded with
 * PatchObject.getInstance, and each item's line is added to one buffer when the query-all flag or
 * that item's own flag is set. The ID and description are always printed, and the shutdown line
 * only with all. The buffer is logged in one call at the end.
 */
package oracle.opatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import oracle.opatch.opatchlogger.OLogger;

/**
 * "opatch query [patch location]": prints the metadata of a patch (the current directory when no
 * location is given). Without options (or with -all) every item is printed; each -is_..., -get_...
 * and -has_sql option asks for its item only.
 */
public class QuerySession extends OPatchSession
{
    protected QuerySession(String name, boolean readOnly)
    {
        super(name, readOnly);
    }

    public void process(String oracleHomePath) throws RuntimeException
    {
        // A failure to load the patch is rethrown unchecked, with the location in the message.
        String loc = OPatchEnv.getPatchloc();
        PatchObject po;
        try {
            po = PatchObject.getInstance(loc);
        } catch (Exception e) {
            throw new RuntimeException("OPatch cannot read the patch at \"" + loc + "\": " + e.getMessage(), e);
        }
        PatchInventory inv = po.getPatchInventory();
        boolean all = OPatchEnv.isQueryAll();
        StringBuffer b = new StringBuffer();

        // These two lines are printed whatever the options are.
        b.append("Patch ID: ").append(po.getPatchID()).append("\n");
        b.append("Patch description: ").append(inv.getPatchDescription()).append("\n");
        if (all || OPatchEnv.isDate()) {
            // The raw creation string is followed by the zone read from the inventory.
            b.append("Patch created on: ").append(po.getRawCreationTimeString()).append(" ")
             .append(inv.getCreationZone()).append("\n");
        }
        if (all || OPatchEnv.isBaseBug()) {
            b.append("Bugs fixed:\n");
            Bug[] bugs = po.getBugsToFix();
            for (int i = 0; i < bugs.length; i++) {
                b.append("     ").append(bugs[i].getBugID()).append("  ").append(bugs[i].getDesc()).append("\n");
            }
        }
        if (all || OPatchEnv.isComponent()) {
            // Required and optional components print as " name version" pairs, or " none".
            b.append("Required components:").append(components(po.getRequiredPatchComponents())).append("\n");
            b.append("Optional components:").append(components(po.getOptionalPatchComponents())).append("\n");
        }
        if (all || OPatchEnv.isOS()) {
            b.append("Platforms:");
            Platform[] platforms = po.getPlatforms();
            for (int i = 0; i < platforms.length; i++) {
                b.append(" ").append(platforms[i].getDesc()).append(" (").append(platforms[i].getID()).append(")");
            }
            b.append("\n");
        }
        if (all || OPatchEnv.isPatchType()) {
            b.append("Patch type: ").append(po.getPatchType()).append("\n");
        }
        if (all || OPatchEnv.isProductFamily()) {
            b.append("Product family: ").append(po.getProductFamily()).append("\n");
        }
        if (all || OPatchEnv.isPatchModel()) {
            b.append("Patching model: ").append(inv.getPatchModel()).append("\n");
        }
        if (all || OPatchEnv.isPatchLanguage()) {
            b.append("Patch language: ").append(po.getPatchLanguage()).append("\n");
        }
        // The shutdown line has no option of its own and appears only with all.
        if (all) {
            b.append("Need to shutdown Oracle instances: ").append(po.getShutdownString()).append("\n");
        }
        if (all || OPatchEnv.isRollingPatch()) {
            b.append("Patch is a rolling patch: ").append(po.getRollingString()).append("\n");
        }
        if (all || OPatchEnv.isOnlinePatch()) {
            b.append("Patch is an online patch: ").append(po.isOnlinePatch()).append("\n");
        }
        if (all || OPatchEnv.isPortalPatch()) {
            b.append("Patch is a portal patch: ").append(po.isPortalPatch()).append("\n");
        }
        if (all || OPatchEnv.isSqlPatch()) {
            b.append("Patch is a sql patch: ").append(po.getSqlPatchString()).append("\n");
        }
        if (all || OPatchEnv.isSqlAction()) {
            b.append("Patch has sql related actions: ").append(po.isSqlRelatedActions()).append("\n");
        }
        if (all || OPatchEnv.isAutoPatch()) {
            b.append("Patch is an auto patch: ").append(inv.isAuto()).append("\n");
        }
        if (all || OPatchEnv.isTranslatablePatch()) {
            b.append("Patch is translatable: ").append(inv.isTranslatable()).append("\n");
        }
        if (all || OPatchEnv.isFMWRollingPatch()) {
            b.append("Patch is a FMW rolling patch: ").append(po.isFmwRolling()).append("\n");
        }
        if (all || OPatchEnv.isFMWFeatureBearingPatch()) {
            b.append("Patch is a feature bearing patch: ").append(po.isFmwFeatureBearing()).append("\n");
        }
        if (all || OPatchEnv.isEngSystemPatch()) {
            // A patch counts as an engineered system patch when its ESys id is not empty.
            b.append("Patch is an engineered system patch: ").append(!po.getESysPatchID().equals("")).append("\n");
        }
        if (all || OPatchEnv.isPatchsetUpdate()) {
            b.append("Patch is a patchset update: ").append(inv.isMiniPatchSet()).append("\n");
        }
        if (all || OPatchEnv.isUpdateComponent()) {
            b.append("Components to be upgraded:");
            // Each update component prints as " name from -> to" on one line; an empty list leaves
            // just the heading.
            ArrayList ucs = inv.getUpdateCompsList();
            for (int i = 0; i < ucs.size(); i++) {
                UpdateComponent uc = (UpdateComponent) ucs.get(i);
                b.append(" ").append(uc.getCompName()).append(" ").append(uc.getFromVersion())
                 .append(" -> ").append(uc.getToVersion());
            }
            b.append("\n");
        }
        // All selected items are printed in one call, so nothing is printed if loading failed
        // earlier.
        OLogger.println(b.toString());
    }

    public boolean helpPresent()
    {
        return true;
    }

    public void displayHelp()
    {
        String helpFile = "query_help.txt";
        StringBuffer helpM = new StringBuffer("\n");
        try {
            // A missing help resource gives a null stream; the reader then throws, and the catch
            // prints the OUI-67108 message with the file name.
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

    // " name version" for each component, or " none"
    private static String components(PatchComponent[] pcs)
    {
        // A null or empty array prints " none", so the line is never left blank after its label.
        if (pcs == null || pcs.length == 0) {
            return " none";
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < pcs.length; i++) {
            b.append(" ").append(pcs[i].getName()).append(" ").append(pcs[i].getVersion());
        }
        return b.toString();
    }
}
