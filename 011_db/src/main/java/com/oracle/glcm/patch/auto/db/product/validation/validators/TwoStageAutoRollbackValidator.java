/*
 * Decides whether the patches queued for automatic rollback can be rolled back in rolling mode,
 * and adds a FAILED result when they cannot or when that cannot be determined. validate stops
 * early, adding either nothing or a SUCCESS result, for an empty auto-rollback list, a
 * software-only grid install, a SIHA home layout or a non-first OOP node. Otherwise it gathers the
 * first-node patch IDs, the first known RU version and a two-stage flag, and passes them to
 * runModeCheckCmd. That method runs the rrpatch.pl get_rollback_method script as the home owner
 * and returns its exit code, which validate maps to a failure reason.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.ClusterInformationLoader;
import oracle.opatchauto.core.binary.SessionPatches;

/**
 * Validates whether the patches to be auto rolled back allow rolling mode of rollback.
 */
public class TwoStageAutoRollbackValidator implements IValidator {

    Logger logger = Logger.getLogger(TwoStageAutoRollbackValidator.class.getName());
    /**
     * Created once per validator instance and never cleared, so every validate call returns this
     * same object, and results added by earlier calls stay in it.
     */
    private MultipleValidationResult multipleValidationResult = new MultipleValidationResult();

    @Override
    public MultipleValidationResult validate(ValidationParam params) {

        logger.log(Level.INFO, "Running two-stage rollback validation on auto rollback patches.");

        // Patch IDs come from the session-wide auto-rollback list, not from params; a null or
        // empty list returns the still-empty result, which carries no failure.
        ArrayList<String> patchList = SessionData.getInstance().getAutoRollbackPatchIDs();

        if (patchList == null || patchList.size() < 1) {
            logger.info("There are no patches to be auto rolled back. Hence, the validator will be skipped.\n");
            return multipleValidationResult;
        }

        ClusterInformationLoader.CrsType crsType = ClusterInformationLoader.getInstance().getCRSType();
        logger.info("CRS Type is detected to be " + crsType);

        // A software-only grid install is reported as SUCCESS before the config graph or any
        // params are read.
        if (crsType.equals(ClusterInformationLoader.CrsType.SOFTWARE_INSTALLATION_ONLY)) {
            logger.info("Grid home is a software-only installation");
            multipleValidationResult
                    .addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                            "Two stage validations are not required for a software-only installation."));
            return multipleValidationResult;
        }

        PatchTarget patchTarget = (PatchTarget) params.get(ValidationParamKey.PATCH_TARGET.ordinal());
        ConfigGraph configGraph = (ConfigGraph) params.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
        List<Host> hostModelList = configGraph.getTargets(Host.class);
        logger.info("Size of the host list is : " + hostModelList.size());

        List<OracleHome> oracleHomes = configGraph.getTargets(OracleHome.class);
        ArrayList<OracleHome> dbhomes = new ArrayList<> ();
        String crsHome = null, crsOwner = null;
        boolean isSiha = false;

        // Scans homes in graph order and stops at the first one typed crs or siha, so isSiha is
        // set only when a siha home comes before any crs home; homes seen before that stop are
        // collected into dbhomes.
        for (OracleHome oh : oracleHomes) {
            if (oh.getHomeType().equals("crs")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                break;
            }
            else if (oh.getHomeType().equals("siha")) {
                crsHome = oh.getPath();
                crsOwner = oh.getOwner();
                isSiha = true;
                break;
            }
            dbhomes.add(oh);
        }

        logger.fine("Is SIHA: " + isSiha);

        // two-stage validation is skipped on SIHA environments
        if (isSiha) {
            logger.info("This is a SIHA environment.");
            multipleValidationResult.addValidationResult(new ValidationResult(ValidationResult.ValidationStatus.SUCCESS, null,
                    "Two-stage Validation will be skipped on a SIHA environment."));
            return multipleValidationResult;
        }

        boolean isOOPEnabled = false;
        // A missing OOP_ENABLED entry leaves the flag false; a present value is cast to Boolean
        // and unboxed.
        if (params.get(ValidationParamKey.OOP_ENABLED.ordinal()) != null)
            isOOPEnabled = (Boolean) params.get(ValidationParamKey.OOP_ENABLED.ordinal());

        String home = patchTarget.getHome().getLocation();
        logger.info("Validator is being run on home " + home);

        try {

            // In OOP mode only the first node runs the script; every other node returns with no
            // result added.
            if (isOOPEnabled && !OOPSessionInfoHandler.getInstance().isFirstNode(patchTarget)) {
                logger.info("This is not the first node of OOP Patching. Hence, the validator will be skipped.\n");
                return multipleValidationResult;
            }

            // Without OOP this keeps only the patches this node applies first; a null or empty
            // list means nothing here needs a mode check, so the validator adds no result.
            String idList = getIdList(home, patchList, isOOPEnabled);
            if (StringUtil.isNullOrEmpty(idList, true)) {
                logger.info("There is no first node patch in this session for home " + home);
                return multipleValidationResult;
            }
            // The inventory pointer given to the script is the oraInst.loc file directly under the
            // target home.
            String invPtrLoc = home + File.separator + "oraInst.loc";
            String version_num = getRUVersionForRollback(home, patchList);
            // TRUE if any patch in the whole auto-rollback list, not only the first-node subset,
            // is a two-stage patch for rollback.
            boolean two_stage_rolling = isTwoStagePatchForRollback(home, patchList);
            String two_stage = "";
            if (two_stage_rolling) {
                two_stage = "TRUE";
            }
            else {
                two_stage = "FALSE";
            }
            // The credential is passed as null, and the command runs under the owner of the patch
            // target's home.
            int allowed_mode = runModeCheckCmd(home, idList, invPtrLoc, patchTarget.getHome().getOwner(), null, two_stage, version_num);

            // Exit code 0 means rolling is allowed, so nothing is added and the result stays
            // empty. Codes 1 and 2 each map to their own failure reason. Every other code maps to
            // HIT_AN_ERROR_DETECTING_ROLLBACK_MODE, including the -1 that runModeCheckCmd returns
            // when the command cannot run; exit code 3, for example, gives that reason.
            if (allowed_mode != 0)
                if (allowed_mode == 1) {
                    logger.warning("The selected patches require non-rolling mode of patching.");
                    multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.TWO_STAGE_ROLLING_COMPULSATES_NONROLLING, null));
                }
                else if (allowed_mode == 2) {
                    logger.warning("Tool is unable to determine the required mode of patching. It is not safe to allow rolling mode of patching.");
                    multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.UNABLE_TO_DETECT_ROLLBACK_MODE, null));
                }
                else { // get_rollback_method exit error due to some other problem
                    logger.warning("Tool hit an error trying to determine the required mode of patching. It is not safe to allow rolling mode of patching.");
                    multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.HIT_AN_ERROR_DETECTING_ROLLBACK_MODE, null));
                }
        }
        catch (Exception e) {
            // An exception from the OOP check, the patch lookups or the mode check produces the
            // same FAILED reason as a script error, so an exception is never treated as a pass.
            logger.fine("Error hit : " + e.getMessage());
            logger.warning("Tool hit an exception trying to determine the required mode of patching. It is not safe to allow rolling mode of patching.");
            multipleValidationResult.addValidationResult(new ValidationResult(
                            ValidationResult.ValidationStatus.FAILED,
                            DBValidationFailureReason.HIT_AN_ERROR_DETECTING_ROLLBACK_MODE, null));
        }

        return multipleValidationResult;
    }

    //rrpatch.pl get_rollback_method -id <patch_list> -invPtrLoc <loc> -oh <home> -two_stage_rolling <TRUE/FALSE> [-db_version <version>]
    // returns 0 for rolling, 1 for non-rolling, 2 for unknown, anything else on error
    public int runModeCheckCmd(String racHome, String idList, String invPtrLoc,
            String owner, Credential credential, String isTwoStageRolling, String vsnnum) {

        // Builds one command string from the home's bundled perl and bin/rrpatch.pl, then returns
        // the script's exit code, or -1 when GISystemCall returns null or throws. For example,
        // home /h, IDs 11,22, invPtrLoc /h/oraInst.loc, flag TRUE and version 19.1 give
        // /h/perl/bin/perl /h/bin/rrpatch.pl get_rollback_method -id 11,22 -invPtrLoc
        // /h/oraInst.loc -oh /h -two_stage_rolling TRUE -db_version 19.1 when File.separator is /.
        logger.info("Performing rollback method validations for home " + racHome);

        String commandToExecute = racHome + "/perl/bin/perl" + " " + racHome + File.separator +
                "bin" + File.separator + "rrpatch.pl get_rollback_method" + " -" +
                "id" + " " + idList + " -" +
                "invPtrLoc" + " " + invPtrLoc + " -" + "oh" + " " + racHome +
                " -" + "two_stage_rolling" + " " + isTwoStageRolling;

        // The -db_version option is added only when a version is given; the null that
        // getRUVersionForRollback can return leaves it out.
        if (!StringUtil.isNullOrEmpty(vsnnum, true)) {
            commandToExecute += " -" + "db_version" + " " + vsnnum;
        }

        try {
            GISystemCall.ExecReturn ret  = GISystemCall.process(commandToExecute, owner, credential);
            if (ret == null) {
                logger.info("Unable to check rollback method.");
                return -1;
            }
            int exit_code = ret.getReturnCode();
            logger.info("get_rollback_method exit code is " + exit_code);
            // The switch only logs; every exit code, error codes included, is returned unchanged
            // for the caller to interpret.
            switch (exit_code) {
                case 0:
                    logger.info("get_rollback_method returned ROLLING mode");
                    break;
                case 1:
                    logger.info("get_rollback_method returned NONROLLING mode");
                    break;
                case 2:
                    logger.info("get_rollback_method returned UNKNOWN");
                    break;
                default:
                    logger.info("get_rollback_method hit an error : " + ret.getErrorMessage());
                    break;
            }
            logger.fine("get_rollback_method output : " + ret.getNormalMessage());
            return exit_code;
        } catch (Exception e) {
            logger.info("get_rollback_method hit an Exception " + e.getMessage());
            return -1;
        }
    }

    private String getIdList(String home, ArrayList<String> patchList, boolean isOOPEnabled) {
        // Joins the qualifying patch IDs with commas in list order, with no trailing comma.
        // Returns null for a null or empty list or if any lookup throws, and an empty string when
        // no patch qualifies.
        StringBuffer idList = new StringBuffer();
        boolean firstPatch = true;
        boolean firstNode = true;
        try {
            if (patchList == null || patchList.isEmpty()) {
                return null;
            }
            for (String individualPatch : patchList) {
                firstNode = true;
                // With OOP enabled every patch counts, because validate has already confirmed this
                // is the first node. Otherwise a patch counts only if identifyNodeOfPatching
                // reports FIRST for this home. For list A,B,C where only A and C qualify, the
                // result is A,C.
                if (!isOOPEnabled) {
                    firstNode = (DBPatchingHelper.identifyNodeOfPatching(home, individualPatch,
                        SessionData.getInstance().getHostPatchDataMap(home), true) ==
                        DBPatchingHelper.NodeOfPatching.FIRST) ? true : false;
                }

                if (firstNode) {
                    if (firstPatch) {
                        idList.append(individualPatch);
                        firstPatch = false;
                    } else {
                        idList.append(",").append(individualPatch);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }

        return idList.toString();
    }

    private boolean isTwoStagePatchForRollback(String home, ArrayList<String> patchList) {
        // Stops at the first two-stage patch; an empty list gives false.
        for (String patchID : patchList) {
            if (SessionPatches.isTwoStageRPForRollback(home, patchID))
                return true;
        }
        return false;
    }

    private String getRUVersionForRollback(String home, ArrayList<String> patchList) {
        // Takes the first non-empty RU version in list order and ignores the rest. If none is
        // found, or the one found is the word null in any letter case, it returns null, so the
        // version option is dropped from the command.
        String ru = "";
        for (String patchID : patchList) {
            String version = SessionPatches.getRUVersionForRollback(home, patchID);
            if (!StringUtil.isNullOrEmpty(version, true)) {
                logger.info("RU Version is " + version);
                ru = version;
                break;
            }
        }

        if (StringUtil.isNullOrEmpty(ru, true) ||
                (ru != null && ru.equalsIgnoreCase("null")))
            return null;
        return ru;
    }
}
