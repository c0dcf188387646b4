package oracle.sysman.oii.oiis;

/**
 * Raised when a session variable cannot take the value given to it.
 */
public class OiisVarSettingException extends Exception
{
    /**
     * The message says which variable and value were refused.
     */
    public OiisVarSettingException(String message)
    {
        super(message);
    }
}
