package oracle.opatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parser for "-name [value]" command-line options. Option names are matched without regard to
 * case, and an option added twice under one name shares a single value. Arguments that are not
 * options are kept, in order, as the remaining arguments.
 */
public class OPatchCmdLineParser
{
    /**
     * STRING_TEGER has no case of its own in getValue, so its value is trimmed like STRING.
     */
    private static final int BOOLEAN = 0;
    private static final int STRING = 1;
    private static final int RAW_STRING = 2;
    private static final int INTEGER = 3;
    private static final int STRING_TEGER = 4;

    /** Thrown for an unknown option, a missing value or a value of the wrong type. */
    public static class OptionException extends Exception
    {
        public OptionException(String msg)
        {
            super(msg);
        }
    }

    public static class Option
    {
        private final String name;
        private final int type;

        private Option(String name, int type)
        {
            this.name = name;
            this.type = type;
        }

        public String getName()
        {
            return name;
        }

        public boolean wantsValue()
        {
            return type != BOOLEAN;
        }

        /** Converts the text after the option: integers are parsed, strings trimmed, raw kept. */
        Object getValue(String arg) throws OptionException
        {
            switch (type) {
            case INTEGER:
                try {
                    // Trimmed first, so " 30 " gives 30. Out-of-range text such as "99999999999"
                    // fails as not an integer.
                    return Integer.valueOf(arg.trim());
                } catch (NumberFormatException e) {
                    throw new OptionException("-" + name + " needs an integer value, not \"" + arg + "\"");
                }
            case RAW_STRING:
                return arg;
            default:
                return arg.trim();
            }
        }
    }

    private final Map<String, Option> options = new HashMap<String, Option>();
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Set<String> repeated = new HashSet<String>();
    private String[] remainingArgs = new String[0];

    private Option addOption(String name, int type)
    {
        Option opt = new Option(name, type);
        // Keys are lowercased, so a second option with the same name in any case replaces the
        // first in the map, and both read the same value.
        options.put(name.toLowerCase(), opt);
        return opt;
    }

    public Option addBooleanOption(String name)
    {
        return addOption(name, BOOLEAN);
    }

    public Option addStringOption(String name)
    {
        return addOption(name, STRING);
    }

    /** The value is kept exactly as given, with no trimming. */
    public Option addRawStringOption(String name)
    {
        return addOption(name, RAW_STRING);
    }

    public Option addIntegerOption(String name)
    {
        return addOption(name, INTEGER);
    }

    /** A value that may be a number or a name, kept as a String. */
    public Option addStringTegerOption(String name)
    {
        return addOption(name, STRING_TEGER);
    }

    /**
     * Parses args. "-name" or "--name" selects an option; an option that takes a value consumes
     * the next argument whatever it looks like. A lone "-" is an ordinary argument.
     */
    public void parse(String[] args) throws OptionException
    {
        // Results of an earlier parse are cleared, so the parser can be reused.
        values.clear();
        repeated.clear();
        ArrayList<String> others = new ArrayList<String>();

        for (int i = 0; args != null && i < args.length; i++) {
            String arg = args[i];
            // A null, a lone "-" or any text not starting with "-" is kept as a remaining
            // argument.
            if (arg == null || !arg.startsWith("-") || arg.length() < 2) {
                others.add(arg);
                continue;
            }
            // A "--" alone gives an empty name and "---x" gives "-x"; unless such a name was
            // added, both are unknown options.
            String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
            String key = name.toLowerCase();
            Option opt = options.get(key);
            if (opt == null) {
                throw new OptionException("Unknown option " + arg);
            }
            // A boolean option given on the line is always TRUE; one not given reads as null.
            Object value = Boolean.TRUE;
            if (opt.wantsValue()) {
                if (i + 1 >= args.length) {
                    throw new OptionException("Option " + arg + " needs a value");
                }
                // The next argument is taken as the value even if it starts with "-", so "-delay
                // -5" gives -5.
                value = opt.getValue(args[++i]);
            }
            // On a repeat the last value wins, and the repeat is recorded for validateTheOptions.
            if (values.containsKey(key)) {
                repeated.add(key);
            }
            values.put(key, value);
        }
        remainingArgs = others.toArray(new String[others.size()]);
    }

    /** The parsed value (Boolean, Integer or String), or null when the option was not given. */
    public Object getOptionValue(Option option)
    {
        return values.get(option.getName().toLowerCase());
    }

    public String[] getRemainingArgs()
    {
        return remainingArgs;
    }

    /** False when an option was given more than once on the command line. */
    public boolean validateTheOptions()
    {
        return repeated.isEmpty();
    }
}
