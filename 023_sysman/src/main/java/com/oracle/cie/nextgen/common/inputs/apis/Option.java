package com.oracle.cie.nextgen.common.inputs.apis;

/**
 * A -flag input of a run. A flag given without a value holds "true".
 */
public class Option
{
    private final String _name;
    private Object _value;

    public Option(String name)
    {
        _name = name;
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

    public boolean isValueSet()
    {
        // A null value means unset, so setValue(null) unsets the option.
        return _value != null;
    }
}
