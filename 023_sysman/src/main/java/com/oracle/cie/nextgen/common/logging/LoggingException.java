package com.oracle.cie.nextgen.common.logging;

/**
 * Logging of the installer could not be set up.
 */
public class LoggingException extends Exception
{
    /**
     * Wraps the I/O or level error that stopped the setup.
     */
    public LoggingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
