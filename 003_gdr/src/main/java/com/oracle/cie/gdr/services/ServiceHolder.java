package com.oracle.cie.gdr.services;

import java.util.Set;

/**
 * The services of one install or deinstall: its platforms, languages and variables.
 */
public class ServiceHolder
{
    private final PlatformService _platformService;
    private final LocaleService _localeService;
    private final VariableResolverService _variableResolverService;

    /**
     * For all platforms, in English, with the shared variables.
     */
    public ServiceHolder()
    {
        // Null ids give a PlatformService with no platforms, which means all of them, and a
        // LocaleService of English alone.
        this(null, null, null);
    }

    /**
     * @param variableResolverService null for the shared variables
     */
    public ServiceHolder(Set<Integer> platformIds, Set<Integer> localeIds, VariableResolverService variableResolverService)
    {
        _platformService = new PlatformService(platformIds);
        _localeService = new LocaleService(localeIds);
        // The shared singleton, so values set through it are seen by every holder that uses it.
        _variableResolverService = variableResolverService != null ? variableResolverService
            : VariableResolverService.getVariableResolverService();
    }

    public PlatformService getPlatformService()
    {
        return _platformService;
    }

    public LocaleService getLocaleService()
    {
        return _localeService;
    }

    public VariableResolverService getVariableResolverService()
    {
        return _variableResolverService;
    }
}
