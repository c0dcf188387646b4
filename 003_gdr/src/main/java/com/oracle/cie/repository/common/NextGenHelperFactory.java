package com.oracle.cie.repository.common;

import com.oracle.cie.rest.RestHandler;

/**
 * Hands out the helper of repository operations for a repository handler.
 */
public class NextGenHelperFactory
{
    public static NextGenHelper getNextGenHelper(RestHandler restHandler)
    {
        // A new helper on every call; nothing is kept.
        return new NextGenHelper(restHandler);
    }
}
