package oracle.opatch.napplyhelper;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OneOffEntry;
import oracle.opatch.Rules;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqSet;
import oracle.opatch.opatchutil.OPatchUtilHelper;

/**
 * Turns the conflict check result into the lists napply works on: the installed patches to roll
 * back automatically and the patches to apply.
 */
public class ProcessLists
{
    public ProcessLists(NApplyData data)
    {
    }

    /**
     * Without automatic rollback for this home, only the installed patches that are also being
     * applied again are rolled back.
     */
    public void processRollback(String oracleHomePath, NApplyData data)
    {
        // Needs the conflict check output; calling this with interOutput null throws.
        PrereqSet rollback = new PrereqSet(data.getInterOutput().getListOfPatchesThatNeedToBeRollback());
        if (rollback.size() > 0 && !Rules.shouldSwitchONAutoRollback(oracleHomePath))
            rollback.retain(new PrereqSet(data.getInterOutput().getListOfPatchesThatCanGoNow()));
        data.setRollbackPatches(rollback);
        data.setRollbackFlag(rollback.size() > 0);
        // The same rollback list goes to the session data, OPatchUtilHelper and OPatchEnv; a
        // change to one must be made to all three.
        OPatchUtilHelper.setAutoRollbackOneOffs(rollback.getAllElements());
        OPatchEnv.setAutoRollbackList(rollback.getAllElements());
        data.setHasAutoRollbackMsg(ids(rollback.getAllElements()));
        OLogger.debug(new StringBuffer("ProcessLists: patches to roll back:").append(data.getHasAutoRollbackMsg()));
    }

    public void processCanGo(NApplyData data)
    {
        PrereqSet canGo = new PrereqSet(data.getInterOutput().getListOfPatchesThatCanGoNow());
        data.setCanGoPatches(canGo);
        data.setCanGoFlag(canGo.size() > 0);
        data.setProceedList(ids(canGo.getAllElements()));
    }

    /**
     * Each id is preceded by a space, e.g. " 101 102"; an empty array gives "".
     */
    static String ids(OneOffEntry[] oneOffs)
    {
        StringBuffer buff = new StringBuffer();
        for (OneOffEntry oneOff : oneOffs)
            buff.append(" ").append(oneOff.getID());
        return buff.toString();
    }
}
