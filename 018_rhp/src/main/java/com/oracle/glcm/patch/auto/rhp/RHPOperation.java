package com.oracle.glcm.patch.auto.rhp;

/**
 * The operations opatchauto runs through the provisioning server.
 */
public enum RHPOperation {
    /** Provision a patched working copy of the home and move the home to it. */
    APPLY,
    /** Move the home back from its patched working copy and delete the copy. */
    ROLLBACK,
    /** Move the next batch of a home moved in batches. */
    CONTINUE
}
