/*
 * Checks that, for in-place patching on a cluster, remote nodes used the same rolling or
 * non-rolling mode as the current session for the patches being applied or rolled back. validate
 * skips software-only and SIHA setups with SUCCESS and splits the config graph hosts into the
 * local host and a list of remote names. Unless out-of-place patching is on, it then calls
 * checkConsistencyForMode. That method copies each remote node's mode_info file with scp, scans
 * the copy for a line recording the same operation under the opposite mode, and then deletes the
 * copy. A match adds a FAILED result with INCONSISTENT_PATCHING_MODE; otherwise validate adds
 * nothing.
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class ConsistentPatchingModeValidator implements IValidator {
    Logger logger = Logger.getLogger(ConsistentPatchingModeValidator.class.getName());

    /**
     * Created with the validator, and every path of validate returns this object.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.INFO, "Running consistent patching mode validation");

        ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be " + crsType);

        if (crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
            logger.info("Grid home is a software-only installation");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "Patching mode consistency validation is not required for a software-only installation."));
            return multipleValidationResult;
        }

        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        PatchTarget patchTarget = (PatchTarget)params.get(ValidationParamKey.PATCH_TARGET.ordinal());

        List<Host> hostModelList = configGraph.getTargets(Host.class);
        logger.info("Size of the host list from config graph is : " + hostModelList.size());

        // The home being patched, whose .opatchauto_storage/mode_info history is compared across
        // nodes.
        String home = patchTarget.getHome(true).getLocation();

        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        String crsHome = null;
        String crsOwner = null;
        boolean isSiha = false;

        // Takes the first home whose type is "crs" or "siha" and stops there. Only the SIHA case
        // changes what follows, because it returns early.
        for(OracleHome oh : oracleHomes) {
            if (oh.getHomeType().equals("crs")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                break;
            }

            if (oh.getHomeType().equals("siha")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                isSiha = true;
                break;
            }
        }

        logger.fine("Is SIHA: " + isSiha);

        if (isSiha) {
            logger.info("This is a SIHA environment.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "Patching mode consistency validation is not required for a SIHA environment."));
            return multipleValidationResult;
        }

        // A missing OOP_ENABLED value counts as false, which means in-place patching, the only
        // mode that gets checked below.
        boolean isOOPEnabled = false;
        if (params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null) {
            isOOPEnabled = (Boolean)params.get(ValidationParamKey.OOP_ENABLED.ordinal());
        }

        String localHost = "";
        ArrayList<String> remoteNodes = new ArrayList<>();
        // Records the local host and collects every remote host in the list.
        for (Host host : hostModelList) {
            if (!DBPatchingHelper.isRemoteHost(host)) {
                localHost = host.getHostName();
                continue;
            } else {
                remoteNodes.add(host.getHostName());
            }
        }

        // Any exception that escapes the check is logged, and the result is returned without a
        // FAILED entry, so an unreadable history does not block patching.
        try {

            boolean isConsistent = true;
            if (!isOOPEnabled) {
                isConsistent = checkConsistencyForInPlace(home, localHost, remoteNodes, params);
            }

            // When the modes agree, or OOP patching is on, no result is added at all, so the
            // returned object holds no entry from this validator.
            if (!isConsistent) {
                // Report failure
                multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, DBValidationFailureReason.INCONSISTENT_PATCHING_MODE, null ));
                return multipleValidationResult;
            }
        } catch(Exception e) {
            logger.info("Unable to check patching mode history for home " + home);
        }

        return multipleValidationResult;
    }

    /**
     * For in-place patching the mode check is the whole test, so this method passes its arguments
     * straight on.
     */
    private boolean checkConsistencyForInPlace(String home, String localHost, ArrayList<String> remoteNodes, ValidationParam params) {

        return checkConsistencyForMode(home, localHost, remoteNodes, params);

    }


    private boolean checkConsistencyForMode(String home, String localHost, ArrayList<String> remoteNodes, ValidationParam params) {
        // Unboxed directly, so NONROLLING_OPTION must be present. This read sits outside the
        // per-host try, so a failure here reaches the catch in validate.
        boolean isNonRolling = (Boolean)params.get(ValidationParamKey.NONROLLING_OPTION.ordinal());
        boolean isSame = true;
        ArrayList<String> remotesToCheck = new ArrayList<>();

        // The owner of oraInst.loc in the home is used both as the login user in the scp command
        // and as the user passed to GISystemCall.
        String ohOwner = OUIDriver.checkFileOwner(new File(home, "oraInst.loc"));
        // The remote list from the graph is used only when it names more than one node. With zero
        // or one, the remote nodes that DBPatchingUtil records for the home are used instead.
        if (remoteNodes.size() > 1) {
            remotesToCheck = remoteNodes;
        } else {
            remotesToCheck = DBPatchingUtil.getRemoteNodesForHome(home);
            logger.info("Size of the host list from saved file is : " + remotesToCheck.size());
        }

        // Each host is checked inside its own try, so one unreachable host or unreadable file is
        // logged and the loop moves on to the next host.
        for (String host : remotesToCheck) {
            try {
                if (!host.equalsIgnoreCase(localHost)) {
                    // Get the patching history file for the given home for the remote node
                    String source = home + File.separator + ".opatchauto_storage" + File.separator + "mode_info";
                    // The copy is named after its host: for host node2 it lands at
                    // "<home>/.opatchauto_storage/mode_info_node2", so copies from different hosts
                    // never share a name.
                    String dst = source +"_" + host;
                    // scp it to local
                    String scpCmd = "scp " + ohOwner + "@" + host + ":" + source + " " + dst;
                    Credential cred = null;
                    GISystemCall.ExecReturn ret = GISystemCall.process(scpCmd, ohOwner, cred);
                    // If the copy fails, the host is skipped, which leaves isSame unchanged for
                    // that host.
                    if (!ret.isOK()) {
                        logger.fine("Unable to check patch mode on host " + host);
                        continue;
                    }

                    // Check the copied file for entries made with the opposite patching mode
                    String oper = "ROLLBACK";
                    OPatchAutoCommand operation = (OPatchAutoCommand)params.get(ValidationParamKey.OPERATION.ordinal());
                    if (operation.isApply()) {
                        oper = "APPLY";
                    }

                    // With non-rolling off, for example, mode is "ROLLING" and reverse_mode is
                    // "NONROLLING".
                    String mode = isNonRolling ? "NONROLLING" : "ROLLING";
                    String reverse_mode = isNonRolling ? "ROLLING" : "NONROLLING";

                    // patches analyzed for this home
                    ArrayList<OPatchPatchInfo> patchList = SessionData.getInstance().getAnalyzedPatchList(home);

                    File f = new File(dst);
                    // The scan needs a non-empty analyzed patch list and a copied file that
                    // exists; otherwise this host adds nothing.
                    if (patchList != null && !patchList.isEmpty() && f.exists()) {
                        for(OPatchPatchInfo individualPatchInfo : patchList) {
                            String patchId = individualPatchInfo.getPatchID();

                            // ignore if first node of patching
                            if (DBPatchingHelper.identifyNodeOfPatching(home, patchId, SessionData.getInstance().getHostPatchDataMap(home), operation.isRollback()) == DBPatchingHelper.NodeOfPatching.FIRST)
                                continue;

                            // For patch 12345 being applied in rolling mode, the line searched for
                            // is "12345 : APPLY NONROLLING". An exact match after trimming means
                            // another node used the other mode.
                            String reverse_line = patchId + " : " + oper + " " + reverse_mode;
                            BufferedReader reader = new BufferedReader(new FileReader(f));

                            String file_line;
                            while ((file_line = reader.readLine()) != null) {
                                if (reverse_line.equals(file_line.trim())) {
                                    isSame = false;
                                    logger.severe("Same " + mode + " patching mode was not used for patch " + patchId +" on host " + host);
                                    // This break only ends the scan of this file for this patch.
                                    // Later patches and hosts are still scanned, and once isSame
                                    // is false nothing sets it back to true.
                                    break;
                                }
                            }

                            reader.close();
                        }
                    }

                    // delete the temp file
                    if (f.exists())
                        f.delete();
                }
            } catch(Exception e) {
                logger.info("Unable to validate the patching mode consistency for host " + host);
            }
        }

        return isSame;

    }

}
