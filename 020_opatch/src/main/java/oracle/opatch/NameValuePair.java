package oracle.opatch;

/**
 * A name with its value, e.g. a sub-patch ID with its description.
 */
public class NameValuePair
{
    /**
     * Both fields are fixed at construction and hold exactly what was passed, including null.
     */
    private final String attributeName;
    private final String attributeValue;

    public NameValuePair(String name, String value)
    {
        attributeName = name;
        attributeValue = value;
    }

    public String getAttributeName()
    {
        return attributeName;
    }

    public String getAttributeValue()
    {
        return attributeValue;
    }
}
