/*
 * Decides whether the grid infrastructure pre-patch cluvfy check should run, runs it through
 * GISystemCall as the grid home owner, and turns the outcome into a validation result. validate
 * checks a fixed series of skip conditions in order, and each one returns SUCCESS with its own
 * message: software-only install, grid down on the local node, a SIHA home, no crs home, no remote
 * nodes, a remote node whose session already began, and a cluvfy older than the minimum. Only
 * after all of these does the check run, giving SUCCESS, or FAILED when it cannot run or does not
 * succeed.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

/**
 * Class to run cluvfy validations before performing grid infrastructure patching.
 *
 */
public class CluvfyValidator implements IValidator
{
  Logger logger = Logger.getLogger(CluvfyValidator.class.getName());
  /**
   * Created once per instance. validate adds one result to it on each return path and hands back
   * this same object.
   */
  private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
  private final List<String> remoteNodes;
  private final boolean isLocalCRSUp;

  /**
   * Takes the remote node list and the local grid status from the SessionData singleton when the
   * validator is created. validate uses these fields instead of asking the session again.
   */
  public CluvfyValidator() {
    remoteNodes = SessionData.getInstance().getRemoteList();
    this.isLocalCRSUp = SessionData.getInstance().isLocalCRSUp();
  }


  @Override
  public MultipleValidationResult validate(ValidationParam params) {
    logger.log(Level.INFO, "Running cluvfy validation");
    // Software-only homes and a stopped local grid are skipped before the params are touched, so
    // CONFIG_GRAPH is not read in those cases.
    ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
    logger.info("CRS Type is detected to be " + crsType);
    // If the Grid home is a software-only installation, skip the cluvfy validation.
    if (crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
      logger.info("Grid home is a software-only installation");
      multipleValidationResult.addValidationResult(new ValidationResult(
              ValidationResult.ValidationStatus.SUCCESS, null,
              "cluvfy Validations will be skipped for a software-only home."));
      return multipleValidationResult;
    }
    if (!isLocalCRSUp) {
      logger.info("Local node CRS is not running.");
      multipleValidationResult.addValidationResult(new ValidationResult(
              ValidationResult.ValidationStatus.SUCCESS, null,
              "cluvfy Validations will be skipped where grid is down on the local node."));
      return multipleValidationResult;
    }
    ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());

    List<Host> hostModelList = configGraph.getTargets(Host.class);
    logger.info("Size of the host list is : " + hostModelList.size());
    List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
    String crsHome = null;
    String crsOwner = null;
    boolean isSiha = false;
    // The first home of type crs or siha wins and the loop stops. Other home types are passed
    // over, which leaves crsHome null if none matches.
    for (OracleHome oh : oracleHomes) {
      if (oh.getHomeType().equals("crs")) {
        crsHome = oh.getPath();
        crsOwner = oh.getOwner();
        break;
      } else if (oh.getHomeType().equals("siha")) {
        crsHome = oh.getPath();
        crsOwner = oh.getOwner();
        isSiha = true;
        break;
      }
    }
    logger.fine("Is SIHA: " + isSiha);
    if (isSiha) {
      logger.info("This is a SIHA environment.");
      multipleValidationResult.addValidationResult(new ValidationResult(
              ValidationResult.ValidationStatus.SUCCESS, null,
              "Cluvfy Validation will be skipped for a SIHA."));
      return multipleValidationResult;
    }
    // The local host is the first host in the graph that DBPatchingHelper does not treat as
    // remote. It is the host used for the wallet credential lookup.
    String localHost = "";
    for (Host host : hostModelList) {
      if (!DBPatchingHelper.isRemoteHost(host)) {
        localHost = host.getHostName();
        break;
      }
    }
    
    // A graph without a crs home means grid is not patched in this session, and that counts as a
    // pass rather than a failure.
    if (crsHome == null) {
      multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                                                                        "CRS Home not being patched in this session."));
      return multipleValidationResult;
    }
    
    // The owner's credential for the local host is looked up in the wallet with a null wallet
    // password. If the lookup throws OPatchAutoException, the run goes on with a null credential,
    // and that null is passed to every later command.
    String wallet = (String) params.get(ValidationParamKey.WALLET_LOC.ordinal());
    CredentialManager credManager = new CredentialManager();
    Credential credential = null;
    char[] pwd = null;
    try {
      logger.fine("Using wallet file from " + wallet);
      credManager.setWallet(new File(wallet), pwd);
      credential = credManager.getCredential(localHost, null, crsOwner);
    } catch (OPatchAutoException e) {
      credential = null;
      logger.info("Credential not found for user " + crsOwner + " on " + localHost);
    }
    // With no remote nodes the cluster has a single node, so the check is skipped as a pass.
    if (!isSiha && remoteNodes.size() < 1) {
      logger.info("Grid is a single node cluster installation");
      multipleValidationResult.addValidationResult(new ValidationResult(
              ValidationResult.ValidationStatus.SUCCESS, null,
              "Cluvfy Validation will be skipped for a single node GI."));
      return multipleValidationResult;
    }
    
    // Only the node that starts patching on the cluster runs cluvfy. Nodes joining a session
    // already begun elsewhere skip it.
    boolean firstNode = isFirstNodeOfPatching(crsHome, crsOwner, credential, remoteNodes.toArray(new String[0]),  wallet, pwd);
    logger.info("First node of patching :" + firstNode);
    if(!firstNode)
    {
      logger.info("This is not the first node of GI patching.");
      multipleValidationResult.addValidationResult(new ValidationResult(
              ValidationResult.ValidationStatus.SUCCESS, null,
              "Cluvfy Validation will be skipped for non-first nodes."));
      return multipleValidationResult;
    }
    // A cluvfy that is too old, or whose version cannot be read, skips the check as a pass.
    boolean minCluvfyVersion = checkMinCluvfyVersion(crsHome, crsOwner, credential, wallet, pwd);
    if (!minCluvfyVersion) {
      logger.info("This home does not have the minimum required cluvfy version.");
      multipleValidationResult.addValidationResult(
              new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                      "Cluvfy Validation will be skipped for older versions of cluvfy."));
      return multipleValidationResult;
    }


    String reason = null;
    DBValidationFailureReason reasonCode = null;
    GISystemCall.ExecReturn ret = runCluvfyCmd(crsHome, crsOwner, credential, wallet, pwd);
    // A null return means the command threw before giving a result. Unlike the skips above, this
    // is treated as a failed validation.
    if (ret == null) {
      reason = "Failed to run cluvfy command.";
      reasonCode = DBValidationFailureReason.GI_PATCHING_STATE_NOT_CLEAN;
      multipleValidationResult.addValidationResult(
              new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
      return multipleValidationResult;
    }
    if (ret.isOK()) {
      logger.info("Cluvfy Validator successfully executed");
      multipleValidationResult.addValidationResult(
              new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                      " Validation Successful"));
    } else {
      // The failure reason carries both the standard output and the standard error of cluvfy, and
      // it is also sent to Reporting.
      reason = "Validations run by the cluvfy command have failed:\n" + ret.getNormalMessage()
              + "\n" + ret.getErrorMessage() + "\n";
      Reporting.report(reason);
      reasonCode = DBValidationFailureReason.GI_PATCHING_STATE_NOT_CLEAN;
      multipleValidationResult.addValidationResult(
              new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
    }
    return multipleValidationResult;
  }
  
  /**
   * Returns true unless DBPatchingHelper reports at least one remote node with a pre-initiated
   * session. A null result, an empty array or an empty remote list all count as the first node. If
   * two hosts come back, both are logged and the result is false.
   */
  private boolean isFirstNodeOfPatching(String crsHome, String owner, Credential credential,String[] remoteArray, String wallet, char[] walletPwd)
  {
    boolean first = true;
    String[] initiatedRemoteNodes = null;
    if(remoteArray != null && remoteArray.length > 0)
    {
      initiatedRemoteNodes = DBPatchingHelper.fetchPreInitiatedNodes(crsHome, remoteArray, crsHome, wallet, walletPwd);
    }
    if(null != initiatedRemoteNodes)
    {
      if(initiatedRemoteNodes.length > 0)
      {
        logger.finest("Total remote nodes with pre-initiated patch sessions is " + initiatedRemoteNodes.length);
        first = false;
        for(int i = 0; i < initiatedRemoteNodes.length; i++)
        {
          logger.info("Session was already initiated on host " + initiatedRemoteNodes[i]);
        }
      }
      else
      {
        logger.finest("This is the start of a new patching session on the cluster"); 
      }
    }
    return first;
  }


  /**
   * Runs cluvfy -version from the home's bin directory as the owner. It then compares the text
   * after the marker with 21.3.0.0.0 using DBPatchingUtil.isVersionEqalOrlater. A failed command
   * or any exception gives false.
   */
  private boolean checkMinCluvfyVersion(String crsHome, String owner, Credential credential, String wallet, char[] walletPwd) {
    boolean versionOK = false;
    String cluvfyFullVersion = "";
    String minVersion = "21.3.0.0.0";
    String commandToExecute = crsHome + File.separator + "bin" + File.separator + "cluvfy -version";
    try {
      GISystemCall.ExecReturn ret = GISystemCall.process(commandToExecute, owner, credential);
      if (!ret.isOK()) {
        logger.info("Failed to check cluvfy version.");
        return false;
      }

      String version = "";
      String[] lines = ret.getNormalMessage().split("\\r?\\n");
      for (int i = 0; i < lines.length; i++) {
        if (lines[i].indexOf("Full version ") != -1) {
          version = lines[i];
          break;
        }
      }
      // The version is cut at the marker's length from the start of the first line containing it,
      // so "Full version 21.3.0.0.0" yields 21.3.0.0.0. If no line matched, substring throws and
      // the catch returns false.
      cluvfyFullVersion = version.substring("Full version ".length());
      logger.info("cluvfy Full version is " + cluvfyFullVersion + "\n");
      versionOK = DBPatchingUtil.isVersionEqalOrlater(cluvfyFullVersion, minVersion);

      return versionOK;
    } catch (Exception e) {
      logger.info("Failed to check cluvfy version. Hence, cluvfy validations will not be run.");
      return false;
    }
  }

  /**
   * Runs the cluvfy pre-patch check from the grid home as the given owner.
   *
   * @param crsHome
   * @param owner
   * @param credential
   * @return the command result, or null if the command could not be run
   */
  public GISystemCall.ExecReturn runCluvfyCmd(String crsHome, String owner, Credential credential, String wallet, char[] walletPwd) {
    logger.info("Performing cluvfy validations.");
    String commandToExecute =
            crsHome + File.separator + "bin" + File.separator + "cluvfy stage -pre patch _opatch_check";
    // Any exception from GISystemCall becomes null here. validate maps that null to a FAILED
    // result with a fixed message.
    try {
      GISystemCall.ExecReturn ret = GISystemCall.process(commandToExecute, owner, credential);
      return ret;
    } catch (Exception e) {
      return null;
    }
  }


}
