package oracle.sysman.oii.oiis;

import oracle.sysman.oii.oiif.oiifb.OiifbCancelException;
import oracle.sysman.oii.oiif.oiifb.OiifbEndIterateException;
import oracle.sysman.oii.oiix.OiixLanguage;

/**
 * A named variable of an installer session, such as ORACLE_HOME. A variable is advised once its
 * value is settled (given by the user or chosen), and exported when its value is published to
 * every component.
 */
public class OiisVariable
{
    private String name;
    private Object value;
    private boolean advice;
    private boolean exported;

    public OiisVariable(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     * A variable of that owner, without a value yet.
     */
    public OiisVariable(OiisVariableOwner owner, String name)
    {
        this.name = name;
    }

    /** the resource key of what is logged in place of a protected value */
    public static final String LOG_VAR_PROTECTED_RESOURCE = "S_LOG_PROTECTED_VALUE";

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * Unlike setVariable, this sets advice to the given flag and can clear it.
     */
    public void setValue(Object value, boolean advice)
        throws OiisVarSettingException, OiifbCancelException
    {
        this.value = value;
        this.advice = advice;
    }

    /**
     * The value as text: a list (String[]) as "{a,b}", anything else by its text; null for none.
     */
    public String getValueAsString()
    {
        // This matches any object array, not only String[]; its elements are joined by
        // OiixLanguage.vectToStr.
        if (value instanceof Object[])
        {
            return "{" + OiixLanguage.vectToStr(new java.util.Vector<Object>(java.util.Arrays.asList((Object[]) value))) + "}";
        }
        return value == null ? null : value.toString();
    }

    /**
     * The value as it is logged (as getValueAsString).
     */
    public String getLogValue()
    {
        return getValueAsString();
    }

    public boolean getAdvice()
    {
        return advice;
    }

    public void setAdvice(boolean advice)
    {
        this.advice = advice;
    }

    public boolean getExported()
    {
        return exported;
    }

    public void setExported(boolean exported)
    {
        this.exported = exported;
    }

    /**
     * Settles the variable: one that has a value is advised from then on.
     */
    public void setVariable() throws OiisVarSettingException, OiifbCancelException, OiifbEndIterateException
    {
        // The OR keeps advice once it is true; a null value never clears it.
        advice |= (value != null);
    }
}
