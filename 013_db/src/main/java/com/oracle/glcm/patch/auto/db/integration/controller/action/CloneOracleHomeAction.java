/*
 * Builds the execution steps that create a cloned Oracle home for out-of-place patching during the
 * prepare goal. generateSteps picks a path by the home's version. From 23 on, it emits direct
 * commands: gridSetup.sh -setupHomeAs for GI homes, or a root chown followed by runInstaller
 * -setupDBHomeAs for DB homes. Below 23, it builds a parameter list for clone.pl, or from 20 a
 * software-only gridSetup.sh/runInstaller call, and turns it into steps through
 * CommandDetailsGenerator and the planner's command factory. For that older path, OS group names
 * are looked up by running osdbagrp from the source home. configGraph is set in generateSteps and
 * read later in the same call chain.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.oop.sessioninfo.OOPSessionInfoHandler;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * This action clones the Oracle home for out-of-place patching
 *
 */
public class CloneOracleHomeAction extends DBCommonPatchAction {

    /**
     * The %...% tokens are kept as-is in the command text; nothing in this class expands them.
     */
    private static final String PERL_PATH = "%OracleHome.path%/perl/bin/perl";
    private static final String CLONE_PL_COMMAND = "%OracleHome.path%/clone/bin/clone.pl";
    private static final String RUN_INSTALLER = "%OracleHome.path%/runInstaller";
    private static final String GRID_SETUP = "%OracleHome.path%/gridSetup.sh";
    private static final String INSTALL_DB_SWONLY = "oracle.install.option=INSTALL_DB_SWONLY";
    private static final String INSTALL_CRS_SWONLY = "oracle.install.option=CRS_SWONLY";
    private static final String DEFAULT_HOME_NAME = "-defaultHomeName";
    private static final String SHARED_HOME_FLAG = "-cfs";
    private static final String CRS_FALSE = "CRS=false";
    /**
     * Double-quoted CLUSTER_NODES form, used for CRS homes older than 19; CLUSTER_NODES_PARA_DB19
     * is the single-quoted form used from 19 on.
     */
    private static final String CLUSTER_NODES_PARAM = "\"CLUSTER_NODES={%@Host.hostName%}\"";
    private static final String CLUSTER_NODES_PARA_DB19 = "'CLUSTER_NODES={%@Host.hostName%}'";
    private static final String LOCAL_NODE_PARAM = "\"LOCAL_NODE=%Host.hostName%\"";
    private static final String ROOT_SH_CONFIRMATION = "SHOW_ROOTSH_CONFIRMATION=false";

    private static final String SKIP_ROOT_PRE = "oracle.install.skipRootPre=true";
    private static final String SILENT_MODE = "-silent";
    /**
     * Stays null until generateSteps assigns it; getClonePlExecutionStep passes it to getsteps, so
     * that method must only run after the assignment.
     */
    private ConfigGraph configGraph = null;

    public CloneOracleHomeAction() {
        super(OfflinePhase.Goal.prepare);
    }

    @Override
    public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {

        // The base class check comes first, and a false result there is returned as is. Only then
        // must the session options mark an out-of-place prepare session or a single out-of-place
        // session.
        boolean isActionRequired = super.isActionRequired(patchTarget);
        if (!isActionRequired) {
            return isActionRequired;
        }
        return DBPatchingHelper.isOOPPreparePatchingSession(getPatchSession().getOptions())
                || DBPatchingHelper.isSingleOOPPatchingSession(getPatchSession().getOptions());
    }

    public boolean isActionRequiredLocalOnly() {
        // Always true, with no condition on the target or session.
        return true;
    }
    
    @Override
    public Set<String> getSupportedProductTypes() {

        // A new set is built on every call, holding the four product types SIHA, SIDB, CRS and
        // RAC.
        Set<String> targetList = new HashSet<String>();

        targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
        targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());

        return targetList;
    }

    /**
     * Returns the order number for this action
     *
     * @return
     */
    @Override
    public int getOrderingWeight(Goal goal) {

        // The same weight of 40 is returned for every goal; the goal argument is ignored.
        return 40;
    }

    /**
     * Returns false as this action cannot be executed in parallel with any other actions locally
     *
     * @return
     */
    public boolean isLocalParallelExecutionSupported() {
        return false;
    }

    @Override
    public boolean isRemoteParallelExecutionSupported() {
        return false;
    }

    /**
     * generate the executable steps for clone
     *
     * @param patchTarget
     * @return
     */
    @Override
    protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {

        // Refreshed from the planner on every call, so a later getsteps call sees the planner's
        // current graph.
        configGraph = PatchPlanner.getInstance().getConfigGraph();
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        List<ExecutionStep> steps = null;
        String targetHome = DBPatchingHelper.getTargetHomeFromProductType(patchTarget);

        // Homes at version 23 or later, such as 23.4, take the direct installer path. Earlier
        // homes, such as 19.x or 21.x, take the clone.pl/installer parameter path.
        if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "23.0.0.0.0")) {
            steps = getCloningStepsFor23AndAbove(patchTarget, targetHome);
        } else {
            steps = getClonePlExecutionStep(patchTarget, targetHome);
        }
        generatedSteps.addAll(steps);

        return generatedSteps;
    }

    /**
     * Returns cloning steps pertaining to 23.0.0.0.0 and above
     *
     * @param patchTarget
     * @param targetHome
     */
    private List<ExecutionStep> getCloningStepsFor23AndAbove(PatchTarget patchTarget, String targetHome) {
        // Only "siha" and "crs" count as Grid Infrastructure; any other value, including "sidb"
        // and "rac", is handled as a DB home.
        if (targetHome.equals("siha") || targetHome.equals("crs")) {
            return cloningStepsFor23cGI(patchTarget, targetHome);
        } else {
            return cloningStepsFor23cDB(patchTarget, targetHome);
        }
    }

    /**
     * Returns cloning step pertaining to 23.0.0.0.0 DB homes
     *
     * @param patchTarget
     * @param targetHome
     */
    private List<ExecutionStep> cloningStepsFor23cDB(PatchTarget patchTarget, String targetHome) {
        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        // The clone path comes from the session info, keyed by the original home's location.
        String original_home = patchTarget.getHome(true).getLocation();
        String target_home = OOPSessionInfoHandler.getInstance().getCloneHomePath(original_home);
        File oraInst = new File(target_home, "oraInst.loc");
        // Owner and group are read from oraInst.loc inside the cloned home, so the chown restores
        // that owner across the whole clone, for example "chown -Rf owner:group <clone>".
        String ohOwner = OUIDriver.checkFileOwner(oraInst);
        String group = OUIDriver.checkFileGroup(oraInst);
        String cmd = "chown" + " " + "-Rf" + " " + ohOwner
                + ":" + group + " " + target_home;
        ActionType actionType = new ActionType();
        ExecutionStep executionStep = new ExecutionStep(actionType);
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));
        User user = new User();
        user.setValue("root");
        // The chown step runs as root on the local host, and it is added before the installer step
        // so that ownership is fixed first.
        executionStep.setUser(user);
        Host host = new Host();
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);
        generatedSteps.add(executionStep);

        String localNode = patchTarget.getHost().getHost();
        DBPatchingUtil.getCommaSeparatedNodeList(original_home,localNode);

        // The second step runs the clone's runInstaller in silent mode, with -setupDBHomeAs
        // pointing at the original home.
        cmd = target_home + "/runInstaller" + " " + "-setupDBHomeAs" + " "
                + original_home;
        cmd = cmd + " " + SILENT_MODE;
        ActionType actionType2 = new ActionType();
        ExecutionStep executionStep2 = new ExecutionStep(actionType2);
        executionStep2.getCommand().add(new ExecutionStep.Command(cmd));
        User user2 = new User();
        // The installer runs as the oraInst.loc owner found above, not as root, and reuses the
        // same Host object.
        user2.setValue(ohOwner);
        executionStep2.setUser(user2);
        executionStep2.setHost(host);
        generatedSteps.add(executionStep2);

        return generatedSteps;
    }

    /**
     * Returns cloning step pertaining to 23.0.0.0.0 GI homes
     *
     * @param patchTarget
     * @param targetHome
     */
    private List<ExecutionStep> cloningStepsFor23cGI(PatchTarget patchTarget, String targetHome) {

        List<ExecutionStep> generatedSteps = new ArrayList<ExecutionStep>();
        String localNode = patchTarget.getHost().getHost();
        String original_home = patchTarget.getHome(true).getLocation();
        String target_home = OOPSessionInfoHandler.getInstance().getCloneHomePath(original_home);
        String ohOwner = OUIDriver.checkFileOwner(new File(target_home, "oraInst.loc"));
        // The node list is built from the original home and the local node; only the crs branch
        // below uses it.
        String node_list = DBPatchingUtil.getCommaSeparatedNodeList(original_home, localNode);
        String cmd = target_home + "/gridSetup.sh" + " " + "-setupHomeAs"
                + " " + original_home;
        // Only CRS homes get a single-quoted CLUSTER_NODES argument. For example, a node list of
        // "n1,n2" adds 'CLUSTER_NODES={n1,n2}', while SIHA homes get no node list.
        if (targetHome.equals("crs")) {
            cmd = cmd + " " + "'CLUSTER_NODES=" + "{" + node_list
                    + "}" + "'";
        }
        cmd = cmd + " " + SILENT_MODE;
        ActionType actionType = new ActionType();
        ExecutionStep executionStep = new ExecutionStep(actionType);
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));
        User user = new User();
        // The single GI step runs as the owner of the clone's oraInst.loc, on the local host.
        user.setValue(ohOwner);
        executionStep.setUser(user);
        Host host = new Host();
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);
        generatedSteps.add(executionStep);
        return generatedSteps;
    }

    /**
     * Generate execution step for clone.pl
     *
     * @param patchTarget
     * @return
     * @throws OPatchAutoException
     */
    private List<ExecutionStep> getClonePlExecutionStep(PatchTarget patchTarget, String targetHome)
            throws OPatchAutoException {
        // argList gathers every setting handed to CommandDetailsGenerator.generateActionType.
        HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList = new HashMap<>();
        String clonePlCommand = "";

        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, CommandActionType.shell.toString());
        // Marks the generated command as acting on the cloned home.
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON_CLONE, Boolean.TRUE);
        // Readme keys depend on version and home type. From 20 on, a target home outside the four
        // known names gets no readme keys at all.
        if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "20.0.0.0.0")) {
            if (targetHome.equals("siha") || targetHome.equals("crs")) {
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "GridSetup-Oh-Title");
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "GridSetup-Oh-Message");
            } else if (targetHome.equals("sidb") || targetHome.equals("rac")) {
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "RunInstaller-Oh-Title");
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "RunInstaller-Oh-Message");
            }
        } else {
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY, "Clone-Oh-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_MSG_KEY, "Clone-Oh-Message");
        }
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_TARGETHOME, targetHome);
        String stripeName = DBPatchingHelper.getStripeName(patchTarget);
        argList.put(CommandDetailsGenerator.ActionTypeParams.STRIPE_NAME, stripeName);
        List<String> params = new ArrayList<String>();
        // params is filled in place, and its first entry is the script or installer path.
        updateClonePLParams(targetHome, argList, params, patchTarget);

        // Below 20, the command key is the perl binary and clone.pl is the first parameter. From
        // 20 on, the key stays the empty string and the installer path leads the parameters. For
        // example, a 19 CRS home gives perl with clone.pl as first parameter, and a 21 CRS home
        // gives "" with gridSetup.sh as first parameter.
        if (!DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "20.0.0.0.0")) {
            clonePlCommand = PERL_PATH;
        }
        // A single-entry map from the command key to a copy of the parameters.
        Map<String, List<String>> commandDetails = new HashMap<String, List<String>>();
        List<String> paramList = new ArrayList<String>();
        paramList.addAll(params);
        commandDetails.put(clonePlCommand, paramList);
        argList.put(CommandDetailsGenerator.ActionTypeParams.COMMAND_DETAILS, commandDetails);

        ActionType actionType = CommandDetailsGenerator
                .generateActionType(CommandDetailsGenerator.ActionTypes.COMMAND_ACTION, argList);
        PatchingPhase phase = getpatchingPhase();
        // The command is fetched with the MANUAL strategy and an APPLY phase with services up,
        // then expanded into steps against configGraph.
        Command clonePLCommand = PatchPlanner
                .getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        List<ExecutionStep> steps = getsteps(configGraph, patchTarget, actionType, clonePLCommand);

        return steps;
    }

    private void updateClonePLParams(String targetHome,
            HashMap<CommandDetailsGenerator.ActionTypeParams, Object> argList, List<String> params,
            PatchTarget patchTarget) {

        patchTarget.getHome().isSharedHome();
        // From 20 on, the installer path and its group parameters come first. Each getGroupName
        // call runs osdbagrp once, so GI homes trigger three runs and DB homes six.
        if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "20.0.0.0.0")) {
            if (targetHome.equals("siha") || targetHome.equals("crs")) {
                params.add(GRID_SETUP);
                params.add(INSTALL_CRS_SWONLY);
                params.add("oracle.install.asm.OSDBA=" + getGroupName(patchTarget, "OSDBA"));
                params.add("oracle.install.asm.OSOPER=" + getGroupName(patchTarget, "OSOPER"));
                params.add("oracle.install.asm.OSASM=" + getGroupName(patchTarget, "OSASM"));
            } else if (targetHome.equals("sidb") || targetHome.equals("rac")) {
                params.add(RUN_INSTALLER);
                params.add(INSTALL_DB_SWONLY);
                params.add("oracle.install.db.OSDBA_GROUP=" + getGroupName(patchTarget, "OSDBA"));
                params.add(
                        "oracle.install.db.OSBACKUPDBA_GROUP=" + getGroupName(patchTarget, "OSBACKUPDBA"));
                params.add("oracle.install.db.OSDGDBA_GROUP=" + getGroupName(patchTarget, "OSDGDBA"));
                params.add("oracle.install.db.OSKMDBA_GROUP=" + getGroupName(patchTarget, "OSKMDBA"));
                params.add("oracle.install.db.OSRACDBA_GROUP=" + getGroupName(patchTarget, "OSRACDBA"));
                params.add("oracle.install.db.OSOPER_GROUP=" + getGroupName(patchTarget, "OSOPER"));
            }
        } else {
            // Below 20, clone.pl leads the parameter list and no group parameters are added.
            params.add(CLONE_PL_COMMAND);
        }
        // ORACLE_BASE and ORACLE_HOME are added for every home type, including unknown ones, which
        // get nothing more.
        params.add("ORACLE_BASE=" + "%OracleHome.oracleBaseLocation%");
        params.add("ORACLE_HOME=" + "%OracleHome.path%");
        // GI homes also get the inventory pointer, the default home name, CRS=false, no root.sh
        // prompt and silent mode.
        if (targetHome.equals("siha") || targetHome.equals("crs")) {
            params.add("INVENTORY_LOCATION=" + "%OracleHome.centralInvPtr%");
            params.add(DEFAULT_HOME_NAME);
            if (targetHome.equals("crs")) {
                // Quoting of the cluster node list depends on the version: single quotes from 19
                // on, double quotes before.
                if (DBPatchingUtil.isVersionEqalOrlater(patchTarget.getHome().getVersion(), "19.0.0.0.0")) {
                    params.add(CLUSTER_NODES_PARA_DB19);
                } else {
                    params.add(CLUSTER_NODES_PARAM);
                }
                params.add(LOCAL_NODE_PARAM);
            }
            params.add(CRS_FALSE);
            params.add(ROOT_SH_CONFIRMATION);
            // On AIX, the root prerequisite check is skipped for both GI and DB homes.
            if (DBPatchingUtil.isAIXPlatform()) {
                params.add(SKIP_ROOT_PRE);
            }
            params.add(SILENT_MODE);
        } else if (targetHome.equals("sidb") || targetHome.equals("rac")) {
            // DB homes get no inventory or cluster node arguments, only the default home name, the
            // AIX flag and silent mode.
            params.add(DEFAULT_HOME_NAME);
            if (DBPatchingUtil.isAIXPlatform()) {
                params.add(SKIP_ROOT_PRE);
            }
            params.add(SILENT_MODE);
        }

    }

    /**
     * Returns the OS group name of the given group type through the osdbagrp command of the home
     *
     * @param patchTarget
     * @param group
     */
    private String getGroupName(PatchTarget patchTarget, String group) {
        // Returns the empty string when osdbagrp exits non-zero.
        String groupName = "";
        byte[] pass = getPassword(patchTarget);
        String srcHome = patchTarget.getHome().getLocation();
        // A trailing separator is ensured before "bin/osdbagrp" is appended. For example,
        // "/u01/home" becomes "/u01/home/bin/osdbagrp -d" for OSDBA.
        if (!srcHome.endsWith(File.separator)) {
            srcHome = srcHome + File.separator;
        }
        String cmd = srcHome + "bin/osdbagrp ";
        // A group name not listed here leaves the command with no flag, and it is still run.
        switch (group) {
            case "OSDBA":
                cmd = cmd + "-d";
                break;
            case "OSOPER":
                cmd = cmd + "-o";
                break;
            case "OSBACKUPDBA":
                cmd = cmd + "-b";
                break;
            case "OSDGDBA":
                cmd = cmd + "-g";
                break;
            case "OSKMDBA":
                cmd = cmd + "-k";
                break;
            case "OSRACDBA":
                cmd = cmd + "-r";
                break;
            case "OSASM":
                cmd = cmd + "-a";
                break;
            default:
                break;
        }
        _logger.info("Retrieving group name through command " + cmd);
        // The password bytes from getPassword are passed along with the command; no environment
        // argument is given.
        GISystemCall.ExecReturn ret = GISystemCall.process(cmd, null, pass);
        _logger.info("Status : " + ret.getReturnCode());
        if (ret.getReturnCode() != 0) {
            _logger.info("Error message: " + ret.getErrorMessage());
            groupName = "";
        } else {
            // The whole standard output is returned unchanged, including any newline. More than
            // two lines after splitting on "\n" only logs a warning and does not change the
            // result.
            groupName = ret.getNormalMessage();
            String[] check = groupName.split("\n");
            if (check.length > 2) {
                _logger.warning("The output is not in the expected format. Please study the output to identify the issue."
                        + " One possible reason for unexpected mesages appearing on the console could be the messages"
                        + " getting printed from the user profile. This could lead to unexpected failures in opatchauto sessions.");
            }
            _logger.info("Group name: " + groupName);
        }
        return groupName;
    }

    /**
     * Returns patching phase object
     *
     * @return
     */
    private PatchingPhase getpatchingPhase() {

        // Phase metadata for the generated command: APPLY, with services up.
        PatchingPhase phase = CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.UP);

        return phase;

    }

    /**
     * Returns the status message
     *
     * @param patchTarget
     * @param status
     * @return
     */
    @Override
    public String getStatusMessage(PatchTarget patchTarget, PatchActionStatus status) {

        String statusMsg = null;
        // The incomplete, success and failure statuses map to this action's localized messages,
        // filled with the target's reporting string. Any other status falls back to the base class
        // message.
        switch (status) {
            case incomplete:
                statusMsg = getLocalizedString("CloneOracleHomeAction.start.message", patchTarget.toReportingString());
                break;
            case success:
                statusMsg = getLocalizedString("CloneOracleHomeAction.success.message", patchTarget.toReportingString());
                break;
            case failure:
                statusMsg = getLocalizedString("CloneOracleHomeAction.failure.message", patchTarget.toReportingString());
                break;
            default:
                statusMsg = super.getStatusMessage(patchTarget, status);
                break;
        }
        return statusMsg;

    }

}
