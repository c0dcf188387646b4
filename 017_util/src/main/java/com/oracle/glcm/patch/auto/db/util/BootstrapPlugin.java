package com.oracle.glcm.patch.auto.db.util;

import com.oracle.glcm.patch.auto.OPatchAutoException;

/**
 * One step of the bootstrap that BootstrapController runs: it prepares what the patching session
 * loads from the patchwork folder and tells how it went.
 */
public interface BootstrapPlugin {

    /**
     * Failure comes back as the result's status; OPatchAutoException is thrown when the step
     * cannot run at all.
     */
    BootstrapResult execute(BootstrapParams bootstrapParams) throws OPatchAutoException;
}
