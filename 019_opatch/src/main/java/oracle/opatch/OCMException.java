/*
 * Unchecked, so code that throws it need not declare it; it is built from a message, a cause, or
 * both.
 */
package oracle.opatch;

/**
 * Configuring the configuration manager (OCM) failed.
 */
public class OCMException extends RuntimeException
{
    public OCMException(String message)
    {
        super(message);
    }

    public OCMException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public OCMException(Throwable cause)
    {
        super(cause);
    }
}
