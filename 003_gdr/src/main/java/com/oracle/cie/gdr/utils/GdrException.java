package com.oracle.cie.gdr.utils;

/**
 * Thrown when an install, deinstall or metadata operation on a home fails.
 */
public class GdrException extends Exception
{
    public GdrException(String message)
    {
        super(message);
    }

    /**
     * Exception(Throwable) takes the cause's toString as the message.
     */
    public GdrException(Throwable cause)
    {
        super(cause);
    }

    public GdrException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
