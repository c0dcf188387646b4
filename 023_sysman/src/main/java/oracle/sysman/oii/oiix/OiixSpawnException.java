package oracle.sysman.oii.oiix;

/**
 * A program could not be started or its output not read.
 */
public class OiixSpawnException extends Exception
{
    /**
     * getMessage returns null for this one.
     */
    public OiixSpawnException()
    {
        super();
    }

    public OiixSpawnException(String message)
    {
        super(message);
    }
}
