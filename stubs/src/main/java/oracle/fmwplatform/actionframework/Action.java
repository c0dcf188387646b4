// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the v1 standard actions fmwplatform_standardactions.startServers and
// .stopServers on server and node manager targets, run through the domain's scripts.
package oracle.fmwplatform.actionframework;

import java.util.List;
import java.util.Map;

import oracle.fmwplatform.actionframework.exceptions.ActionInvocationException;
import oracle.fmwplatform.envspec.model.EnvironmentModel;
import oracle.fmwplatform.envspec.model.EnvironmentModelTarget;

public class Action
{
    Action()
    {
    }

    public ActionResult invokeAction(String actionName, EnvironmentModel model, List<EnvironmentModelTarget> targets,
                                     Map<String, String> extraParameters) throws ActionInvocationException
    {
        boolean start;
        if ("fmwplatform_standardactions.startServers".equals(actionName))
        {
            start = true;
        }
        else if ("fmwplatform_standardactions.stopServers".equals(actionName))
        {
            start = false;
        }
        else
        {
            throw new ActionInvocationException("Unknown action " + actionName, null);
        }
        ActionStatusCode overall = ActionStatusCode.SUCCESS;
        StringBuilder details = new StringBuilder();
        ActionResult result;
        List<ActionResult> children = new java.util.ArrayList<ActionResult>();
        for (EnvironmentModelTarget target : targets)
        {
            try
            {
                DomainScripts.Outcome outcome = target.getType() == EnvironmentModelTarget.EnvironmentModelScopeType.Server
                    ? DomainScripts.server(model, target.getParent(), target.getScope(), start)
                    : DomainScripts.nodeManager(model, target.getScope(), start);
                ActionStatusCode code = outcome.code == 0 ? ActionStatusCode.SUCCESS : ActionStatusCode.FAILURE;
                if (code == ActionStatusCode.FAILURE)
                {
                    overall = ActionStatusCode.FAILURE;
                }
                children.add(new ActionResult(code, outcome.output, target));
                details.append(target.getScope()).append(": ").append(outcome.output).append('\n');
            }
            catch (Exception e)
            {
                throw new ActionInvocationException("Action " + actionName + " failed on " + target, e);
            }
        }
        result = new ActionResult(overall, details.toString().trim(), null);
        result.getActionResultList().addAll(children);
        return result;
    }

    public void closeAction()
    {
    }
}
