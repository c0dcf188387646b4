package oracle.opatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;

/**
 * Run-time options of the util and prereq sessions: each option name is a public static
 * method(String) of the entry-point class, called with the option's value.
 */
class CmdLineHelper
{
    private CmdLineHelper() {}

    /**
     * Adds every literal option as a string option of the parser and stores it in the same slot of
     * options. An option without a matching method in classEntryPoint is a ParseException whose
     * offset is the option's row.
     */
    static void loadRuntimeOption(String classEntryPoint, OPatchCmdLineParser parser,
                                  String[][] literalOptions, OPatchCmdLineParser.Option[][] options)
        throws SecurityException, ClassNotFoundException, ParseException
    {
        // Loads and initializes the entry-point class before any option is checked.
        Class entryClass = Class.forName(classEntryPoint);
        for (int i = 0; i < literalOptions.length; i++) {
            if (literalOptions[i] == null) {
                continue;
            }
            for (int j = 0; j < literalOptions[i].length; j++) {
                String name = literalOptions[i][j];
                // Only a public static method with one String parameter counts; an instance method
                // of that name is treated as missing.
                if (findMethod(entryClass, name) == null) {
                    // The ParseException's offset is the row index i, not a character position.
                    throw new ParseException("No run-time option \"" + name + "\" in " + classEntryPoint, i);
                }
                // Each non-null row of options must be at least as long as its literal row; null
                // literal rows leave their option row untouched.
                options[i][j] = parser.addStringOption(name);
            }
        }
    }

    /**
     * Calls the entry-point method of each run-time option given on the command line with its
     * value, then defaultMethod once for every remaining argument after the command.
     */
    static void processRuntimeOptions(String classEntryPoint, OPatchCmdLineParser parser,
                                      String[][] literalOptions, OPatchCmdLineParser.Option[][] options,
                                      String defaultMethod) throws RuntimeException
    {
        try {
            Class entryClass = Class.forName(classEntryPoint);
            for (int i = 0; i < options.length; i++) {
                if (options[i] == null) {
                    continue;
                }
                for (int j = 0; j < options[i].length; j++) {
                    if (options[i][j] == null) {
                        continue;
                    }
                    Object value = parser.getOptionValue(options[i][j]);
                    // Options not given on the command line yield null and their methods are not
                    // called. The others run in row order.
                    if (value != null) {
                        findMethod(entryClass, literalOptions[i][j]).invoke(null, new Object[] {value.toString()});
                    }
                }
            }
            Method dflt = findMethod(entryClass, defaultMethod);
            String[] rest = parser.getRemainingArgs();
            // Starts at 1, so the first remaining argument, the command itself, is skipped. When
            // defaultMethod is not found, the remaining arguments are ignored.
            for (int i = 1; dflt != null && i < rest.length; i++) {
                dflt.invoke(null, new Object[] {rest[i]});
            }
        } catch (InvocationTargetException e) {
            // The exception thrown inside the option method is unwrapped. Unchecked ones reach the
            // caller unchanged; checked ones are wrapped with their message.
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException(t.getMessage(), t);
        } catch (Exception e) {
            // This also covers an unknown entry-point class and reflection failures.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // public static method(String) with the given name, or null
    private static Method findMethod(Class c, String name)
    {
        try {
            Method m = c.getMethod(name, new Class[] {String.class});
            return Modifier.isStatic(m.getModifiers()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
