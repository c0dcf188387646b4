package com.oracle.cie.rest;

import java.io.File;

/**
 * A repository of artifacts: a remote one, or the local cache of the remote ones.
 */
public interface Repository
{
    /**
     * Decides whether the cache folder or the URL locates the repository.
     */
    RepositoryType getType();

    /**
     * The folder of a cache repository.
     */
    File getCacheLocation();
}
