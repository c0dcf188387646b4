// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a failure to set up the action framework (v1).
package oracle.fmwplatform.actionframework.exceptions;

public class ActionFactoryInitException extends Exception
{
    public ActionFactoryInitException(String message)
    {
        super(message);
    }
}
