// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the v2 start and stop actions on server and node manager targets, run through
// the domain's scripts.
package oracle.fmwplatform.actionframework.api.v2;

import java.util.List;

import oracle.fmwplatform.actionframework.DomainScripts;
import oracle.fmwplatform.actionframework.api.v2.exceptions.ActionException;
import oracle.fmwplatform.envspec.model.EnvironmentModel;
import oracle.fmwplatform.envspec.model.targets.ModelTarget;

public class Action
{
    private final boolean _start;

    Action(boolean start)
    {
        _start = start;
    }

    public ActionResult run(EnvironmentModel model, List<ModelTarget> targets) throws ActionException
    {
        ActionStatusCode overall = ActionStatusCode.SUCCESS;
        StringBuilder details = new StringBuilder();
        ActionResult result = new ActionResult(overall, null, null);
        for (ModelTarget target : targets)
        {
            try
            {
                DomainScripts.Outcome outcome = target.getType() == ModelTarget.Type.SERVER
                    ? DomainScripts.server(model, target.getParentName(), target.getTargetName(), _start)
                    : DomainScripts.nodeManager(model, target.getTargetName(), _start);
                ActionStatusCode code = outcome.code == 0 ? ActionStatusCode.SUCCESS : ActionStatusCode.FAILURE;
                if (code == ActionStatusCode.FAILURE)
                {
                    overall = ActionStatusCode.FAILURE;
                }
                result.getActionResultList().add(new ActionResult(code, outcome.output, target));
                details.append(target.getTargetName()).append(": ").append(outcome.output).append('\n');
            }
            catch (Exception e)
            {
                throw new ActionException((_start ? "start" : "stop") + " failed on " + target, e);
            }
        }
        ActionResult done = new ActionResult(overall, details.toString().trim(), null);
        done.getActionResultList().addAll(result.getActionResultList());
        return done;
    }

    public void close()
    {
    }
}
