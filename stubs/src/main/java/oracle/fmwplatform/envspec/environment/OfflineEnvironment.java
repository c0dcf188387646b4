// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: marks a discovery that reads the domain's files.
package oracle.fmwplatform.envspec.environment;

public class OfflineEnvironment
{
}
