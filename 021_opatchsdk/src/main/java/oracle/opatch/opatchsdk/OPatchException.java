package oracle.opatch.opatchsdk;

/**
 * The exception thrown by the OPatchSDK API when an operation cannot be carried out.
 */
public class OPatchException extends Exception
{
    /**
     * Message only; to keep the origin, callers copy the cause's stack trace in, as the
     * OPatchPatch constructor does.
     */
    public OPatchException(String message)
    {
        super(message);
    }
}
