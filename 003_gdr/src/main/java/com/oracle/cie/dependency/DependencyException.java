package com.oracle.cie.dependency;

/**
 * Thrown when dependencies cannot be resolved.
 */
public class DependencyException extends Exception
{
    /**
     * A checked exception; the cause, when given, holds the underlying failure.
     */
    public DependencyException(String message)
    {
        super(message);
    }

    public DependencyException(Throwable cause)
    {
        super(cause);
    }

    public DependencyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
