package oracle.opatch.opatchsdkv2;

import java.util.List;

import oracle.opatch.opatchsdk.OPatchException;

/**
 * OPatchSDKv2 session that changes the Oracle home: two-phase apply and rollback of patches.
 * Phase one prepares the patches, phase two commits what phase one prepared.
 */
public interface IReadWriteSession {

    void nApplyPhaseOne(List<IPatch> patches) throws OPatchException;

    /**
     * Commits what the last nApplyPhaseOne prepared, so that call must come first.
     */
    void nApplyPhaseTwo() throws OPatchException;

    void nRollbackPhaseOne(List<IPatch> patches) throws OPatchException;

    /**
     * Commits what the last nRollbackPhaseOne prepared, so that call must come first.
     */
    void nRollbackPhaseTwo() throws OPatchException;
}
