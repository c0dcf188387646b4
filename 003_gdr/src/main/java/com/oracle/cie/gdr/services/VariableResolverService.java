package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The variables of installs: global values, and values per namespace (a component's), kept in
 * object stores of the program. A variable's value may refer to others as ${NAME}; ORACLE_HOME is
 * the home being installed.
 */
public class VariableResolverService
{
    public static final String GLOBAL_NAMESPACE = "com.oracle.cie.gdr.variables";

    /**
     * Matches ${NAME}, where the name is anything up to the first "}"; "${}" is not matched.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    private static final VariableResolverService INSTANCE = new VariableResolverService();

    private VariableResolverService()
    {
    }

    public static VariableResolverService getVariableResolverService()
    {
        return INSTANCE;
    }

    public IObjectStore getGlobalObjectStore()
    {
        return ObjectStoreManager.getObjectStore(GLOBAL_NAMESPACE);
    }

    public IObjectStore getObjectStore(String namespace)
    {
        // The store of a namespace is named after the global one plus ".", as
        // "com.oracle.cie.gdr.variables.x".
        return ObjectStoreManager.getObjectStore(GLOBAL_NAMESPACE + "." + namespace);
    }

    public void set(Map<String, String> values)
    {
        if (values != null)
        {
            getGlobalObjectStore().storeAll(values);
        }
    }

    public void set(String namespace, Map<String, String> values)
    {
        if (values != null)
        {
            getObjectStore(namespace).storeAll(values);
        }
    }

    /**
     * The global value of the variable; null when it has none.
     */
    public String get(String name)
    {
        return getGlobalObjectStore().getString(name);
    }

    /**
     * The value of the variable for the install: the value given for its name, else its defined
     * value, with the variables it refers to replaced.
     */
    public String resolveVariableValue(Variable variable, Installer installer) throws GdrException
    {
        // A value given for the name wins over the defined one, and no defined value counts as "".
        String value = get(variable.getName());
        if (value == null)
        {
            value = variable.getValue() != null ? variable.getValue() : "";
        }
        StringBuffer resolved = new StringBuffer();
        Matcher m = REFERENCE.matcher(value);
        // There is only one pass: references inside a substituted value stay as they are. With
        // A="${B}/lib" and B="${C}", A gives "${C}/lib".
        while (m.find())
        {
            String name = m.group(1);
            // With an installer, ORACLE_HOME is always its home folder, whatever the store holds.
            // Without one, it is looked up like any other variable.
            String v = "ORACLE_HOME".equals(name) && installer != null ? installer.getHomeDir().getAbsolutePath() : get(name);
            if (v == null)
            {
                // One reference with no value fails the whole value.
                throw new GdrException("The variable " + name + " used by " + variable.getName() + " has no value.");
            }
            // quoteReplacement makes "$" and "\" in the value literal.
            m.appendReplacement(resolved, Matcher.quoteReplacement(v));
        }
        m.appendTail(resolved);
        return resolved.toString();
    }
}
