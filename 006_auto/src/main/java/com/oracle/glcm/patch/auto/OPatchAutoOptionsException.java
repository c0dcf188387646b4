/*
 * Signals a failure while parsing options. It can also carry a flag marking the failure as a help
 * request rather than an ordinary error.
 */
package com.oracle.glcm.patch.auto;

/**
 * Specific exception for option parsing issues.
 */
public class OPatchAutoOptionsException extends OPatchAutoException
{
    /**
     * False unless setHelpRequested changes it.
     */
    private boolean _helpRequested;
    
    public OPatchAutoOptionsException(String message, Object... causeParams)
    {
        super(message, causeParams);
    }

    public boolean isHelpRequested()
    {
        return _helpRequested;
    }

    public void setHelpRequested(boolean helpRequested)
    {
        _helpRequested = helpRequested;
    }
}
