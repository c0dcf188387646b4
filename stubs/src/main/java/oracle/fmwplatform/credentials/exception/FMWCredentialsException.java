// Stands in for the middleware platform library (oracle.fmwplatform), another product that is not
// available here: a failure to load credentials.
package oracle.fmwplatform.credentials.exception;

public class FMWCredentialsException extends Exception
{
    public FMWCredentialsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
