package oracle.opatch.opatchcommon.opatchpatch;

import oracle.opatch.OPatch;
import oracle.opatch.OPatchEnv;

/**
 * A directory of the software library holding single patches, installed together with
 * "opatch napply". It has no patch ID of its own; its units are the IDs of the patches in it.
 */
public class CpuPatch extends OneoffPatch {

    @Override
    public void install() throws Exception, Throwable, Error {
        // The command is split on single spaces, so the patch location and Oracle home must not
        // contain spaces.
        OPatch.process(generateArgs("napply " + getPatchLoc() + " -oh " + OPatchEnv.getOracleHome()).split(" "));
    }

    @Override
    public String getPatchInfo() {
        // Lists the unit IDs rather than a patch ID, e.g. "  101, 102  (/lib/cpu)\n".
        return "  " + String.join(", ", patchUnitIds) + "  (" + getPatchLoc() + ")\n";
    }
}
