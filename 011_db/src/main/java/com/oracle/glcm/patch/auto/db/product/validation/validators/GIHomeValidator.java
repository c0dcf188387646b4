/*
 * Checks that the system instance describes a usable Grid Infrastructure setup before patching. It
 * must contain Oracle homes, at least one of them of type "crs", and must not combine a
 * software-only grid with out-of-place patching. Every crs home must also list its hosts. validate
 * runs these checks in that order and stops at the first failure, reporting a bundle message
 * through Reporting and returning a FAILED result with the matching reason code. If every check
 * passes, it returns one SUCCESS result in a result object built fresh for each call.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

public class GIHomeValidator implements IValidator  {
    Logger logger = Logger.getLogger(GIHomeValidator.class.getName());

    @Override
    public MultipleValidationResult validate(ValidationParam params){
        logger.log(Level.INFO, "Invoking rule to check if the GIHomes exist and include the host details.");

        List<BaseClass> list = new ArrayList<>();

        // The instance comes from the SYSTEM_INST slot, and a null or empty list of homes leads to
        // the same NO_HOMES failure.
        SystemInstance systemInst = (SystemInstance)params.get(ValidationParamKey.SYSTEM_INST.ordinal());

        List<? extends AbstractBaseTarget> homes =  systemInst.getTargetsOfType(OracleHome.class);
        String message = null;

        MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

        if (homes == null || homes.isEmpty()) {
            logger.log(Level.INFO, "The system instance contains no homes.");
            message = BundleUtils.getMessage(GIHomeValidator.class, "NO_HOMES_IN_SYSTEM_INSTANCE");
            Reporting.report(message);

            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.NO_HOMES_IN_SYSTEM_INSTANCE, null ));
            return multipleValidationResult;
        }

        //Step 1 : check if there are GIHomes in the system instance

        List<OracleHome> giHomes = new ArrayList<OracleHome>();
        for (AbstractBaseTarget abt: homes) {
            // Each target is cast to OracleHome, which relies on getTargetsOfType returning only
            // targets of the requested type.
            OracleHome home=(OracleHome)abt;
            if (home.getHomeType().equals("crs")) {
                logger.log(Level.INFO, "Found GIHome at" + home.getPath());
                giHomes.add(home);
            }
        }


        if ((giHomes == null) || (giHomes.isEmpty())) {
            logger.log(Level.INFO, "The configuration contains no Grid Infrastructure homes. ");
            message = BundleUtils.getMessage(GIHomeValidator.class, "NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE", "Grid Infrastructure");
            Reporting.report(message);

            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE, null ));
            return multipleValidationResult;
        }


        ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be "+crsType);

        // A missing OOP_ENABLED value counts as false, so a software-only grid then passes this
        // check.
        boolean isOOPEnabled = false;
        if (params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null) {
            isOOPEnabled = (Boolean)params.get(ValidationParamKey.OOP_ENABLED.ordinal());
        }

        // Out-of-place patching with a software-only grid fails here, while a software-only grid
        // without OOP goes on to the host check.
        if(ClusterInformationLoader.getInstance().getCRSType().equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY) && isOOPEnabled) {
               logger.log(Level.INFO, "OOP patching is not supported on Software only GI homes. ");

               message = BundleUtils.getMessage(GIHomeValidator.class, "SOFTWARE_ONLY_GI_WITH_OOP", "Grid Infrastructure");
               Reporting.report(message);

               multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.SOFTWARE_ONLY_GI_WITH_OOP, null ));
               return multipleValidationResult;
        }

        //Step 2: for each GIHome check that the host information is set.
        for(OracleHome gihome: giHomes) {
            // Homes with a null or empty host list are collected instead of failing at the first
            // one, so a single message and result name all of them.
            List<Host> hosts= gihome.getHosts();
            if (hosts == null || hosts.isEmpty()) {
                logger.log(Level.INFO, "GIHome at path " +gihome.getPath()+ " doesn't have the host information set.");
                list.add(gihome);
            }
        }
        if (list != null && !list.isEmpty()) {
            message = BundleUtils.getMessage(GIHomeValidator.class, "MISSING_HOST", BundleUtils.makeStringOutOfList(list));
            Reporting.report(message);
            logger.log(Level.INFO, message);

            // The homes that lack hosts go in as the result's third argument, where the other
            // failures here pass null.
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.MISSING_HOST, list ));

            return multipleValidationResult;
        }

            // This message is only logged, and the SUCCESS result carries no text.
            message = " GIhome configuration is valid";
            logger.log(Level.INFO, message);

            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));

            return multipleValidationResult;
    }
}
