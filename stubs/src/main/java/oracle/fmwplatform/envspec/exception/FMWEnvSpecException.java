// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a failure to read or discover an environment.
package oracle.fmwplatform.envspec.exception;

public class FMWEnvSpecException extends Exception
{
    public FMWEnvSpecException(String message)
    {
        super(message);
    }

    public FMWEnvSpecException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
