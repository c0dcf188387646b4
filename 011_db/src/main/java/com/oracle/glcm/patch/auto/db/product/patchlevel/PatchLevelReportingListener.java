package com.oracle.glcm.patch.auto.db.product.patchlevel;

/**
 * Receives what OracleHomePatchLevelReporter found: result 0 with the patch level of each host
 * (Map<Host, OracleHomePatchLevel>) as payload, or another result with the id and text of the
 * failure.
 */
public interface PatchLevelReportingListener {
    /**
     * On failure, resultID and messageID both hold the failure code and payload is null.
     */
    void notifyResult(int resultID, int messageID, String message, Object payload);
}
