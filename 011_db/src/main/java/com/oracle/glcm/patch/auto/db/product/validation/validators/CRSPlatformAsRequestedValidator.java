/*
 * Walks each home of the system instance in order. It fails at the first home whose ARU id is null
 * or empty (ARU_ID_NOT_SET, with the home path) or is not in the configured set
 * (PLATFORM_NOT_SUPPORTED, with the id). With sameOnAllHomes set, the first home's id is kept, and
 * a later home with a different id fails with UNEQUAL_PLATFORM. A system instance with no homes
 * passes.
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

import java.util.Set;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The homes must carry their platform (ARU id), one of the supported ones. With sameOnAllHomes
 * (a cluster) all homes must be of one platform.
 */
public class CRSPlatformAsRequestedValidator implements IValidator {
    private final Logger logger = Logger.getLogger(CRSPlatformAsRequestedValidator.class.getName());
    /**
     * The accepted ARU ids, matched by exact string equality through contains.
     */
    private final Set<String> platforms;
    /**
     * When false, the homes may mix different supported ids.
     */
    private final boolean sameOnAllHomes;

    /**
     * Both values are kept as given and read on every validate call.
     */
    public CRSPlatformAsRequestedValidator(Set<String> platforms, boolean sameOnAllHomes) {
        this.platforms = platforms;
        this.sameOnAllHomes = sameOnAllHomes;
    }

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        String first = null;
        for (OracleHome home : systemInst.getTargetsOfType(OracleHome.class)) {
            String aru = home.getARUId();
            if (aru == null || aru.isEmpty()) {
                return result(DBValidationFailureReason.ARU_ID_NOT_SET, home.getPath());
            }
            // The support check runs before the sameness check, so an id that is unsupported and
            // also different is reported as unsupported.
            if (!platforms.contains(aru)) {
                logger.info("Platform " + aru + " of " + home.getPath() + " is not supported");
                return result(DBValidationFailureReason.PLATFORM_NOT_SUPPORTED, aru);
            }
            // Only a home that passed both checks above can set the reference id.
            if (first == null) {
                first = aru;
            } else if (sameOnAllHomes && !first.equals(aru)) {
                // Example: a first id A and a later supported id B give the payload "A,B".
                return result(DBValidationFailureReason.UNEQUAL_PLATFORM, first + "," + aru);
            }
        }
        return result(null, null);
    }

    private static MultipleValidationResult result(DBValidationFailureReason reason, Object payload) {
        MultipleValidationResult result = new MultipleValidationResult();
        result.addValidationResult(reason == null
                ? new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null)
                : new ValidationResult(ValidationResult.ValidationStatus.FAILED, reason, payload));
        return result;
    }
}
