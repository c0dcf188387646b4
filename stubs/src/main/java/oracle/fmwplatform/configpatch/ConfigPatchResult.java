// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the outcome of a configuration patching run.
package oracle.fmwplatform.configpatch;

import java.util.ArrayList;
import java.util.List;

public class ConfigPatchResult
{
    public enum ResultCode
    {
        COMPLETE, COMPLETE_WARN, INCOMPLETE
    }

    private ResultCode _resultCode = ResultCode.COMPLETE;
    private Exception _exception;
    private final List<ActionResult> _results = new ArrayList<ActionResult>();
    private final List<ActionResult> _errors = new ArrayList<ActionResult>();
    private final List<ActionResult> _warnings = new ArrayList<ActionResult>();

    void fail(Exception exception)
    {
        _resultCode = ResultCode.INCOMPLETE;
        _exception = exception;
    }

    public ResultCode getResultCode()
    {
        return _resultCode;
    }

    public Exception getException()
    {
        return _exception;
    }

    public List<ActionResult> getAllResults()
    {
        return _results;
    }

    public List<ActionResult> getErrors()
    {
        return _errors;
    }

    public List<ActionResult> getWarnings()
    {
        return _warnings;
    }

    @Override
    public String toString()
    {
        return _resultCode + " " + _results;
    }
}
