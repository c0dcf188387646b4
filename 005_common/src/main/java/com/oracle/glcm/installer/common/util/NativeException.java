package com.oracle.glcm.installer.common.util;

/**
 * A command of the host could not be run, or it failed.
 */
public class NativeException extends Exception
{
    public NativeException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure in the stack trace.
     */
    public NativeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
