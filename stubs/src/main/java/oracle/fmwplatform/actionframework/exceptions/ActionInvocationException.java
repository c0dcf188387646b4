// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a failure to run an action (v1).
package oracle.fmwplatform.actionframework.exceptions;

public class ActionInvocationException extends Exception
{
    public ActionInvocationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
