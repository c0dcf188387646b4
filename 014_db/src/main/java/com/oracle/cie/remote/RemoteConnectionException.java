package com.oracle.cie.remote;

/**
 * Unchecked, so callers of handler methods need not catch it, even though the methods declare it.
 */
public class RemoteConnectionException extends RuntimeException
{
    public RemoteConnectionException(String message)
    {
        super(message);
    }

    public RemoteConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public RemoteConnectionException(Throwable cause)
    {
        super(cause);
    }
}
