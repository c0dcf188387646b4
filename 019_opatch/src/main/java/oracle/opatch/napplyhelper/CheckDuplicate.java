package oracle.opatch.napplyhelper;

import java.util.ArrayList;

import oracle.opatch.OneOffEntry;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.opatchprereq.PrereqAPI;

/**
 * Finds the patches being applied that are already installed in the Oracle home with the same id,
 * language, bugs and unique patch id.
 */
public class CheckDuplicate
{
    public CheckDuplicate(NApplyData data)
    {
    }

    /**
     * True when every patch is already installed, so there is nothing to apply.
     */
    public boolean check(String oracleHomePath, NApplyData data)
    {
        OneOffEntry[] pis = data.getPatchesToApply();
        // An empty list counts as all installed, so the caller has nothing to apply.
        if (pis.length == 0)
            return true;
        ArrayList identical = new ArrayList();
        try
        {
            PrereqAPI.checkIdenticalPatch(oracleHomePath, identical, pis);
        }
        catch (Exception e)
        {
            // raised when a patch is identical to an installed one; the list is filled before
            OLogger.debug(new StringBuffer("CheckDuplicate: ").append(e.getMessage()));
        }
        ArrayList<String> ids = new ArrayList<String>();
        // The list may hold entries or plain ids; both are compared by id.
        for (Object o : identical)
            ids.add(o instanceof OneOffEntry ? ((OneOffEntry) o).getID() : String.valueOf(o));
        for (OneOffEntry pi : pis)
        {
            // One patch not yet installed is enough for napply to go on; the message is printed
            // only when all are installed.
            if (!ids.contains(pi.getID()))
                return false;
        }
        StringBuffer buff = new StringBuffer("OPatch found that the following patch(es) are already installed in the Oracle Home:\n [");
        for (OneOffEntry pi : pis)
            buff.append(" ").append(pi.getID());
        buff.append(" ]\nThere is no patch to apply.");
        OLogger.println(buff.toString());
        return true;
    }
}
