package oracle.opatch.patchlevel;

import java.util.Collection;

import oracle.opatch.CopyAction;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchAction;
import oracle.opatch.conflicttextualinterpreter.IPatch;

/**
 * Prepares the patch levels of the files that patches copy, so the conflict checks can compare
 * them: every copy action that carries a file version gets its FileVersion, made of the parsed
 * level and the sub type of its patch ("update" when the patch has none). Versions that do not
 * parse are left unset.
 */
public class CheckPatchLevel {
    private final Collection<IPatch> pis;
    private final Collection<IPatch> pohs;

    /**
     * @param pis the incoming patches, or null
     * @param pohs the patches installed in the Oracle Home, or null
     */
    public CheckPatchLevel(Collection<IPatch> pis, Collection<IPatch> pohs) {
        this.pis = pis;
        this.pohs = pohs;
    }

    /**
     * These methods only set file versions on the chosen side; none of them compares anything or
     * returns a result.
     */
    public void checkBetweenPi() {
        setFileVersions(pis);
    }

    public void checkBetweenPiAndPoh() {
        // Both sides get versions, incoming first, then installed.
        setFileVersions(pis);
        setFileVersions(pohs);
    }

    public void checkBetweenPoh() {
        setFileVersions(pohs);
    }

    private static void setFileVersions(Collection<IPatch> patches) {
        if (patches == null) {
            return;
        }
        for (IPatch patch : patches) {
            OneOffEntry ooe = patch.getOneOffEntry();
            // A null or empty sub type counts as "update".
            String subType = ooe.getSubType() == null || ooe.getSubType().isEmpty() ? "update" : ooe.getSubType();
            PatchAction[] actions = ooe.getPatchActions();
            if (actions == null) {
                // A patch without actions has nothing to version.
                continue;
            }
            for (PatchAction pa : actions) {
                // Only copy actions that say they carry a file version are touched.
                if (pa instanceof CopyAction && ((CopyAction) pa).isHasFileVersion()) {
                    CopyAction ca = (CopyAction) pa;
                    PatchLevel pl = PatchLevelFactory.createPatchLevelInstance(ca.getFileVersion());
                    // A version that does not parse, e.g. "1.a", sets nothing, so any FileVersion
                    // already on the action stays.
                    if (pl != null) {
                        ca.setFileVersionObject(new FileVersion(pl, subType));
                    }
                }
            }
        }
    }
}
