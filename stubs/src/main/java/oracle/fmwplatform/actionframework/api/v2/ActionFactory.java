// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: hands out the v2 actions "start" and "stop".
package oracle.fmwplatform.actionframework.api.v2;

import oracle.fmwplatform.actionframework.api.v2.exceptions.ActionException;

public class ActionFactory
{
    ActionFactory()
    {
    }

    public Action getAction(String actionId, String oracleHomePath) throws ActionException
    {
        if (!"start".equals(actionId) && !"stop".equals(actionId))
        {
            throw new ActionException("Unknown action " + actionId, null);
        }
        return new Action("start".equals(actionId));
    }
}
