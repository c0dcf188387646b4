package com.oracle.cie.rest;

import com.oracle.cie.rest.impl.RestHandlerImpl;

/**
 * Hands out the handler of repositories.
 */
public class RestFactory
{
    /**
     * One handler, made when the class loads and shared by every caller.
     */
    private static final RestHandler _handler = new RestHandlerImpl();

    public static RestHandler getRestHandler()
    {
        return _handler;
    }
}
