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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks that the getters requested by the method validation filter return non-null,
 * non-empty values for the entities of a {@link SystemInstance}.
 *
 */
public class CheckForNullValuesValidator implements IValidator {

  /**
   * Failures add to this map and nothing clears it, so one instance carries the failures of
   * earlier calls into later reports.
   */
  private final Logger logger = Logger.getLogger(CheckForNullValuesValidator.class.getName());
  // This stores both the objects and the failed methods
  // eg. a key-value pair like this: <host01.example, {getSid, getType, getStorageType}>
  private final Map<AbstractBaseTarget, List<Method>> failedResultMap = new HashMap<AbstractBaseTarget, List<Method>>();

  @Override
  public MultipleValidationResult validate(ValidationParam params) {
    MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    logger.log(Level.FINE, "Ensuring that all the required values specified by the method filter are non null.");

    // Parameters are fetched by enum ordinal, which must match the position the caller stored them
    // at.
    SystemInstance systemInst = (SystemInstance) params.get(ValidationParamKey.SYSTEM_INST.ordinal());
    List<AbstractBaseTarget> methodValidationFilter = (List<AbstractBaseTarget>) params.get(ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal());
    boolean passed = false;
    // Check if all the values specified in the method filter is present in the SystemInstance
    // object passed
    passed = validate(systemInst, methodValidationFilter);

    List<AbstractBaseTarget> failed = new ArrayList<AbstractBaseTarget>();
    if (!passed) {
      // Every entity ever stored in the map is reported, including ones from earlier calls on this
      // instance.
      for (AbstractBaseTarget abt : this.failedResultMap.keySet()) {
        failed.add(abt);
      }
      String message = BundleUtils.getMessage(CheckForNullValuesValidator.class,
          "VALUE_FOUND_TO_BE_NULL",
          BundleUtils.makeStringForFailedResultMap(this.failedResultMap));
      StringBuffer failureText = new StringBuffer();
      failureText.append("\n    ").append(message);
      if (failed != null && !failed.isEmpty()) {
        for (BaseClass obj : failed) {
          failureText.append("\n      " + obj);
        }
      } else {
        // Reached only when the map is empty, and the message it sets is not used afterwards.
        message = failureText.toString();
      }
      logger.log(Level.INFO, failureText.toString());
      Reporting.report(failureText.toString());
      multipleValidationResult.addValidationResult(new ValidationResult(
          ValidationResult.ValidationStatus.FAILED,
          DBValidationFailureReason.VALUE_FOUND_TO_BE_NULL, failed));
      return multipleValidationResult;
    }
    String successMessage = "Checks if the all the required values specified by the method filter are non null.";
    logger.log(Level.FINE, successMessage);
    multipleValidationResult.addValidationResult(new ValidationResult(
        ValidationResult.ValidationStatus.SUCCESS,
        null,
        null));
    return multipleValidationResult;
  }

  /**
   * @param systemInst To validate the values returned by the getters inside
   *          the {@link SystemInstance}.
   * @param validationObjects Objects whose classes and requested getters
   *          make up the validation filter.
   *
   * @return true if checks succeeded.
   */

  public boolean validate(SystemInstance systemInst, List<AbstractBaseTarget> validationObjects) {
    // Keyed by class, so two filter objects of the same class leave only the later one's getters.
    Map<Class<? extends AbstractBaseTarget>, List<Method>> validationFilter = new HashMap<Class<? extends AbstractBaseTarget>, List<Method>>();
    for (AbstractBaseTarget entity : validationObjects) {
      validationFilter.put(entity.getClass(), entity.getRequestedGetters());
    }
    return validate(systemInst, validationFilter);
  }

  /**
   * @param systemInst To validate the values returned by the getters inside
   *          the {@link SystemInstance}.
   * @param validationFilter Methods names to be validated for null for each class.
   *
   * @return true if checks succeeded.
   */
  private boolean validate(SystemInstance systemInst,
      Map<Class<? extends AbstractBaseTarget>, List<Method>> validationFilter) {

    boolean isSuccessful = true;
    // Time to iterate through all the objects
    for (BaseClass sbc : systemInst.getEntities()) {
      // Holds only with assertions on; otherwise a non-target entity fails at the cast with
      // ClassCastException.
      assert (sbc instanceof AbstractBaseTarget);
      AbstractBaseTarget entity = (AbstractBaseTarget) sbc;
      // Entities whose exact class has no getters listed are skipped and count as passing; a
      // subclass does not take its parent's filter.
      if (validationFilter.get(entity.getClass()) == null ||
          validationFilter.get(entity.getClass()).size() == 0) {
        logger.log(Level.INFO, "Method Filter's for " + sbc.getClass() + " don't exist or is empty in the Validation Filter map. This class will be ignored for validation");
      } else {
        List<Method> failedMethods = new ArrayList<Method>();
        for (Method method : validationFilter.get(entity.getClass())) {
          Object ret = null;
          // A getter that throws or cannot be accessed leaves ret null, so it is counted as a
          // failure rather than stopping the scan.
          try {
            ret = method.invoke(sbc);
          } catch (IllegalAccessException e) {
            logger.severe(e.getMessage());
          } catch (InvocationTargetException e) {
            logger.severe(e.getMessage());
          }
          // Only a null or an empty List fails; empty strings, arrays and other collections pass.
          if (ret == null ||
              (ret instanceof List && ((List) ret).isEmpty())) {
            // a null value or an empty list fails this validation
            isSuccessful = false;
            failedMethods.add(method);
          }
        }
        if (!failedMethods.isEmpty()) {
          // A later failing run for the same entity replaces its earlier list of failed getters.
          this.failedResultMap.put(entity, failedMethods);
        }
      }
    }
    return isSuccessful;
  }
}
