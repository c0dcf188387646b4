package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Thrown when libraries of a home cannot be queried or regenerated.
 */
public class LibraryException extends GdrException
{
    public LibraryException(String message)
    {
        super(message);
    }

    /**
     * This wraps the cause of a failed parallel library build.
     */
    public LibraryException(Throwable cause)
    {
        super(cause);
    }

    public LibraryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
