package oracle.opatch.opatchsdk;

/**
 * One interview question of an artifact: a key and the value given for it.
 */
public class OPatchInterviewAction implements Cloneable
{
    private final String key;
    private String defaultValue;

    protected OPatchInterviewAction(String key, String defaultValue)
    {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey()
    {
        return key;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    @Override
    public Object clone()
    {
        // A new object rather than super.clone, so changing the copy's default leaves the original
        // alone; the String key can be shared.
        return new OPatchInterviewAction(key, defaultValue);
    }
}
