/*
 * Keeps the run's variables by name in insertion order; getValidVariables returns the live map,
 * which Inputs edits directly to add and remove.
 */
package com.oracle.cie.nextgen.common.inputs.apis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The variables of a run by name.
 */
public class Variables
{
    private final Map<String, Variable> _variables = new LinkedHashMap<String, Variable>();

    public Variable getVariable(String name)
    {
        return _variables.get(name);
    }

    public Map<String, Variable> getValidVariables()
    {
        return _variables;
    }
}
