/*
 * Declares checks that tell whether a patch being applied, or an installed patch being rolled
 * back, is a two-phase rolling patch.
 */
package oracle.opatch.opatchsdk;

/**
 * OPatchTwoPhaseRPHelper API methods.
 */
public interface TwoPhaseRPHelper
{
    public boolean isTwoPhaseRollingPatchForPatchApply(String patchDirectory)
            throws OPatchException;

    public boolean isTwoPhaseRollingPatchForPatchRollback(String oracleHome,
                    String patchID) throws Exception;
}
