/*
 * Drives one sharded-database patching step per target and reports on it. isActionRequired decides
 * from the SDB option whether the step runs at all. executeScript runs each step from createSteps
 * through bash. The output is turned into a text summary from a summary XML file written by the
 * script. postExecute stores that text with the session's patch tracking. Subclasses supply the
 * steps, and getStatusMessage turns a status into a localized line naming the grid home, shard
 * space, shard group or DR set of the target. processCommandOutput and populateFailureSummary each
 * replace the shared helper field before using it, so neither relies on its earlier value.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.SessionData;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.helper.SDBPatchActionHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.lifecycle.OnlinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.HostImpl;

import java.io.File;
import java.util.ArrayList;

/**
 * SDBPatchAction represents the patching action for SDB product.
 */
public abstract class SDBPatchAction extends SDBCommonPatchAction {

    /**
     * Passes the init goal and the online product_patching goal to the parent; init is the goal
     * that postExecute and isActionRequired treat as the analyze pass.
     */
    public SDBPatchAction() {
        super(InitPhase.Goal.init, OnlinePhase.Goal.product_patching);
    }

    /**
     * Returns false unless the SDB option parses as true. With it set, an analyze session runs the
     * action only at the init goal, and any other session runs it at every goal.
     */
    public boolean isActionRequired(final PatchTarget patchTarget) throws PatchActionException {
        boolean isRequired = false;
        try {
            // Boolean.parseBoolean gives false for null or any text other than "true" (case
            // ignored), so an unset option disables the action.
            String sdbOption = getPatchSession().getProductSupportManager().getOptions()
                    .getOption(DBProductParameterConstants.SDB.getValue()).getValue();
            if (Boolean.parseBoolean(sdbOption)) {
                if (getPatchSession().isAnalyze()) {

                    isRequired = getPatchSession().getCurrentGoal().equals(InitPhase.Goal.init);
                } else {
                    isRequired = true;
                }
            }
        } catch (OPatchAutoException e) {
            // Only the message of the original exception is carried into the PatchActionException;
            // its cause and stack are not attached.
            throw new PatchActionException("Exception : " + e.getMessage());
        }
        return isRequired;
    }

    @Override
    protected abstract String createSteps(PatchTarget PatchTarget) throws OPatchAutoException;

    /** The init goal is the analyze pass (see postExecute): its child sessions only analyze. */
    protected boolean isAnalyzePass() {
        // Either condition is enough, so a non-analyze session that is at the init goal is still
        // treated as analyzing.
        return getPatchSession().isAnalyze() || InitPhase.Goal.init.equals(getPatchSession().getCurrentGoal());
    }

    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler
                                                         handler, PatchActionExecutorContainer container)
            throws RemoteConnectionException, PatchActionException {
        // The parent prepares the remote host first; only then is the topology parameter added to
        // the same container.
        super.prepareRemoteActionExecutionHost(handler, container);
        String dbTmpLocation = getDBTmpLocation();
        writeInstanceFileToContainer(container, dbTmpLocation);
    }

    protected void writeInstanceFileToContainer(PatchActionExecutorContainer container, String dbTmpLocation)
            throws PatchActionException {

        // dbTmpLocation is concatenated with no separator of its own, so it must already end in
        // one; for example "/u01/tmp/" gives "/u01/tmp/instance/".
        String remoteInstanceDir = dbTmpLocation + "instance" + File.separator;
        // Nothing is written here despite the method name; the container only receives the
        // directory path under the key "topology".
        container.addPatchActionParameter("topology", remoteInstanceDir);
    }

    protected String getSystemInstanceFilePath() {
        // The patch ID is the last path element of the patch location, e.g. a location
        // ".../stage/12345" gives a directory "<configDir>/12345/"; a rollback by id takes the
        // first id, as the topology builder does.
        String patchLocation = DBPatchingHelper.getPatchLocation(getPatchSession());
        // A non-null patch location always wins. The returned path ends with a separator, so
        // callers can append a file name directly.
        String patchId = patchLocation != null ? new File(patchLocation).getName()
                : getPatchSession().getPatchId().split(",")[0].trim();
        return SessionData.getConfigDir() + File.separator + patchId + File.separator;
    }

    /**
     * Builds the summary text for one target in a fixed order: sub-header, summary parsed from the
     * shard patching XML, then the raw command output. The local copy of that XML is deleted only
     * after the summary has been read from it.
     */
    protected StringBuilder processCommandOutput(DBPatchingSummaryCreator summaryCreator, PatchTarget target,
                                                 String outputMsg) throws OPatchAutoException {
        StringBuilder outputBuff = new StringBuilder();
        helper = new SDBPatchActionHelper();

        outputBuff.append(helper.getSummarySubHeader(target, true, getPatchSession()));

        String summaryFileName = "shardpatchingsummary";
        // A local target's summary is read straight from this path; for a remote target this value
        // is replaced below.
        String summaryFile = "/tmp/" + summaryFileName + ".xml";

        RemoteConnectionHandler handler = null;
        String remoteLoc = "";

        // For a remote target the XML sits under the target home's session-info directory. It is
        // copied to the local host, and the returned local path is parsed instead of the /tmp
        // default.
        if (target.isRemote()) {
            HostImpl host = (HostImpl) target.getHome().getHost();
            handler = PatchActionUtil.getHandler(host);
            remoteLoc = target.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO +
                    summaryFileName + ".xml";
            summaryFile = helper.copySummaryFileFromTmp(summaryFileName, handler, remoteLoc, host);
        }

        // The two flags here are (false, true), while populateFailureSummary passes (true, false);
        // the same helper call serves both the normal and the failure summary.
        outputBuff.append(helper.createSummary(summaryCreator, target, summaryFile, false, true));

        outputBuff.append(helper.logOutput(target, outputMsg));

        // For a local target, handler is still null and remoteLoc is still empty, so the helper
        // receives those values rather than a remote location.
        helper.deleteCopiedSummaryFile(target, summaryFileName,
                handler, remoteLoc);
        return outputBuff;
    }

    @Override
    protected ExecutionResult.CommandExecutionResult executeScript(PatchTarget patchTarget, String executionStep) throws OPatchAutoException {
        // The whole step string is passed as one argument after -c, so bash itself parses any
        // pipes, quoting or chained commands in it.
        ArrayList<String> cmds = new ArrayList<>();
        cmds.add(PatchActionUtil.getBashCmd());
        cmds.add("-c");
        cmds.add(executionStep);
        boolean reportAnalyzeFailure = false;
        // Failure reporting for analyze is switched on when the step text contains the argument
        // string of the REPORT_ANALYZE_FAILURE option; no other test is made.
        if (executionStep.contains(getPatchSession().getProductSupportManager().getOptions()
                .getOption(DBProductParameterConstants.REPORT_ANALYZE_FAILURE.getValue()).getArg())) {
            reportAnalyzeFailure = true;
        }

        // The session's credential manager is handed to the execution; the second argument is
        // passed as null.
        final ExecutionResult.CommandExecutionResult result = PatchActionUtil.execute(
                cmds, null, patchTarget, reportAnalyzeFailure, getPatchSession().getCredentialManager());
        return result;
    }

    /**
     * Works like processCommandOutput, but it takes the summary file name from the caller and adds
     * no header or command output. It appends to the caller's buffer instead of returning a new
     * one.
     */
    protected void populateFailureSummary(DBPatchingSummaryCreator summaryCreator, PatchTarget target,
                                          StringBuilder outputBuff, String summaryFileName) throws OPatchAutoException {
        helper = new SDBPatchActionHelper();

        String summaryFile = "/tmp/" + summaryFileName + ".xml";

        RemoteConnectionHandler handler = null;
        String remoteLoc = "";

        if (target.isRemote()) {
            HostImpl host = (HostImpl) target.getHome().getHost();
            handler = PatchActionUtil.getHandler(host);
            remoteLoc = target.getHome().getLocation() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO +
                    summaryFileName + ".xml";
            summaryFile = helper.copySummaryFileFromTmp(summaryFileName, handler, remoteLoc, host);
        }

        outputBuff.append(helper.createSummary(summaryCreator, target, summaryFile, true, false));

        helper.deleteCopiedSummaryFile(target, summaryFileName, handler, remoteLoc);
    }

    /**
     * Stores the summary only when the result is non-null, it has at least one detail entry and
     * the session has patch tracking; otherwise nothing is recorded and summary is left unchanged.
     */
    protected void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult, StringBuilder summary) throws OPatchAutoException {
        if (patchActionResult != null) {
            _logger.info("IS RESUMED : " + getPatchSession().getCommand().isResumed());
            DBPatchingSummaryCreator summaryCreator = ((DBProductSupport) getPatchSession().getProductSupportManager()
                    .getProductSupport("db")).getDBPatchingSummaryCreator(getPatchSession().getCommand());
            if (patchActionResult.getDetailsList() != null && !patchActionResult.getDetailsList().isEmpty()) {
                if (getPatchSession().getPatchTracking() != null) {
                    SummaryID summaryID;
                    // The init goal is stored under the analyze summary id and every other goal
                    // under the patching id, so the two passes do not share one entry.
                    if (getPatchSession().getCurrentGoal().equals(InitPhase.Goal.init)) {
                        summaryID = SummaryID.sdb_analyze_patching;
                    } else {
                        summaryID = SummaryID.sdb_patching;
                    }
                    // A resumed command is stored with 2 as the first argument; the other two
                    // branches pass 0.
                    if (getPatchSession().getCommand().isResumed()) {
                        summaryCreator.storePatchingSummary(2, summaryID, patchTarget, summary.toString());

                    } else if (patchActionResult.isFailure() && !getPatchSession().isAnalyze()) {
                        String message = getLocalizedString("PatchAction.command.failure.resume");
                        // The resume hint is added at most once, even if this summary text already
                        // carries it from an earlier pass; the caller's builder is changed in
                        // place.
                        if (!summary.toString().contains(message)) {
                            summary.append(message);
                        }
                        summaryCreator.storePatchingSummary(0, summaryID, patchTarget, summary.toString());
                    } else {
                        summaryCreator.storePatchingSummary(0, summaryID, patchTarget, summary.toString());
                    }
                }
            }
        }
    }

    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {
        // Builds one localized line per status. Grid product types (SIHA or CRS SDB) name the home
        // location. Other OGG homes name the shard space or the shard group, and non-OGG homes
        // name the DR set number.
        String statusMsg = null;
        DBHomeImpl homeImpl = (DBHomeImpl) patchTarget.getHome();
        String dbType = patchTarget.getProductType().getType();
        // Both times are read from the clock at the moment of the call. The incomplete (start)
        // message uses the first, and the end messages use the second.
        String execStartTime = PatchActionUtil.getCurrentDate();
        String execEndTime = PatchActionUtil.getCurrentDate();
        boolean isShdSpcOption = false;
        try {
            String shardSpace = getPatchSession().getProductSupportManager().getOptions()
                    .getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
            // Any non-null value counts as the shard space option being set, even an empty one.
            if (shardSpace != null) {
                isShdSpcOption = true;
            }
        } catch (OPatchAutoException e) {
            // shard space option unavailable; treated as not set
        }
        // Each of the four handled statuses repeats the same choice of target, differing only in
        // the message key prefix and the time used.
        switch (status) {
            case incomplete:
                if (dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())
                        || dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
                    statusMsg = getLocalizedString("SDBPatchAction.start.grid.message",
                            homeImpl.getLocation(), execStartTime);
                } else {
                    if(homeImpl.isOgg()){
                        // Shard space is chosen when the sharding type equals "user-defined" (case
                        // ignored) or the shard space option is set; for example a system-managed
                        // OGG home with no option gets the shard group message.
                        if (homeImpl.getShardingType().equalsIgnoreCase("user-defined") || isShdSpcOption) {
                            statusMsg = getLocalizedString("SDBPatchAction.start.shardspace.message",
                                    homeImpl.getShardSpaceName(),execStartTime);
                        } else {
                            statusMsg = getLocalizedString("SDBPatchAction.start.shardgroup.message",
                                    homeImpl.getShardGroupName(),execStartTime);
                        }
                    } else {
                        statusMsg =  getLocalizedString("SDBPatchAction.start.dg.message",
                                homeImpl.getDrsetNumber(), execStartTime);
                    }

                }
                break;
            case failure:
                if (dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())
                        || dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
                    statusMsg = getLocalizedString("SDBPatchAction.failure.grid.message",
                            homeImpl.getLocation(), execEndTime);
                } else {
                    if(homeImpl.isOgg()){
                        if (homeImpl.getShardingType().equalsIgnoreCase("user-defined") || isShdSpcOption) {
                            statusMsg = getLocalizedString("SDBPatchAction.failure.shardspace.message",
                                    homeImpl.getShardSpaceName(),execEndTime);
                        } else {
                            statusMsg =  getLocalizedString("SDBPatchAction.failure.shardgroup.message",
                                    homeImpl.getShardGroupName(),execEndTime);
                        }
                    } else {
                            statusMsg =  getLocalizedString("SDBPatchAction.failure.dg.message",
                                    homeImpl.getDrsetNumber(), execEndTime);
                    }
                }
                break;
            case warning:
                if (dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())
                        || dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
                    statusMsg = getLocalizedString("SDBPatchAction.warning.grid.message",
                            homeImpl.getLocation(), execEndTime);
                } else {
                    if(homeImpl.isOgg()) {
                        if (homeImpl.getShardingType().equalsIgnoreCase("user-defined") || isShdSpcOption) {
                            statusMsg = getLocalizedString("SDBPatchAction.warning.shardspace.message",
                                    homeImpl.getShardSpaceName(),execEndTime);
                        } else {
                            statusMsg = getLocalizedString("SDBPatchAction.warning.shardgroup.message",
                                    homeImpl.getShardGroupName(),execEndTime);
                        }
                    } else {
                        statusMsg = getLocalizedString("SDBPatchAction.warning.dg.message",
                                homeImpl.getDrsetNumber(), execEndTime);
                    }
                }
                break;
            case success:
                if (dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())
                        || dbType.equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue())) {
                    statusMsg = getLocalizedString("SDBPatchAction.success.grid.message",
                            homeImpl.getLocation(), execEndTime);
                } else {
                    if(homeImpl.isOgg()) {
                        if (homeImpl.getShardingType().equalsIgnoreCase("user-defined") || isShdSpcOption) {
                            statusMsg =
                                    getLocalizedString("SDBPatchAction.success.shardspace.message",
                                            homeImpl.getShardSpaceName(), execEndTime);
                        } else {
                            statusMsg = getLocalizedString("SDBPatchAction.success.shardgroup.message",
                                    homeImpl.getShardGroupName(), execEndTime);
                        }
                    } else {
                        statusMsg = getLocalizedString("SDBPatchAction.success.dg.message",
                                homeImpl.getDrsetNumber(), execEndTime);
                    }
                }
                break;
            // Every other status falls back to the parent's message.
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        return statusMsg;

    }

}
