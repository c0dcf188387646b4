package com.oracle.glcm.patch.auto.db.product.validation;

/**
 * The points of a session at which DBValidationController runs its validators: on the command line
 * given, once the topology is built, and after it.
 */
public enum ValidationPhase {
    /**
     * Listed in the order the session reaches them.
     */
    PRODUCT_INITIALISATION,
    BUILD_TOPOLOGY,
    POST_TOPOLOGY
}
