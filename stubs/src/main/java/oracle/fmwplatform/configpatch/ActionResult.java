// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the result of one configuration action of a patch.
package oracle.fmwplatform.configpatch;

public class ActionResult
{
    public enum ReasonCode
    {
        APPLIED, ANALYZED
    }

    private final String _patchId;
    private final String _actionId;
    private final ReasonCode _reasonCode;
    private final String _statusDetail;
    private final Exception _exception;

    ActionResult(String patchId, String actionId, ReasonCode reasonCode, String statusDetail, Exception exception)
    {
        _patchId = patchId;
        _actionId = actionId;
        _reasonCode = reasonCode;
        _statusDetail = statusDetail;
        _exception = exception;
    }

    public String getPatchId()
    {
        return _patchId;
    }

    public String getActionId()
    {
        return _actionId;
    }

    public ReasonCode getReasonCode()
    {
        return _reasonCode;
    }

    public String getStatusDetail()
    {
        return _statusDetail;
    }

    public Exception getException()
    {
        return _exception;
    }

    @Override
    public String toString()
    {
        return _patchId + ":" + _actionId + ":" + _reasonCode;
    }
}
