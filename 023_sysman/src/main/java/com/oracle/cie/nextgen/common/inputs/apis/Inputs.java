/*
 * Parses an argument array in two passes: the first finds mode flags and creates their declared
 * options unset, the second assigns values and collects errors rather than stopping at the first.
 * Variables and options sit in separate maps, and getStringValue prefers a variable over an
 * option. Only the error list is cleared per parse; options, variables and the help flag carry
 * over into later parses of the same instance.
 */
package com.oracle.cie.nextgen.common.inputs.apis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The inputs of one run: options (-flag [value]) and variables (NAME=VALUE). An operation mode
 * flag listed in inputs.properties (mode=option,option,...) declares the options of that mode, so
 * they are known, unset, before they are given; a strict parse refuses other options of that
 * mode. Options named oracle.installer.X are the flag -X.
 */
public class Inputs
{
    static final String OPTION_PREFIX = "oracle.installer.";
    /**
     * A name starting with a letter or '_', then letters, digits, '_' or '.', then '='; DOTALL
     * lets the value span line breaks. "ORACLE_HOME=/u01" matches, "-silent" and "1X=2" do not.
     */
    private static final Pattern VARIABLE = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*=.*", Pattern.DOTALL);

    private final Options _options = new Options();
    private final Variables _variables = new Variables();
    private final List<String> _errors = new ArrayList<String>();
    private boolean _help;

    public boolean parseCommandLineArgs(String[] args)
    {
        return parseCommandLineArgs(args, true);
    }

    public boolean parseCommandLineArgs(String[] args, boolean strict)
    {
        _errors.clear();
        Properties modes = loadModes();
        // Ends up as the option list of the last mode flag in args; strict checking applies only
        // when it is non-null.
        String declared = null;
        for (String arg : args)
        {
            // Runs before any value is read, so a mode flag declares its options even for flags
            // placed before it.
            if (arg.startsWith("-") && modes.containsKey(arg.substring(1)))
            {
                declared = modes.getProperty(arg.substring(1));
                for (String name : declared.split(","))
                {
                    if (!name.trim().isEmpty())
                    {
                        _options.getOption(name.trim());
                    }
                }
            }
        }
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.startsWith("-") && arg.length() > 1)
            {
                String name = arg.substring(1);
                if (name.equals("help") || name.equals("h") || name.equals("?"))
                {
                    _help = true;
                    continue;
                }
                String value = "true";
                // The next argument becomes the value unless it starts with '-' or is NAME=VALUE:
                // "-responseFile r.rsp" sets r.rsp, while "-silent X=1" sets silent to "true" and
                // leaves X=1 for the variable branch.
                if (i + 1 < args.length && !args[i + 1].startsWith("-") && !VARIABLE.matcher(args[i + 1]).matches())
                {
                    value = args[++i];
                }
                // Accepted are mode flags themselves and any option already in the map, whether
                // declared by any mode or set by an earlier parse. With no mode flag given, every
                // flag is accepted.
                if (strict && declared != null && !modes.containsKey(name) && !_options.getValidOptions().containsKey(name))
                {
                    _errors.add("Unknown option: " + arg);
                    continue;
                }
                setOption(name, value);
            }
            else if (VARIABLE.matcher(arg).matches())
            {
                // Splits at the first '=', so "A=b=c" sets A to "b=c".
                int eq = arg.indexOf('=');
                setVariable(arg.substring(0, eq), arg.substring(eq + 1));
            }
            else
            {
                // Bare words and a lone "-" land here.
                _errors.add("Unrecognized argument: " + arg);
            }
        }
        return _errors.isEmpty();
    }

    private static Properties loadModes()
    {
        Properties modes = new Properties();
        // A missing resource leaves the properties empty, so no mode flags exist and strict checks
        // never apply.
        try (InputStream in = Inputs.class.getResourceAsStream("/com/oracle/cie/nextgen/common/inputs/inputs.properties"))
        {
            if (in != null)
            {
                modes.load(in);
            }
        }
        catch (IOException e)
        {
            // no declared modes
        }
        return modes;
    }

    public boolean isHelpRequested()
    {
        return _help;
    }

    public List<String> getErrorMessages()
    {
        return _errors;
    }

    public Options getOptions()
    {
        return _options;
    }

    public Variables getVariables()
    {
        return _variables;
    }

    public Map<String, Variable> getValidVariables()
    {
        return _variables.getValidVariables();
    }

    /**
     * An existing variable keeps its map position and gets the new value; a new one is appended.
     */
    public void setVariable(String name, Object value)
    {
        Variable var = _variables.getVariable(name);
        if (var == null)
        {
            _variables.getValidVariables().put(name, new Variable(name, value));
        }
        else
        {
            var.setValue(value);
        }
    }

    public void unsetVariable(String name)
    {
        // After removal, getStringValue falls back to an option of the same name.
        _variables.getValidVariables().remove(name);
    }

    public void setOption(String name, Object value)
    {
        // Stripping the prefix makes "oracle.installer.silent" and "silent" the same option;
        // getOption creates it if absent.
        _options.getOption(shortName(name)).setValue(value);
    }

    /**
     * The value of the variable of that name, else of the option of that name, else null.
     */
    public String getStringValue(String name)
    {
        // Variables are matched by the full name, without prefix stripping; one holding null falls
        // through to the options.
        Variable var = _variables.getVariable(name);
        if (var != null && var.getValue() != null)
        {
            return var.getStringValue();
        }
        Option option = _options.getValidOptions().get(shortName(name));
        // An option declared by a mode but never given is unset and yields null.
        return option == null || !option.isValueSet() ? null : option.getValue().toString();
    }

    private static String shortName(String name)
    {
        return name.startsWith(OPTION_PREFIX) ? name.substring(OPTION_PREFIX.length()) : name;
    }
}
