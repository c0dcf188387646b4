/*
 * Runs the database validations for sharded-database (SDB) patching at three points: product
 * initialisation in validate(options), topology building in validate(systemInstance, options), and
 * after the topology exists in validateTopology. Each method reads the opatchauto options and
 * packs them into a ValidationParam whose slots are enum ordinals. It then sets the validation
 * phase and hands the bundle to a new DBValidationController, which returns the failed checks.
 * Every method returns early with no failures when the deploy-only option is true. Calls share no
 * state apart from the logger, so they can run in any order.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.sdb;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.SystemInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SDBOptionsAuthorizer {

  /**
   * Only the BUILD_TOPOLOGY validate writes to this logger, at fine level.
   */
  private Logger logger = Logger.getLogger(SDBOptionsAuthorizer.class.getName());

  /**
   * Runs the POST_TOPOLOGY checks against both the real topology and a pseudo topology built from
   * the options. It returns an empty list in deploy-only mode and otherwise returns whatever the
   * controller reports.
   */
  public List<ValidationResult> validateTopology(
      OPatchAutoOptions options, CredentialManager credentialManager,
      OPatchAutoCommand command, Topology topology) throws OPatchAutoException {
    List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
    OPatchAutoOption deployOnlyOption = options.getOption(DBProductParameterConstants.DEPLOY_ONLY
        .getValue());
    // Boolean.valueOf gives false for a null value or any text other than "true" in any case, so
    // an unset option does not skip validation.
    Boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue());

    if (isDeployOnly) {
      return failedValidations;
    }

    OPatchAutoOption sdbOption = options.getOption(DBProductParameterConstants.SDB.getValue());
    OPatchAutoOption sessionOption = options.getOption("session");

    // formulate pseudo topo
    // this is just for validation
    PseudoSDBTopoBuilder pseudoSDBTopoBuilder = new PseudoSDBTopoBuilder();
    Topology tempTopology = pseudoSDBTopoBuilder.createPseudoTopology(options, credentialManager);

    ValidationParam params = new ValidationParam();
    // Only the presence of an sdb value is passed on, as a true flag; its text is not forwarded.
    if (null != sdbOption.getValue()) {
      params.set(ValidationParamKey.SDB_OPTION.ordinal(), true);
    }
    if (null != sessionOption.getValue()) {
      params.set(ValidationParamKey.SESSION_ID.ordinal(), sessionOption.getValue());
    }

    if (command.isResumed()) {
      // The resume flag is stored at the ordinal of OPatchAutoCommand.resume rather than a
      // ValidationParamKey, so its slot depends on that enum's declaration order.
      params.set(OPatchAutoCommand.resume.ordinal(), true);
    }

    params.set(ValidationParamKey.PSEUDO_TOPOLOGY.ordinal(), tempTopology);
    params.set(ValidationParamKey.TOPOLOGY.ordinal(), topology);
    params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.POST_TOPOLOGY);
    params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(), DBPatchingHelper
        .isGenerateStepCommand(options));
    // SHARD is always set to true on this path, whatever options were given.
    params.set(ValidationParamKey.SHARD.ordinal(), true);
    params.set(ValidationParamKey.WALLET_LOC.ordinal(), DBPatchingHelper.getWalletLocation(options));

    DBValidationController validationController = new DBValidationController();
    failedValidations = validationController.invoke(params);

    return failedValidations;
  }

  /**
   * Validates if the product is supported or not
   *
   * @param options
   *          List of opatchauto options
   * @return error code of the first failed validation, {@code 0} for
   *         success condition
   */
  public int validate(OPatchAutoOptions options) {


    ValidationParam params = new ValidationParam();
    String catalogDbHost = null;
    String sid = null;
    String port = null;
    String walletFile = null;

    try {
      OPatchAutoOption deployOnlyOption = options.getOption(DBProductParameterConstants.DEPLOY_ONLY
          .getValue());
      Boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue());

      if (isDeployOnly) {
        return 0;
      }

      OPatchAutoOption nonrolling =
          options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
      // Non-rolling mode is rejected before any other check with the literal 72062, the same value
      // as DBMessageID.ID_72062; parseBoolean treats a null value as false.
      if (Boolean.parseBoolean(nonrolling.getValue())) {
        return 72062;
      }


      OPatchAutoOption logOption = options.getOption(OPatchAutoOptions.LOG_KEY);
      // Any log option that is not the default returns 72070, the same value as
      // DBMessageID.ID_72070, and the controller is never called.
      if (!logOption.isUsingDefault()) {
        return 72070;
      }

      OPatchAutoOption sidOption = options.getOption(DBProductParameterConstants.SID.getValue());
      OPatchAutoOption serviceOption =
          options.getOption(DBProductParameterConstants.SERVICE.getValue());
      OPatchAutoOption portOption = options.getOption(DBProductParameterConstants.PORT.getValue());
      OPatchAutoOption hostOption = options.getOption("host");
      OPatchAutoOption walletOption = options.getOption("wallet");

      OPatchAutoOption sdbOption = options.getOption(DBProductParameterConstants.SDB.getValue());
      OPatchAutoOption dgOption = options.getOption(DBProductParameterConstants.DG.getValue());
      OPatchAutoOption shrdGrpOption =
          options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue());
      OPatchAutoOption shrdSpcOption =
          options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue());

      // Without a host value the opatchauto host is used instead, and only a non-null result is
      // stored.
      if (hostOption != null && hostOption.getValue() != null) {
        catalogDbHost = hostOption.getValue();
      } else {
        catalogDbHost = OPatchAutoHelper.getOPatchAutoHost();
      }
      if (null != catalogDbHost) {
        params.set(ValidationParamKey.CATALOG_DB_HOST.ordinal(), catalogDbHost);
      }

      // The SID is taken from an explicit sid first, then a service value is used, then the
      // ORACLE_SID environment variable. When only a service is given, it is stored under SERVICE
      // and the SID slot stays unset.
      if (sidOption != null && sidOption.getValue() != null) {
        sid = sidOption.getValue();
      } else if (serviceOption != null && serviceOption.getValue() != null) {
        params.set(ValidationParamKey.SERVICE.ordinal(), serviceOption.getValue());
      } else {
        sid = System.getenv("ORACLE_SID");
      }
      if (null != sid) {
        params.set(ValidationParamKey.SID.ordinal(), sid);
      }


      // Port defaults to "1521", so PORT is always set on this path and the null check below never
      // skips it.
      if (portOption != null && portOption.getValue() != null) {
        port = portOption.getValue();
      } else {
        port = "1521";
      }
      if (null != port) {
        params.set(ValidationParamKey.PORT.ordinal(), port);
      }

      if (walletOption != null && walletOption.getValue() != null) {
        walletFile = walletOption.getValue();
      }
      if (null != walletFile) {
        params.set(ValidationParamKey.WALLET_LOC.ordinal(), walletFile);
      }

      // SDB, DG, shard group and shard space are passed here only as true flags, whereas the
      // BUILD_TOPOLOGY validate passes the DG and shard values themselves.
      if (null != sdbOption.getValue()) {
        params.set(ValidationParamKey.SDB_OPTION.ordinal(), true);
      }
      if (null != dgOption.getValue()) {
        params.set(ValidationParamKey.DG_OPTION.ordinal(), true);
      }
      if (shrdGrpOption != null && null != shrdGrpOption.getValue()) {
        params.set(ValidationParamKey.SHARD_GROUP.ordinal(), true);
      }
      if (shrdSpcOption != null && null != shrdSpcOption.getValue()) {
        params.set(ValidationParamKey.SHARD_SPACE.ordinal(), true);
      }

    } catch (OPatchAutoException e) {

    }
    // Set outside the try block, so the PRODUCT_INITIALISATION checks still run on whatever
    // parameters were gathered before an OPatchAutoException cut option reading short.
    params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.PRODUCT_INITIALISATION);

    DBValidationController validationController = new DBValidationController();
    List<ValidationResult> failedValidations = validationController.invoke(params);

    //Report dependent message when opatchauto fails
    int status = 0;
    // The first failure's error code becomes the return value, and each later failure is reported
    // through Reporting as its published message. For example, failures with codes A, B and C
    // return A and report B and C; no failures return 0.
    if (! failedValidations.isEmpty()){
        status = failedValidations.get(0).getFailureReason().getErrorCode();
    }
    if (failedValidations.size() > 1){
        for (int i=1 ; i<failedValidations.size(); i++) {
            int other_failures = failedValidations.get(i).getFailureReason().getErrorCode();
            Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(other_failures), new Object[]{}));
        }
    }
    return status;
  }


  /**
   * Validates if the product is supported or not
   *
   * @param systemInstance
   *          system instance object of the target system
   * @param options
   *          List of opatchauto options
   * @return list of failed validations, empty for success condition
   */
  public List<ValidationResult> validate(
      SystemInstance systemInstance, OPatchAutoOptions options) {
    // The BUILD_TOPOLOGY variant returns the controller's failures for the given system instance,
    // or an empty list in deploy-only mode.
    ValidationParam params = new ValidationParam();
    String walletFile = null;

    List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();

    try {

      OPatchAutoOption deployOnlyOption = options.getOption(DBProductParameterConstants.DEPLOY_ONLY
          .getValue());
      Boolean isDeployOnly = Boolean.valueOf(deployOnlyOption.getValue());

      if (isDeployOnly) {
        return failedValidations;
      }

      OPatchAutoOption sdbOption = options.getOption(DBProductParameterConstants.SDB.getValue());
      OPatchAutoOption walletOption = options.getOption("wallet");
      OPatchAutoOption dgOption = options.getOption(DBProductParameterConstants.DG.getValue());
      OPatchAutoOption shrdGrpOption =
          options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue());
      OPatchAutoOption shrdSpcOption =
          options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue());

      if (null != sdbOption.getValue()) {
        params.set(ValidationParamKey.SDB_OPTION.ordinal(), true);
      } else {
        logger.fine("SDB option is null");
      }

      if (walletOption != null && walletOption.getValue() != null) {
        walletFile = walletOption.getValue();
      }

      if (null != dgOption.getValue()) {
        // The DG, shard group and shard space option strings are stored as values here, not as
        // booleans.
        params.set(ValidationParamKey.DG_OPTION.ordinal(), dgOption.getValue());
      }

      if (shrdGrpOption != null && null != shrdGrpOption.getValue()) {
        params.set(ValidationParamKey.SHARD_GROUP.ordinal(), shrdGrpOption.getValue());
      }
      if (shrdSpcOption != null && null != shrdSpcOption.getValue()) {
        params.set(ValidationParamKey.SHARD_SPACE.ordinal(), shrdSpcOption.getValue());
      }
    } catch (OPatchAutoException e) {
      // A failure while reading options is only logged, and validation continues with the
      // parameters set so far.
      logger.fine("Exception while fetching opatchauto options : " + e.getMessage());
    }

    // WALLET_LOC and SYSTEM_INST are always set, and WALLET_LOC is null when no wallet was given.
    params.set(ValidationParamKey.WALLET_LOC.ordinal(), walletFile);
    params.set(ValidationParamKey.SYSTEM_INST.ordinal(), systemInstance);
    params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.BUILD_TOPOLOGY);
    DBValidationController validationController = new DBValidationController();
    failedValidations = validationController.invoke(params);
    return failedValidations;
  }
}
