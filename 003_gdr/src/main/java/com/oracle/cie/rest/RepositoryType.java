package com.oracle.cie.rest;

/**
 * The kinds of repositories.
 */
public enum RepositoryType
{
    CACHE,
    REMOTE;

    /**
     * Only CACHE counts; a REMOTE repository may still be a local folder.
     */
    public boolean isCache()
    {
        return this == CACHE;
    }
}
