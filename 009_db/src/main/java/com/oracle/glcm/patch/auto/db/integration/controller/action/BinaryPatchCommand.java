/*
 * Builds the single execution step that runs the opatchauto script in binary mode against one
 * patch target. generateCommand assembles the command line from the session options, the target
 * home, an EM target type and result-file paths, then wraps it in an ExecutionStep carrying the
 * run-as user and the target host. Result file names come from getSessionFileName, which encodes
 * the host, target type and home index, so apply/rollback and analyze runs on the same home write
 * to distinct files.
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

public class BinaryPatchCommand {

	/**
	 * Session-type flags for getSessionFileName: 0 selects the "sessionresult_" prefix, and any
	 * other value selects "sessionresult_analyze_".
	 */
	public static final byte APPLY_ROLLBACK_SESSION = 0;
	public static final byte ANALYZE_SESSION = 1;
	protected final Logger _logger = Logger.getLogger(BinaryPatchCommand.class
			.getName());

	/**
	 * Returns a list holding exactly one step; sessionResultFile becomes the -persistresult
	 * argument.
	 */
	public ArrayList<ExecutionStep> generateCommand(PatchTarget patchTarget,
			Goal goal, PatchSession patchSession, String sessionResultFile)
			throws OPatchAutoException {

		ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
		ExecutionStep executionStep;
		String cmd = null;
		String operation = patchSession.isRollback() ? OPatchAutoCommand.rollback
				.name() : OPatchAutoCommand.apply.name();
		String patchParam = null;
		// A rollback with a known patch id passes the id option's argument followed by the id;
		// otherwise the temporary patch location is passed, prefixed by the patch-base-directory
		// option's argument when the session has a non-empty base directory.
		if (patchSession.isRollback() && patchSession.getPatchId() != null) {
			patchParam = patchSession.getProductSupportManager().getOptions()
					.getOption("id")
					.getArg()
					+ " " + patchSession.getPatchId();
		} else {
			patchParam = DBCommandParameters.TEMP_PATCH_LOC.getValue();
			if (isPatchBaseDir(patchSession)) {
				patchParam = patchSession
						.getProductSupportManager()
						.getOptions()
						.getOption("patch.base.directory")
						.getArg()
						+ " " + DBCommandParameters.TEMP_PATCH_LOC.getValue();
			}
		}
		// Resulting shape: "<home>/<script> <apply|rollback> <patchParam> <home option arg> <home
		// location> -target_type <type> -binary"; an out-of-place rollback passes the location
		// from getHome(true) instead.
		cmd = PatchPlanUtils
				.removeFileSeperatorAtEnd(patchTarget.getHome().getLocation())
				+ File.separator
				+ DBCommonPatchingConstants.OPATCHAUTO_SCRIPT
				+ " "
				+ operation
				+ " "
				+ patchParam
				+ " "
				+ patchSession.getOptions().getOption("home")
						.getArg()
				+ " "
				+ (DBPatchingHelper
						.isOOPPatchingSession(patchSession
								.getProductSupportManager().getOptions())
						&& patchSession.isRollback() ? patchTarget
						.getHome(true).getLocation()
						: patchTarget.getHome().getLocation())
				+ " -target_type "
				+ getTargetType(patchTarget) + " -binary";

		String invPtrLoc = null;
		OPatchAutoOption invPtrOpt = patchSession.getProductSupportManager()
				.getOptions().getOption("inventory.pointer.location");
		// Uses the option's value rather than its argument text, and adds -invPtrLoc only when
		// that value is non-empty.
		invPtrLoc = invPtrOpt.getValue();

		if (!StringUtil.isNullOrEmpty(invPtrLoc)) {
			cmd = cmd + " -invPtrLoc " + invPtrLoc;
		}

		// The JRE path is that of the JVM running this code, so it is passed only for local
		// targets.
		if (!StringUtil.isNullOrEmpty(System
				.getProperty("java.home"))
				&& !patchTarget.isRemote()) {
			cmd += " -jre "
					+ System.getProperty("java.home");
		}
		if (DBPatchingHelper.isOOPPatchingSession(patchSession
				.getProductSupportManager().getOptions())) {
			cmd = cmd + " -ignorejdkvalidation";
		}
		// The init goal appends the analyze option's argument and -online; every other goal
		// instead points -analyzedresult at the file name built for ANALYZE_SESSION on this
		// target.
		if (goal.equals(InitPhase.Goal.init)) {
			cmd = cmd + " -persistresult "
					+ sessionResultFile + " "
					+ patchSession.getOptions().getOption("analyze").getArg()
					+ " -online";
		} else {
			String analyzeResultFile = getSessionFileName(patchTarget,
					ANALYZE_SESSION, patchTarget.getType());
			cmd = cmd + " -persistresult "
					+ sessionResultFile
					+ " -analyzedresult "
					+ analyzeResultFile;
		}
		// Each enabled switch appends its own argument text; the three switches are independent,
		// so any combination can appear.
		if (patchSession.getProductSupportManager().getOptions()
				.getOption("force.conflict").isSwitchEnabled()) {
			cmd += " "
					+ patchSession.getProductSupportManager().getOptions()
							.getOption("force.conflict").getArg();
		}

		if (patchSession.getProductSupportManager().getOptions()
				.getOption("skip.conflict").isSwitchEnabled()) {
			cmd += " "
					+ patchSession.getProductSupportManager().getOptions()
							.getOption("skip.conflict").getArg();
		}
		
		if (patchSession.getProductSupportManager().getOptions()
				.getOption("no.relink").isSwitchEnabled()) {
			cmd += " "
					+ patchSession.getProductSupportManager().getOptions()
							.getOption("no.relink").getArg();
		}
		// RHP patching sessions on CRS homes skip patch generation
		String home_loc = patchTarget.getHome().getLocation();
		// Requires a non-empty analyzed patch list for this home in the shared SessionData, a CRS
		// target and a non-analyze session. A CRS home that also passes the Tomcat check below
		// gets -no_patchgen appended twice.
		if (null != SessionData.getInstance()
				.getAnalyzedPatchList(home_loc)
				&& !SessionData.getInstance()
						.getAnalyzedPatchList(home_loc).isEmpty()
				&& patchTarget
						.getType()
						.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
				&& !patchSession.isAnalyze()
				&& DBPatchingHelper.isRHPPatchingSession(patchTarget.getHome()
						.getLocation(), patchSession,SessionData.getInstance().getAnalyzedPatchList((patchTarget.getHome().getLocation())) ))

		{
			cmd = cmd + " -no_patchgen";

		}
		
		// Tomcat patching sessions on CRS or SIHA homes skip patch generation
		if (null != SessionData.getInstance()
				.getAnalyzedPatchList(home_loc)
				&& !SessionData.getInstance()
						.getAnalyzedPatchList(home_loc).isEmpty()
				&& (patchTarget
						.getType()
						.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()) || patchTarget
						.getType().equals(
								DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
				&& !patchSession.isAnalyze()
				&& DBPatchingHelper.isTomcatPatchingSession(patchTarget
						.getHome().getLocation(), patchSession,SessionData.getInstance().getAnalyzedPatchList((patchTarget.getHome().getLocation())) ))

		{
			cmd = cmd + " -no_patchgen";

		}

		// -prepare_home is added only for a non-analyze init run in a session that is not
		// out-of-place.
		if (!patchSession.isAnalyze() && goal.equals(InitPhase.Goal.init)
				&& !DBPatchingHelper.isOOPPatchingSession(patchSession
						.getProductSupportManager().getOptions())) {
			cmd = cmd + " -prepare_home";
		}
		 
		_logger.info("Command generated ::" + cmd);
		ActionType actionType = new ActionType();

		executionStep = new ExecutionStep(actionType);
		executionStep.getCommand().add(new ExecutionStep.Command(cmd));

		// Without static configuration the step runs as the owner of oraInst.loc in the
		// getHome(true) location; with it, as the user running this JVM.
		String ohOwner = null;
		if (!DBPatchingHelper.isStaticConfiguration(
				patchSession.getOptions())) {
			ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome(
					true).getLocation(), "oraInst.loc"));
		} else {
			ohOwner = System.getProperty("user.name");
		}
		User user = new User();
		user.setValue(ohOwner);
		executionStep.setUser(user);
		Host host = new Host();
		// The host's name and display name are both set to the target's host string.
		host.setDisplayName(patchTarget.getHost().getHost());
		host.setName(patchTarget.getHost().getHost());
		executionStep.setHost(host);
		executionList.add(executionStep);
		return executionList;
	}

	/**
	 * Public form that uses the target's own type as the name suffix.
	 */
	public String getSessionFileName(PatchTarget patchTarget, byte sessionType) {
		String sessionFile = getSessionFileName(patchTarget, sessionType,
				patchTarget.getType());
		return sessionFile;
	}

	/**
	 * Maps the four DB product types to EM target type names, e.g. CRS to cluster and SIHA to has;
	 * any other type yields null, which the caller's concatenation renders as "null".
	 */
	private String getTargetType(PatchTarget target) {
		String currentType = target.getType();
		String targetType = null;

		if (DBProductTypes.PRODUCT_TYPE_CRS.getValue().equals(currentType)) {
			targetType = EMtargetTypes.cluster.toString();
		} else if (DBProductTypes.PRODUCT_TYPE_RAC.getValue().equals(
				currentType)) {
			targetType = EMtargetTypes.rac_database.toString();
		} else if (DBProductTypes.PRODUCT_TYPE_SIHA.getValue().equals(
				currentType)) {
			targetType = EMtargetTypes.has.toString();
		} else if (DBProductTypes.PRODUCT_TYPE_SIDB.getValue().equals(
				currentType)) {
			targetType = EMtargetTypes.oracle_database.toString();
		}

		return targetType;

	}

	/**
	 * With a non-null suffix the name is the config session directory plus
	 * "sessionresult_<host>_<suffix>_<homeIndex>.ser" (or "sessionresult_analyze_..."); e.g. host
	 * h1, suffix X and home index 2 give "sessionresult_h1_X_2.ser". A null suffix returns the
	 * bare "sessionresult.ser" with no directory.
	 */
	private String getSessionFileName(PatchTarget patchTarget, byte sessionType,
			String targetInfoToAppend) {

		String sessionResultFile = "sessionresult.ser";
		if (targetInfoToAppend != null) {
			String dbTmp = HelperUtility.detectOraBaseConfig(patchTarget
					.getHome(true).getLocation())
					+ DBCommonPatchingConstants.OATCHAUTOCFG_DB_DIR
					+ DBCommonPatchingConstants.CONFIG_SESSIONINFO_DIR;

			if (sessionType == APPLY_ROLLBACK_SESSION) {
				sessionResultFile = dbTmp
						+ "sessionresult_"
						+ patchTarget.getHost().getHost() + "_"
						+ targetInfoToAppend + "_"
						+ OUIDriver.getHomeIndex(patchTarget.getHome(true).getLocation())
						+ ".ser";
			} else {
				sessionResultFile = dbTmp
						+ "sessionresult_analyze_"
						+ patchTarget.getHost().getHost() + "_"
						+ targetInfoToAppend + "_"
						+ OUIDriver.getHomeIndex(patchTarget.getHome(true).getLocation())
						+ ".ser";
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
