package oracle.opatch.opatchsdk;

/**
 * The operations run on a Fusion Applications artifact.
 */
public enum OPatchFAOperation
{
    /**
     * Only these two; code switching on them has no other case to handle.
     */
    DEPLOY, ROLLBACK
}
