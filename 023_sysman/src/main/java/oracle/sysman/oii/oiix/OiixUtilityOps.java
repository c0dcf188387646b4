package oracle.sysman.oii.oiix;

/**
 * Small helpers on classes and values.
 */
public class OiixUtilityOps
{
    /**
     * @exception OiixInvalidDataException no name, or no class of that name
     */
    public static Class getClassForName(String name) throws OiixInvalidDataException
    {
        // A blank name is rejected before the lookup, and spaces around a name are trimmed.
        if (name == null || name.trim().length() == 0)
        {
            throw new OiixInvalidDataException(OiixResourceBundle.getString(OiixResourceBundle.RUNTIME_BUNDLE,
                "S_INVALID_DATA_SPECIFIED"));
        }
        try
        {
            // The class is initialized, and it is loaded by the loader of this class.
            return Class.forName(name.trim());
        }
        catch (ClassNotFoundException e)
        {
            // Only the message of ClassNotFoundException is passed on, and the cause is not kept.
            throw new OiixInvalidDataException(e.getMessage());
        }
    }

    /**
     * @exception OiixInvalidDataException o is null or not of the type
     */
    public static void validateElementType(Object o, Class type) throws OiixInvalidDataException
    {
        if (o == null || !type.isInstance(o))
        {
            throw new OiixInvalidDataException(OiixResourceBundle.getString(OiixResourceBundle.RUNTIME_BUNDLE,
                "S_INVALID_DATA_SPECIFIED"));
        }
    }

    public static Boolean booleanValueOf(boolean b)
    {
        return Boolean.valueOf(b);
    }
}
