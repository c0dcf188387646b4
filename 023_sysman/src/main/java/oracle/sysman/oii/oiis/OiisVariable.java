package oracle.sysman.oii.oiis;

/**
 * A named variable of an installer session, such as ORACLE_HOME.
 */
public class OiisVariable
{
    private String name;
    private Object value;

    public OiisVariable(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }
}
