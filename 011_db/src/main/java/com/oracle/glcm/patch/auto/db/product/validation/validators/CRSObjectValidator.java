/*
 * Checks the system instance given under SYSTEM_INST in a fixed order and stops at the first
 * problem. It fails when there is no CRSCluster target (NO_CRS), when there is more than one
 * (MULTIPLE_CRS_OBJECT), when the top is not that cluster (TOP_NOT_CRS), or when there is no home
 * of type crs (CRS_NO_HOME). Passing all four gives one SUCCESS result.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A cluster's system instance holds one cluster, as its top, with a grid (crs) home.
 */
public class CRSObjectValidator implements IValidator {

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        List<CRSCluster> clusters = systemInst.getTargetsOfType(CRSCluster.class);
        if (clusters.isEmpty()) {
            return result(DBValidationFailureReason.NO_CRS, null);
        }
        // The payload is the number of clusters found, for example 2.
        if (clusters.size() > 1) {
            return result(DBValidationFailureReason.MULTIPLE_CRS_OBJECT, clusters.size());
        }
        // This compares identity: the top must be the very object found as the cluster, not just
        // an equal one.
        if (systemInst.getTop() != clusters.get(0)) {
            return result(DBValidationFailureReason.TOP_NOT_CRS, null);
        }
        // A single home whose type is crs, in any case, is enough to pass; the remaining homes are
        // not looked at.
        for (OracleHome home : systemInst.getTargetsOfType(OracleHome.class)) {
            if ("crs".equalsIgnoreCase(home.getHomeType())) {
                return result(null, null);
            }
        }
        // Reached only when no crs home was found; the name of the one cluster shows which cluster
        // lacks it.
        return result(DBValidationFailureReason.CRS_NO_HOME, clusters.get(0).getClusterName());
    }

    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
