// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the status of a v1 action.
package oracle.fmwplatform.actionframework;

public enum ActionStatusCode
{
    SUCCESS, SUCCESS_NO_ACTION, FAILURE
}
