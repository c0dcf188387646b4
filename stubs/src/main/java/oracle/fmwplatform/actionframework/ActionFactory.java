// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: hands out the v1 actions of the platform in a middleware home.
package oracle.fmwplatform.actionframework;

import oracle.fmwplatform.actionframework.exceptions.ActionFactoryInitException;

public class ActionFactory
{
    public static Action getAction(String oracleHomePath) throws ActionFactoryInitException
    {
        if (oracleHomePath == null)
        {
            throw new ActionFactoryInitException("No middleware home to load the actions from.");
        }
        return new Action();
    }
}
