// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: the status of a v2 action.
package oracle.fmwplatform.actionframework.api.v2;

public enum ActionStatusCode
{
    SUCCESS, SUCCESS_NO_ACTION, FAILURE
}
