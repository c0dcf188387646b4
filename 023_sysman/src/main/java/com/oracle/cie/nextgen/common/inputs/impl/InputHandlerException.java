package com.oracle.cie.nextgen.common.inputs.impl;

/**
 * Thrown when the inputs of a run cannot be read. Unchecked, as callers catch it around input
 * parsing that may not declare it.
 */
public class InputHandlerException extends RuntimeException
{
    public InputHandlerException(String message)
    {
        super(message);
    }

    /**
     * Keeps the cause, so the underlying failure shows in the stack trace.
     */
    public InputHandlerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
