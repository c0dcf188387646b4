package oracle.sysman.oip.oipc.oipcr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A rule result: passed, failed with details, or not executed because of an exception.
 */
public class OipcrResult implements OipcrIResult
{
    /**
     * Shared instances with an immutable empty detail list; callers must not add to it.
     */
    public static final OipcrResult PASSED_RESULT = new OipcrResult(PASSED, null, null);
    public static final OipcrResult FAILED_RESULT = new OipcrResult(FAILED, null, null);
    public static final OipcrResult NOT_EXECUTED_RESULT = new OipcrResult(NOT_EXECUTED, null, null);

    private int status;
    private List details;
    private Exception cause;

    private OipcrResult(int status, List details, Exception cause)
    {
        this.status = status;
        this.details = (details == null) ? Collections.EMPTY_LIST : details;
        this.cause = cause;
    }

    /**
     * A result with the given OipcrResultDetails: failed when one of them failed, else passed.
     */
    public OipcrResult(List details)
    {
        // Copies the list, so later changes to the caller's list do not reach the result. The
        // status is fixed here.
        this(statusOf(details), new ArrayList(details), null);
    }

    private static int statusOf(List details)
    {
        for (Object detail : details)
        {
            OipcrIResult result = ((OipcrResultDetails) detail).getResult();
            // A detail without a result counts as passed, and an empty list gives PASSED.
            if (result != null && result.getStatus() == FAILED)
            {
                return FAILED;
            }
        }
        return PASSED;
    }

    public static OipcrIResult getNotExecutedResult(Exception cause)
    {
        return new OipcrResult(NOT_EXECUTED, null, cause);
    }

    public int getStatus()
    {
        return status;
    }

    public List getDetails()
    {
        return details;
    }

    /**
     * Why the rule was not executed; null for other results.
     */
    public Exception getCause()
    {
        return cause;
    }
}
