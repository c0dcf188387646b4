// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: marks a discovery that asks the running admin server.
package oracle.fmwplatform.envspec.environment;

public class OnlineEnvironment
{
}
