package oracle.opatch;

/**
 * A variable a patch's interview file asks for, with how to find its value (environment,
 * prompt) and whether it must have one. The value is kept as characters as it may be secret.
 */
public class InterviewContextVar
{
    private String contextVarName;
    private String contextVarDesc;
    private char[] contextVarValue;
    private boolean env;
    private boolean prompt;
    private boolean required;
    private boolean visible;

    public InterviewContextVar(String name, String desc, String value, boolean env,
                               boolean prompt, boolean required, boolean visible)
    {
        this.contextVarName = name;
        this.contextVarDesc = desc;
        // A null value becomes an empty array, so getContextVarValue never returns null.
        this.contextVarValue = (value == null) ? new char[0] : value.toCharArray();
        this.env = env;
        this.prompt = prompt;
        this.required = required;
        this.visible = visible;
    }

    public String getContextVarName()
    {
        return contextVarName;
    }

    public String getContextVarDesc()
    {
        return contextVarDesc;
    }

    public char[] getContextVarValue()
    {
        // Returns the stored array itself, not a copy, so a caller that clears it also clears the
        // value held here.
        return contextVarValue;
    }

    public void setContextVarValue(char[] value)
    {
        // Keeps the caller's array without copying; null becomes empty, as in the constructor.
        this.contextVarValue = (value == null) ? new char[0] : value;
    }

    public boolean isEnv()
    {
        return env;
    }

    public boolean isPrompt()
    {
        return prompt;
    }

    public boolean isRequired()
    {
        return required;
    }

    public boolean isVisible()
    {
        return visible;
    }
}
