package com.oracle.cie.rest;

/**
 * A repository could not be reached or did not give what was asked.
 */
public class RestException extends Exception
{
    public RestException(String message)
    {
        super(message);
    }

    /**
     * Callers add the group and artifact when they wrap it.
     */
    public RestException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
