package com.oracle.cie.nextgen.common.inputs.apis;

/**
 * A NAME=VALUE input of a run, given on the command line or in a response file.
 */
public class Variable
{
    private final String _name;
    private Object _value;

    public Variable(String name, Object value)
    {
        _name = name;
        _value = value;
    }

    public String getName()
    {
        return _name;
    }

    public Object getValue()
    {
        return _value;
    }

    public void setValue(Object value)
    {
        _value = value;
    }

    public String getStringValue()
    {
        // Null when unset; otherwise the toString of whatever object was set.
        return _value == null ? null : _value.toString();
    }
}
