// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the result of a v1 action, with one child result per target.
package oracle.fmwplatform.actionframework;

import java.util.ArrayList;
import java.util.List;

import oracle.fmwplatform.envspec.model.EnvironmentModelTarget;

public class ActionResult
{
    private final ActionStatusCode _statusCode;
    private final String _statusDetail;
    private final EnvironmentModelTarget _target;
    private final List<ActionResult> _children = new ArrayList<ActionResult>();

    ActionResult(ActionStatusCode statusCode, String statusDetail, EnvironmentModelTarget target)
    {
        _statusCode = statusCode;
        _statusDetail = statusDetail;
        _target = target;
    }

    public ActionStatusCode getStatusCode()
    {
        return _statusCode;
    }

    public String getStatusDetail()
    {
        return _statusDetail;
    }

    public EnvironmentModelTarget getTarget()
    {
        return _target;
    }

    public List<ActionResult> getActionResultList()
    {
        return _children;
    }

    @Override
    public String toString()
    {
        return (_target == null ? "" : _target + ": ") + _statusCode + (_children.isEmpty() ? "" : " " + _children);
    }
}
