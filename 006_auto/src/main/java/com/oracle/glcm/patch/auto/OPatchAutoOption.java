package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.credential.ValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The OPatchAuto option class.
 */
public class OPatchAutoOption
{
    private String _key;
    private String _arg;
    private String _description;
    private boolean _switch;
    private boolean _required;
    private boolean _parameter;
    private boolean _global;
    private boolean _perCommandGlobal;
    private boolean _isPassword;

    private boolean _tracked    = true;
    private boolean _visible    = true;
    private boolean _usingDefault;

    private OPatchAutoCommand[] _commands;

    private Set<String> _patchPlans;

    private String _value;
    private ValueHolder _passwordValue;
    private DefaultValueResolver _defaultValueResolver;
    private String _supportedValues;
    private ValueValidator _validator;

    private Object[] _descriptionMessageFormatting;

    private boolean _disabled;

    /**
     * Factory for command specific switch and value options
     */
    public static OPatchAutoOption getCommandOption(String key, String arg, String description,
                                                    OPatchAutoCommand... commands)
    {
        // Creates a value option that is neither a switch, required, a parameter nor global; the
        // arg is expected to be followed by a value.
        return new OPatchAutoOption(key, arg, description, false, false, false, false, commands);
    }

    /**
     * Factory for command specific switch and value options
     */
    public static OPatchAutoOption getCommandOption(String key, String arg, String description, boolean isSwitch,
                                                    boolean required, OPatchAutoCommand... commands)
    {
        return new OPatchAutoOption(key, arg, description, isSwitch, required, false, false, commands);
    }

    /**
     * Factory method to create a non-switch parameter option.
     */
    public static OPatchAutoOption getParameterOption(String key, String arg, String description, boolean required,
                                                      OPatchAutoCommand... commands)
    {
        // Parameter options carry only a value, so getCommandLine emits the value without the arg
        // in front of it.
        return new OPatchAutoOption(key, arg, description, false, required, true, false, commands);
    }

    /**
     * Factory for global options which are available and parseable for all commands
     */
    public static OPatchAutoOption getGlobalOption(String key, String arg, String description, boolean isSwitch,
                                                   boolean required)
    {
        // Global options get no commands array, so hasCommand returns false for them unless
        // setCommands is called later.
        return new OPatchAutoOption(key, arg, description, isSwitch, required, false, true);
    }

    protected OPatchAutoOption(String key, String arg, String description, boolean isSwitch, boolean required,
                               boolean parameter, boolean global, OPatchAutoCommand... commands)
    {
        _key = key;
        _arg = arg;
        _description = description;
        _switch = isSwitch;
        _required = required;
        _parameter = parameter;
        _global = global;
        _commands = commands;
    }

    /**
     * Returns the unique proxy key for this option.
     */
    public String getKey()
    {
        return _key;
    }

    /**
     * Returns the actual option argument for this option.
     */
    public String getArg()
    {
        return _arg;
    }
    
    /**
     * Returns the description for this option.
     */
    public String getDescription()
    {
        // A null description yields null rather than a lookup, so help output must handle options
        // without text.
        if (_description != null)
        {
            return OPatchAutoHelper.getLocalizedString(_description, getDescriptionMessageFormatting());
        }
        return null;
    }
    
    public Object[] getDescriptionMessageFormatting()
    {
        return _descriptionMessageFormatting;
    }

    public void setDescriptionMessageFormatting(Object... descriptionMessageFormatting)
    {
        _descriptionMessageFormatting = descriptionMessageFormatting;
    }

    /**
     * Signals whether this is a switch option. Switch options are enabled if the argument is specified on the
     * command line and disabled otherwise.
     */
    public boolean isSwitch()
    {
        return _switch;
    }
    
    /**
     * Only valid on switches; any other option throws rather than reporting false. A switch counts
     * as enabled only when its value parses as "true" case-insensitively, so "yes" or "1" count as
     * off.
     */
    public boolean isSwitchEnabled() throws OPatchAutoException
    {
        boolean isSwitchEnabled = false;
        if (isSwitch())
        {
            isSwitchEnabled = hasValue() && Boolean.parseBoolean(getValue());
        }
        else
        {
            throw new OPatchAutoException("68152", getArg());
        }
        return isSwitchEnabled;
    }

    /**
     * Returns true if this option is required to be on the command line.
     */
    public boolean isRequired()
    {
        return _required;
    }

    public void setRequired(boolean required)
    {
        _required = required;
    }

    /**
     * Signals whether this option is a parameter that does not have an argument but only a value (i.e. successor of
     * switch flags). When using parameter options only one such option per command should be allowed.
     */
    public boolean isParameter()
    {
        return _parameter;
    }

    /**
     * If true then this option applies to all commands (and is extracted before parsing the command specific arguments)
     */
    public boolean isGlobal()
    {
        return _global;
    }

    public boolean isPerCommandGlobal()
    {
        return _perCommandGlobal;
    }

    public void setPerCommandGlobal(boolean perCommandGlobal)
    {
        _perCommandGlobal = perCommandGlobal;
    }

    /**
     * If true then this is a password option.
     */
    public boolean isPassword()
    {
        return _isPassword;
    }

    public void setPassword(boolean isPassword)
    {
        _isPassword = isPassword;
    }

    public boolean isTracked()
    {
        return _tracked;
    }

    public void setTracked(boolean tracked)
    {
        _tracked = tracked;
    }

    public OPatchAutoCommand[] getCommands()
    {
        return _commands;
    }

    public void setCommands(OPatchAutoCommand ... commands)
    {
        _commands = commands;
    }

    public boolean hasCommand(OPatchAutoCommand command)
    {
        if (command != null)
        {
            OPatchAutoCommand[] commands = getCommands();
            if (commands != null)
            {
                // Matches by identity, not equals, so only the exact command instances given at
                // construction count.
                for (OPatchAutoCommand c : getCommands())
                {
                    if (c == command)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public Set<String> getPatchPlans()
    {
        return _patchPlans;
    }

    public void setPatchPlans(Set<String> patchPlans)
    {
        _patchPlans = patchPlans;
    }

    /**
     * Lazily creates an insertion-ordered set; duplicates are dropped and a null varargs array is
     * ignored.
     */
    public void addPatchPlans(String ... patchPlans)
    {
        if (patchPlans != null)
        {
            if (_patchPlans == null)
            {
                _patchPlans = new LinkedHashSet<String>();
            }
            _patchPlans.addAll(Arrays.asList(patchPlans));
        }
    }

    public boolean hasPatchPlan(String plan)
    {
        Set<String> patchPlans = getPatchPlans();
        return patchPlans != null && patchPlans.contains(plan);
    }

    public boolean isPatchPlanSpecific()
    {
        Set<String> patchPlans = getPatchPlans();
        // An empty plan set counts the same as no set, so the option applies to every patch plan.
        return patchPlans != null && !patchPlans.isEmpty();
    }

    public boolean isVisible()
    {
        // An option with a null or blank arg is never shown, whatever setVisible says.
        return _visible && !StringUtil.isNullOrEmpty(getArg(), true);
    }

    public void setVisible(boolean visible)
    {
        _visible = visible;
    }

    public boolean isUsingDefault()
    {
        return _usingDefault;
    }

    public String getValue() throws OPatchAutoException
    {
        return getValue(null);
    }

    /**
     * This variant of getValue allows the default value to be decided at runtime instead of it being required to be
     * set upon construction of the option object. Retrieving the value will store the returned default onto the option
     * so that any subsequent call to {@link #getValue()} will not require the overriding default value.
     */
    public String getValue(String defaultValue) throws OPatchAutoException
    {
        // Password values live in a ValueHolder, not in _value, so the plain accessors refuse them
        // instead of returning null silently.
        if (isPassword())
        {
            throw new IllegalStateException("Password option values must be retrieved via the getPasswordValue() method.");
        }
        // Defaults apply only while no value is set; once resolved they are stored, so a later
        // getValue() with a different default returns the first one.
        if (_value == null)
        {
            // A caller-given default wins over the resolver, but a blank one is ignored and the
            // resolver is used instead.
            if (!StringUtil.isNullOrEmpty(defaultValue, true))
            {
                _value = defaultValue;
                _usingDefault = true;
            }
            else if (hasDefaultValue())
            {
                _value = getDefaultValue();
                _usingDefault = true;
            }
        }
        return _value;
    }

    public void setValue(String value)
    {
        if (isPassword())
        {
            throw new IllegalStateException("Password option values must be set via the setPasswordValue() method.");
        }
        _value = value;
        // An explicit value, even null, clears the default marker; setting null lets the next
        // getValue resolve a default again.
        _usingDefault = false;
    }

    public char[] getPasswordValue() throws OPatchAutoException
    {
        return _passwordValue != null ? _passwordValue.getValue() : null;
    }

    public void setPasswordValue(char[] value) throws OPatchAutoException
    {
        // An empty array is stored as null, so hasValue treats a zero-length password as absent.
        _passwordValue = value != null && value.length > 0 ? new ValueHolder(value) : null;
    }

    /**
     * Signals whether this option has a non-empty value set.
     */
    public boolean hasValue() throws OPatchAutoException
    {
        if (isPassword())
        {
            return _passwordValue != null;
        }
        else
        {
            // This goes through getValue, so a configured default makes the option count as having
            // a value; it also throws for nothing here since passwords are handled above.
            return !StringUtil.isNullOrEmpty(getValue(), true);
        }
    }

    /**
     * Returns true if this option has a default value definition.
     */
    public boolean hasDefaultValue()
    {
        return _defaultValueResolver != null;
    }

    /**
     * Returns the associated default value of this option.
     */
    public String getDefaultValue() throws OPatchAutoException
    {
        // Throws NullPointerException when no resolver is set; check hasDefaultValue first.
        return _defaultValueResolver.getDefaultValue();
    }

    /**
     * Set the default value for this option.
     */
    public void setDefaultValue(final String defaultValue)
    {
        // Replaces any resolver set earlier; the last setter call wins.
        _defaultValueResolver = new DefaultValueResolver()
        {
            @Override
            public String getDefaultValue()
            {
                return defaultValue;
            }
        };
    }

    /**
     * Set the resolver providing the default value for this option.
     */
    public void setDefaultValueResolver(DefaultValueResolver resolver)
    {
        _defaultValueResolver = resolver;
    }

    /**
     * Provides the description string of this option
     */
    public String getCommandLineDescription()
    {
        String s = getArg();
        if (!isSwitch())
        {
            // Example: arg "-patch" with key "patchLocation" gives "-patch <patchLocation>"; a
            // null arg gives "null <...>".
            s += " <" + getKey() + '>';
        }
        return s;
    }

    public String getSupportedValues()
    {
        return _supportedValues;
    }

    public void setSupportedValues(String supportedValues)
    {
        _supportedValues = supportedValues;
    }

    public void setSupportedValues(String[] supportedValues)
    {
        _supportedValues = String.join("\n", supportedValues);
    }

    public boolean isDisabled()
    {
        return _disabled;
    }

    /**
     * Disabling an option also hides it in help ({@link #setVisible(boolean)}).
     */
    public void setDisabled(boolean disabled)
    {
        _disabled = disabled;
        // Re-enabling does not restore visibility; call setVisible(true) as well.
        if (disabled)
        {
            _visible = false;
        }
    }

    /**
     * Returns true if this option has a notion of supported values.
     */
    public boolean hasSupportedValues()
    {
        return !StringUtil.isNullOrEmpty(getSupportedValues(), true);
    }

    /**
     * Registers a value validator.
     */
    public void setValueValidator(ValueValidator validator)
    {
        _validator = validator;
    }

    /**
     * The validation method.
     */
    public void validate() throws OPatchAutoException
    {
        if (_validator != null)
        {
            // The validator receives the value after default resolution, which may be null when
            // nothing is set.
            _validator.validate(getValue());
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof OPatchAutoOption))
        {
            return false;
        }

        OPatchAutoOption option = (OPatchAutoOption) o;

        // Identity is the key and arg pair only, so two options that differ only in commands or
        // flags are equal and collapse in the group sets.
        if (_arg != null ? !_arg.equals(option._arg) : option._arg != null)
        {
            return false;
        }
        if (_key != null ? !_key.equals(option._key) : option._key != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = _key != null ? _key.hashCode() : 0;
        result = 31 * result + (_arg != null ? _arg.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return _key + ':' + _arg;
    }

    public String getCommandLineString() throws OPatchAutoException
    {
        String s = "";

        Collection<String> collection = getCommandLine();
        // Parts are joined with single spaces, for example "-arg value", and there is no quoting
        // of values that contain spaces.
        if (!collection.isEmpty())
        {
            for (String c : collection)
            {
                if (s.isEmpty())
                {
                    s = c;
                }
                else
                {
                    s += " " + c;
                }
            }
        }

        return s;
    }

    public Collection<String> getCommandLine() throws OPatchAutoException
    {
        Collection<String> c = new ArrayList<String>();
        // An option with no value, or a switch whose value is not "true", adds nothing.
        if (hasValue())
        {
            if (isSwitch())
            {
                if (Boolean.parseBoolean(getValue()))
                {
                    c.add(getArg());
                }
            }
            else if (isParameter())
            {
                c.add(getValue());
            }
            else
            {
                c.add(getArg());
                c.add(getValue());
            }
        }
        return c;
    }

    /**
     * Encapsulation for performing value validation.
     */
    public static interface ValueValidator
    {
        public void validate(String value) throws OPatchAutoException;
    }

    /**
     * Perform lazy default value resolution.
     */
    public static interface DefaultValueResolver
    {
        public String getDefaultValue() throws OPatchAutoException;
    }
}
