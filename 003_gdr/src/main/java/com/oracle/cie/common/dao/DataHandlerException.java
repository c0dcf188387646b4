package com.oracle.cie.common.dao;

/**
 * Thrown when a metadata document cannot be read or written.
 */
public class DataHandlerException extends Exception
{
    /**
     * Used when a document parses but its root is not the class asked for.
     */
    public DataHandlerException(String message)
    {
        super(message);
    }

    public DataHandlerException(Throwable cause)
    {
        super(cause);
    }

    public DataHandlerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
