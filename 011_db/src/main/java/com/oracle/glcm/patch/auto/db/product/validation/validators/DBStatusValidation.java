/*
 * Collects the names of databases in the system instance that have no home to run from. If any are
 * found, it fails with INVALID_DATABASE and the names joined by commas. RAC databases are looked
 * at only when the configured home type is crs, ignoring case. Single-instance databases are
 * looked at for every home type, and their names follow the RAC ones.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The databases to patch must run from a home of the system instance: RAC databases (through their
 * instances) in a cluster (crs), single-instance ones on a single host (siha). The failure carries the databases without.
 */
public class DBStatusValidation implements IValidator {
    /**
     * Decides whether RAC databases are checked; any value other than crs, null included, skips
     * them.
     */
    private final String homeType;

    public DBStatusValidation(String homeType) {
        this.homeType = homeType;
    }

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        List<String> invalid = new ArrayList<String>();
        // The constant goes first, so a null home type skips the RAC check and does not throw.
        if ("crs".equalsIgnoreCase(homeType)) {
            for (RACDatabase db : systemInst.getTargetsOfType(RACDatabase.class)) {
                // a cluster database runs from the homes of its instances
                if (db.getRuns_from() == null && (db.getDbInstances() == null
                        || db.getDbInstances().stream().allMatch(i -> i.getRuns_from() == null))) {
                    // A RAC database fails only when neither it nor any of its instances has a
                    // home. A null instance list counts as no instance home, and so does an empty
                    // one, because allMatch is true on an empty stream. Example: one of three
                    // instances having a home is enough to pass.
                    invalid.add(db.getDatabaseName());
                }
            }
        }
        // This runs whatever the home type is; a single-instance database passes only with its own
        // home set.
        for (SIDatabase db : systemInst.getTargetsOfType(SIDatabase.class)) {
            if (db.getRuns_from() == null) {
                invalid.add(db.getDatabaseName());
            }
        }
        // Example: RAC database R and single-instance database S, both without a home, give "R,S".
        return invalid.isEmpty() ? result(null, null)
                : result(DBValidationFailureReason.INVALID_DATABASE, String.join(",", invalid));
    }

    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
