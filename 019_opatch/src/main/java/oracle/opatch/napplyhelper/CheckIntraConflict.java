/*
 * Stops napply when the patches being applied conflict among themselves: the conflict detail is
 * printed, then a RuntimeException carrying the whole output is thrown.
 */
package oracle.opatch.napplyhelper;

import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.ConflictMatrixOutput;
import oracle.opatch.opatchprereq.PrereqAPI;
import oracle.opatch.opatchprereq.PrereqResult;

/**
 * The patches being applied must not conflict with each other.
 */
public class CheckIntraConflict
{
    public CheckIntraConflict(NApplyData data)
    {
    }

    public void doIntraCheck(String oracleHomePath, NApplyData data)
    {
        OLogger.debug(new StringBuffer("CheckIntraConflict::doIntraCheck()"));
        ConflictMatrixOutput output = PrereqAPI.checkConflictAmongPatchesWithDetail(oracleHomePath, data.getPatchesToApply());
        // Only FAILED stops napply; any other status returns normally.
        if (output.getResult() == PrereqResult.ExecuteStatus.FAILED)
        {
            OLogger.println(output.getConflictDetailsString());
            throw new RuntimeException("Conflicts detected among the patches being applied. Please get a merged patch for them.\n"
                + output.toString());
        }
    }
}
