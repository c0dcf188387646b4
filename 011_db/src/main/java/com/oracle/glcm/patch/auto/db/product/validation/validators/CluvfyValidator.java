/*
 * Runs the grid cluster verification utility (cluvfy) as a pre-patch check, but only when that
 * check can apply. validate goes through a series of conditions and returns SUCCESS with a skip
 * message at the first one that fails: a software-only grid, grid down on the local node, a SIHA
 * home, no crs home, no remote nodes, this node not first in the patching order, or a cluvfy older
 * than 21.3.0.0.0. Only when every condition holds does it run the pre-patch stage through
 * GISystemCall. A failed run, or an exception while launching it, becomes a FAILED result. The
 * remote node list and the local CRS state come from the SessionData singleton.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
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

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;

public class CluvfyValidator implements IValidator {
    Logger logger = Logger.getLogger(CluvfyValidator.class.getName());

    /**
     * Created with the validator, and every return path of validate adds one entry to this object
     * and returns it.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    /**
     * Both values are read from the SessionData singleton when the validator is constructed, not
     * when validate runs, so they show the session state at construction time.
     */
    private final List<String> remoteNodes = SessionData.getInstance().getRemoteList();
    private final boolean isLocalCRSUp = SessionData.getInstance().isLocalCRSUp();

    @Override
    public MultipleValidationResult validate(ValidationParam params) {
        logger.log(Level.INFO, "Running cluvfy validation");

        ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be " + crsType);

        // A software-only grid home has no configured cluster to verify, so validation ends here
        // with SUCCESS and a skip message rather than a failure.
        if (crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
            logger.info("Grid home is a software-only installation");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "cluvfy Validations will be skipped for a software-only home."));
            return multipleValidationResult;
        }

        if (!isLocalCRSUp) {
            logger.info("Local node CRS is not running.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "cluvfy Validations will be skipped where grid is down on the local node."));
            return multipleValidationResult;
        }

        // Parameter slots are indexed by the key's enum ordinal, and the cast expects the caller
        // to have stored a ConfigGraph under CONFIG_GRAPH.
        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());

        List<Host> hostModelList = configGraph.getTargets(Host.class);
        logger.info("Size of the host list is : " + hostModelList.size());

        String localHost = "";
        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        String crsHome = null;
        String crsOwner = null;
        boolean isSiha = false;

         // Takes the first home whose type is "crs" or "siha" and stops there, and a SIHA match
         // also sets isSiha. If neither type appears, crsHome stays null and the check further
         // down skips validation.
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

        logger.info("Is SIHA: " + isSiha);

        if (isSiha) {
            logger.info("This is a SIHA environment.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "Cluvfy Validation will be skipped for a SIHA."));
            return multipleValidationResult;
        }

        // The first host that DBPatchingHelper does not flag as remote is taken as the local host.
        for (Host host : hostModelList) {
            if (!DBPatchingHelper.isRemoteHost(host)) {
                localHost = host.getHostName();
                break;
            }
        }

        if (crsHome == null) {
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "CRS Home not being patched in this session."));
            return multipleValidationResult;
        }

        // remoteNodes comes from the session, and an empty list means a one-node cluster, where
        // there is no other node for cluvfy to check against.
        if (!isSiha && remoteNodes.size() < 1) {
            logger.info("Grid is a single node cluster installation");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                "Cluvfy Validation will be skipped for a single node GI."));
            return multipleValidationResult;
        }

        OPatchAutoCommand operation = (OPatchAutoCommand)params.get(ValidationParamKey.OPERATION.ordinal());

        // Only the node that comes first in the patching order runs cluvfy. The rollback flag is
        // passed through so the helper judges the first node for the current operation.
        boolean firstNode = isFirstNodeOfPatching(crsHome, operation.isRollback());

        logger.info("First node of patching :" + firstNode);

        if (!firstNode) {
            logger.info("This is not the first node of GI patching.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "Cluvfy Validation will be skipped for non-first nodes."));
            return multipleValidationResult;
        }

        // A version probe that fails for any reason returns false, so an unreadable version skips
        // validation with SUCCESS instead of failing the session.
        boolean minCluvfyVersion = checkMinCluvfyVersion(crsHome, crsOwner);
        if (!minCluvfyVersion) {
            logger.info("This home does not have the minimum required cluvfy version.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
            "Cluvfy Validation will be skipped for older versions of cluvfy."));
            return multipleValidationResult;
        }

        String reason = null;
        DBValidationFailureReason reasonCode = null;

        GISystemCall.ExecReturn ret = runCluvfyCmd(crsHome, crsOwner);
        // A null here means runCluvfyCmd caught an exception while launching the command, and it
        // is reported with the same reason code as a failed check.
        if (ret == null) {
            reason = "Failed to run cluvfy command.";
            reasonCode = DBValidationFailureReason.GI_PATCHING_STATE_NOT_CLEAN;
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
            return multipleValidationResult;
        }

        if (ret.isOK()) {
           logger.info("Cluvfy Validator successfully executed");
           multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null, " Validation Successful"));
        } else {
           // The failure text joins cluvfy's standard output and error output so the failed checks
           // are visible, and the same text is also sent to Reporting.
           reason = "Validations run by the cluvfy command have failed:\n" + ret.getNormalMessage() + "\n" + ret.getErrorMessage() + "\n";
           Reporting.report(reason);
           reasonCode = DBValidationFailureReason.GI_PATCHING_STATE_NOT_CLEAN;
           multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.FAILED, reasonCode, reason));
        }

        return multipleValidationResult;
    }

    /**
     * Reads the per-host patch data that the session holds for this home and lets DBPatchingHelper
     * decide whether this node is first for any of the patches.
     */
    private boolean isFirstNodeOfPatching(String crsHome, boolean rollback) {
        boolean first = false;
        HashMap<String, String> hostPatchMap = SessionData.getInstance().getHostPatchDataMap(crsHome);

        return DBPatchingHelper.isFirstNodeOfPatchingForAnyPatch(crsHome, hostPatchMap, rollback);
    }

    private boolean checkMinCluvfyVersion(String crsHome, String owner) {
        boolean versionOK = false;
        String cluvfyFullVersion = "";
        String minVersion = "21.3.0.0.0";
        // For crsHome "/u01/app/grid" on a system that uses "/" as the separator, this builds
        // "/u01/app/grid/bin/cluvfy -version".
        String commandToExecute = crsHome + File.separator + "bin" + File.separator +"cluvfy -version";
        Credential credential = null;

        try {
            GISystemCall.ExecReturn ret = GISystemCall.process(commandToExecute, owner, credential);

            if (!ret.isOK()) {
                logger.info("Failed to check cluvfy version.");
                return false;
            }

            String version = "";
            // Splits the output on LF or CRLF and keeps the first line that contains "Full version
            // ".
            String[] lines = ret.getNormalMessage().split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf("Full version ") != -1) {
                    version = lines[i];
                    break;
                }
            }

            // Drops the 13 characters of "Full version ", so "Full version 21.3.0.0.0" gives
            // "21.3.0.0.0". If no line matched, version is empty, substring throws, and the catch
            // returns false.
            cluvfyFullVersion = version.substring(13);
            logger.info("cluvfy Full version is " + cluvfyFullVersion + "\n");
            // The comparison itself is left to DBPatchingUtil, and its answer becomes the method's
            // result.
            versionOK = DBPatchingUtil.isVersionEqalOrlater(cluvfyFullVersion, minVersion);

            return versionOK;
        } catch(Exception e) {
            logger.info("Failed to check cluvfy version. Hence, cluvfy validations will not be run.");
            return false;
        }

    }

    /**
     * Runs the pre-patch stage of cluvfy from the grid home's bin directory through GISystemCall,
     * passing the home owner. Any exception from the call is turned into a null return, which
     * validate reports as FAILED.
     */
    public GISystemCall.ExecReturn runCluvfyCmd(String crsHome, String owner) {
        logger.info("Performing cluvfy validations.");

        Credential credential = null;
        String commandToExecute = crsHome + File.separator + "bin" + File.separator +"cluvfy stage -pre patch _opatch_check";
        try {
                GISystemCall.ExecReturn ret = GISystemCall.process(commandToExecute, owner, credential);
                return ret;
        } catch (Exception e){
               return null;
        }

    }

}
