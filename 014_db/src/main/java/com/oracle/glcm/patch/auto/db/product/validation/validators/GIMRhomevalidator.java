/*
 * When the cluster has a GIMR home and that home is among the system instance's targets, checks
 * that its bin/mgmtca exists and is both readable and executable. With no GIMR home the result is
 * a single success. A matching home yields exactly one entry: MGMTCA_NOT_FOUND,
 * MGMTCA_NOPERMISSION or success. When the GIMR home is not among the targets, the returned result
 * holds no entries.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GIMRhomevalidator implements IValidator {
    Logger logger = Logger.getLogger(GIMRhomevalidator.class.getName());

    /***
     * Checks the GIMR home, if one is configured and selected for patching,
     * for an executable and readable mgmtca.
     * @param params validation parameters
     * @return the validation results
     */
    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        List<OracleHome> listofGimrHomes = new ArrayList<OracleHome>();
        SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
        List<? extends AbstractBaseTarget> homes = systemInst.getTargetsOfType(OracleHome.class);
        String message = null;
        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
        // The GIMR location comes from DBPatchingHelper, not from the validation parameters; only
        // the home list comes from the system instance.
        String gimrhome = DBPatchingHelper.getGIMRHomePath();
        logger.log(Level.FINEST, "GIMR Home is  " + gimrhome);
        // Null and empty are handled alike, as a configuration without GIMR.
        if (gimrhome == null || gimrhome.isEmpty()) {
            logger.log(Level.INFO, "The configuration contains no GIMR ");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS,
                    null, null));
            return multipleValidationResult;
        }

        File mgmtfile;
        for (AbstractBaseTarget abt : homes) {
            OracleHome home = (OracleHome) abt;
            // Plain string equality is used, so a trailing separator or a different spelling of
            // the same directory does not match.
            if (home.getPath().equals(gimrhome))
            {
                logger.log(Level.FINEST, "GIMR Home selected for patching ");
                // The path is built by concatenation with a forward slash, giving for example
                // "/u01/grid/bin/mgmtca".
                mgmtfile = new File(gimrhome + "/bin/mgmtca");
                boolean exists = mgmtfile.exists();
                if (!exists) {
                    logger.log(Level.INFO, "The home does not have valid mgmtca ");
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.MGMTCA_NOT_FOUND, null));
                    return multipleValidationResult;
                } else if (!mgmtfile.canExecute() || !mgmtfile.canRead()) {
                    logger.log(Level.INFO, "mgmtca does not have required permissions ");
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.MGMTCA_NOPERMISSION, null));
                    return multipleValidationResult;
                } else {
                    // The first matching home decides the outcome, because every branch returns.
                    message = " GIMR configuration is valid";
                    logger.log(Level.FINE, message);
                    multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS,
                            null, null));
                    return multipleValidationResult;
                }
            }
        }
        // Reached only when no target path equals the GIMR home.
        return multipleValidationResult;
    }
}
