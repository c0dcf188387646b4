/*
 * Checks that an in-place patch run uses the same rolling or non-rolling mode that was recorded
 * for the same patches on the other cluster nodes. It returns early with SUCCESS when the grid
 * home is a software-only install or a SIHA home. Otherwise it splits the config graph's hosts
 * into the local host and the remote hosts. It then copies each remote node's mode_info file over
 * scp and scans it for a line naming the patch, the operation and the opposite mode. A mismatch on
 * any patch yields one FAILED result with INCONSISTENT_PATCHING_MODE, while hosts that cannot be
 * reached or read are logged and skipped.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.credential.Credential;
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
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class ConsistentPatchingModeValidator implements IValidator{

  Logger logger = Logger.getLogger(ConsistentPatchingModeValidator.class.getName());
  /**
   * Created once in the constructor, so each validate call on the same instance appends its
   * results to this one object.
   */
  private MultipleValidationResult multipleValidationResult;

  public ConsistentPatchingModeValidator(){
    this.multipleValidationResult = new MultipleValidationResult();
  }

  @Override
  public MultipleValidationResult validate(ValidationParam params) {
    logger.log(Level.INFO, "Running consistent patching mode validation");

    ClusterInformationLoader.CrsType crsType =
        ClusterInformationLoader.getInstance().getCRSType();

    logger.info("CRS Type is detected to be " + crsType);
    // A software-only grid install has no cluster whose nodes could have been patched in another
    // mode, so the check passes at once.
    if(crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)){
      logger.info("Grid home is a software-only installation");
      multipleValidationResult.addValidationResult(
          new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Patching mode consistency validation is not required for a software-only installation."));
      return multipleValidationResult;
    }

    ConfigGraph configGraph;
    PatchTarget patchTarget;
    List<Host> hostModelList;
    configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
    patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());
    hostModelList = configGraph.getTargets(Host.class);
    logger.info("Size of the host list from config graph is : " + hostModelList.size());
    String home = patchTarget.getHome(true).getLocation();
    List<OracleHome>oracleHomes = configGraph.getTargets(OracleHome.class);
    String crsHome = null, crsOwner = null;
    boolean isSiha = false;
    // The first home of type "crs" or "siha" decides, and the loop stops there; if the graph holds
    // neither, isSiha stays false and the cluster check runs.
    for(OracleHome oh : oracleHomes){
      if(oh.getHomeType().equals("crs")) {
        crsHome = oh.getPath();
        crsOwner = oh.getOwner();
        break;
      } else if (oh.getHomeType().equals("siha")){
        crsHome = oh.getPath();
        crsOwner = oh.getOwner();
        isSiha = true;
        break;
      }
    }
    logger.fine("Is SIHA: " + isSiha);
    if(isSiha) {
      logger.info("This is a SIHA environment.");
      multipleValidationResult.addValidationResult(
          new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, "Patching mode consistency validation is not required for a SIHA environment."));

      return multipleValidationResult;
    }
    boolean isOOPEnabled = false;
    // A missing OOP_ENABLED entry counts as false, that is, in-place patching.
    if(params.get(ValidationParamKey.OOP_ENABLED.ordinal()) !=null){
      isOOPEnabled = (Boolean) params.get(ValidationParamKey.OOP_ENABLED.ordinal());
    }

    String localHost = "";
    ArrayList<String> remoteNodes = new ArrayList<>();
    // Records the local host and collects every remote host in the list.
    for(Host host : hostModelList){
      if(!DBPatchingHelper.isRemoteHost(host)){
        localHost = host.getHostName();
        continue;
      }
      else {
        remoteNodes.add(host.getHostName());
      }
    }
      // Only in-place runs are checked; with out-of-place patching isConsistent stays true. An
      // exception here is only logged, and no failure result is added.
      try{
        boolean isConsistent = true;
        if(!isOOPEnabled){
          isConsistent = checkConsistencyForInPlace(home, localHost, remoteNodes, params);
        }
        if(!isConsistent) {
          multipleValidationResult.addValidationResult(
              new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INCONSISTENT_PATCHING_MODE, null));
          return multipleValidationResult;
        }
      } catch(Exception e){
        logger.info("Unable to check patching mode history for home " + home);
      }
    return multipleValidationResult;
  }
  private boolean checkConsistencyForInPlace(String home, String localHost, ArrayList<String> remoteNodes, ValidationParam params){
    return checkConsistencyForMode(home, localHost, remoteNodes, params);
  }

  private boolean checkConsistencyForMode(String home, String localHost, ArrayList<String> remoteNodes, ValidationParam params){
    // NONROLLING_OPTION must be set: unboxing a null Boolean throws NullPointerException, which
    // reaches the caller's catch and skips the whole check.
    boolean isNonRolling = (Boolean)params.get(ValidationParamKey.NONROLLING_OPTION.ordinal());
    boolean isSame = true;
    ArrayList<String> remotesToCheck = new ArrayList<>();
    // The owner of oraInst.loc in the home is both the remote login for scp and the account the
    // copy runs as.
    String ohOwner = OUIDriver.checkFileOwner(new File(home, "oraInst.loc"));
    // With two or more remote hosts in the graph, those are used; with zero or one, the remote
    // nodes saved for this home are used instead. For example, a two-node cluster gives one remote
    // host, so the saved list applies.
    if(remoteNodes.size() > 1){
      remotesToCheck = remoteNodes;
    } else {
      remotesToCheck = DBPatchingUtil.getRemoteNodesForHome(home);
      logger.info("Size of the host list from saved file is : " + remotesToCheck.size());
    }
    HashMap<String, String> hostPatchDataMap = SessionData.getInstance().getHostPatchDataMap(home);
    for(String host : remotesToCheck){
      try{
        // The saved list may contain the local host, which has no remote copy to compare against.
        if(!host.equalsIgnoreCase(localHost)){
          logger.info("Checking patch mode consistency for node " + host);
          String oper = "ROLLBACK";
          OPatchAutoCommand operation = (OPatchAutoCommand) params.get(ValidationParamKey.OPERATION.ordinal());
          if (operation.isApply()) {
            oper = "APPLY";
          }
          logger.info("Checking consistency for patch " + oper);
          String patch_list = hostPatchDataMap.get(host);
          logger.info("List of patches on this home on host " + host + " is " + patch_list);
          // Copy the remote node's patching mode history next to the local one
          String source = home + File.separator + ".opatchauto_storage" + File.separator
              + "mode_info";
          // For home /u01/gi and host node2 the copy lands at
          // /u01/gi/.opatchauto_storage/mode_info_node2, beside the local mode_info.
          String dst = source + "_" + host;
          String scpCmd = "scp " + ohOwner + "@" + host + ":" + source
              + " " + dst;
          Credential cred = null;
          // No credential is passed; if the copy fails, the host is skipped and does not count as
          // inconsistent.
          GISystemCall.ExecReturn ret = GISystemCall.process(scpCmd, ohOwner, cred);
          if (!ret.isOK()) {
            logger.info("Unable to check patch mode on host " + host);
            continue;
          }
          String mode = isNonRolling ? "NONROLLING" : "ROLLING";
          String reverse_mode = isNonRolling ? "ROLLING" : "NONROLLING";
          ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);
          File f = new File(dst);
          if (patchList != null && !patchList.isEmpty() && f.exists()) {
              for (OPatchPatchInfo individualPatchInfo : patchList) {
              String patchId = individualPatchInfo.getPatchID();
              // Patches for which this node is the first node of patching are skipped, so there is
              // no earlier node record to match.
              if (DBPatchingHelper.identifyNodeOfPatching(home, patchId,
                  SessionData.getInstance().getHostPatchDataMap(home), operation.isRollback()) == com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper.NodeOfPatching.FIRST)
                continue;
              // Only patches the remote node has already processed are compared. On rollback that
              // means patches no longer in its list, and on apply it means patches already in its
              // list.
              if (operation.isRollback()) {
                if (patch_list != null && patch_list.contains(patchId)) {
                  logger.info(patchId + " has not yet been rolled back on this remote node.");
                  continue;
                }
              } else if (patch_list == null || !patch_list.contains(patchId)) {
                  logger.info(patchId + " has not yet been applied on this remote node.");
                continue;
              }
              // For patch 12345 applied rolling: line is "12345 : APPLY ROLLING" and reverse_line
              // is "12345 : APPLY NONROLLING".
              String line = patchId + " : " + oper + " " + mode;
              String reverse_line = patchId + " : " + oper + " " + reverse_mode;
              BufferedReader reader = new BufferedReader(new FileReader(f));
              String file_line;
              // The first trimmed line that matches either form decides for this patch, and later
              // lines are ignored. If neither form appears, the patch counts as consistent.
              while ((file_line = reader.readLine()) != null) {
                if (line.equals(file_line.trim())) {
                  logger.info("Same mode was used for patch " + patchId);
                  break;
                }
                if (reverse_line.equals(file_line.trim())) {
                  // Once false, isSame stays false, but the remaining patches and hosts are still
                  // scanned so every mismatch gets logged.
                  isSame = false;
                  logger.severe("Same " + mode
                      + " patching mode was NOT used for patch " + patchId
                      + " on host " + host);
                  break;
                }
              }
              reader.close();
            }
          }
          // The copied file is removed whether or not any patch was compared, so a later run reads
          // only a fresh copy.
          if(f.exists()){
            f.delete();
          }
        }
      } catch(Exception e){
        logger.info("Unable to validate the patching mode consistency for host " + host);
      }
    }
    return isSame;
  }

}
