// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a failure to find or run an action (v2).
package oracle.fmwplatform.actionframework.api.v2.exceptions;

public class ActionException extends Exception
{
    public ActionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
