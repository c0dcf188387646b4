/*
 * A checked exception for failed repository settings or version lookups, with an optional cause.
 */
package com.oracle.cie.repository.common.exceptions;

/**
 * A repository setting or lookup failed.
 */
public class RepositoryCommonException extends Exception
{
    public RepositoryCommonException(String message)
    {
        super(message);
    }

    public RepositoryCommonException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
