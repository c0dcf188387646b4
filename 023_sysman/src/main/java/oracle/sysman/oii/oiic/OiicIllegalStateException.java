package oracle.sysman.oii.oiic;

/**
 * An installer session was asked to do something it is not ready for, such as installing
 * without the variables that say what and where.
 */
public class OiicIllegalStateException extends Exception
{
    public OiicIllegalStateException(String message)
    {
        // A checked exception, unlike java.lang.IllegalStateException, so callers must declare or
        // handle it.
        super(message);
    }
}
