package oracle.opatch.opatchutil;

import oracle.opatch.ApplySession;

/**
 * Verifies that the patch at a location is applied to the Oracle home; the check itself is
 * ApplySession.verify.
 */
public final class VerifyPatch
{
    private VerifyPatch()
    {
    }

    /**
     * Exceptions from ApplySession.verify pass through unchanged.
     */
    public static boolean verify(String oracleHomePath, String patchLoc) throws Exception
    {
        return ApplySession.verify(oracleHomePath, patchLoc);
    }
}
