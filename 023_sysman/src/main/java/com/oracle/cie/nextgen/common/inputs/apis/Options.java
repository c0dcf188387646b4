package com.oracle.cie.nextgen.common.inputs.apis;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options of a run by name (the flag without its leading '-').
 */
public class Options
{
    /**
     * Insertion order is the order names were first asked for, so options declared by a mode come
     * before given options.
     */
    private final Map<String, Option> _options = new LinkedHashMap<String, Option>();

    public Map<String, Option> getValidOptions()
    {
        return _options;
    }

    /**
     * The option of that name, created unset when it is not there yet.
     */
    public Option getOption(String name)
    {
        // Never null: asking creates the entry, which from then on counts among the valid options.
        Option option = _options.get(name);
        if (option == null)
        {
            option = new Option(name);
            _options.put(name, option);
        }
        return option;
    }
}
