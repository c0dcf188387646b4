package com.oracle.cie.repository.common;

import com.oracle.cie.repository.common.config.RepoCommonConfig;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.RestHandler;

/**
 * Sets up what reading repositories needs.
 */
public class NextGenHelper
{
    private final RestHandler _restHandler;

    /**
     * Package-private: made only through NextGenHelperFactory.
     */
    NextGenHelper(RestHandler restHandler)
    {
        _restHandler = restHandler;
    }

    /**
     * The resolver of the versions of the artifacts of the configured repositories.
     */
    public RepositoryVersionResolver getConfiguredRepositoryVersionResolver(RepoCommonConfig config)
    {
        // A new resolver on each call, so versions pinned by addDependencyModule stay with that
        // resolver only.
        return new ConfiguredVersionResolver(_restHandler, config);
    }
}
