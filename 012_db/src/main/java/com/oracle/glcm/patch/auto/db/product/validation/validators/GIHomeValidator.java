/*
 * Checks that the system instance holds at least one grid infrastructure home of type crs and that
 * every such home lists its hosts, stopping at the first problem found. Software-only grid homes
 * are also rejected when out-of-place patching is requested. Each failure sends a bundle message
 * to Reporting and returns a single FAILED result with its reason code. When all checks pass it
 * returns one SUCCESS result with no reason.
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

/**
 * Validator to make sure that the GI homes exists in the model and include a Host targets as well
 * with the information of the nodes on which GI is installed on. This rule will fail if for any GI
 * homes, the nodes-host-attachment does not exist (regardless of false positive condition)
 *
 */
public class GIHomeValidator implements IValidator
{
   /** logger */
   Logger logger = Logger.getLogger(GIHomeValidator.class.getName());

   @Override
   public MultipleValidationResult validate(ValidationParam params)
   {
      logger.log(Level.FINE, "Invoking rule to check if the GIHomes exist and include the host details.");
      // Collects the grid homes that lack host details. This list becomes the payload of the
      // MISSING_HOST result.
      List<BaseClass> list = new ArrayList<BaseClass>();
      SystemInstance systemInst = (SystemInstance) params.get((ValidationParamKey.SYSTEM_INST.ordinal()));
      List<? extends AbstractBaseTarget> homes = systemInst.getTargetsOfType(OracleHome.class);
      String message = null;
      // A new result object is made on each call, so nothing carries over between runs.
      MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

      if (homes == null || homes.isEmpty())
      {
         logger.log(Level.FINE, "The system instance contains no homes.");
         message = BundleUtils.getMessage(GIHomeValidator.class, "NO_HOMES_IN_SYSTEM_INSTANCE");
         Reporting.report(message);
         multipleValidationResult.addValidationResult(
               new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.NO_HOMES_IN_SYSTEM_INSTANCE, null));
         return multipleValidationResult;
      }

      List<OracleHome> giHomes = new ArrayList<OracleHome>();
      for (AbstractBaseTarget abt : homes)
      {
         // Targets fetched by OracleHome type are cast directly. Only homes whose type is exactly
         // crs are kept, so siha homes do not count as grid homes here.
         OracleHome home = (OracleHome) abt;
         if (home.getHomeType().equals("crs"))
         {
            logger.log(Level.FINEST, "Found GIHome at" + home.getPath());
            giHomes.add(home);
         }
      }
      if (giHomes == null || giHomes.isEmpty())
      {
         logger.log(Level.INFO, "The configuration contains no Grid Infrastructure homes. ");
         message = BundleUtils.getMessage(GIHomeValidator.class, "NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE",
               "Grid Infrastructure");
         Reporting.report(message);
         multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
               DBValidationFailureReason.NO_GIVEN_HOMETYPE_HOMES_IN_SYSTEM_INSTANCE, null));
         return multipleValidationResult;
      }
      ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
      logger.info("CRS Type is detected to be " + crsType);

      // OOP_ENABLED is optional. When it is absent the flag stays false, and when it is present it
      // must be a Boolean for the cast.
      boolean isOOPEnabled = false;
      if (params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null)
        isOOPEnabled = (Boolean) params.get(ValidationParamKey.OOP_ENABLED.ordinal());

      // Only the combination of a software-only grid install and out-of-place patching fails.
      // Either one alone passes this step.
      if (ClusterInformationLoader.getInstance().getCRSType()
              .equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY) && isOOPEnabled) {
        logger.log(Level.INFO, "OOP patching is not supported on Software only GI homes. ");
        message = BundleUtils.getMessage(GIHomeValidator.class, "SOFTWARE_ONLY_GI_WITH_OOP",
                "Grid Infrastructure");
        Reporting.report(message);
        multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED,
                DBValidationFailureReason.SOFTWARE_ONLY_GI_WITH_OOP, null));
        return multipleValidationResult;
      }

      for (OracleHome gihome : giHomes)
      {
         // A home fails when its host list is null or empty. All such homes are gathered before
         // reporting, so one result names every offending home.
         List<Host> hosts = gihome.getHosts();
         if (hosts == null || hosts.isEmpty())
         {
            logger.log(Level.FINE, "GIHome at path " + gihome.getPath() + " doesn't have the host information set.");
            list.add(gihome);
         }
      }
      if (list!= null && !list.isEmpty())
      {
         // The message lists the offending homes through BundleUtils.makeStringOutOfList, and the
         // same list is attached to the result so callers can see which homes failed.
         message = BundleUtils.getMessage(GIHomeValidator.class, "MISSING_HOST",
               BundleUtils.makeStringOutOfList(list));
         Reporting.report(message);
         logger.log(Level.INFO, message);
         multipleValidationResult.addValidationResult(
               new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.MISSING_HOST, list));
         return multipleValidationResult;
      }
      // The message is only logged. The SUCCESS result carries neither a reason code nor a
      // payload.
      message = " GIhome configuration is valid";
      logger.log(Level.FINE, message);
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, null));
      return multipleValidationResult;
   }
}
