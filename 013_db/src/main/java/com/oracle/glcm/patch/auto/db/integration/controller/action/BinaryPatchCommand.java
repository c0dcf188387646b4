/*
 * Builds the single opatchauto command that applies, rolls back or analyzes a binary patch on one
 * target home. It wraps that command in an ExecutionStep that runs as the home owner on the
 * target's host. generateCommand assembles the command line from session options, the target's
 * product type and per-home analysis data held in SessionData. The analyze result file named by
 * getSessionFileName is what a later non-init goal reads back through -analyzedresult.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.helper.util.HelperUtility;

import dbmodel.common.EMtargetTypes;
import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

public class BinaryPatchCommand  {

    /**
     * Session-type selectors for getSessionFileName. In file naming, any value other than
     * APPLY_ROLLBACK_SESSION is treated as an analyze session.
     */
    public static final byte APPLY_ROLLBACK_SESSION = 0;
    public static final byte ANALYZE_SESSION = 1;

    protected final Logger _logger = Logger.getLogger(BinaryPatchCommand.class.getName());

    /**
     * Always returns a list holding exactly one step. The command starts as "<home>/<script>
     * <apply|rollback> <patch param> <home option> <home path> -target_type <type> -binary", and
     * optional flags are then appended in a fixed order.
     */
    public ArrayList<ExecutionStep> generateCommand(PatchTarget patchTarget, Goal goal, PatchSession patchSession, String sessionResultFile) throws OPatchAutoException {

        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        String operation = patchSession.isRollback() ? OPatchAutoCommand.rollback.name() : OPatchAutoCommand.apply.name();

        String patchParam = null;

        // A rollback with a known patch id names the patch through the id option, giving "<id
        // option> 123" for patch 123. Otherwise the temporary patch location is used, prefixed by
        // the patch.base.directory option when a base directory is set.
        if (patchSession.isRollback() && patchSession.getPatchId() != null) {
            patchParam = patchSession.getProductSupportManager().getOptions().getOption("id").getArg() + " " + patchSession.getPatchId();
        }
        else {
            patchParam = DBCommandParameters.TEMP_PATCH_LOC.getValue();

            if (isPatchBaseDir(patchSession)) {
                patchParam = patchSession.getProductSupportManager().getOptions().getOption("patch.base.directory").getArg() + " " + DBCommandParameters.TEMP_PATCH_LOC.getValue();
            }
        }


        String cmd = new StringBuilder().
                append(PatchPlanUtils.removeFileSeperatorAtEnd(patchTarget.getHome().getLocation())).
                append(File.separator).
                append(DBCommonPatchingConstants.OPATCHAUTO_SCRIPT).
                append(" ").append(operation).
                append(" ").append(patchParam).
                append(" ").append(patchSession.getOptions().getOption("home").getArg()).
                append(" ").append(DBPatchingHelper.isOOPPatchingSession(patchSession.getProductSupportManager().getOptions()) && patchSession.isRollback() ? patchTarget.getHome(true).getLocation(): patchTarget.getHome().getLocation()).
                append(" ").append("-target_type").
                append(" ").append(getTargetType(patchTarget)).
                append(" ").append("-binary").toString();


        String invPtrLoc =  null;

        OPatchAutoOption invPtrOpt = patchSession.getProductSupportManager().getOptions().getOption("inventory.pointer.location");

        invPtrLoc = invPtrOpt.getValue();


        if (!StringUtil.isNullOrEmpty(invPtrLoc)) {
            cmd = new StringBuilder().append(cmd).append(" ").append("-invPtrLoc ").append(invPtrLoc).toString();
        }

        // The current JVM is offered through -jre only for local targets, since its java.home path
        // is meaningful only on this host.
        if (!StringUtil.isNullOrEmpty(System.getProperty("java.home")) && !patchTarget.isRemote()) {
            cmd = new StringBuilder().append(cmd).append(" ").append("-jre ").append(System.getProperty("java.home")).toString();
        }

        if (DBPatchingHelper.isOOPPatchingSession(patchSession.getProductSupportManager().getOptions())) {
            cmd = new StringBuilder().append(cmd).append(" ").append("-ignorejdkvalidation").toString();
        }

        // The init goal persists its result and adds the analyze switch and -online. Later goals
        // instead point -analyzedresult at the analyze session file for the same target, host and
        // home index.
        if (goal.equals(InitPhase.Goal.init)) {
            cmd = new StringBuilder().append(cmd).append(" ").append("-persistresult").append(" ").append(sessionResultFile).append(" ").append(patchSession.getOptions().getOption("analyze").getArg()).append(" ").append("-online").toString();
        }
        else {
            String analyzeResultFile = getSessionFileName(patchTarget, ANALYZE_SESSION, patchTarget.getType());
            cmd = new StringBuilder().append(cmd).append(" ").append("-persistresult").append(" ").append(sessionResultFile).append(" ").append("-analyzedresult").append(" ").append(analyzeResultFile).toString();
        }

        if (patchSession.getProductSupportManager().getOptions().getOption("force.conflict").isSwitchEnabled()) {
            cmd =  cmd + " " + patchSession.getProductSupportManager().getOptions().getOption("force.conflict").getArg();
        }

        if (patchSession.getProductSupportManager().getOptions().getOption("skip.conflict").isSwitchEnabled()) {
            cmd =  cmd + " " + patchSession.getProductSupportManager().getOptions().getOption("skip.conflict").getArg();
        }

        if (patchSession.getProductSupportManager().getOptions().getOption("no.relink").isSwitchEnabled()) {
            cmd =  cmd + " " + patchSession.getProductSupportManager().getOptions().getOption("no.relink").getArg();
        }

        String home_loc =  patchTarget.getHome().getLocation();
      
        
        // -no_patchgen is added for CRS homes in RHP sessions when the home has a non-empty
        // analyzed patch list and this is not an analyze run.
        if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null && !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty() &&
        	patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) &&
            !patchSession.isAnalyze() && DBPatchingHelper.isRHPPatchingSession(patchTarget.getHome().getLocation(), patchSession, SessionData.getInstance().getAnalyzedPatchList(patchTarget.getHome().getLocation()))) {
            cmd = new StringBuilder().append(cmd).append(" ").append("-no_patchgen").toString();
        }


        // A separate, independent check covering both CRS and SIHA homes in Tomcat patching
        // sessions, under the same analyzed-list and non-analyze conditions.
        if (SessionData.getInstance().getAnalyzedPatchList(home_loc) != null && !SessionData.getInstance().getAnalyzedPatchList(home_loc).isEmpty() &&(patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) || patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) &&
        !patchSession.isAnalyze() && DBPatchingHelper.isTomcatPatchingSession(patchTarget.getHome().getLocation(), patchSession, SessionData.getInstance().getAnalyzedPatchList(patchTarget.getHome().getLocation()))) {
            cmd = new StringBuilder().append(cmd).append(" ").append("-no_patchgen").toString();
        }

        // Home preparation is requested only on a real (non-analyze) init run, and never for
        // out-of-place sessions.
        if (!patchSession.isAnalyze() && goal.equals(InitPhase.Goal.init) && !DBPatchingHelper.isOOPPatchingSession(patchSession.getProductSupportManager().getOptions())) {
            cmd = new StringBuilder().append(cmd).append(" ").append("-prepare_home").toString();
        }

        _logger.info("Command generated ::" + cmd);

        ActionType actionType = new ActionType();

        ExecutionStep executionStep = new ExecutionStep(actionType);

        executionStep.getCommand().add(new ExecutionStep.Command(cmd));

        // With a static configuration the step runs as the JVM's user. Otherwise it runs as the
        // owner of oraInst.loc in getHome(true)'s location.
        String ohOwner = null;
        if(!DBPatchingHelper.isStaticConfiguration(patchSession.getOptions())) {
            ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(true).getLocation(), "oraInst.loc"));
        }else {
        	ohOwner = System.getProperty("user.name");
        }

        User user = new User();
        user.setValue(ohOwner);
        executionStep.setUser(user);

        Host host = new Host();
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);

        executionList.add(executionStep);

        return executionList;

    }


    /**
     * Uses the target's product type as the file name qualifier, so the name is always host-,
     * type- and home-specific unless that type is null.
     */
    public String getSessionFileName(PatchTarget patchTarget, byte sessionType) {

        String sessionFile = getSessionFileName(patchTarget, sessionType, patchTarget.getType());

        return sessionFile;
    }

    /**
     * Maps the CRS, RAC, SIHA and SIDB product types to the cluster, rac_database, has and
     * oracle_database target types. Any other type yields null.
     */
    private String getTargetType(PatchTarget target) {

        String currentType = target.getType();
        String targetType = null;

        if (DBProductTypes.PRODUCT_TYPE_CRS.getValue().equals(currentType)) {
            targetType = EMtargetTypes.cluster.toString();
        }
        else if (DBProductTypes.PRODUCT_TYPE_RAC.getValue().equals(currentType)) {
            targetType = EMtargetTypes.rac_database.toString();
        }
        else if (DBProductTypes.PRODUCT_TYPE_SIHA.getValue().equals(currentType)) {
            targetType = EMtargetTypes.has.toString();
        }
        else if (DBProductTypes.PRODUCT_TYPE_SIDB.getValue().equals(currentType)) {
            targetType = EMtargetTypes.oracle_database.toString();
        }

        return targetType;
    }

    /**
     * With a null qualifier the bare name sessionresult.ser is returned. Otherwise the name is
     * placed in the config session-info directory under the detected base config. For example,
     * host node1, type T and home index 2 give "<dir>sessionresult_node1_T_2.ser", or
     * "<dir>sessionresult_analyze_node1_T_2.ser" for analyze.
     */
    private String getSessionFileName(PatchTarget patchTarget, byte sessionType, String targetInfoToAppend) {

        String sessionResultFile = "sessionresult.ser";
        if (targetInfoToAppend != null) {
            String dbTmp = HelperUtility.detectOraBaseConfig(patchTarget.getHome(true).getLocation()) + DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR + DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;
            if (sessionType == APPLY_ROLLBACK_SESSION) {
                sessionResultFile = dbTmp + "sessionresult_" + patchTarget.getHost().getHost() + "_" + targetInfoToAppend + "_" + OUIDriver.getHomeIndex(patchTarget.getHome(true).getLocation()) + ".ser";
            }
            else {
                sessionResultFile = dbTmp + "sessionresult_analyze_" + patchTarget.getHost().getHost() + "_" + targetInfoToAppend + "_" + OUIDriver.getHomeIndex(patchTarget.getHome(true).getLocation()) + ".ser";
            }
        }

        return sessionResultFile;
    }


    /**
     * True only when the session's patch base directory is neither null nor empty.
     */
    private boolean isPatchBaseDir(PatchSession session) {

        boolean isPatchbaseDir = false;

        if (!StringUtil.isNullOrEmpty(session.getPatchBaseDirectory())) {
             isPatchbaseDir = true;
        }

        return isPatchbaseDir;

    }


}
