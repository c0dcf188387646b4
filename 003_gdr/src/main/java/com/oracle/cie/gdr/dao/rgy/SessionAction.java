package com.oracle.cie.gdr.dao.rgy;

/**
 * What a registry session did.
 */
public enum SessionAction
{
    /**
     * Constant names are written as-is in the action attribute, so renaming one breaks reading
     * registries already written.
     */
    install,
    deinstall,
    upgrade,
    patch
}
