package com.oracle.cie.nextgen.common.inputs.helpers;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;

/**
 * Holds the inputs of the running process.
 */
public class InputHandler
{
    private static Inputs _inputs = new Inputs();

    private InputHandler()
    {
    }

    public static synchronized Inputs getInputs()
    {
        return _inputs;
    }

    /**
     * Drops every input read so far.
     */
    public static synchronized void reset()
    {
        // Callers still holding an earlier getInputs result keep the old inputs.
        _inputs = new Inputs();
    }
}
