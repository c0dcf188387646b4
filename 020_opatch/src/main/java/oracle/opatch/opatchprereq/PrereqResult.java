/*
 * Models the outcome of a prerequisite check as a status plus an ordered list of detail objects. A
 * result starts as NOT_EXECUTED with no details, is then given a status and details, and toString
 * turns the details into readable text. getPrereqResult builds a result with one status and one
 * message in a single call.
 */
package oracle.opatch.opatchprereq;

import java.util.Vector;

public class PrereqResult
{
    public static class ExecuteStatus
    {
        private ExecuteStatus()
        {
        }

        /**
         * The state values are 0 for passed or skipped, 1 for failed and 2 for not executed.
         */
        public ExecuteStatus(int state)
        {
            this.state = state;
        }

        int state;

        /**
         * SKIP has the same state 0 as PASSED but is a separate instance, so an identity check
         * against PASSED does not match it.
         */
        public static ExecuteStatus PASSED = new ExecuteStatus(0);
        /** Result to indicate the prereq is skipped, treat PASSED  */
        public static ExecuteStatus SKIP = new ExecuteStatus(0);
        public static ExecuteStatus FAILED = new ExecuteStatus(1);
        public static ExecuteStatus NOT_EXECUTED =
            new ExecuteStatus(2);
    }

    ExecuteStatus resultValue;

    Vector resultDetail;

    public PrereqResult()
    {
        this.resultValue = ExecuteStatus.NOT_EXECUTED;
        resultDetail = new Vector();
    }

    /**
     * Keeps the given vector as is; if it is null, addDetail and toString throw
     * NullPointerException.
     */
    protected PrereqResult(ExecuteStatus result, Vector details)
    {
        this.resultValue = result;
        this.resultDetail = details;
    }

    public void setResult(ExecuteStatus result)
    {
        this.resultValue = result;
    }

    public ExecuteStatus getResult()
    {
        return this.resultValue;
    }

    protected void setResultDetails(Vector details)
    {
        this.resultDetail = details;
    }

    public Vector getResultDetails()
    {
        return this.resultDetail;
    }

    public void addDetail(Object detail)
    {
        this.resultDetail.add(detail);
    }

    /**
     * Providing a string representation of this object.
     */
    public String toString()
    {
        // Create buffer.
        StringBuffer buff = new StringBuffer();

        // An empty detail list yields an empty string.
        if (resultDetail.size() != 0)
            buff.append("\nThe details are:\n");

        for (int i = 0; i < resultDetail.size(); i++) {
            // Str or exception or whatever.
            Object obj = resultDetail.elementAt(i);
            // Entries are appended with no separator between them.
            if (obj instanceof String) {
                String str = (String)obj;
                buff.append(str);
            } else if (obj instanceof Exception) {
                Exception e = (Exception)obj;
                buff.append("Exception occurred :");
                buff.append("\t" + e.getMessage());
            } else if (obj == null) {
                buff.append("Prereq result has no details");
            } else buff.append(obj.toString());

        }

        return buff.toString();
    }

    public static PrereqResult getPrereqResult(
        ExecuteStatus status, String message
        )
    {
        PrereqResult result = new PrereqResult();
        result.setResult(status);
        // A null message is still added, and toString then shows the no-details text for it.
        result.addDetail(message);
        return result;
    }
}
