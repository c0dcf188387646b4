package com.oracle.cie.gdr.utils;

/**
 * A distribution cannot go into the home: what the home holds does not fit it.
 */
public class DistributionCompatibilityException extends GdrException
{
    /**
     * A subclass of GdrException, so catching GdrException also catches it.
     */
    public DistributionCompatibilityException(String message)
    {
        super(message);
    }
}
