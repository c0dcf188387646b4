package com.oracle.cie.nextgen.common.logging;

/**
 * Hands out the one installer log manager of the process.
 */
public class OUILogManagerFactory
{
    /**
     * One manager per process, so a repeated setupLogging replaces the log file rather than adding
     * one.
     */
    private static final OUILogManager INSTANCE = new OUILogManager();

    private OUILogManagerFactory()
    {
    }

    public static OUILogManager getInstance()
    {
        return INSTANCE;
    }
}
