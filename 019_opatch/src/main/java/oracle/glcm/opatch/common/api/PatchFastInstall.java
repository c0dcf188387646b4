package oracle.glcm.opatch.common.api;

import oracle.glcm.opatch.common.api.install.HomeOperationsException;

/**
 * Applies a patch straight into a home, without the checks and backups of a patching session.
 */
public interface PatchFastInstall
{
    /**
     * Failures, including a missing provider, arrive as HomeOperationsException.
     */
    void apply(String oracleHome, Patch patch) throws HomeOperationsException;
}
