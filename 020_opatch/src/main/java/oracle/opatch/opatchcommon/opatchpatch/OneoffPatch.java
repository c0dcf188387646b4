package oracle.opatch.opatchcommon.opatchpatch;

import java.util.Set;

import oracle.opatch.OPatch;
import oracle.opatch.OPatchEnv;

/**
 * A single one-off patch of the software library, installed with "opatch apply".
 */
public class OneoffPatch extends OPatchPatch {

    /**
     * True when every patch unit is among the installed patch IDs; otherwise the missing units are
     * noted for the failure report.
     */
    @Override
    public boolean isPatchInHome(Set<String> installedPatchIds) {
        // Every missing unit is reported; the loop does not stop at the first one.
        StringBuilder missing = new StringBuilder();
        for (String id : patchUnitIds) {
            if (!installedPatchIds.contains(id)) {
                missing.append("Patch ").append(id).append(" from \"").append(getPatchLoc())
                       .append("\" is not installed. ");
            }
        }
        // Overwritten on each call, so a check that passes clears the message of an earlier
        // failure.
        unsuccessPatchInfo = missing.toString();
        // With no units at all, this returns true.
        return missing.length() == 0;
    }

    @Override
    public void install() throws Exception, Throwable, Error {
        // The command is split on single spaces, so the paths must not contain spaces.
        OPatch.process(generateArgs("apply " + getPatchLoc() + " -oh " + OPatchEnv.getOracleHome()).split(" "));
    }

    @Override
    public String getPatchInfo() {
        return "  " + getPatchId() + "  (" + getPatchLoc() + ")\n";
    }
}
