package com.oracle.cie.dependency.mgmt;

/**
 * Thrown when artifacts or their dependencies cannot be read.
 */
public class DependencyManagementException extends Exception
{
    public DependencyManagementException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying read failure as the cause.
     */
    public DependencyManagementException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
