package com.oracle.glcm.patch.auto.db.product.patch;

/**
 * The home kinds a patch of a bundle applies to, as a bundle's target types and the system model's
 * home types name them.
 */
public class CRSApplicabilityTarget {

    /**
     * The constants are lower case, so name() gives crs, rac, siha, sidb as written.
     */
    public enum OPlanRecognizedCRSApplicabilityTarget {
        crs, rac, siha, sidb
    }
}
