package oracle.opatch;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import oracle.opatch.conflicttextualinterpreter.ConflictMapBuilder;
import oracle.opatch.ipm.IPM;
import oracle.opatch.opatchext.BitVector;
import oracle.opatch.opatchext.OHComponent;
import oracle.opatch.opatchext.Patch;

/**
 * What OPatch offers its SDK beyond the sessions: OUI settings and version, release of static
 * state between contexts, a plain conflict check, and the homes of an inventory.
 */
public class OPatchSDK
{
    /** Oldest OUI version OPatch works with. */
    static final String OUI_VERSION_REQUIRED = "10.2.0.1.0";

    /** A home registered in the central inventory. */
    public static class OracleHome
    {
        private final String name;
        private final String location;
        private final int index;

        public OracleHome(String name, String location, int index)
        {
            this.name = name;
            this.location = location;
            this.index = index;
        }

        public String getName()
        {
            return name;
        }

        public String getLocation()
        {
            return location;
        }

        public int getIndex()
        {
            return index;
        }

        public String toString()
        {
            return name + " " + location;
        }
    }

    public static String getOUIVersion()
    {
        return OUIVersion.getOUIVersion();
    }

    public static String getOUIVersionRequired()
    {
        return OUI_VERSION_REQUIRED;
    }

    /** Points OPatch at the OUI installation at ouiLocation. */
    public static void setOUIProperties(String ouiLocation)
    {
        System.setProperty("oracle.installer.oui_loc", ouiLocation);
        System.setProperty("oracle.installer.startup_location", ouiLocation);
    }

    /** Reads the central inventory through the given oraInst.loc. */
    public static void setOraInstLoc(String invPtrLoc)
    {
        OPatchEnv.setInvPtrLoc(invPtrLoc);
    }

    /** Drops the static state of inventory, patches and environment, so a new context starts clean. */
    public static void unLoadStaticReferences(boolean closeLog)
    {
        IPM.destroyObject();
        PatchObject.destroyObject();
        ConflictMapBuilder.destroyObject();
        CopyAction.destroyObject();
        OPatchEnv.destroyObject();
    }

    /**
     * Relation of each patch to apply (row) to each installed patch (column): bit 0 when it
     * overlays it, bit 1 when both touch a file of a component the home has, bit 2 when its bugs
     * include all bugs of the installed one.
     */
    public static BitVector[][] conflictCheck(Patch[] toApply, Patch[] installed,
                                              OHComponent[] components)
    {
        Set<String> homeComps = new HashSet<String>();
        // A null components array is treated as empty. With no installed components, touchedFiles
        // keeps the files of every action.
        for (int i = 0; components != null && i < components.length; i++)
        {
            if (components[i].isInstalled())
                homeComps.add(components[i].getName());
        }
        // Each cell is filled below. An empty toApply or installed array gives a result with no
        // rows or no columns.
        BitVector[][] result = new BitVector[toApply.length][installed.length];
        for (int i = 0; i < toApply.length; i++)
        {
            OneOffEntry a = toApply[i].getOneOffEntry();
            Set<String> aFiles = touchedFiles(a, homeComps);
            // Built once per patch to apply and reused for every installed patch in the inner
            // loop.
            Set<String> aBugs = new HashSet<String>(Arrays.asList(a.getBugIDsFixed()));
            for (int j = 0; j < installed.length; j++)
            {
                OneOffEntry b = installed[j].getOneOffEntry();
                // The bits stay clear unless set below, so a cell with no relation has all three
                // bits off.
                BitSet bits = new BitSet(3);
                bits.set(0, a.isOverlay(b.getID()));
                // touchedFiles builds a new set on every call, so retainAll here trims only this
                // copy and leaves aFiles intact.
                Set<String> common = touchedFiles(b, homeComps);
                common.retainAll(aFiles);
                bits.set(1, !common.isEmpty());
                String[] bBugs = b.getBugIDsFixed();
                // The empty set is contained in any set, so an installed patch that fixes no bugs
                // would always match. The length test keeps bit 2 off for it.
                bits.set(2, bBugs.length > 0 && aBugs.containsAll(Arrays.asList(bBugs)));
                result[i][j] = new BitVector(bits);
            }
        }
        return result;
    }

    private static Set<String> touchedFiles(OneOffEntry e, Set<String> homeComps)
    {
        Set<String> files = new HashSet<String>();
        PatchAction[] actions = e.getPatchActions();
        for (int i = 0; i < actions.length; i++)
        {
            PatchComponent owner = actions[i].owningComp;
            // Only actions owned by a component the home lacks are skipped. An action with no
            // owning component always counts, and so does every action when the home has no
            // installed components.
            if (owner != null && !homeComps.isEmpty() && !homeComps.contains(owner.getName()))
                continue;
            // Each entry is a String array. Only its second element is compared between patches.
            for (Object f : actions[i].getFilesTouched(OPatchEnv.getOracleHome()))
                files.add(((String[])f)[1]);
        }
        return files;
    }
}
