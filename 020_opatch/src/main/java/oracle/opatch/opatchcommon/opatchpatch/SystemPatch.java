package oracle.opatch.opatchcommon.opatchpatch;

/**
 * An engineered system patch of the software library; its units are the single patches in its
 * directory, installed together with "opatch napply".
 */
public class SystemPatch extends CpuPatch {

    @Override
    public String getPatchInfo() {
        // Reports its own patch ID, not the unit IDs that CpuPatch lists.
        return "  " + getPatchId() + "  (" + getPatchLoc() + ")\n";
    }
}
